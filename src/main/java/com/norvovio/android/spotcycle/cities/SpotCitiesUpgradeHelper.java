/*
 * Holds a fixed lookup from city display names to short city ids, built once when the class loads
 * and exposed only as a read-only map.
 */
package com.norvovio.android.spotcycle.cities;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SpotCitiesUpgradeHelper {
    /**
     * Keys are display names and values are ids, for example "Ottawa-Gatineau" maps to "Ottawa"
     * and "Washington DC - Arlington" to "WashingtonDC"; a name not listed gives null from get,
     * and matching is exact, including case and spaces.
     */
    public static final Map<String, String> sCityNameToCityIdMap;
    static {
        Map<String, String> cityNameToCityIdMap = new HashMap<String, String>();
        cityNameToCityIdMap.put("London", "London");
        cityNameToCityIdMap.put("Washington DC - Arlington", "WashingtonDC");
        cityNameToCityIdMap.put("Melbourne", "Melbourne");
        cityNameToCityIdMap.put("Minneapolis", "Minneapolis");
        cityNameToCityIdMap.put("Montreal", "Montreal");
        cityNameToCityIdMap.put("Toronto", "Toronto");
        cityNameToCityIdMap.put("Ottawa-Gatineau", "Ottawa");
        cityNameToCityIdMap.put("Boston", "Boston");
        cityNameToCityIdMap.put("Charlotte", "Charlotte");
        cityNameToCityIdMap.put("Denver", "Denver");
        cityNameToCityIdMap.put("Boulder", "Boulder");
        cityNameToCityIdMap.put("Fort Lauderdale", "FortLauderdale");
        cityNameToCityIdMap.put("Des Moines", "Desmoines");
        cityNameToCityIdMap.put("Hawaii", "Hawaii");
        cityNameToCityIdMap.put("Houston", "Houston");
        cityNameToCityIdMap.put("Madison", "Madison");
        cityNameToCityIdMap.put("Omaha", "Omaha");
        cityNameToCityIdMap.put("San Antonio", "Sanantonio");
        cityNameToCityIdMap.put("Spartanburg", "Spartanburg");
        cityNameToCityIdMap.put("Miami Beach - Surfside", "MiamiBeach");
        cityNameToCityIdMap.put("Long Beach", "LongBeach");
        cityNameToCityIdMap.put("Barcelona", "Barcelona");
        cityNameToCityIdMap.put("Chattanooga", "Chattanooga");
        cityNameToCityIdMap.put("Kansas City", "KansasCity");
        // Wrapping the filled map makes the shared field read-only, so any put or remove through
        // it throws UnsupportedOperationException, while the builder map itself is never exposed.
        sCityNameToCityIdMap = Collections.unmodifiableMap(cityNameToCityIdMap);
    }
}
