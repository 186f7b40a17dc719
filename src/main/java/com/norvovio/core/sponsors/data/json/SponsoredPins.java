/*
 * Gson-mapped root of a pins document: a format version string, a default language string, a list
 * of SponsorPinType entries and a list of SponsorPinPoint entries. @SerializedName binds each
 * field to its JSON key, and plain getters and setters expose the fields.
 */
package com.norvovio.core.sponsors.data.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SponsoredPins {

    @SerializedName("formatVersion") private String formatVersion;
    @SerializedName("defaultLang") private String defaultLang;
    @SerializedName("types") private List<SponsorPinType> types;
    /**
     * A list missing from the JSON stays null, not empty.
     */
    @SerializedName("points") private List<SponsorPinPoint> points;

    public void setFormatVersion(String formatVersion) {
        this.formatVersion = formatVersion;
    }

    public void setDefaultLang(String defaultLang) {
        this.defaultLang = defaultLang;
    }

    public void setTypes(List<SponsorPinType> types) {
        this.types = types;
    }

    public void setPoints(List<SponsorPinPoint> points) {
        this.points = points;
    }

    public String getFormatVersion() {
        return formatVersion;
    }

    public String getDefaultLang() {
        return defaultLang;
    }

    public List<SponsorPinType> getTypes() {
        return types;
    }

    public List<SponsorPinPoint> getPoints() {
        return points;
    }
}
