/*
 * Holds the outcome of one handler's search for one result type, which is paired with its request
 * in a SearchMessage for delivery.
 */
package com.norvovio.core.unifiedsearch.search;

import com.norvovio.core.places.data.PlaceHtmlAttribution;

import java.util.List;

public class SearchResponse {
    final boolean success;
    /**
     * This may be null when a Places search fails, or an empty list when an exception occurs.
     */
    final List<?> results;
    final SearchController.ResultType resultType;
    /**
     * This is null unless the results come from Places.
     */
    final List<PlaceHtmlAttribution> attributions;

    SearchResponse(boolean success, List<?> results, SearchController.ResultType resultType,
                   List<PlaceHtmlAttribution> attributions){
        this.success = success;
        this.results = results;
        this.resultType = resultType;
        this.attributions = attributions;
    }
}
