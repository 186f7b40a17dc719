/*
 * Station information feed response: the base timestamp fields plus a data wrapper around the list
 * of StationInformationDto records.
 */
package com.norvovio.core.GBFSLib;

import com.norvovio.core.GBFSLib.dtos.GBFSStationData;
import com.norvovio.core.GBFSLib.dtos.StationInformationDto;

import java.util.Collections;

public class GBFSStationInformationResponse extends GBFSBaseResponse {

    /**
     * Defaults to an empty list, so a response built with the no-arg constructor holds no stations
     * rather than null.
     */
    GBFSStationData<StationInformationDto> data = new GBFSStationData<>(Collections.<StationInformationDto>emptyList());

    public static final String ATTRIBUTE_DATA = "data";

    public GBFSStationInformationResponse(){}

    public GBFSStationInformationResponse(long last_updated, long ttl, GBFSStationData<StationInformationDto> data) {
        super(last_updated, ttl);
        this.data = data;
    }
}
