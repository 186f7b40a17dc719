/*
 * Status codes of a Places reply; UNRESOLVED is used for status text that matches none of the
 * others.
 */
package com.norvovio.core.places.data;

public enum PlacesResponseStatus {
	OK, 
	ZERO_RESULTS, 
	OVER_QUERY_LIMIT, 
	REQUEST_DENIED, 
	INVALID_REQUEST,
	UNRESOLVED,
	LOCAL_ERROR;
}
