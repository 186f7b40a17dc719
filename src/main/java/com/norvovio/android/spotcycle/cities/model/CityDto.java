package com.norvovio.android.spotcycle.cities.model;

import com.google.gson.annotations.SerializedName;
import com.norvovio.core.cities.model.City;

/**
 * Gson form of one city's JSON document (the city detail), turned into a {@link City} by
 * {@link #toCity()}. Coordinates are integer microdegrees; "urlType" is one of XML, JSON2,
 * JSON2_STATIC, JSON_GBFS (for JSON_GBFS "url" is the station_information feed and "url2" the
 * station_status feed).
 * <pre>
 * {"cityId": "boston", "url": "http://127.0.0.1:8080/stations/boston.xml", "url2": null,
 *  "urlType": "XML", "latitude": 42358431, "longitude": -71059773,
 *  "bikePathsUrl": "http://127.0.0.1:8080/bikepaths/boston",
 *  "bikePathsLegendUrl": "http://127.0.0.1:8080/bikepaths/boston/legend.xml",
 *  "supportEmail": "support@example.com", "supportPhone": "+1 555 0100",
 *  "supportUrl": "http://127.0.0.1:8080/support/boston"}
 * </pre>
 */
public class CityDto {

    @SerializedName("cityId")
    private String cityId;

    @SerializedName("url")
    private String url;

    @SerializedName("url2")
    private String url2;

    @SerializedName("urlType")
    private City.URLType urlType;

    @SerializedName("latitude")
    private int latitude;

    @SerializedName("longitude")
    private int longitude;

    @SerializedName("bikePathsUrl")
    private String bikePathsUrl;

    @SerializedName("bikePathsLegendUrl")
    private String bikePathsLegendUrl;

    @SerializedName("supportEmail")
    private String supportEmail;

    @SerializedName("supportPhone")
    private String supportPhone;

    @SerializedName("supportUrl")
    private String supportUrl;

    public City toCity() {
        return new City(cityId, url, url2, urlType, latitude, longitude, bikePathsUrl,
                bikePathsLegendUrl, supportEmail, supportPhone, supportUrl);
    }
}
