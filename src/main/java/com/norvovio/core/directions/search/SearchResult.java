/*
 * Immutable holder for a directions search outcome: whether it succeeded, the response, and the
 * error code taken from the failure.
 */
package com.norvovio.core.directions.search;

import com.norvovio.core.directions.SearchDirectionsResponse;

/** Result of a places search */
public class SearchResult {
    public final boolean succeeded;
    public final SearchDirectionsResponse response;
    /**
     * Stays 0 when the search succeeded.
     */
    public final int errorCode;

    public SearchResult(boolean succeeded, SearchDirectionsResponse response, int errorCode) {
        this.succeeded = succeeded;
        this.response = response;
        this.errorCode = errorCode;
    }
}
