/*
 * Ties the favourite places list to the current city: it listens for city changes, switches the
 * preference key and then reloads.
 */
package com.norvovio.android.spotcycle.cityfavorites;

import com.norvovio.android.spotcycle.SpotApplication;
import com.norvovio.android.spotcycle.cities.SpotCitiesManager;
import com.norvovio.core.cities.CityProvider;
import com.norvovio.core.cities.model.City;
import com.norvovio.core.favoriteplaces.FavoritePlaceManager;

public class CityFavoritePlaces extends FavoritePlaceManager implements CityProvider.CityListener
{
    public CityFavoritePlaces(SpotApplication context)
    {
        super(context);

        final SpotCitiesManager cityProvider = context.getCitiesManager();
        cityProvider.addListener(this);
        // Applied at once so the favourites match the city that is current at construction, not
        // only after the next change.
        applyCity(cityProvider.getCurrentCity());
    }

    @Override
    public void onCityChanged(City c) {
        applyCity(c);
    }

    @Override
    public void onCitiesIndexChanged() {

    }

    @Override
    public void onCityNotFound(String cityId) {

    }

    private void applyCity(City city) {
        String key = null;
        if (city != null) {
            // For city id "London" the key is "LondonPREF_FAVORITE_PLACES"; with no city the key
            // is null, and load still runs.
            key = city.getCityId().concat("PREF_FAVORITE_PLACES");
        }
        setPrefKey(key);
        load();
    }
}
