/*
 * In-memory store of the current stations keyed by id, with the data timestamp and a
 * scheme-suspended flag. setupCity loads from a provider and empties the store on CoreException.
 * Each rebuild fills a fresh HashMap and publishes it with one volatile write, so readers see the
 * whole old map or the whole new one. Subclasses may override doStationsPostProcessing to change
 * stations before they are stored.
 */
package com.norvovio.core.stations.data;

import com.norvovio.core.CoreApplication;
import com.norvovio.core.CoreException;
import com.norvovio.core.stations.data.providers.StationsDataProvider;
import com.norvovio.core.util.WLGeoUtils;
import com.norvovio.core.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StationsDB {
    protected static final String TAG = "StationsDB";

    private final WLGeoUtils mGeoUtils;
    private volatile long mLatestDataTimeStamp = 0;
    private volatile Map<Long,Station> mStationsMap = Collections.emptyMap();
    private volatile boolean mIsSchemeSuspended;

    public StationsDB(CoreApplication application) {
        mGeoUtils = application.getGeoUtils();
    }

    /**
     * 
     * @return latest time stamp from data
     */
    public long setupCity(StationsDataProvider stationProvider) {
        Logger.logWarning(TAG, "setupCity IN");
        try {
            stationProvider.loadStations();
            getStationsMapFromProvider(stationProvider);
        } catch (CoreException e) {
            // On failure the store empties and the timestamp drops to 0, but the scheme-suspended
            // flag keeps its previous value.
            mStationsMap = Collections.emptyMap();
            mLatestDataTimeStamp = 0;
        } finally {
            // Runs on success and failure alike, after the provider's data has been read.
            stationProvider.reset();
        }
        Logger.logWarning(TAG, "setupCity OUT, mLatestDataTimeStamp: " + mLatestDataTimeStamp);
        return mLatestDataTimeStamp;
    }

    public boolean hasStations() {
        return mStationsMap.size() > 0;
    }

    public long getLatestDataTimeStamp() {
        return mLatestDataTimeStamp;
    }

    /**
     * Reloads the stations from the provider
     * @param provider station provider
     * @return newest data time stamp
     */
    public long reloadFromProvider(StationsDataProvider provider) {
        Logger.logWarning(TAG, "updateData IN");
        // Unlike setupCity, this calls neither loadStations nor reset, and it catches no
        // CoreException.
        long curTimeMs = System.currentTimeMillis();
        getStationsMapFromProvider(provider);
        Logger.logWarning(TAG, "updateData OUT, new data, mLatestDataTimeStamp: " + mLatestDataTimeStamp +
                            " execution time: " + (System.currentTimeMillis() - curTimeMs));
        return mLatestDataTimeStamp;
    }

    //gets stationsMap from provider internal list of Stations
    protected void getStationsMapFromProvider(StationsDataProvider provider) {
        Logger.logWarning(TAG, "getStationsMapFromProvider IN");
        List<Station> stations = provider.getStations();
        // Post-processing runs before the map is built, so any changes it makes to the stations
        // are what readers get.
        doStationsPostProcessing(stations, provider.getCityId());
        long timeStamp = provider.getTimestamp();
        final int n = stations.size();
        Map<Long,Station> map = new HashMap<>(n);
        for (Station station : stations) {
            // When an id repeats, only the later station in list order is kept.
            map.put(station.getId(), station);
        }
        mStationsMap = map;
        mLatestDataTimeStamp = timeStamp;
        mIsSchemeSuspended = provider.isSchemeSuspended();
        Logger.logWarning(TAG, "getStationsMapFromProvider OUT, mLatestDataTimeStamp: " + mLatestDataTimeStamp);
    }

    /**
     * Process stations if needed.
     * i.e. calculate something and save it in some field in station instances.
     */
    protected void doStationsPostProcessing(List<Station> stations, String cityId) {
    }

    public List<Station> getStations() {
        // Returns a new list in HashMap order, not the provider's order; callers may modify it.
        return new ArrayList<>(mStationsMap.values());
    }

    public Map<Long,Station> getStationMap() {
        // The read-only view wraps the map that is current at this call; a later reload replaces
        // the field, so the view keeps showing the old stations.
        return Collections.unmodifiableMap(mStationsMap);
    }

    public int getStationsCount() {
        return mStationsMap.size();
    }

    public Station getStation(Long stationId) {
        return mStationsMap.get(stationId);
    }

    public List<Station> getStations(List<Long> stationOrder) {
        List<Station> ret = new ArrayList<Station>(stationOrder.size());
        // The volatile field is read once so that every lookup uses the same snapshot. Example:
        // order [5, 9, 5] with no station 9 yields [station 5, station 5].
        Map<Long,Station> map = mStationsMap;
        for (Long id : stationOrder) {
            Station s = map.get(id);
            if (s != null) {
                ret.add(s);
            }
        }
        return ret;
    }

    public boolean isSchemeSuspended() {
        return mIsSchemeSuspended;
    }
}
