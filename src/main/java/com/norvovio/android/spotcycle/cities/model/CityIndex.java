/*
 * Plain data holder that Gson fills by field name from the cities index JSON, grouping the city
 * headers with the support and web addresses.
 */
package com.norvovio.android.spotcycle.cities.model;

import com.norvovio.core.cities.model.CityHeader;

import java.util.Collections;
import java.util.List;

/**
 * Root of JSON document wrapping the supported <code>CityHeader</code> list, support email, web urls.
 */
public class CityIndex {

    /**
     * Support contact address read from the index.
     */
    private String supportEmail;

    /**
     * The url of the supported cities webservice
     */
    private String webServiceURL;

    /**
     * The website url
     */
    private String webSiteURL;

    private List<CityHeader> headers;

    /**
     * The empty constructor lets Gson create an instance before it sets the fields.
     */
    public CityIndex() {
    }

    public CityIndex(List<CityHeader> headers, String supportEmail, String webServiceURL, String webSiteURL) {
        this.headers = headers;
        this.supportEmail = supportEmail;
        this.webServiceURL = webServiceURL;
        this.webSiteURL = webSiteURL;

    }

    /**
     * Replaces a missing list with an immutable empty one, so callers can iterate without null
     * checks, but they cannot add to the returned list when the JSON had no headers.
     */
    public List<CityHeader> getHeaders() {
        if (headers == null) {
           headers = Collections.emptyList();
        }
        return headers;
    }

    public void setHeaders(List<CityHeader> headers) {
        this.headers = headers;
    }

    public String getSupportEmail() {
        return supportEmail;
    }


    public void setSupportEmail(String supportEmail) {
        this.supportEmail = supportEmail;
    }

    public String getWebServiceURL() {
        return webServiceURL;
    }

    public void setWebServiceURL(String webServiceURL) {
        this.webServiceURL = webServiceURL;
    }

    public String getWebSiteURL() {
        return webSiteURL;
    }

    public void setWebSiteURL(String webSiteURL) {
        this.webSiteURL = webSiteURL;
    }
}
