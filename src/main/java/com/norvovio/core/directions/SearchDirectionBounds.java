/*
 * Plain holder for a bounding box given by its northeast and southwest corner locations; each
 * getter returns whatever was last set, or null if nothing was.
 */
package com.norvovio.core.directions;

import com.norvovio.core.places.data.GoogleMapLocation;

/**
 * Bounding box
 */
public class SearchDirectionBounds {
	private GoogleMapLocation northeast;
	private GoogleMapLocation southwest;

	public GoogleMapLocation getNortheast() {
		return northeast;
	}

	public void setNortheast(GoogleMapLocation northeast) {
		this.northeast = northeast;
	}

	public GoogleMapLocation getSouthwest() {
		return southwest;
	}

	public void setSouthwest(GoogleMapLocation southwest) {
		this.southwest = southwest;
	}

}
