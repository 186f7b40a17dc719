/*
 * Base Android application that concrete apps extend. onCreate sets up logging, crash reporting,
 * analytics, default preferences and subclass components, and shared services are then created
 * lazily on first request. Subclasses supply the preferences name, favorites, widgets, city
 * repository and AppHooks through abstract methods. Resources are routed through DialogStyles so
 * callers see themed resources, and locale changes found in onConfigurationChanged are pushed to
 * registered LanguageChangeListener objects. loadDataOnce triggers the first fetch of stations,
 * sponsors, history and decorations.
 */
package com.norvovio.core;

import io.fabric.sdk.android.Fabric;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.norvovio.core.cache.SslInstaller;
import com.norvovio.core.db.BaseDatabaseHelper;
import com.norvovio.core.poi.PoiManager;
import com.norvovio.core.favoriteplaces.FavoritePlaceManager;
import com.norvovio.core.favorites.data.FavoriteGroupsManager;
import com.norvovio.core.imagecache.ImageProvider;
import com.norvovio.core.preferences.PreferenceActivity;
import com.norvovio.core.rentaltimer.RentalTimerManager;
import com.norvovio.core.sponsors.SponsorsManager;
import com.norvovio.core.stations.data.StationDecorationsManager;
import com.norvovio.core.stations.data.StationsManager;
import com.norvovio.core.ui.DialogStyles;
import com.norvovio.core.unifiedsearch.data.RecentSearchStorage;
import com.norvovio.core.util.Analytics;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.GeoLocationUtils;
import com.norvovio.core.util.Logger;
import com.norvovio.core.util.SensorReader;
import com.norvovio.core.util.StartupUtils;
import com.norvovio.core.util.WLGeoUtils;
import com.norvovio.core.widgets.MarkerIconCache;
import com.norvovio.core.cities.CityProvider;

import org.androidannotations.api.BackgroundExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class CoreApplication extends Application {

    private static String LOG_TAG = CoreApplication.class.getSimpleName();
    private volatile SensorReader sessionTracker;
    private Locale currentLocale;
    private RecentSearchStorage unifiedSearchData;
    private RentalTimerManager rentalTimer;
    protected BaseDatabaseHelper component;
    private final List<LanguageChangeListener>  languageListeners = new ArrayList<>();

    /**
     * Guards loadDataOnce so that refreshData runs only on its first call.
     */
    private boolean dataLoaded;

    /**
     * Assigned in onCreate; volatile so a thread reading it through getGeoUtils sees the assigned
     * instance.
     */
    volatile WLGeoUtils geoUtils;
    private ImageProvider coreDatabase;

    @Override
    public void onCreate() {
        // Starts the DEFAULT timer on this thread; the logReachedDefault call at the end of the
        // method logs how long onCreate took.
        PerfTimer.startDefault();
        Logger.logInfo("onCreate IN this: " + this);

        super.onCreate();

        BackgroundExecutor.setExecutor(null);

        StartupUtils.init();

        Analytics.initAnalytics(getApplicationContext());

        Logger.logWarning(LOG_TAG, "Initiating Fabric");
        initFabric();

        // Captured at startup so onConfigurationChanged has a locale to compare against; read
        // through the overridden, themed getResources.
        currentLocale = getResources().getConfiguration().locale;
        setDefaultPreferences();
        // Subclass hook; it runs after default preferences are written, so any preference it reads
        // already holds its default.
        initComponents();

        geoUtils = GeoLocationUtils.getInstance(this);
        sessionTracker = new SensorReader(this);

        CoreUtils.init(this);
        getRentalTimer().manageAtStartup();

        PerfTimer.logReachedDefault("onCreate OUT");
    }

    @Override
    protected void attachBaseContext(Context base) {
        Logger.logInfo("Theming", "theming application attachBaseContext");

        // Wraps the base context before the framework attaches it, so lookups through this
        // application go through the EditText styling wrapper.
        super.attachBaseContext(DialogStyles.EditTextStyler.wrapContext(base));
    }

    private void setDefaultPreferences()
    {
        // Writes defaults from preferences_activity into the app's named private preferences file;
        // with readAgain false, Android skips this once defaults have been applied, so values the
        // user changed are kept.
        PreferenceManager.setDefaultValues(this, getPreferencesName(), Context.MODE_PRIVATE, R.xml.preferences_activity, false);
    }

    public Class<?> getPreferenceActivityClass() {
        return PreferenceActivity.class;
    }

    private void initFabric() {
        // Starts Fabric with its kit
        Fabric.with(this, new com.crashlytics.android.Crashlytics());
    }

    @Override
    public Resources getResources() {
        // Callers here, including onCreate and onConfigurationChanged, get the themed resources;
        // getSuperResources returns the framework's own.
        return DialogStyles.EditTextStyler.getThemedResources(this);
    }

    public Resources getSuperResources() {
        return super.getResources();
    }

    /**
     * Only the first call fetches; later calls do nothing. Call refreshData directly to force a
     * reload.
     */
    public void loadDataOnce()
    {
        if (!dataLoaded)
            refreshData();

        dataLoaded = true;
    }

    /**
     * Starts a fetch or refresh on each of the four data managers; subclasses may override it to
     * add more sources.
     */
    protected void refreshData()
    {
        getStationsManager().fetch();
        getSponsorsManager().refresh();
        getHistoryManager().refresh();
        getStationDecorationsManager().fetch();
    }

    public WLGeoUtils getGeoUtils()
    {
        return this.geoUtils;
    }

    public StationsManager getStationsManager()
    {
        return StationsManager.getInstance(this);
    }

    public SponsorsManager getSponsorsManager()
    {
        return SponsorsManager.getInstance(this);
    }

    public StationDecorationsManager getStationDecorationsManager()
    {
        return StationDecorationsManager.getInstance(this);
    }

    public PoiManager getHistoryManager()
    {
        return PoiManager.getInstance(this);
    }

    public abstract FavoritePlaceManager getFavoritePlacesConfig();

    public abstract FavoriteGroupsManager getFavoriteGroupsManager();

    public abstract MarkerIconCache getWidgetsConfig();

    public abstract BaseDatabaseHelper getComponent();

    /**
     * Created on first call and reused afterwards; synchronized so two threads making the first
     * call at once cannot create two instances.
     */
    public synchronized ImageProvider getCoreDatabase() {
        if(coreDatabase == null)
        {
            coreDatabase = new ImageProvider(this);
        }
        return coreDatabase;
    }

    public abstract String getPreferencesName();

    public abstract Class<?> getMainActivityClass();

    public abstract AppHooks getAppHooks();

    protected abstract void initComponents();

    /**
     * Same lazy, synchronized creation as getCoreDatabase; onCreate makes the first call, so the
     * timer exists before startup finishes.
     */
    public synchronized RentalTimerManager getRentalTimer()
    {
        if (rentalTimer == null)
        {
            rentalTimer = RentalTimerManager.create(this);
        }
        return rentalTimer;
    }

    public synchronized RecentSearchStorage getRecentSearchStorage() {
        if (unifiedSearchData == null) {
            unifiedSearchData = new RecentSearchStorage();
        }
        return unifiedSearchData;
    }

    public abstract void setupAppSpecifics();

    public void addLanguageListener(LanguageChangeListener listener)
    {
        // The list allows duplicates, so the same listener added twice is notified twice.
        synchronized (languageListeners) {
            languageListeners.add(listener);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Runs on every configuration change, not only when the locale differs.
        DialogStyles.EditTextStyler.invalidate();

        Locale newLocale = newConfig.locale;

        String currentCountry = currentLocale.getCountry();
        String newCountry = newLocale.getCountry();

        String currentLanguage = currentLocale.getLanguage();
        String newLanguage = newLocale.getLanguage();

        String currentVariant = currentLocale.getVariant();
        String newVariant = newLocale.getVariant();

        // True when country, language or variant differs: going from en_US to en_GB changes only
        // the country and still counts, while a rotation with the same locale does not.
        if (    0 != currentCountry.compareTo(newCountry)
                ||  0 != currentLanguage.compareTo(newLanguage)
                || (currentVariant == null && newVariant != null)
                || (currentVariant != null && newVariant == null)
                || (currentVariant != null && 0 != currentVariant.compareTo(newVariant))
                )
        {
            currentLocale = newLocale;

            Resources resources = getResources();

            // The subclass hook runs before the listeners are notified.
            onLocaleChanged();

            // Iterates under the same lock addLanguageListener uses, so another thread cannot add
            // to the list during the loop.
            synchronized (languageListeners) {
                for (LanguageChangeListener listener : this.languageListeners) {
                    listener.onLanguageChanged(resources);
                }
            }
        }

        // The framework handler runs last, after any listeners have been given the new resources.
        super.onConfigurationChanged(newConfig);
    }

    protected void onLocaleChanged()
    {
    }

    static
    {
        try
        {
            SslInstaller.install();
        }
        catch (Exception e)
        {
            Logger.logWarning(LOG_TAG, "Failed to trust all on SSL, you will have problems when doing your dev", e);
        }
    }

    public abstract CityProvider getCityRepository();

    /**
     * Implemented by components that must update their text when the app locale changes; they
     * receive the themed Resources.
     */
    public interface LanguageChangeListener
    {
        void onLanguageChanged(Resources resources);
    }
}
