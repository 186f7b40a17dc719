package com.norvovio.core.stations.data.providers;

import com.norvovio.core.CoreException;
import com.norvovio.core.stations.data.Station;

import java.util.List;

/**
 * Source of one city's stations: loadStations reads what was stored on the device, downloadData
 * fetches the feed from the city's server. Both return the data timestamp (milliseconds) of what
 * the provider then holds, which getStations returns until reset drops it.
 */
public interface StationsDataProvider {

    /**
     * Reads the stored stations of the city; throws when there are none or they cannot be read.
     */
    long loadStations() throws CoreException;

    /**
     * The stations of the last load or download; null when none was parsed or after reset().
     */
    List<Station> getStations();

    /**
     * The data timestamp (milliseconds) of the held stations, 0 when none.
     */
    long getTimestamp();

    /**
     * When the server was last reached successfully (a new file or a 304), 0 when never.
     */
    long getLastDownloadTimestamp();

    /**
     * Drops the held stations to free memory once they were copied.
     */
    void reset();

    boolean isSchemeSuspended();

    /**
     * Downloads the feed when it changed on the server; throws when it could not be had.
     */
    long downloadData() throws CoreException;

    String getCityId();

    /**
     * The language code the feed is requested in.
     */
    String getLangCode();
}
