/*
 * Wraps the location of a place; Place.getPosition reads it and falls back to (0,0) when it is
 * null.
 */
package com.norvovio.core.places.data;

public class PlaceGeometry {
	
	private GoogleMapLocation location;

	public GoogleMapLocation getLocation() {
		return location;
	}

	public void setLocation(GoogleMapLocation location) {
		this.location = location;
	}

}
