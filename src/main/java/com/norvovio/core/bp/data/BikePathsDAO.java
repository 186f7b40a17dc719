/*
 * Loads a city's bike path legend, preferring an HTTP-revalidated download, then the saved XML
 * file, then a full download. The per-city ETag, Last-Modified and last-update time are kept in
 * the "bp_prefs" shared preferences. Every returned legend has its title set to the city id and a
 * timestamp taken from that last-update time.
 */
package com.norvovio.core.bp.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvovio.core.R;
import com.norvovio.core.CoreApplication;
import com.norvovio.core.CoreException;
import com.norvovio.core.bp.model.BikePathLegend;
import com.norvovio.core.cities.model.City;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.NetworkUtils;

import java.io.File;

public class BikePathsDAO {

    private static final String BP_PREFS = "bp_prefs";
    private static final String LAST_UPDATE_MS = "last-update-ms";
    private static final String LEGEND = "_legend";
    private final CoreApplication mApp;

    public BikePathsDAO(CoreApplication app) {
        mApp = app;
    }

    public BikePathLegend loadBikePathLegend(City city)
            throws CoreException {
        String cityId = city.getCityId();
        BikePathLegend legend = loadLegend(city, getLegendFile(cityId));
        legend.setTitle(cityId);

        return legend;
    }

    /**
     * Fails fast with the no-connection error only when there is neither a saved file nor a
     * network.
     */
    private BikePathLegend loadLegend(City city, File legendFile) throws CoreException {
        if (!legendFile.exists() && !NetworkUtils.isNetworkConnected(mApp)) {
            throw new CoreException(R.string.error_loading_bikepaths_no_connection);
        }

        BikePathLegend legend;
        String cityId = city.getCityId();
        BikePathsLegendXMLDataProvider provider = new BikePathsLegendXMLDataProvider(mApp.getFilesDir(),
                city.getBikePathsLegendUrl(), cityId, CoreUtils.getUserAgent(mApp));

        // A first-ever load records the current time, so the stored timestamp is not read back as
        // 0.
        long lastUpdateMs = getLastUpdateMs(cityId);
        if (lastUpdateMs == 0) {
            setLastUpdateMs(cityId);
        }

        // A revalidation failure (CoreException) falls through to the saved file instead of
        // failing the load.
        if(legendFile.exists()) {
            try {
                legend = checkForLegendUpdate(cityId, provider);
                if(legend != null) {
                    legend.setTimestamp(setLastUpdateMs(cityId));
                    return legend;
                }
                // A null result means the server answered not modified; the check time is still
                // recorded.
                setLastUpdateMs(cityId);
            } catch (CoreException e) {
            }

        }

        if (legendFile.exists()) {
            // A legend parsed from the saved file takes the time of the last check or download as
            // its timestamp.
            legend = BikePathsLegendXMLDataParser.parseData(legendFile);
            if(legend!=null) {
                legend.setTimestamp(getLastUpdateMs(cityId));
                return legend;
            }
        }

        // Reached when no file is saved or the saved file parsed to null. No validators are sent,
        // so the full document is requested, and a null result becomes an error.
        legend = provider.updateData(null, null);
        if (legend == null) {
            throw new CoreException(R.string.error_loading_bikepaths);
        }
        legend.setTimestamp(setLastUpdateMs(cityId));

        return legend;
    }

    private BikePathLegend checkForLegendUpdate
            (String cityId, BikePathsLegendXMLDataProvider legendProvider)
            throws CoreException {
        SharedPreferences preferences = mApp.getSharedPreferences(BP_PREFS, Context.MODE_PRIVATE);
        // The keys are "LastModified__legend_<cityId>" and "ETag__legend_<cityId>", for example
        // "ETag__legend_mtl" for city id "mtl", matching what saveHttpExpiryInfo writes.
        String prefId = LEGEND + "_" + cityId;
        String lastModified = preferences.getString("LastModified_" + prefId, null);
        String etag = preferences.getString("ETag_" + prefId, null);

        BikePathLegend legend = legendProvider.updateData(etag, lastModified);

        // On a not-modified reply the provider's header fields stay null, so nothing is written
        // and the stored validators remain.
        saveHttpExpiryInfo(cityId, legendProvider.getEtag(), legendProvider.getLastModified(), null, null);

        return legend;
    }

    /**
     * Writes the legend pair and the path pair independently, each only when at least one of its
     * two values is non-null. The path keys use "_<cityId>" without the "_legend" part.
     */
    private void saveHttpExpiryInfo(String cityId, String etagLegends, String lastModifiedLegends, String etagPaths, String lastModifiedPaths) {
        if ((lastModifiedLegends != null || etagLegends != null) || (lastModifiedPaths != null || etagPaths != null)) {
            SharedPreferences sp = mApp.getSharedPreferences(BP_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();
            String prefId = "_" + cityId;
            if(lastModifiedLegends != null || etagLegends != null) {
                ed.putString("LastModified_" + LEGEND + prefId, lastModifiedLegends);
                ed.putString("ETag_" + LEGEND + prefId, etagLegends);
            }
            if(lastModifiedPaths != null || etagPaths != null) {
                ed.putString("LastModified_" + prefId, lastModifiedPaths);
                ed.putString("ETag_" + prefId, etagPaths);
            }
            ed.apply();
        }
    }

    private File getLegendFile(String cityId) {
        return new File(BikePathsLegendXMLDataProvider.getFileName(mApp.getFilesDir(), cityId));
    }

    /**
     * Returns 0 when no time was ever stored for the city.
     */
    private long getLastUpdateMs(String cityId) {
        SharedPreferences sp = mApp.getSharedPreferences(BP_PREFS, Context.MODE_PRIVATE);
        return sp.getLong(LAST_UPDATE_MS + "_" + cityId, 0);
    }

    /**
     * Stores current time and returns it.
     * @return Current time in UTC
     */
    private long setLastUpdateMs(String cityId) {
        // apply() writes to disk asynchronously, but later reads from the same SharedPreferences
        // see the new value at once.
        SharedPreferences sp = mApp.getSharedPreferences(BP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        String prefId = LAST_UPDATE_MS + "_" + cityId;
        long ret = System.currentTimeMillis();
        ed.putLong(prefId, ret).apply();
        return ret;
    }
}
