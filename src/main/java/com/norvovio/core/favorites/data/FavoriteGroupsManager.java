/*
 * Keeps one in-memory default favorite group for the current city and user, backed by a DAO from
 * the app hooks, and tells registered listeners when stations are added or removed. Add and remove
 * change the in-memory group and fire listener events first, then write through the DAO, reload
 * the group from the database on success, and undo the in-memory change and events on failure. The
 * group is rebuilt by getFavoriteGroup on city change or after each write, and the shared group
 * reference is swapped rather than edited in place. Subclasses supply init, the user id and the
 * group-creation rule.
 */
package com.norvovio.core.favorites.data;

import android.widget.Toast;

import com.norvovio.core.CoreApplication;
import com.norvovio.core.CoreException;
import com.norvovio.core.PerfTimer;
import com.norvovio.core.R;
import com.norvovio.core.async.BackgroundRunner;
import com.norvovio.core.cities.CityProvider;
import com.norvovio.core.cities.model.City;
import com.norvovio.core.stations.data.Station;
import com.norvovio.core.util.Logger;
import com.norvovio.core.util.PrefsStore;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.api.UiThreadExecutor;

/**
 * Manages the favorite groups
 */
public abstract class FavoriteGroupsManager implements CityProvider.CityListener {

    private static final String TAG = "FavoriteGroupsManager";

    public static final String DEFAULT_USER = "SPOT_DEFAULT_USER";
    public static final int OP_ADD = 1;
    public static final int OP_REMOVE = 2;

    protected CoreApplication mApp;
    protected FavoriteGroupsDAO mFavoriteGroupsDao;

    /**
     * Guarded by synchronizing on the list itself in the add, remove and notify methods.
     */
    protected final List<FavoriteGroupsListener> mListeners = new ArrayList<FavoriteGroupsListener>();

    /**
     * Set to true on each city change; only callers clear it through setIsDirty.
     */
    protected volatile boolean mIsDirty;

    /**
     * Starts as an empty group and is replaced whole by getFavoriteGroup, createDefaultGroup or a
     * failed city change; volatile so other threads read the latest reference.
     */
    protected volatile FavoriteGroup mDefaultGroup = new FavoriteGroup();
    protected volatile boolean mSyncInProgress = false;

    /**
     * Registering as a city listener here means onCityChanged can run as soon as the constructor
     * ends, even before init has finished.
     */
    public FavoriteGroupsManager(CoreApplication app) {
        mApp = app;
        mFavoriteGroupsDao = mApp.getAppHooks().createFavoriteGroupsDao(app);
        mApp.getCityRepository().addListener(this);
    }

    public void initInBackground() {
        // init runs on the background runner, not the caller's thread; a CoreException is only
        // logged, so the caller gets no sign of failure.
        BackgroundRunner.getInstance(0).enqueue(new Runnable() {

            @Override
            public void run() {
                try {
                    init();
                } catch (CoreException e) {
                    Logger.logWarning(TAG, "Failed to initialise favorite group manager.", e);
                }
            }
        });
    }

    protected abstract void init() throws CoreException;

    /**
     * @return true if current user can create a group, false otherwise.
     */
    public abstract boolean canCreateGroup();

    /**
     * @return the current user id.
     */
    public abstract String getUserId();

    /**
     * May be null, in which case getFavoriteGroup and initGroup treat the state as having no
     * group.
     */
    public final String getCurrentCityId() {
        return mApp.getCityRepository().getCurrentCityId();
    }

    /**
     * This method is not supposed to touch the DB.
     * 
     * Only the favorite stations for which the data is loaded are considered.
     * 
     * @returns true if has favorite stations, false otherwise.
     */
    public boolean hasFavoriteStations() {
        // A station counts only while the stations manager has it loaded; for example, a group
        // with two stations, neither of them loaded, gives false.
        if (!mDefaultGroup.getStations().isEmpty()) {
            for (Station station : mDefaultGroup.getStations()) {
                if (mApp.getStationsManager().getStationById(station.getId()) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    public List<Station> getFavoriteStations() {
        return mDefaultGroup.getStations();
    }

    public boolean isDirty() {
        return mIsDirty;
    }

    public void setIsDirty(boolean isDirty) {
        mIsDirty = isDirty;
    }

    public FavoriteGroupsDAO getDAO() {
        return mFavoriteGroupsDao;
    }

    /**
     * This method is not supposed to touch the DB.
     * 
     * @param stationId
     * @return true if the station is in favorites, false otherwise.
     */
    public boolean isStationInFavorites(long stationId) {
        return mDefaultGroup.isStationInGroup(stationId);
    }

    public boolean isSyncInProgress() {
        return mSyncInProgress;
    }

    /** is called whenever the city is changed */
    @Override
    public void onCityChanged(City newCity) {
        try {
            // This reloads the default group for the new city. On failure the error is only
            // logged, and mDefaultGroup is reset to an empty group.
            setIsDirty(true);
            initFavorite();
            checkForEmptyFavoriteFilter(R.string.empty_sync_favorite_stations_warning);
        } catch (CoreException e) {
            mDefaultGroup = new FavoriteGroup();
            Logger.logError(TAG, "Error initializing favorites");
        }
    }

    @Override
    public void onCitiesIndexChanged() {
    }

    @Override
    public void onCityNotFound(String cityId) {
    }

    /**
     * With no user, no city or no stored group, this sets mDefaultGroup to a new empty group.
     */
    public synchronized void initFavorite() throws CoreException {
        mDefaultGroup = getFavoriteGroup();
    }

    public void checkForEmptyFavoriteFilter(final int message) {
        // The favorites map filter is turned off only when it is on and no loaded favorite
        // remains. The toast is posted through UiThreadExecutor.runTask rather than shown directly.
        if (PrefsStore.isMapShowFavorites(getCurrentCityId()) && !hasFavoriteStations()) {
            PrefsStore.setMapShowFavorites(false, getCurrentCityId());
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    // The message is a string resource id, shown with the application context.
                    Toast.makeText(mApp, message, Toast.LENGTH_LONG).show();
                }
            }, 0L);
        }
    }

    /**
     * The prefs flag makes default-group creation happen once per city and user pair.
     */
    private synchronized void initGroup() throws CoreException {
        final String userId = getUserId();
        final String cityId = getCurrentCityId();
        if (cityId != null && userId != null &&
                !PrefsStore.isFavGroupsDefaultCreated(cityId, userId)) {
            createDefaultGroup(userId, cityId);
        }
    }

    /**
     * Reads the database, creates the default group if not already created
     * 
     * @return the default favorite group.
     * @throws CoreException
     */
    public synchronized FavoriteGroup getFavoriteGroup() throws CoreException {
        final String userId = getUserId();
        final String cityId = getCurrentCityId();

        // With either id missing, nothing is read and a new empty group is returned without
        // changing mDefaultGroup.
        if (userId != null && cityId != null) {
            initGroup();

            List<FavoriteGroup> groups = mFavoriteGroupsDao
                    .getFavoriteGroups(getCurrentCityId(), getUserId());
            if (!groups.isEmpty()) {
                // Only the first stored group is used as the default group.
                mDefaultGroup = groups.get(0);
                return mDefaultGroup;
            }
        }
        return new FavoriteGroup();
    }

    private synchronized void createDefaultGroup(String userId, String city) throws CoreException {
        FavoriteGroup defaultGroup = new FavoriteGroup(
                mApp.getResources().getString(R.string.default_favorite_group_name));
        defaultGroup.setCreationTimestamp(System.currentTimeMillis());
        defaultGroup.setLastUpdate(0);
        defaultGroup.setCityId(city);
        defaultGroup.setUserId(userId);

        // The DAO check stops a second row being written when the prefs flag is missing but the
        // row exists; then setId is skipped for this object.
        if (!mFavoriteGroupsDao.doesFavoriteGroupExist(city, userId)) {
            long groupId = mFavoriteGroupsDao.addFavoriteGroup(defaultGroup);
            defaultGroup.setId(groupId);
        }

        // Set in both branches, so initGroup does not call this again for the same pair.
        PrefsStore.setFavGroupsDefaultCreated(city, userId);

        mDefaultGroup = defaultGroup;
    }

    public boolean addStation(Station stationToAdd) throws CoreException {
        // The in-memory group and the listeners are updated before the DB write so callers see the
        // change at once. A failed write rolls back the in-memory change and the listeners.
        mDefaultGroup.addStation(stationToAdd);
        // For example, adding station 5 to group 3 sends onStationAdded(3, 5) now; if the DAO
        // returns false or throws, the finally block removes it and sends onStationDeleted(3, 5),
        // and any exception still propagates.
        notifyStationAdded(mDefaultGroup.getId(), stationToAdd.getId());

        boolean addedSuccessful = false;
        try {
            addedSuccessful = addStationToGroupDB(mDefaultGroup, stationToAdd.getId());
        } finally {
            if (!addedSuccessful) {
                // On success mDefaultGroup has already been reloaded, so rollback only acts on the
                // group still held after a failed write.
                mDefaultGroup.removeStation(stationToAdd);
                notifyStationDeleted(mDefaultGroup.getId(), stationToAdd.getId());
            }
        }

        return addedSuccessful;
    }

    private synchronized boolean addStationToGroupDB(FavoriteGroup group, long stationId)
            throws CoreException {
        return addStationToGroupDB(group, stationId, true);
    }

    /**
     * Public with a notify flag so callers can write without the DB event; on success the stored
     * group is reloaded into mDefaultGroup.
     */
    public synchronized boolean addStationToGroupDB(FavoriteGroup group, long stationId,
            boolean notify)
            throws CoreException {
        PerfTimer.startDefault();
        long time = System.currentTimeMillis();
        boolean success = mFavoriteGroupsDao.addStationToGroup(group.getId(), stationId, time);
        if (success) {
            // Only the group passed in gets the timestamp; mDefaultGroup is replaced by a fresh
            // read on the next line.
            group.setLastUpdate(time);
            mDefaultGroup = getFavoriteGroup();

            if (notify) {
                notifyStationAddedDB(group.getId(), stationId);
            }
        }
        PerfTimer.logTookDefault("addStationToGroupDB");

        return success;
    }

    public boolean removeStation(Station stationToRemove) throws CoreException {
        // Recorded before removal so a failed delete re-adds only a station that was really in the
        // group; a failed delete of an absent station changes nothing.
        final boolean wasInGroup = mDefaultGroup.isStationInGroup(stationToRemove.getId());
        mDefaultGroup.removeStation(stationToRemove);
        // notifyStationDeleted also runs the empty-filter check, so removing the last loaded
        // favorite turns off the map filter and shows a toast.
        notifyStationDeleted(mDefaultGroup.getId(), stationToRemove.getId());

        boolean deleteSuccessful = false;
        try {
            deleteSuccessful = removeStationFromGroupDB(mDefaultGroup, stationToRemove.getId());
        } finally {
            if (!deleteSuccessful && wasInGroup) {
                mDefaultGroup.addStation(stationToRemove);
                notifyStationAdded(mDefaultGroup.getId(), stationToRemove.getId());
            }
        }

        return deleteSuccessful;
    }

    private boolean removeStationFromGroupDB(FavoriteGroup group, long stationId)
            throws CoreException {
        return removeStationFromGroupDB(group, stationId, true);
    }

    /**
     * Mirrors the add path: DAO write, timestamp on the given group, reload of mDefaultGroup, then
     * the optional DB event.
     */
    private boolean removeStationFromGroupDB(FavoriteGroup group, long stationId, boolean notify)
            throws CoreException {
        PerfTimer.startDefault();
        long time = System.currentTimeMillis();
        boolean success = mFavoriteGroupsDao.removeStationFromGroup(group.getId(), stationId, time);
        if (success) {
            group.setLastUpdate(time);
            mDefaultGroup = getFavoriteGroup();

            if (notify) {
                notifyStationDeletedDB(group.getId(), stationId);
            }
        }
        PerfTimer.logTookDefault("removeStationFromGroupDB");

        return success;
    }

    /**
     * Replaces the whole station list of the group through the DAO in one call; unlike add and
     * remove, it sends no listener events.
     */
    public void recreateGroup(FavoriteGroup currentFavoriteGroup, List<Long> newFavoriteGroupStationsIds)
            throws CoreException {
        PerfTimer.startDefault();
        long timestamp = System.currentTimeMillis();
        mFavoriteGroupsDao
                .recreateGroup(currentFavoriteGroup.getId(), newFavoriteGroupStationsIds,
                        timestamp);
        currentFavoriteGroup.setLastUpdate(timestamp);
        // The reload picks up the new station list, so later reads of mDefaultGroup reflect it.
        mDefaultGroup = getFavoriteGroup();
        PerfTimer.logTookDefault("recreateGroup");
    }

    public void addListener(FavoriteGroupsListener listener) {
        synchronized (mListeners) {
            // A listener added twice is kept twice and gets every event twice.
            mListeners.add(listener);
        }
    }

    public void removeListener(FavoriteGroupsListener listener) {
        synchronized (mListeners) {
            // Removes only the first matching entry.
            mListeners.remove(listener);
        }
    }

    /**
     * Callbacks run on the caller's thread while the list lock is held, so a callback must not
     * call addListener or removeListener.
     */
    protected void notifyStationAdded(long groupId, long id) {
        synchronized (mListeners) {
            for (FavoriteGroupsListener listener : mListeners) {
                listener.onStationAdded(groupId, id);
            }
        }
    }

    protected void notifyStationDeleted(long groupId, long id) {
        synchronized (mListeners) {
            for (FavoriteGroupsListener listener : mListeners) {
                listener.onStationDeleted(groupId, id);
            }
            // Runs after every listener has seen the deletion, still under the list lock,
            // including deletions sent when an add is rolled back.
            checkForEmptyFavoriteFilter(R.string.delete_last_favorite_stations_warning);
        }
    }

    // Listeners are not called for database changes.
    protected void notifyStationAddedDB(long groupId, long id) {
        synchronized (mListeners) {
            for (FavoriteGroupsListener listener : mListeners) {
            }
        }
    }

    // Listeners are not called for database changes.
    protected void notifyStationDeletedDB(long groupId, long id) {
        synchronized (mListeners) {
            for (FavoriteGroupsListener listener : mListeners) {
            }
        }
    }
}
