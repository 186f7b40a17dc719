/*
 * Shows the app's preference screen, with a city summary that shows the current city's name and
 * scheme. On resume it checks whether the application has a restart initialization task running.
 * If so, it shows a non-cancelable progress dialog and waits for processResult. Otherwise it reads
 * the cities manager and fills the summary at once. The pin-bundle summary override also enables
 * or disables the pin customization preference to match the selected mask.
 */
package com.norvovio.android.spotcycle.preferences;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.Preference;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.norvovio.android.spotcycle.InitResult;
import com.norvovio.android.spotcycle.R;
import com.norvovio.android.spotcycle.SpotApplication;
import com.norvovio.android.spotcycle.cities.SpotCitiesManager;
import com.norvovio.core.cities.model.City;
import com.norvovio.core.cities.model.CityHeader;
import com.norvovio.core.preferences.PreferenceActivity;
import com.norvovio.core.ui.DialogStyles;

public class SpotPreferenceActivity extends PreferenceActivity implements SpotApplication.InitCallback {
    /**
     * Holds the task this activity is registered with; it is non-null only between onResume and
     * either processResult or onPause.
     */
    private SpotApplication.AsyncInitTask pendingTask = null;
    private SpotCitiesManager citiesManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.spot_preferences_activity);
    }

    @Override
    protected void onResume() {
        super.onResume();

        pendingTask = ((SpotApplication) getApplication()).getRestartInitTask();
        if (pendingTask != null) {
            // Integer.MAX_VALUE is the id of the progress dialog built in onCreateDialog, and the
            // same id is used when it is dismissed.
            showDialog(Integer.MAX_VALUE);
            pendingTask.registerCallback(this);
        } else {
            updateVersionSummary();
        }
    }

    private void updateVersionSummary() {
        // citiesManager is assigned only here, so refreshIntervalSummary must not run before this
        // line.
        citiesManager = ((SpotApplication) getApplication()).getCitiesManager();
        refreshIntervalSummary();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The dialog is dismissed and the callback unregistered on pause, so a result that arrives
        // while paused does not reach this activity. The next onResume asks for the task again.
        if (pendingTask != null) {
            dismissDialog(Integer.MAX_VALUE);
            pendingTask.unregisterCallback();
            pendingTask = null;
        }
    }

    private void refreshIntervalSummary() {
        Preference citiesListPref = findPreference("prefs_cities_list_screen_key");
        final City currentCity = citiesManager.getCurrentCity();
        if (currentCity == null) {
            citiesListPref.setSummary(R.string.prefs_city_summary);
        } else {
            CityHeader header = currentCity.getHeader();
            if (header != null) {
                // The summary shows the city name and the scheme on two lines, with only the name
                // in bold. For example, a name of "Lyon" gives a bold span from 0 to 4, covering
                // just the name before the newline.
                StringBuilder builder = new StringBuilder(header.getName()).append("\n").append(header.getScheme());
                Spannable spanable = new SpannableString(builder);
                int nameLength = header.getName().length();
                spanable.setSpan(new StyleSpan(Typeface.BOLD), 0, nameLength, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                citiesListPref.setSummary(spanable);
            } else {
                citiesListPref.setSummary(R.string.prefs_city_summary);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case Integer.MAX_VALUE:
                ProgressDialog mProgressDialog = new ProgressDialog(this, DialogStyles.defaultStyle.getThemeResId());
                dialog = mProgressDialog;
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setMessage(getText(R.string.msg_initializing_progress));
                mProgressDialog.setCancelable(false);
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public void processResult(InitResult result) {
        // Runs when the restart task finishes; the summary is filled only now, because the cities
        // manager is read after initialization.
        dismissDialog(Integer.MAX_VALUE);
        pendingTask = null;
        updateVersionSummary();
    }

    @Override
    public void setProgressMessageId(int messageId) {
        // not needed here
    }

    @Override
    protected void refreshPinBundleSummary() {
        super.refreshPinBundleSummary();
    }

    @Override
    protected void updatePinBundleSummary(String mask) {
        super.updatePinBundleSummary(mask);
        // The pin customization preference can be selected only when the mask counts as a dynamic
        // pin bundle.
        setCustomizePinEnabled(isDynamicPinBundle(mask));
    }

    private void setCustomizePinEnabled(boolean enabled) {
        Preference pinSettingsPref = findPreference("prefs_customize_pie_chart_screen_key");

        pinSettingsPref.setEnabled(enabled);
        pinSettingsPref.setSelectable(enabled);
    }
}
