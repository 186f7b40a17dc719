/*
 * A CurrentPosition that reads the device's last known location: the private constructor sets the
 * inherited geoUtils from GeoLocationUtils.getInstance and the inherited context, then runs the
 * init hook.
 */
package com.norvovio.core.map;

import android.content.Context;

import com.norvovio.core.util.GeoLocationUtils;

public final class DeviceCurrentPosition extends CurrentPosition{

	private Context deviceContext;

	private DeviceCurrentPosition(Context context){
		this.deviceContext = context;
		loadLocation();
	}

	public static DeviceCurrentPosition create(Context context){
		return new DeviceCurrentPosition(context);
	}

	private void loadLocation() {
		geoUtils = GeoLocationUtils.getInstance(deviceContext);
		context = deviceContext;
		init();
	}

}
