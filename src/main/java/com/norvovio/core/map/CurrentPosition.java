package com.norvovio.core.map;

import android.content.Context;

import com.norvovio.core.R;
import com.norvovio.core.util.PointOfInterest;
import com.norvovio.core.util.WLGeoUtils;
import com.google.android.gms.maps.model.LatLng;

/**
 * Point of interest whose position comes from the geo utils. Subclasses must set context and
 * geoUtils, because getName and getPosition both use them.
 */
public class CurrentPosition implements PointOfInterest {

	WLGeoUtils geoUtils;
	Context context;

	/**
	 * Creates a POI for the current device location.
	 *
	 * @param context The context used to get the device position and load resource strings.
	 */
	public static CurrentPosition fromDevice(Context context) {
		return DeviceCurrentPosition.create(context);
	}

	/**
	 * Hook called once the context and geo utils are set; does nothing by default.
	 */
	void init() {
	}

	@Override
	public String getName() {
		return context.getString(R.string.current_location);
	}

	@Override
	public LatLng getPosition() {
		// Nothing is cached, so each call asks the geo utils again and the result can differ
		// between calls.
		return geoUtils.getLastLatLng();
	}

	/**
	 * Returns a copy of the current position that points to the location of this point of interest
	 * at the time this method is called.
	 *
	 * @return a fixed copy of this position
	 */
	public FixedCurrentPosition snapshot() {
		return new FixedCurrentPosition(context, geoUtils, getPosition());
	}
}
