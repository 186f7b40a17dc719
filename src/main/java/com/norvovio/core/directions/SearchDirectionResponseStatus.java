package com.norvovio.core.directions;

/**
 * The status of a directions response.
 */
public enum SearchDirectionResponseStatus {
	OK,
	NOT_FOUND,
	ZERO_RESULTS,
	MAX_WAYPOINTS_EXCEEDED,
	INVALID_REQUEST,
	OVER_QUERY_LIMIT,
	REQUEST_DENIED,
	UNKNOWN_ERROR,
	/** unexpected status */
	UNRESOLVED;
}
