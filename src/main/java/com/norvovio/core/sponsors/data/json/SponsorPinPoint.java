/*
 * Gson-mapped record of one pin point: the JSON keys typeId, lat, lon and details fill the
 * matching fields, and the getters and setters read and write them unchanged.
 */
package com.norvovio.core.sponsors.data.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SponsorPinPoint {

    @SerializedName("typeId") private String typeId;
    /**
     * Primitive, so a point whose JSON omits lat or lon reads as 0.0 rather than null.
     */
    @SerializedName("lat") private double lat;
    @SerializedName("lon") private double lon;
    @SerializedName("details") private List<SponsorDetail> details;

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setDetails(List<SponsorDetail> details) {
        this.details = details;
    }

    public String getTypeId() {
        return typeId;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public List<SponsorDetail> getDetails() {
        return details;
    }
}
