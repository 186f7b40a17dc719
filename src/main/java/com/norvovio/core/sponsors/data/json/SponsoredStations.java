/*
 * Gson-mapped root of a sponsored-stations document, holding a format version, a default language
 * and the SponsoredStation list under the JSON key sponsoredStations. Fields missing from the JSON
 * stay null, and the accessors return and store references without copying.
 */
package com.norvovio.core.sponsors.data.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SponsoredStations {

    @SerializedName("formatVersion") private String formatVersion;
    @SerializedName("defaultLang") private String defaultLang;
    @SerializedName("sponsoredStations") private List<SponsoredStation> sponsoredStations;

    public void setFormatVersion(String formatVersion) {
        this.formatVersion = formatVersion;
    }

    public void setDefaultLang(String defaultLang) {
        this.defaultLang = defaultLang;
    }

    public void setSponsoredStations(List<SponsoredStation> sponsoredStations) {
        this.sponsoredStations = sponsoredStations;
    }

    public String getFormatVersion() {
        return formatVersion;
    }

    public String getDefaultLang() {
        return defaultLang;
    }

    public List<SponsoredStation> getSponsoredStations() {
        return sponsoredStations;
    }

}
