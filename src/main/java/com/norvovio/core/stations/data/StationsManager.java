/*
 * Keeps the station list for the current city in a StationsDB and refreshes it from a per-city
 * StationsDataProvider on a background daemon thread. setupCity builds the provider, loads the DB,
 * records the initial time in the shared UpdateStatus and releases initSignal; update requests are
 * dropped until that first setup has succeeded. The Updater thread either sleeps until an explicit
 * request arrives (no listener, or manual refresh) or polls every mRefreshInterval, and each run
 * calls executeDataUpdate. That method downloads, reloads the DB when the data timestamp changed,
 * updates the status and notifies the single registered listener. City, city-index and language
 * changes rerun setup and request an update; the instance monitor guards provider, DB and status
 * swaps, while mLock guards the updater thread reference.
 */
package com.norvovio.core.stations.data;

import android.content.Context;
import android.content.res.Resources;
import android.os.Process;
import android.text.format.Time;

import com.norvovio.core.CoreApplication;
import com.norvovio.core.async.BackgroundRunner;
import com.norvovio.core.cities.CityProvider;
import com.norvovio.core.cities.model.City;
import com.norvovio.core.stations.data.providers.StationsDataProvider;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.Logger;
import com.norvovio.core.util.PrefsStore;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class StationsManager implements CoreApplication.LanguageChangeListener, CityProvider.CityListener {

    private static final String TAG = "StationsManager";

    /**
     * Refresh intervals in milliseconds; -1 means manual update only.
     */
    public static final List<Integer> VALID_REFRESH_VALUES = Arrays.asList(-1, 30000, 60000, 120000);
    public static final int REFRESH_MANUAL = -1;
    public static final int REFRESH_30 = 30 * 1000;
    public static final int REFRESH_60 = 60 * 1000;
    public static final int REFRESH_120 = 60 * 1000 * 2;
    /**
     * The default of 60000 ms is itself in VALID_REFRESH_VALUES, so the fallback in afterInject
     * always yields a listed value; REFRESH_120 works out to 120000.
     */
    public static final int REFRESH_DEFAULT = REFRESH_60;

    protected CoreApplication mApp;

    public static StationsManager getInstance(Context app) {
        return StationsManager_.getInstance_(app);
    }

    private StationsDB mStationsDB;
    private String mUserAgentString;
    private StationsDataProvider mStationsProvider;
    /**
     * One listener at a time; it is volatile because the updater thread reads it while UI callers
     * register and unregister it.
     */
    private volatile StationsDataUpdateListener mUpdateListener;

    /**
     * Written by callers of setRefreshInterval and read by the updater on every poll, hence
     * volatile.
     */
    private volatile int mRefreshInterval;
    private UpdateStatus mUpdateStatus;
    /**
     * Guarded by mLock; a new thread replaces it when it is null or canceled, and the thread
     * clears it itself when it dies from an exception.
     */
    private Updater mUpdateThread;
    private final Object mLock = new Object();
    /**
     * Set only after mStationsDB.setupCity returns without throwing; until then executeUpdateNow
     * and scheduleUpdateIfRequired do nothing.
     */
    private volatile boolean mInitialized;
    /**
     * Counted down at the end of every setupCity with a non-null city, even a failed one; only the
     * first call matters. A null city returns before this point, so waiters keep blocking until a
     * real city is set up.
     */
    private final CountDownLatch initSignal = new CountDownLatch(1);

    /**
     * Needs mApp to be assigned first, since every step reads it; it also registers this object
     * for city and language callbacks.
     */
    protected void afterInject() {
        mUserAgentString = CoreUtils.getUserAgent(mApp);
        mStationsDB = mApp.getAppHooks().createStationsDB(mApp);
        mUpdateStatus = new UpdateStatus(mApp);
        mRefreshInterval = PrefsStore.getStationsRefreshInterval(REFRESH_DEFAULT);

        // sanity check
        mRefreshInterval = VALID_REFRESH_VALUES.contains(mRefreshInterval) ? mRefreshInterval : REFRESH_DEFAULT;

        mApp.getCityRepository().addListener(this);
        mApp.addLanguageListener(this);
    }

    public void fetch() {
        fetch(false);
    }

    /**
     * Runs on BackgroundRunner queue 0. The finally block requests an update even if setupCity
     * throws, but executeUpdateNow still returns early unless a setup has succeeded at some point.
     */
    public void fetch(final boolean allowNewUpdateImmediately) {
        BackgroundRunner.getInstance(0).enqueue(new Runnable() {
            @Override
            public void run() {
                try {
                    setupCity(mApp.getCityRepository().getCurrentCity());
                } finally {
                    executeUpdateNow(allowNewUpdateImmediately);
                }
            }
        });
    }


    public long getDataTimeMillis() {
        // Each step is null-checked, so the result is 0 when there is no status, no state or no
        // data time; the Time read here is the snapshot's own copy.
        UpdateStatus.State but = mUpdateStatus != null ? mUpdateStatus.getCurrentState() : null;
        Time dateTime = but != null ? but.mDataTime : null;
        return dateTime != null ? dateTime.toMillis(false) : 0;
    }

    public UpdateStatus getUpdateStatus() {
        return mUpdateStatus;
    }

    public String getLang() {
        return mStationsProvider != null ? mStationsProvider.getLangCode() : null;
    }

    /**
     * Unlike getStationMap, this and the other DB getters below do not wait for initSignal.
     */
    public List<Station> getStations() {
        return mStationsDB.getStations();
    }

    public Map<Long, Station> getStationMap() {
        // Blocks the caller until the first setupCity has finished, successfully or not.
        waitForInitCompletion();
        return mStationsDB.getStationMap();
    }

    public boolean hasStations() {
        return mStationsDB.hasStations();
    }

    public Station getStationById(Long id) {
        return mStationsDB.getStation(id);
    }

    public List<Station> getStationsByIds(List<Long> ids) {
        return mStationsDB.getStations(ids);
    }

    public int getStationCount() {
        return mStationsDB.getStations().size();
    }

    public boolean isSchemeSuspended() {
        return mStationsDB.isSchemeSuspended();
    }

    /* (non-Javadoc)
         * @see CityProvider.CityListener#onCityChanged(City)
         */
    @Override
    public void onCityChanged(City city) {
        // Passing true forces a new run even while a download for the previous city is still in
        // progress.
        setupCity(city);
        executeUpdateNow(true);
    }

    /* (non-Javadoc)
         * @see CityProvider.CityListener#onCityNotFound(String)
         */
    @Override
    public void onCityNotFound(String cityName) {
    }

    /* (non-Javadoc)
         * @see CityProvider.CityListener#onCitiesIndexChanged()
         */
    @Override
    public void onCitiesIndexChanged() {
        setupCity(mApp.getCityRepository().getCurrentCity());
        executeUpdateNow(true);
    }

    /**
     * Holding the instance monitor here makes executeDataUpdate see either the old or the new
     * provider; a download from the old one is then discarded by its provider == mStationsProvider
     * check.
     */
    private void setupCity(City city) {
        Logger.logWarning(TAG, "setupCity IN city: " + city);
        if (city == null) {
            Logger.logWarning(TAG, "setupCity called with null city. Ignoring request!");
            return;
        }
        boolean hasData = false;
        synchronized (this) {
            mStationsProvider = mApp.getAppHooks().createStationsProvider(city, mUserAgentString, mApp);
            long timeStamp = 0;
            long currentTime;
            try {
                timeStamp = mStationsDB.setupCity(mStationsProvider);
                hasData = mStationsDB.hasStations();
                mInitialized = true;
            } finally {
                // If the DB setup threw, timeStamp is still 0 and hasData false, and those are
                // what the status records.
                currentTime = System.currentTimeMillis();
                // A stored time in the future is clamped: a timestamp 5000 ms ahead of the clock
                // becomes the current time.
                if (timeStamp > currentTime) {
                    timeStamp = currentTime;
                }
                mUpdateStatus.setInitialTime(timeStamp, hasData);
                // Released inside finally so that threads in waitForInitCompletion never stay
                // blocked after a setup attempt that threw.
                initSignal.countDown();
            }
        }

        // The listener is called outside the lock, and only when the DB already holds stations.
        if (hasData && mUpdateListener != null) {
            mUpdateListener.onNewDataArrived(mUpdateStatus);
        }
    }

    public void waitForInitCompletion() {
        try {
            initSignal.await();
        } catch (InterruptedException e) {
            // Interruption is logged and swallowed, so the caller continues without init having
            // completed, and the thread's interrupt status is not restored.
            Logger.logWarning("Failed to wait for init signal", e);
        }
    }

    /**
     * Replaces any earlier listener; the updater then either runs at once or is nudged to switch
     * into timed polling.
     */
    public void registerDataUpdateListener(StationsDataUpdateListener listener) {
        mUpdateListener = listener;
        scheduleUpdateIfRequired();
    }

    public void unregisterDataUpdateListener() {
        mUpdateListener = null;
    }

    public void executeUpdateNow() {
        executeUpdateNow(false);
    }

    /**
     * A request that arrives before initialization is dropped, not queued. runNow is set before
     * start so the new thread acts on its first loop.
     */
    private void executeUpdateNow(boolean allowNewUpdateImmediately) {
        Logger.logWarning(TAG, "executeUpdateNow IN allowNewUpdateImmediately: " + allowNewUpdateImmediately + " mInitialized: " + mInitialized);
        if (!mInitialized) {
            return;
        }
        synchronized (mLock) {
            if (mUpdateThread == null || mUpdateThread.isCanceled()) {
                mUpdateThread = new Updater();
                mUpdateThread.setDaemon(true);
                mUpdateThread.updateNow(allowNewUpdateImmediately);
                mUpdateThread.start();
            } else {
                mUpdateThread.updateNow(allowNewUpdateImmediately);
            }
        }
    }

    private void scheduleUpdateIfRequired() {
        if (mInitialized) {
            // setInitialTime sets this to 0, so after a city setup with no completed download an
            // immediate update runs; otherwise in automatic mode the updater is only nudged to
            // recompute its wait.
            if (mUpdateStatus.getCurrentState().mDownloadTimestamp == 0) {
                Logger.logWarning(TAG, "No stations and data timestamp found in DB, calling executeUpdateNow");
                executeUpdateNow();
            } else if (!isRefreshRateManual()) {
                synchronized (mLock) {
                    if (mUpdateThread == null || mUpdateThread.isCanceled()) {
                        mUpdateThread = new Updater();
                        mUpdateThread.setDaemon(true);
                        mUpdateThread.start();
                    }
                    mUpdateThread.nudge();
                }
            }
        }
    }

    public int getRefreshInterval() {
        return mRefreshInterval;
    }

    /**
     * The value is stored as given; only afterInject checks it against VALID_REFRESH_VALUES. The
     * nudge makes a sleeping updater re-read it.
     */
    public void setRefreshInterval(int interval) {
        mRefreshInterval = interval;
        // Read into a local without mLock, so a thread replaced meanwhile may get the nudge
        // instead.
        Updater updater = mUpdateThread;
        if (updater != null) {
            updater.nudge();
        }
    }

    private boolean isRefreshRateManual() {
        return mRefreshInterval == StationsManager.REFRESH_MANUAL;
    }

    /**
     * Shared by all instances; it only numbers updater thread names.
     */
    private static final AtomicInteger nextIndex = new AtomicInteger();

    /**
     * Daemon loop whose runNow and nudge flags are read and written only while holding the
     * Updater's own monitor; notify on that monitor wakes a waiting run loop.
     */
    private class Updater extends Thread {

        private static final String TAG = "StationsManager-Updater";

        private volatile boolean done = false;
        private boolean runNow = false;
        private boolean nudge = false;
        /**
         * Starts at 0, so in timed mode the first poll sees a huge elapsed time and updates at
         * once; only the updater thread touches it.
         */
        private long mLastExecutionTimeStamp = 0L;

        public Updater() {
            super("Stations-Updater-" + StationsManager.nextIndex.incrementAndGet());
        }

        void cancel() {
            synchronized (this) {
                done = true;
                notify();
            }
        }

        public boolean isCanceled() {
            return done;
        }

        /**
         * Wakes up the updater if it's currently sleeping in order for it to reevaluate its
         * interval time.
         */
        void nudge() {
            synchronized (this) {
                nudge = true;
                notify();
            }
        }

        /**
         * While an update is running, a non-forced request is dropped; a forced one sets runNow so
         * another run follows the current one.
         */
        void updateNow(boolean allowNewUpdateImmediately) {
            synchronized (this) {
                if (mUpdateStatus.isUpdating() && !allowNewUpdateImmediately) {
                    Logger.logWarning(TAG, " updateNow called while already updating, ignoring request!");
                } else {
                    runNow = true;
                    notify();
                }
            }
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            try {
                // The mode is chosen again on each pass, so a new listener or interval takes
                // effect once the current wait returns.
                while (!done) {
                    Logger.logWarning(TAG, String.format("poll - mUpdateListener=%s mRefreshInterval=%s", mUpdateListener, mRefreshInterval));
                    if (mUpdateListener == null || isRefreshRateManual()) {
                        checkConditionsAndAct();
                    } else {
                        executeIfTimeElapsedOrWait();
                    }
                }
            } catch (Exception e) {
                Logger.logWarning("Updater thread encountered an error", e);
                synchronized (mLock) {
                    if (mUpdateThread == this) {
                        mUpdateThread = null;
                    }
                }
            }
        }

        /**
         * A pending nudge is consumed and returns without waiting, letting run choose the mode
         * again.
         */
        private void checkConditionsAndAct() throws InterruptedException {
            synchronized (this) {
                if (done) {
                    return;
                } else if (nudge) {
                    nudge = false;
                    return;
                }

                // Consume the event in case it has been posted while executing.
                boolean needsUpdate = runNow;
                runNow = false;

                // After waking, needsUpdate is still false, so this returns and the next pass
                // reads the runNow flag set by whoever notified.
                if (!needsUpdate) {
                    // Sleep until notified.
                    wait(0);
                }
                if (!needsUpdate) {
                    return;
                }
            }
            executeUpdate();
        }

        /**
         * If it is time to execute the next update, just execute;
         * otherwise wait until either the update interval elapses or
         * an update is requested.
         *
         * @throws InterruptedException if interrupted while waiting
         */
        private void executeIfTimeElapsedOrWait() throws InterruptedException {
            final long curTimeStamp = System.currentTimeMillis();
            final long millisSinceLastExecution = curTimeStamp - mLastExecutionTimeStamp;

            // A negative elapsed time means the clock moved back; updating now also resets the
            // timestamp to the new clock.
            if (millisSinceLastExecution < 0) {
                executeUpdate();
                return;
            }

            final int refreshInterval = mRefreshInterval;
            // For example, with a 60000 ms interval and the last run 45000 ms ago, it waits up to
            // 15000 ms.
            if (millisSinceLastExecution >= refreshInterval) {
                executeUpdate();
            } else {
                final long toWait = refreshInterval - millisSinceLastExecution;
                boolean needsUpdate;
                synchronized (this) {
                    needsUpdate = runNow;
                    runNow = false; // Consume the event in case it has been posted while execting.
                    if (!needsUpdate) {
                        // done or a nudge returns without waiting, consuming the nudge; a timeout
                        // or notify also just returns, and the next pass recomputes the elapsed
                        // time and updates if due.
                        if (done || nudge) {
                            nudge = false;
                            return;
                        }
                        wait(toWait);
                    }
                }
                if (needsUpdate) {
                    executeUpdate();
                }
            }
        }

        /**
         * The timestamp is taken after the download, so the interval counts from the end of the
         * previous update.
         */
        private void executeUpdate() {
            executeDataUpdate();
            mLastExecutionTimeStamp = System.currentTimeMillis();
        }
    }

    /**
     * Works in three steps: under the lock it marks the status updating and captures the provider
     * and DB timestamp; it downloads outside the lock so setupCity is not blocked; it then commits
     * under the lock only if the provider is still current.
     */
    private void executeDataUpdate() {
        Logger.logWarning(TAG, "executeDataUpdate IN, " + " time: " + System.currentTimeMillis());
        final StationsDataProvider provider;
        long newDataTimeStamp;
        long lastDataTimeStamp;

        synchronized (this) {
            provider = mStationsProvider;
            if (provider == null) {
                Logger.logWarning("executeDataUpdate has been called but no city has been set, will not run update!");
                return;
            }

            mUpdateStatus.setUpdating();
            StationsDataUpdateListener listener = mUpdateListener;
            if (listener != null) {
                listener.onUpdateStatusChanged(mUpdateStatus);
            }

            lastDataTimeStamp = mStationsDB.getLatestDataTimeStamp();
            Logger.logWarning(TAG, "executeDataUpdate running. lastDataTimeStamp: " + lastDataTimeStamp);
        }

        try {
            newDataTimeStamp = provider.downloadData();
            Logger.logWarning(TAG, "executeDataUpdate newDataTimeStamp: " + newDataTimeStamp);

            synchronized (this) {
                // if the provider has been replaced for another city,
                // this outdated download is ignored.
                if (provider == mStationsProvider) {
                    boolean newData = false;
                    Logger.logWarning(TAG, "StationsManager newDataTimeStamp: " + newDataTimeStamp + " lastDataTimeStamp: " + lastDataTimeStamp);
                    // When downloadData returns 0 or the timestamp the DB already holds, the DB is
                    // left unchanged and that returned value is what the status records, with
                    // newData false.
                    if (newDataTimeStamp != 0 && lastDataTimeStamp != newDataTimeStamp) {
                        Logger.logWarning(TAG, "executeDataUpdate reloading from provider: " + provider);
                        // The timestamp returned by the reload replaces the one from the download.
                        newDataTimeStamp = mStationsDB.reloadFromProvider(provider);
                        newData = true;
                    }

                    final long curTime = System.currentTimeMillis();
                    // Same clamp as in setupCity: a data time later than now is recorded as now.
                    if (newDataTimeStamp > curTime) {
                        newDataTimeStamp = curTime;
                    }

                    Logger.logWarning(TAG, "StationsManager newDataTimeStamp: " + newDataTimeStamp + " newData: " + newData);
                    mUpdateStatus.setLastUpdateTime(newDataTimeStamp, provider.getLastDownloadTimestamp(), newData);

                    StationsDataUpdateListener listener = mUpdateListener;
                    if (listener != null) {
                        if (newData) {
                            Logger.logWarning(TAG, "executeDataUpdate notifying listener: new data arrived");
                            listener.onNewDataArrived(mUpdateStatus);
                        } else {
                            Logger.logWarning(TAG, "executeDataUpdate notifying listener: no new data");
                            listener.onUpdateStatusChanged(mUpdateStatus);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logWarning(TAG, "executeDataUpdate, Execute data update failed", ex);
            synchronized (this) {
                // if the provider has been replaced for another city,
                // this outdated download is ignored.
                if (provider == mStationsProvider) {
                    mUpdateStatus.setUpdateError();
                    StationsDataUpdateListener listener = mUpdateListener;
                    if (listener != null) {
                        listener.onUpdateStatusChanged(mUpdateStatus);
                    }
                }
            }
        } finally {
            // Runs for stale and current providers alike, after success or failure.
            provider.reset();
        }
        Logger.logWarning(TAG, "executeDataUpdate OUT, time: " + System.currentTimeMillis());
    }

    /* (non-Javadoc)
     * @see CoreApplication.LanguageChangeListener#onLanguageChanged(Resources)
     */
    @Override
    public void onLanguageChanged(Resources res) {
        StationsDataProvider provider = mStationsProvider;
        if (provider != null) {
            provider.reset();
        }
        fetch();
    }
}
