/*
 * Creates one SponsorsManager on first request and binds it to the application context and its
 * caches. Each public call passes a UI-thread check and is then delegated to the base class.
 */
package com.norvovio.core.sponsors;

import android.content.Context;
import android.util.Log;

import com.norvovio.core.CoreApplication;
import com.norvovio.core.sponsors.data.SponsorPinData;
import com.norvovio.core.sponsors.data.json.SponsorDetail;
import com.norvovio.core.util.OnChangeListener;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Singleton holder of the SponsorsManager; its public methods must be called on the UI thread.
 */
public final class SponsorsManagerSingleton extends SponsorsManager {

	/**
	 * Created lazily by getSingleton and never cleared here.
	 */
	private static SponsorsManagerSingleton instance_;

	/**
	* The Application context.
	*
	*/
	private Context context;

	private SponsorsManagerSingleton(Context context) {
		this.context = context;
	}

	/**
	* Retrieves the singleton of SponsorsManagerSingleton
	*
	*/
	public static SponsorsManagerSingleton getSingleton(Context context) {
		// Only the first call's context is used; later calls return the existing instance and
		// ignore their argument.
		if (instance_ == null) {
			// The current OnViewChangedNotifier is set aside while the instance is built and
			// restored afterwards, so construction leaves the caller's notifier as it was.
			OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
			instance_ = new SponsorsManagerSingleton(context.getApplicationContext());
			instance_.initContext();
			OnViewChangedNotifier.replaceNotifier(previousNotifier);
		}
		return instance_;
	}

	/**
	* Sets the application from the context and creates the caches.
	*
	*/
	private void initContext() {
		final Context context = this.context;
		// With any other context type, application stays null while the caches are still created.
		if (context instanceof CoreApplication) {
			this.application = ((CoreApplication) context);
		} else {
			Log.w("SponsorsManager_", "Due to Context class " + context.getClass().getSimpleName() + ", the @RootContext CoreApplication won't be populated");
		}
		initCaches();
	}

	@Override
	public void refresh() {
		// checkUiThread fails the call when it is not made on the UI thread, before any cache is
		// touched.
		BackgroundExecutor.checkUiThread();
		super.refresh();
	}

	@Override
	public boolean hasStation(String terminalName) {
		BackgroundExecutor.checkUiThread();
		return super.hasStation(terminalName);
	}

	@Override
	public void setOnChangeListener(OnChangeListener<SponsorsManager> listener) {
		BackgroundExecutor.checkUiThread();
		super.setOnChangeListener(listener);
	}

	@Override
	public SponsorDetail getStationDetail(String terminalName) {
		BackgroundExecutor.checkUiThread();
		return super.getStationDetail(terminalName);
	}

	@Override
	public SponsorPinData getPins() {
		BackgroundExecutor.checkUiThread();
		return super.getPins();
	}
}
