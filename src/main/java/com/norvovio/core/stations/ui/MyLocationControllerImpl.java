/*
 * Factory subclass that builds a new controller on each call and fills in the sensor manager,
 * location helper, mode store and context that the base class reads.
 */
package com.norvovio.core.stations.ui;

import android.content.Context;
import android.hardware.SensorManager;

import com.norvovio.core.util.GeoLocationUtils;

public final class MyLocationControllerImpl extends MyLocationController {
	
	private Context appContext;

	public static MyLocationControllerImpl create(Context context) {
		return new MyLocationControllerImpl(context);
	}
	
	private MyLocationControllerImpl(Context context) {
		appContext  = context;
		registerSensor();
	}

	/**
	 * Despite its name this registers no listener; it only assigns the inherited dependencies from
	 * the given context.
	 */
	private void registerSensor() {
        this.sensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
        this.geoUtils = GeoLocationUtils.getInstance(appContext);
        this.modeStore = MapUiStateSingleton.createInstance(appContext);
        this.context = appContext;
	}
}
