/*
 * Holds the last_updated and ttl fields shared by GBFS feed responses; the ATTRIBUTE constants
 * name those JSON keys.
 */
package com.norvovio.core.GBFSLib;

public class GBFSBaseResponse {

    protected long last_updated;
    protected long ttl;

    public static final String ATTRIBUTE_LAST_UPDATED = "last_updated";
    public static final String ATTRIBUTE_TTL = "ttl";

    public GBFSBaseResponse(){}

    public GBFSBaseResponse(long last_updated, long ttl) {
        this.last_updated = last_updated;
        this.ttl = ttl;
    }

}
