/*
 * Declares the app-specific pieces the shared core asks for: classes of the about, drawer and
 * settings screens, factories for the favorite groups store, the stations database and a per-city
 * stations provider, a header view, and flags for rentals and rings. CoreApplication subclasses
 * return an implementation from getAppHooks.
 */
package com.norvovio.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.norvovio.core.cities.model.City;
import com.norvovio.core.favorites.data.FavoriteGroupsDAO;
import com.norvovio.core.stations.data.StationsDB;
import com.norvovio.core.stations.data.providers.StationsDataProvider;

public interface AppHooks {
    Class<?> getAboutActivityClass();
    FavoriteGroupsDAO createFavoriteGroupsDao(CoreApplication application);
    Class<?> getDrawerFragmentClass();
    View createHeaderView(LayoutInflater layoutInflater);
    Class<?> getSettingsFragmentClass();
    StationsDB createStationsDB(CoreApplication application);

    boolean supportsRentals();
    StationsDataProvider createStationsProvider(City city, String userAgent, Context context);
    boolean areRingsEnabled();

    String getRentalTimerAlarmAction();
}
