/*
 * Lists three station states, UNAVAILABLE, MATCH and NOT_MATCH, with no attached behaviour.
 */
package com.norvovio.core.shared;

public enum StationState {
	UNAVAILABLE, MATCH, NOT_MATCH;
}
