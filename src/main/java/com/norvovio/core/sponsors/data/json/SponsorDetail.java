/*
 * Holds the six string values Gson reads from one sponsor detail object, with a getter and a
 * setter for each, so that callers can read or replace a value after parsing.
 */
package com.norvovio.core.sponsors.data.json;

import com.google.gson.annotations.SerializedName;

/**
 * One language's sponsor text of a sponsored station, pin type or pin point.
 */
public class SponsorDetail {

    /**
     * Each key matches its field's name; a key absent from the JSON leaves its field null, so
     * every getter may return null.
     */
    @SerializedName("lang") private String lang;
    @SerializedName("name") private String name;
    @SerializedName("address") private String address;
    @SerializedName("phone") private String phone;
    @SerializedName("websiteUrl") private String websiteUrl;
    @SerializedName("logoUrl") private String logoUrl;

    public String getLang() {
        return lang;
    }

    /**
     * Setters store the value as given, with no check, so null or empty text is kept.
     */
    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public void setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }
}
