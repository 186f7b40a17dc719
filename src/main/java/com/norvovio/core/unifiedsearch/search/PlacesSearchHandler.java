/*
 * Sends the query to the Google Places search with the type "establishment" around the request
 * location, and posts one PLACE response. That response carries the places and their HTML
 * attributions, or a failure with null results.
 */
package com.norvovio.core.unifiedsearch.search;

import android.os.Handler;
import android.os.Looper;

import com.norvovio.core.CoreException;
import com.norvovio.core.places.data.PlacesSearchResult;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.Logger;
import com.norvovio.core.util.WLGeoUtils;

/**
 * Search handler for Google Places API
 */
public class PlacesSearchHandler extends SearchHandler {
    /**
     * Base radius in metres for a Places query.
     */
    private int placesRadius = 4000;
    private int minQueryLength = 3;

    public PlacesSearchHandler(Looper looper, Handler responseHandler, SearchCallback cb) {
        super(looper, responseHandler, cb);
    }

    @Override
    void performSearch(SearchRequest request) {
        // The radius passed to Places comes from CoreUtils.clamp, applied to the 4000 m base, the
        // shared 100000 m default and the request radius.
        int radius = CoreUtils.clamp(placesRadius, SearchHandler.defaultRadius, request.radius);
        WLGeoUtils geoUtils = request.app.getGeoUtils();

        try {
            // request.location is dereferenced here; any runtime exception from it reaches
            // SearchHandler.handleMessage, which reports a failure with a null result type.
            PlacesSearchResult result = geoUtils.getGooglePlaces().search(request.query, "establishment", request.location.latitude, request.location.longitude, radius);
            sendResponse(true, request, result.getPlaces(), SearchController.ResultType.PLACE, result.getHtmlAttributions());
        }catch(CoreException e){
            Logger.logWarning("Unified Search - Places error");
            sendResponse(false, request, null, SearchController.ResultType.PLACE, null);
        }
    }

    @Override
    boolean canHandle(SearchRequest request){
        // Queries under 3 characters are not sent to Places.
        return isQueryLongEnough(request, minQueryLength);
    }
}
