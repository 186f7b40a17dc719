/*
 * Lazily creates one shared instance bound to the application context, fills the locationManager
 * and application fields inherited from WLGeoUtils, then calls initialize. While the instance is
 * built, the global OnViewChangedNotifier is set to null and restored afterwards, so construction
 * does not report to whichever notifier was active.
 */
package com.norvovio.core.util;

import android.content.Context;
import android.location.LocationManager;
import android.util.Log;

import com.norvovio.core.CoreApplication;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GeoLocationUtils extends WLGeoUtils{

	private Context context;
	private static GeoLocationUtils instance = null;
	
	private GeoLocationUtils(Context context) {
		this.context = context;
	}

	public static GeoLocationUtils getInstance(Context context){
		if(instance == null){
			OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
			instance = new GeoLocationUtils(context.getApplicationContext());
			instance.loadLastKnownLocation();
			OnViewChangedNotifier.replaceNotifier(previousNotifier);
		}
		return instance;
	}
	
	private void loadLastKnownLocation() {
		locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		// When the context is not a CoreApplication, application stays unset and only a warning is
		// logged.
		if (context instanceof CoreApplication) {
			this.application = (CoreApplication)context;
		} else {
			Log.w("WLGeoUtils_", "Due to Context class " + context.getClass().getSimpleName() + ", the @RootContext CoreApplication won't be populated");
		}
		initialize();
	}

	/**
	 * The application context given to getInstance, also when it is not a CoreApplication.
	 */
	@Override
	protected Context getContext() {
		return context;
	}

}
