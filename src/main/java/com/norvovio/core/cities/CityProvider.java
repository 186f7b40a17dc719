/*
 * Contract for a source of the current city. It exposes the current id, scheme and City, and
 * pushes changes to registered CityListener callbacks.
 */
package com.norvovio.core.cities;

import com.norvovio.core.cities.model.City;

public interface CityProvider {
  String getCurrentCityId();

  String getCurrentScheme();

  City getCurrentCity();

  void checkIfCityDataNeedsUpdating();

  void addListener(CityListener listener);

  void removeListener(CityListener listener);

  interface CityListener {
    void onCityChanged(City city);

    void onCityNotFound(String cityRequested);

    void onCitiesIndexChanged();
  }
}
