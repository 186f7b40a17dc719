/*
 * Supplies the app-specific pieces that the shared core asks for through AppHooks: the stations
 * database, favorite-group storage, drawer and settings fragment classes, a station feed reader
 * for a city, the drawer header view and fixed feature switches. The factory methods build a new
 * object on each call. The held SpotApplication is used only for resources and strings. The
 * database and DAO factories use the CoreApplication passed to them instead.
 */
package com.norvovio.android.spotcycle;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.norvovio.android.spotcycle.menu.SpotMenuFragment;
import com.norvovio.android.spotcycle.preferences.about.AboutSectionActivity;
import com.norvovio.android.spotcycle.settings.SpotSettingsFragment;
import com.norvovio.core.AppHooks;
import com.norvovio.core.CoreApplication;
import com.norvovio.core.cities.model.City;
import com.norvovio.core.favorites.data.FavoriteGroupsDAO;
import com.norvovio.core.favorites.data.FavoriteGroupsDAOImpl;
import com.norvovio.core.stations.data.StationsDB;
import com.norvovio.core.stations.data.providers.SpotStationsXMLDataProvider;
import com.norvovio.core.stations.data.providers.StationsDataProvider;
import com.norvovio.core.stations.data.providers.StationsJSONDataProvider;
import com.norvovio.core.GBFSLib.StationsJSONDataProviderGBFS;

public class SpotAppHooks implements AppHooks {

    /**
     * Used for the header's resources and for the alarm action string.
     */
    private final SpotApplication application;

    public SpotAppHooks(SpotApplication application) {
        this.application = application;
    }

    @Override
    public StationsDB createStationsDB(CoreApplication application) {
        return new StationsDB(application);
    }

    @Override
    public FavoriteGroupsDAO createFavoriteGroupsDao(CoreApplication application) {
        return new FavoriteGroupsDAOImpl(
                application.getComponent(),
                application.getStationsManager());
    }

    @Override
    public Class<?> getDrawerFragmentClass() {
        return SpotMenuFragment.class;
    }

    @Override
    public Class<?> getSettingsFragmentClass() {
        return SpotSettingsFragment.class;
    }

    @Override
    public StationsDataProvider createStationsProvider(City city, String userAgent, Context context) {
        // The city's feed type picks the provider. Station data files live under the context's
        // private files directory and are keyed by city id.
        City.URLType type = city.getURLType();
        // JSON2 and JSON2_STATIC share one reader, which stores its data under the files
        // directory.
        if (type == City.URLType.JSON2 || type == City.URLType.JSON2_STATIC) {
            return new StationsJSONDataProvider(
                    context.getFilesDir(),
                    city.getCityId(),
                    city.getUrl(),
                    userAgent,
                    context,
                    "stations_json"
            );
        } else if (type == City.URLType.JSON_GBFS) {
            // url is the station_information feed, url2 the station_status feed.
            return new StationsJSONDataProviderGBFS(
                    city.getCityId(),
                    city.getUrl(),
                    city.getUrl2(),
                    userAgent,
                    context,
                    "stations_gbfs"
            );
        }
        // Any other feed type falls back to the XML reader, including a null type, because the
        // checks above are plain == comparisons. Unlike the GBFS reader, this one is given the
        // files directory.
        return new SpotStationsXMLDataProvider(
                context.getFilesDir(),
                city.getCityId(),
                city.getUrl(),
                userAgent,
                context
        );
    }

    @Override
    public View createHeaderView(LayoutInflater inflater) {
        // Inflated without a parent, so the root layout params in the XML are not applied, and the
        // caller must attach the view itself.
        View headerView = inflater.inflate(R.layout.menu_header_view, null);
        Resources resources = application.getResources();
        ImageView bg = (ImageView) headerView.findViewById(R.id.drawer_header_img);
        bg.setBackgroundColor(resources.getColor(R.color.drawer_header_background_color));
        bg.setImageDrawable(resources.getDrawable(R.drawable.drawer_logo));
        return headerView;
    }

    @Override
    public boolean supportsRentals() {
        // Fixed per-app switch: this app always reports no rental support.
        return false;
    }

    @Override
    public String getRentalTimerAlarmAction() {
        // Read from a string resource on each call.
        return application.getString(R.string.rental_timer_alarm_start);
    }

    @Override
    public boolean areRingsEnabled() {
        // Fixed per-app switch that is always on.
        return true;
    }

    @Override
    public Class<?> getAboutActivityClass() {
        return AboutSectionActivity.class;
    }
}
