/*
 * A current position fixed at the LatLng given to its constructor. It keeps the context and geo
 * utils so inherited behaviour such as getName still works, and snapshot returns the object
 * itself.
 */
package com.norvovio.core.map;

import android.content.Context;

import com.norvovio.core.util.WLGeoUtils;
import com.google.android.gms.maps.model.LatLng;

public class FixedCurrentPosition extends CurrentPosition {


	private LatLng position;

	public FixedCurrentPosition(Context context, WLGeoUtils geoUtils, LatLng position) {
		this.context = context;
		this.position = position;
		this.geoUtils = geoUtils;
	}

	@Override
	public LatLng getPosition(){
		return position;
	}

	@Override
	public FixedCurrentPosition snapshot() {
		return this;
	}
}
