/*
 * Generic holder for a list of stations under the "stations" key; the constructor replaces the
 * empty default list.
 */
package com.norvovio.core.GBFSLib.dtos;

import java.util.Collections;
import java.util.List;

public class GBFSStationData<T> {
    public static final String ATTRIBUTE_STATIONS = "stations";

    public List<T> stations = Collections.emptyList();

    public GBFSStationData(List<T> aStations) {
        this.stations = aStations;
    }
}
