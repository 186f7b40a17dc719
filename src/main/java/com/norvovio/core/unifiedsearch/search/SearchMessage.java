package com.norvovio.core.unifiedsearch.search;

/**
 * Wrapper class for search request/responses
 */
class SearchMessage {
    /**
     * Queued searches set only request; result messages set both fields.
     */
    SearchRequest request;
    SearchResponse response;
}
