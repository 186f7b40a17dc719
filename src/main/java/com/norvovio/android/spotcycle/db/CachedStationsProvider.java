/*
 * Reads one city's station list from a cached XML file in the app's private files directory and
 * parses it with the parent provider's stream reader. A missing file, or any failure while opening
 * or parsing it, yields an empty list rather than an exception. The constructor hands cacheDir to
 * the parent, but the lookup here uses the context's files directory.
 */
package com.norvovio.android.spotcycle.db;

import android.content.Context;

import com.norvovio.core.CoreException;
import com.norvovio.core.stations.data.Station;
import com.norvovio.core.stations.data.providers.SpotStationsXMLDataProvider;
import com.norvovio.core.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class CachedStationsProvider extends SpotStationsXMLDataProvider {
    /**
     * Kept only to resolve the files directory when building the cached file's path.
     */
    private Context context;

    public CachedStationsProvider(File cacheDir, String cityId, String stationsUrl, String userAgent, Context ctx) {
        super(cacheDir, cityId, stationsUrl, userAgent, ctx);
        this.context = ctx;
    }

    /**
     * Reads the stations saved in the app's files directory for the given city.
     */
    public List<Station> loadStations(String cityId) throws CoreException {
        // Starts empty, so an absent file or any caught exception returns an empty list and never
        // null.
        List<Station> stations = new ArrayList<>();
        final File stationsFile = stationsFile(cityId);
        try {
            if (stationsFile.exists()) {
                // read stations xml file.
                final FileInputStream fileInputStream = new FileInputStream(stationsFile);

                stations = readStationsFromStream(fileInputStream);
            }
        } catch (Exception e) {
            Logger.logWarning("Failed to load stations", e);
        }
        return stations;
    }

    private File stationsFile(String cityId) {
        // The file name is the city id plus "_stations.xml", so city "abc" maps to
        // "abc_stations.xml"; a null cityId throws NullPointerException here.
        return new File(context.getFilesDir(), cityId.concat("_stations.xml"));
    }
}
