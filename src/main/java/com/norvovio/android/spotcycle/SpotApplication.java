/*
 * Application subclass that lazily builds the app's managers and runs start-up initialization on a
 * background AsyncTask. startInit and refreshCitiesIfChanged share one tracked initTask under
 * initLock, so repeated requests get the same task back. Callers attach an InitCallback that
 * receives progress message ids and then the InitResult. A full initialize sets the volatile
 * initialized flag only when the result carries no failure flag. isLaunchReady also needs accepted
 * terms of use. A finishing task clears initTask if it is still the tracked one, so a later
 * request can start a new task.
 */
package com.norvovio.android.spotcycle;

import android.content.Context;
import android.os.AsyncTask;

import com.norvovio.android.spotcycle.db.SpotDatabaseHelper;
import com.norvovio.android.spotcycle.cities.SpotCitiesManager;
import com.norvovio.android.spotcycle.cityfavorites.CityFavoritePlaces;
import com.norvovio.android.spotcycle.favorites.SpotFavoriteGroupsManager;
import com.norvovio.android.spotcycle.preferences.SpotPreferenceActivity;
import com.norvovio.android.spotcycle.ui.SpotHomeActivity;
import com.norvovio.android.spotcycle.widgets.SpotWidgetFactory;
import com.norvovio.core.AppHooks;
import com.norvovio.core.CoreApplication;
import com.norvovio.core.cities.CityProvider;
import com.norvovio.core.db.BaseDatabaseHelper;
import com.norvovio.core.favorites.data.FavoriteGroupsManager;
import com.norvovio.core.favoriteplaces.FavoritePlaceManager;
import com.norvovio.core.util.Analytics;
import com.norvovio.core.util.Logger;
import com.norvovio.core.util.PrefsStore;
import com.norvovio.core.widgets.MarkerIconCache;

public class SpotApplication extends CoreApplication {


    /**
     * Guards initTask across startInit, refreshCitiesIfChanged and each task's onPostExecute.
     */
    private final Object initLock = new Object();

    protected SpotCitiesManager citiesManager;
    protected FavoriteGroupsManager favoriteGroupsManager;

    private MarkerIconCache widgetsProvider;
    private FavoritePlaceManager favoritePlacesManager;

    private String logTag = "SpotApplication";

    /**
     * Set on the worker thread inside initialize and read from other threads, hence volatile;
     * nothing in this class resets it to false.
     */
    private volatile boolean initialized = false;

    /**
     * The task currently tracked for callers, or null when none is; read and written under
     * initLock.
     */
    private AsyncInitTask initTask = null;

    @Override
    public CityProvider getCityRepository() {
        // Lazily creates the cities manager on first use.
        return getCitiesManager();
    }

    public static SpotApplication getInstance(Context context) {
        // The cast throws ClassCastException if the process's application object is not a
        // SpotApplication.
        return (SpotApplication)context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created eagerly, unlike the lazily built managers, because refreshData and
        // getFavoriteGroupsManager use the field without a null check.
        favoriteGroupsManager = new SpotFavoriteGroupsManager(this);
    }


    @Override
    protected void refreshData() {
        super.refreshData();
        favoriteGroupsManager.initInBackground();
    }

    @Override
    public synchronized MarkerIconCache getWidgetsConfig() {
        if (widgetsProvider == null) {
            widgetsProvider = new SpotWidgetFactory(this);
        }
        return widgetsProvider;
    }

    /**
     * Synchronized on the application, so concurrent first calls share one manager.
     */
    public synchronized SpotCitiesManager getCitiesManager() {
        if (citiesManager == null) {
            citiesManager = new SpotCitiesManager(this);
        }
        return citiesManager;
    }

    @Override
    public synchronized FavoriteGroupsManager getFavoriteGroupsManager() {
        return favoriteGroupsManager;
    }

    @Override
    public synchronized FavoritePlaceManager getFavoritePlacesConfig() {
        if (favoritePlacesManager == null) {
            favoritePlacesManager = new CityFavoritePlaces(this);
        }
        return favoritePlacesManager;
    }

    @Override
    public synchronized BaseDatabaseHelper getComponent() {
        if (component == null) {
            // component is inherited from CoreApplication and is filled in on the first call.
            component = new SpotDatabaseHelper(this);
        }
        return component;
    }

    @Override
    public String getPreferencesName() {
        return "spot_preferences";
    }

    @Override
    protected void initComponents() {
        SpotPreferences.initPreferences(getApplicationContext());
    }

    @Override
    public Class<?> getPreferenceActivityClass() {
        return SpotPreferenceActivity.class;
    }

    @Override
    public Class<?> getMainActivityClass() {
        return SpotHomeActivity.class;
    }

    @Override
    public AppHooks getAppHooks() {
        // Returns a new hooks object on every call.
        return new SpotAppHooks(this);
    }

    @Override
    public void setupAppSpecifics() {
        // Goes through getCitiesManager, so the manager exists here even if no init task has run
        // yet.
        Analytics.logAppStarted(getCitiesManager().getCurrentCityId());
    }

    /**
     * Reloads city data only. It skips the first-time setup in initialize and never sets
     * initialized; LauncherInitTask uses it.
     */
    private InitResult loadCities(AsyncInitTask task) {
        InitResult result = new InitResult();
        citiesManager.reloadCities(task, result);
        return result;
    }

    // true once the initialize method completed without errors
    public boolean setDefaultPreferences() {
        return initialized;
    }

    /**
     * A launch needs both a successful initialize and accepted terms of use.
     */
    public boolean isLaunchReady() {
        return initialized && PrefsStore.isTermsOfUseAccepted(this);
    }

    /**
     * When ready, a new task starts only if the cities data changed; otherwise the tracked task is
     * returned, which may be null. When not ready, a full launcher init is started, or the running
     * one is reused.
     */
    public AsyncInitTask getLaunchInitTask() {
        return isLaunchReady()
                ? refreshCitiesIfChanged()
                : startInit(InitMode.Launcher);
    }

    public AsyncInitTask getRestartInitTask() {
        // Returns null once initialized, so callers must handle a null task.
        return setDefaultPreferences() ? null : startInit(InitMode.Restart);
    }

    /**
     * Any task already tracked is returned whatever its mode, so a Restart request made during a
     * Launcher init joins that task. When the skip check holds and no task exists, the method
     * returns null. Holding initLock while calling execute and assigning initTask means
     * onPostExecute, which takes the same lock, cannot clear initTask before it is set.
     */
    private AsyncInitTask startInit(InitMode initMode) {

        synchronized (initLock) {
            if (initTask != null) {
                return initTask;
            }

            if (!shouldSkipInit(initMode)) {
                AsyncInitTask task = new AsyncInitTask(initMode);

                task.execute((Void[]) null);

                initTask = task;
            }
        }
        return initTask;
    }

    private boolean shouldSkipInit(InitMode initMode) {
        // Launcher skips only when initialized and the terms are accepted. Restart skips as soon
        // as initialized is true, whether or not the terms are accepted.
        return initMode == InitMode.Launcher && isLaunchReady() ||
                initMode == InitMode.Restart && setDefaultPreferences();
    }

    private AsyncInitTask refreshCitiesIfChanged() {
        if (citiesManager.hasCitiesDataChanged()) {
            synchronized (initLock) {
                // Only a tracked LauncherInitTask is reused. A tracked full AsyncInitTask is
                // replaced in initTask while it keeps running, and its own onPostExecute then
                // leaves the newer task in place.
                if (initTask instanceof LauncherInitTask) {
                    return initTask;
                }
                initTask = new LauncherInitTask();
                initTask.execute((Void[]) null);
            }
        }
        return initTask;
    }

    /**
     * Runs on the worker thread from doInBackground.
     */
    private InitResult initialize(AsyncInitTask task, InitMode initMode) {

        Logger.logWarning(logTag, "init IN, mode: " + initMode + " task: " + task);

        InitResult result = new InitResult();
        // Rechecked on the worker thread, because another task may have finished after this one
        // was queued; when skipped, the returned result has no flags set.
        if (!shouldSkipInit(initMode)) {
            try {
                citiesManager.initialize(task, result);

                // Any one of these four flags keeps initialized false, so the next launch or
                // restart request runs the full init again.
                if (!result.isNoCitiesAvailable() &&
                        !result.isNoCitySelected()
                        && !result.isUserCityRemoved()
                        && !result.isFatalError()) {
                    initialized = true;
                }

            } catch (Exception e) {
                Logger.logWarning(logTag, "Failed to perform initialization", e);

                // Any exception from the cities manager becomes a fatal-error result instead of
                // escaping doInBackground.
                result.markFatalError();
            }
            Logger.logWarning(logTag, "init OUT, result: " + result);
        }

        return result;
    }

    // performs initialization in the background
    public class AsyncInitTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Passed to initialize, which rechecks it through shouldSkipInit.
         */
        private final InitMode mode;
        /**
         * Can be set or cleared from outside the task, while onPostExecute reads it on the main
         * thread, hence volatile.
         */
        protected volatile InitCallback callback;
        /**
         * Written in doInBackground on the worker thread and read in onPostExecute, hence
         * volatile.
         */
        protected volatile InitResult result = null;
        /**
         * Set only after the callback has run; registerCallback uses it to replay a finished
         * result.
         */
        protected volatile boolean initDone = false;

        AsyncInitTask(InitMode initMode) {
            mode = initMode;
        }


        @Override
        protected Void doInBackground(Void... params) {
            result = initialize(AsyncInitTask.this, mode);
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (callback != null) {
                // Only the first published value is forwarded.
                callback.setProgressMessageId(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Logger.logWarning(logTag, "AsyncInitTask.onPostExecute IN, callback: " + callback);

            // Copying and then clearing the callback means each registration gets processResult at
            // most once. A cancelled task still marks itself done and untracks itself.
            InitCallback cb = callback;
            callback = null;
            if (cb != null && !isCancelled()) {
                cb.processResult(result);
            }
            initDone = true;

            synchronized (initLock) {
                // Cleared only if this task is still the tracked one, so a task replaced by
                // refreshCitiesIfChanged does not drop its successor.
                if (initTask == this) {
                    initTask = null;
                }
            }
        }

        public void unregisterCallback() {
            Logger.logWarning(logTag, "AsyncInitTask.unregisterCallback IN, callback: " + callback);
            callback = null;
        }

        /**
         * If the task has already finished, the result is delivered at once by rerunning
         * onPostExecute on the caller's thread. Repeating the initTask check there does no harm.
         */
        public void registerCallback(InitCallback initCallback) {
            Logger.logWarning(logTag, "AsyncInitTask.registerCallback IN, callback: " + initCallback + " done: " + initDone);
            callback = initCallback;
            if (initDone) {
                onPostExecute(null);
            }
        }
    }

    /**
     * Launcher counts as ready only with accepted terms of use; Restart only needs initialized.
     */
    public enum InitMode {
        Launcher,
        Restart
    }

    /**
     * Loads cities through loadCities instead of running the full initialize, so it never sets
     * initialized. It uses the same callback handoff as its parent, minus the logging. A
     * registerCallback replay also dispatches to this override.
     */
    public class LauncherInitTask extends AsyncInitTask {
        public LauncherInitTask() {
            super(InitMode.Launcher);
        }

        @Override
        protected Void doInBackground(Void... params) {
            result = loadCities(LauncherInitTask.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            InitCallback cb = callback;
            callback = null;
            if (cb != null && !isCancelled()) {
                cb.processResult(result);
            }
            initDone = true;

            synchronized (initLock) {
                if (initTask == this) {
                    initTask = null;
                }
            }
        }
    }

    /**
     * AsyncTask calls both methods on the main thread, except when registerCallback replays a
     * finished result on the caller's thread.
     */
    public interface InitCallback {
        void setProgressMessageId(int messageId);
        void processResult(InitResult result);
    }
}
