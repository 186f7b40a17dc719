/*
 * Main settings screen. onCreate points the preference manager at the application's preferences
 * file and inflates the preference XML. It registers this activity as the change listener for the
 * measurement system, the refresh interval and, when rentals are supported, the pin bundle, and as
 * the click listener for the version and reset-hints entries; without rental support the pin
 * bundle entry is removed. onResume rewrites the summaries from stored state, while
 * onPreferenceChange rewrites the affected one from the incoming value. The reset-hints dialog
 * routes its positive button back to onClick, and onDestroy dismisses any dialogs that are open.
 */
package com.norvovio.core.preferences;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.Toast;

import com.norvovio.core.AppHooks;
import com.norvovio.core.R;
import com.norvovio.core.CoreApplication;
import com.norvovio.core.rentaltimer.ui.RentalTimerPreferenceActivity;
import com.norvovio.core.ui.DialogStyles;
import com.norvovio.core.util.PrefsStore;
import com.norvovio.core.util.SupportMailer;
import com.norvovio.core.util.WLGeoUtils;

public class PreferenceActivity extends AbstractPreferenceActivity implements DialogInterface.OnClickListener, Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	private Dialog dialog;
	private Dialog resetHintsDialog;
	
	/**
	 * App-specific hooks from CoreApplication, read in onCreate; they decide whether rental
	 * features, and so the pin bundle entry, are present.
	 */
	private AppHooks settings;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CoreApplication application = (CoreApplication)getApplication();
		settings = application.getAppHooks();
		
		// set the preferences UI title
		setTitle(R.string.PREFERENCES_APP_VIEW_TITLE);
		
		final PreferenceManager manager = getPreferenceManager();
		// Must come before addPreferencesFromResource so the inflated preferences read and write
		// the application's named file instead of the default one.
		manager.setSharedPreferencesName(application.getPreferencesName());

		addPreferencesFromResource(R.xml.preferences_activity);
		
		findPreference("MEASUREMENT_SYS").setOnPreferenceChangeListener(this);
		findPreference("STATIONS_REFRESH_INTERVAL_TEST").setOnPreferenceChangeListener(this);
		
		// Without rental support the pin bundle entry is removed, which is why the pin bundle
		// summary methods check supportsRentals before looking it up.
		if(!settings.supportsRentals()){
			PreferenceCategory pinCategory = (PreferenceCategory)findPreference("MAP_CAT");
			ListPreference dynamicPinsPreference = (ListPreference)pinCategory.findPreference("MAP_PIN_BUNDLE");
			pinCategory.removePreference(dynamicPinsPreference);
		}else{
			findPreference("MAP_PIN_BUNDLE").setOnPreferenceChangeListener(this);
		}
		
		findPreference("APP_VERSION").setOnPreferenceClickListener(this);
		findPreference("RESET_HINTS").setOnPreferenceClickListener(this);
	}

	private void updateVersionSummary() {
		Preference aboutPref = findPreference("APP_VERSION");
		aboutPref.setSummary(SupportMailer.getAppVersionInfo(this));
	}
	
	@Override
	protected void onResume() {
		// Runs on every return to the screen, so the summaries and the rental timer intent reflect
		// values changed while the screen was away.
		super.onResume();
		
		updateVersionSummary();
		updateRentalTimerIntent();
		updateMeasurementSummary();
		refreshPinBundleSummary();
		refreshIntervalSummary();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			// The home button set up in AbstractPreferenceActivity closes this screen.
			case android.R.id.home: {
				result = true;
				finish();
				break;
			}
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	protected void onDestroy() {
		// Dismissing the dialogs here keeps them from outliving the activity's window.
		super.onDestroy();
		
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		
		if(resetHintsDialog != null) {
			resetHintsDialog.dismiss();
			resetHintsDialog = null;
		}
	}

	@SuppressWarnings("deprecation")
	protected void updateRentalTimerIntent() {
		
		final Preference rtPref;
		rtPref = findPreference("prefs_rt_screen_key");
		// The entry may be absent from the XML; when it is present, its intent is pointed
		// explicitly at this app's package and RentalTimerPreferenceActivity.
		if (rtPref != null) {
			final Intent intent = rtPref.getIntent();
			intent.setPackage(getApplicationContext().getPackageName());
			intent.setClassName(getApplicationContext(), RentalTimerPreferenceActivity.class.getName());
		}
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		
		// This runs before the new value is persisted, so summaries are built from newValue rather
		// than from stored state; returning true lets every change be saved.
		String key = preference.getKey();
		
		if(key.equals("MEASUREMENT_SYS")) {

			updateMeasurementSummaryFor((String)newValue);

		} else if(key.equals("MAP_PIN_BUNDLE")) {

			updatePinBundleSummary((String)newValue);

		}else if(key.equals("STATIONS_REFRESH_INTERVAL_TEST")) {
			
			// The list stores the interval as text; Integer.parseInt throws NumberFormatException
			// for text that is not a number.
			final int interval = Integer.parseInt((String)newValue);
			applyRefreshInterval(interval);
			
		}
		
		return true;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean result = true;
		
		String key = preference.getKey();
		if(key.equals("APP_VERSION")) {
			onVersionClicked();
		} else if(key.equals("RESET_HINTS")) {
			showResetHintsDialog();
		} else {
			// Unknown keys return false so the default click handling proceeds.
			result = false;
		}
		
		return result;
	}
	
	private void onVersionClicked() {
	}
	
	@Override
	public void onClick(DialogInterface d, int which) {
		// Only the reset-hints dialog's positive button acts here; the negative button was given
		// no listener.
		if(d == resetHintsDialog) {
			if(which == Dialog.BUTTON_POSITIVE) {
				PrefsStore.clearHintFlags();
				Toast.makeText(this, R.string.ADR_PREFERENCES_RESET_HINTS_TOAST, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Pushes the new interval to the stations manager, then updates the summary.
	 */
	private void applyRefreshInterval(final int interval) {
		((CoreApplication)getApplication()).getStationsManager().setRefreshInterval(interval);
		updateRefreshSummary(interval);
	}
	
	private void refreshIntervalSummary() {
		// Uses 60000 ms, one minute, when no interval is stored.
		final int refreshInterval = PrefsStore.getStationsRefreshInterval(60000);
		updateRefreshSummary(refreshInterval);
	}
	
	private void updateRefreshSummary(final int refreshRate) {
		final int labelResId = StationRefreshRatePreference.
				findLabelResId(refreshRate, 60000);
		findPreference("STATIONS_REFRESH_INTERVAL_TEST").setSummary(getString(R.string.prefs_stations_refresh_rate_summary, getString(labelResId)));
	}
	
	private void updateMeasurementSummary() {
		int msgId;
		CoreApplication app = ((CoreApplication) getApplication());
		// A measurement system of 0 is shown as metric; any other value is shown as imperial.
		if (app.getGeoUtils().getMeasurementSystem() == 0) {
			msgId = R.string.prefs_measurement_unit_metric_summary;
		} else {
			msgId = R.string.prefs_measurement_unit_imperial_summary;
		}
		findPreference("MEASUREMENT_SYS").setSummary(msgId);
	}
	
	private void updateMeasurementSummaryFor(String unit) {
		int msgId;
		// Any value other than WLGeoUtils.MEASUREMENT_METRIC is shown as imperial.
		if(unit.equals(WLGeoUtils.MEASUREMENT_METRIC)) {
			msgId = R.string.prefs_measurement_unit_metric_summary;
		} else {
			msgId = R.string.prefs_measurement_unit_imperial_summary;
		}
		findPreference("MEASUREMENT_SYS").setSummary(msgId);
	}
	
	protected void refreshPinBundleSummary() {
		
		int msgId = R.string.dynamic_pins;
		
		// This guard is needed because onCreate removed the entry when rentals are unsupported, so
		// findPreference would return null.
		if(settings.supportsRentals()){
			
			Preference bundlePref = findPreference("MAP_PIN_BUNDLE");
			String bundleType = PrefsStore.getMapPinBundle();
			
			if(bundleType == null) {
				bundlePref.setSummary("");
			} else {
				msgId = isDynamicPinBundle(bundleType) ? R.string.dynamic_pins : R.string.static_pins;
			}
			
			bundlePref.setSummary(msgId);
			
		}
	}
	
	protected void updatePinBundleSummary(String bundle) {
		
		int msgId = R.string.dynamic_pins;
		
		if(settings.supportsRentals()){
			
			Preference bundlePref = findPreference("MAP_PIN_BUNDLE");
			if(PrefsStore.getMapPinBundle() == null) {
				bundlePref.setSummary("");
			} else {
				msgId = isDynamicPinBundle(bundle) ? R.string.dynamic_pins : R.string.static_pins;
			}
			
			bundlePref.setSummary(msgId);
			
		}
	}
	
	/**
	 * Returns true for any input, so both pin bundle summaries show the dynamic pins text unless a
	 * subclass overrides this method.
	 */
	public boolean isDynamicPinBundle(final String lastSet) {
		return true;
	}

	private void showResetHintsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, DialogStyles.defaultStyle.getThemeResId());
		builder.setMessage(R.string.PREFERENCES_MSG_RESET_HINTS_CONFIRM);
		builder.setPositiveButton(R.string.ADR_PREFERENCES_RESET_HINTS_DIALOG_RESET_BTN, this);
		builder.setNegativeButton(R.string.ADR_PREFERENCES_RESET_HINTS_DIALOG_CANCEL_BTN, null);
		// Kept so onClick can tell which dialog fired and onDestroy can dismiss it.
		resetHintsDialog = builder.show();
	}
	
}
