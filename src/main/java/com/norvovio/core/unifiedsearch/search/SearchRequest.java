/*
 * Holds the immutable inputs of one search, shared by all three handlers and handed back to the
 * listener along with each response.
 */
package com.norvovio.core.unifiedsearch.search;

import com.norvovio.core.CoreApplication;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class SearchRequest {
    final CoreApplication app;
    /**
     * Results go to this listener, not to whatever listener the controller holds later.
     */
    final SearchController.SearchListener listener;
    final String query;
    /**
     * Distance from location to the bounds' north-east corner in metres, or 100000 if no location
     * was set.
     */
    final int radius;
    final LatLng location;
    final LatLngBounds bounds;

    public SearchRequest(CoreApplication app, SearchController.SearchListener listener, String query, int radius, LatLng location, LatLngBounds bounds){
        this.app = app;
        this.listener = listener;
        this.query = query;
        this.radius = radius;
        this.bounds = bounds;
        this.location = location;
    }
}
