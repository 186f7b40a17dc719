package com.norvovio.core.cities.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

/**
 * One entry of the cities index ("headers" of CityIndex): what the city picker lists and what the
 * closest-city lookup measures against. Coordinates are integer microdegrees, as in {@link City}.
 * <pre>
 * {"id": "boston", "name": "Boston", "country": "United States", "scheme": "Hubway",
 *  "latitude": 42358431, "longitude": -71059773}
 * </pre>
 */
public class CityHeader {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("country")
    private String country;

    /**
     * The bike-share system's name, shown under the city name.
     */
    @SerializedName("scheme")
    private String scheme;

    @SerializedName("latitude")
    private int latitude;

    @SerializedName("longitude")
    private int longitude;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCountry() {
        return country;
    }

    public String getScheme() {
        return scheme;
    }

    /**
     * The city's position, from the microdegree coordinates.
     */
    public LatLng getCenter() {
        return new LatLng(latitude / 1E6, longitude / 1E6);
    }
}
