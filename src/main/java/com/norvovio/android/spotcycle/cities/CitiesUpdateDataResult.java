package com.norvovio.android.spotcycle.cities;

/**
 * Result of refreshing the user's city data.
 */
public enum CitiesUpdateDataResult {
    // user city data changed
    USER_CITY_DATA_CHANGED,
    // user city data has been deleted
    USER_CITY_REMOVED
}
