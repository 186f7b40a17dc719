/*
 * Tracks the current city, loads its bike path legend off the main thread and passes the results
 * to registered listeners. A city change from the CityWatcher cancels any pending load, clears the
 * legend and starts a new load. Each completed load stores the legend, hands it to the tile cache
 * (which prunes old tile versions) and calls onLegendLoaded or onLoadFailed. setUp must run before
 * listeners are added, since it creates the listener list, the tile cache and the city watcher.
 */
package com.norvovio.core.bp;

import android.os.AsyncTask;

import com.norvovio.core.CoreApplication;
import com.norvovio.core.CoreException;
import com.norvovio.core.bp.data.BikePathsDAO;
import com.norvovio.core.bp.model.BikePathLegend;
import com.norvovio.core.cities.CityProvider;
import com.norvovio.core.cities.CityWatcher;
import com.norvovio.core.cities.model.City;
import com.norvovio.core.util.OnChangeListener;
import com.norvovio.core.util.PrefsStore;

import java.util.LinkedList;
import java.util.List;

public class BikePathsManagerBase implements OnChangeListener {
    /**
     * Filled by the subclass before setUp, which reads the city repository and the application
     * context from it.
     */
    protected CoreApplication app;

    private BikePathLegend legend;
    private List<BikePathListener> listeners;
    private City city;
    private CityWatcher cityWatcher;
    private LegendLoadTask loadTask;
    /**
     * True once a load task has delivered a result, even a null one; reset on every city change.
     */
    private boolean loaded;
    private BikePathTileCache tileCache;


    /**
     * Called by the CityWatcher registered in setUp. The argument is cast to CityProvider, so any
     * other type throws ClassCastException.
     */
    @Override
    public void onChange(Object object) {
        CityProvider cityRepository = (CityProvider) object;
        onCityChanged(cityRepository);
    }

    protected void setUp() {
        final CityProvider cityRepository = app.getCityRepository();
        cityWatcher = new CityWatcher(cityRepository);
        cityWatcher.setProviderListener(this);
        city = cityRepository.getCurrentCity();
        tileCache = new BikePathTileCache(app.getApplicationContext());
        listeners = new LinkedList<BikePathListener>();
    }
    public BikePathTileCache getTileCache() {
        return tileCache;
    }

    public void addListener(BikePathListener listener) {
        listeners.add(listener);
    }

    public void removeListener(BikePathListener listener) {
        listeners.remove(listener);
    }

    public BikePathLegend getLegend() {
        return legend;
    }

    /**
     * Passing null also gives the tile cache a null legend, so no tile paths are produced until
     * the next load delivers one.
     */
    private void setLegend(BikePathLegend l) {
        legend = l;
        tileCache.setLegend(legend);
    }

    public boolean isCityWithBikePaths() {
        return city != null && city.hasBikePaths();
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * True only after a finished load produced no legend, that is, when the last load failed;
     * refreshIfNeeded uses this to retry.
     */
    public boolean isLoadingLegend() {
        return loaded && legend == null;
    }

    public boolean isLoadTaskRunning() {
        return loadTask != null;
    }

    public void addListenerAndRefresh(BikePathListener listener) {
        listeners.add(listener);
        refresh();
    }

    /**
     * Re-delivers the stored result whenever a load has finished, including a null legend from a
     * failed load; otherwise it starts a load.
     */
    public void refresh() {
        if (isCityWithBikePaths() && isLoaded()) {
            notifyLegendLoaded(legend);
        } else {
            updateLegend();
        }
    }

    /**
     * Like refresh, except that a finished load with a null legend starts a new load instead of
     * delivering null again.
     */
    public void refreshIfNeeded() {
        if (isCityWithBikePaths() && isLoaded() && !isLoadingLegend()) {
            notifyLegendLoaded(legend);
        } else {
            updateLegend();
        }
    }

    public void notifyUnavailable() {
        for (BikePathListener listener : listeners) {
            listener.onBikePathsUnavailable();
        }
    }

    public String getCityId() {
        return city != null ? city.getCityId() : null;
    }

    /**
     * Ignored when the repository has no current city. The old task is cancelled first so its late
     * result is not delivered. loaded is cleared before updateLegend so that refresh calls wait
     * for the new load.
     */
    public void onCityChanged(CityProvider cityRepository) {
        if (cityRepository.getCurrentCityId() == null || cityRepository.getCurrentCity() == null) {
            return;
        }

        if (isLoadTaskRunning()) {
            loadTask.cancel(true);
            loadTask = null;
        }

        setLegend(null);

        city = cityRepository.getCurrentCity();

        loaded = false;
        updateLegend();

    }

    /**
     * Does nothing without a city. A disabled preference, or a city without bike paths, notifies
     * that bike paths are unavailable. Otherwise a new task starts only if none is running, so
     * repeated calls during a load share one task.
     */
    private void updateLegend() {
        if (city != null) {
            boolean bpEnabled = PrefsStore.isBpEnabled(city.getCityId());
            if (!bpEnabled || !isCityWithBikePaths()) {
                // XXX: Differentiate between not enabled and not available
                notifyCleared();
            } else if (bpEnabled && !isLoadTaskRunning()) {
                loadTask = new LegendLoadTask(city);
                loadTask.execute();
            }
        }
    }

    private void notifyLegendLoaded(BikePathLegend legend) {
        for (BikePathListener listener : listeners) {
            listener.onLegendLoaded(legend);
        }

    }

    private void notifyCleared() {
        for (BikePathListener listener: listeners) {
            listener.onBikePathsUnavailable();
        }
    }

    private void notifyLoadFailed() {
        for (BikePathListener listener: listeners) {
            listener.onLoadFailed();
        }
    }

    public interface BikePathListener {
        public void onLegendLoaded(BikePathLegend legend);

        public void onBikePathsUnavailable();

        public void onLoadFailed();
    }

    /**
     * Each task keeps its own city, so it finishes loading for the city it was started with even
     * if the manager's city changes.
     */
    private class LegendLoadTask extends AsyncTask<Void, Void, BikePathLegend> {
        private final City city;

        public LegendLoadTask(City city) {
            this.city = city;
        }

        @Override
        protected BikePathLegend doInBackground(Void... v) {
            return loadLegend(v);
        }

        @Override
        protected void onPostExecute(BikePathLegend result) {
            deliverLegend(result);
        }

        /**
         * A CoreException from the DAO is swallowed and becomes a null result, which deliverLegend
         * reports as a failed load.
         */
        protected BikePathLegend loadLegend(Void... args) {
            BikePathLegend ret = null;
            try {
                BikePathsDAO dao = new BikePathsDAO(app);
                ret = dao.loadBikePathLegend(city);
            } catch (CoreException ex) {
                // Loading failed
            }
            return ret;
        }

        /**
         * Runs on the main thread through onPostExecute. A cancelled task delivers nothing and
         * leaves loadTask alone, since onCityChanged has already cleared it.
         */
        protected void deliverLegend(BikePathLegend result) {
            if (!isCancelled()) {
                loaded = true;

                setLegend(result);

                if (result == null) {
                    notifyLoadFailed();
                } else {
                    notifyLegendLoaded(result);
                }

                // Cleared last, so isLoadTaskRunning stays true while listeners are being
                // notified.
                loadTask = null;
            }
        }

    }
}
