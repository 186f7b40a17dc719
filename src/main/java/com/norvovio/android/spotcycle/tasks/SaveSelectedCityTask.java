/*
 * Saves the user's chosen city through SpotCitiesManager on a background thread and reports the
 * outcome to a callback on the main thread. doInBackground sets the citySaved and cityNotFound
 * flags, and deliverResult reads them. The callback can be detached and attached again; if the
 * result arrived while none was attached, attaching delivers it then.
 */
package com.norvovio.android.spotcycle.tasks;

import android.os.AsyncTask;

import com.norvovio.android.spotcycle.cities.CityNotFoundException;
import com.norvovio.android.spotcycle.cities.SpotCitiesManager;
import com.norvovio.core.CoreApplication;
import com.norvovio.core.CoreException;
import com.norvovio.core.util.Logger;

public class SaveSelectedCityTask extends AsyncTask<Void, Void, Void> {
	
	public static String TAG = "AsyncSaveSelectedCityTask";

	private final String cityName;
	private final CoreApplication app;
	
	private boolean citySaved;
	
	private boolean cityNotFound;
	
	private boolean resultReady;
	
	/**
	 * deliverResult takes the callback and clears it, so each attached callback gets the result at
	 * most once per delivery.
	 */
	private volatile SaveCityCallback callback;
	
	
	public interface SaveCityCallback {

		void processCitySaveResult(boolean citySaved, boolean cityNotFound);
	}
	
	public SaveSelectedCityTask(CoreApplication app, SaveCityCallback callback, String cityName) {
		this.app = app;
		this.callback = callback;
		this.cityName = cityName;
	}

	@Override
	protected Void doInBackground(Void... params) {
		
		// Assumes the repository is a SpotCitiesManager; any other type throws ClassCastException.
		final SpotCitiesManager cityManager = (SpotCitiesManager) app.getCityRepository();
		
		try {
			
			cityManager.setUserCity(cityName);
			citySaved = true;
		}
		catch (CoreException e) {
			Logger.logError(TAG, "An exception occured while setting up city.");
		} catch (CityNotFoundException e) {
			// Only cityNotFound is set; citySaved stays false.
			cityNotFound = true;
			Logger.logError(TAG, "City not found.");
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		deliverResult(result);
	}
	
	protected void deliverResult(Void result) {
		
		final SaveCityCallback cb = this.callback;
		// Cleared before the call so the same callback is not invoked a second time.
		this.callback = null;
		
		// A cancelled task calls nobody but still marks its result as ready.
		if (cb != null && !isCancelled()) {
			cb.processCitySaveResult(citySaved, cityNotFound);
		}
		resultReady = true;
	}
	
	public void detachCallback() {
		
		this.callback = null;
	}
	
	public void attachCallback(SaveCityCallback callback) {
		
		this.callback = callback;
		// a result that arrived while no callback was attached is delivered now
		if (resultReady) {
			// null is passed because the task's result value is never used.
			deliverResult(null);
		}
	}
}
