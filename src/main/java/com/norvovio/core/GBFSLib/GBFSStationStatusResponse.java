/*
 * Station status feed response: the base timestamp fields plus a data wrapper around the list of
 * StationStatusDto records.
 */
package com.norvovio.core.GBFSLib;

import com.norvovio.core.GBFSLib.dtos.GBFSStationData;
import com.norvovio.core.GBFSLib.dtos.StationStatusDto;

import java.util.Collections;

public class GBFSStationStatusResponse extends GBFSBaseResponse {

    /**
     * Defaults to an empty list, so a response built with the no-arg constructor holds no statuses
     * rather than null.
     */
    GBFSStationData<StationStatusDto> data = new GBFSStationData<>(Collections.<StationStatusDto>emptyList());

    public static final String ATTRIBUTE_DATA = "data";

    public  GBFSStationStatusResponse(){}

    public  GBFSStationStatusResponse(long last_updated, long ttl, GBFSStationData<StationStatusDto> data) {
        super(last_updated, ttl);
        this.data = data;
    }
}
