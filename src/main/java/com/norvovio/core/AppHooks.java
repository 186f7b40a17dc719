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
    Class<?> getHomeActivityClass();
    View inflateView(LayoutInflater layoutInflater);
    Class<?> getMapActivityClass();
    StationsDB createStationsDb(CoreApplication application);

    boolean supportsRentals();
    StationsDataProvider createStationsDataProvider(City city, String dataUrl, Context context);
    boolean isPaymentEnabled();

    String getApiBaseUrl();
}
