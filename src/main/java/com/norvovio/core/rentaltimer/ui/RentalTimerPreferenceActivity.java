/*
 * Settings screen for the rental timer. It stores its values in the application's named shared
 * preferences and builds its entries from an XML resource. On each resume, the notification and
 * duration entries are locked while the timer runs. The home button closes the screen.
 */
package com.norvovio.core.rentaltimer.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.view.MenuItem;

import com.norvovio.core.R;
import com.norvovio.core.CoreApplication;
import com.norvovio.core.preferences.AbstractPreferenceActivity;

public class RentalTimerPreferenceActivity extends AbstractPreferenceActivity {

    private boolean timerRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CoreApplication app = (CoreApplication)this.getApplication();

        setTitle(R.string.prefs_rt_section_title);

        // The preferences file name is set before the XML is inflated, so the entries read and
        // write that file rather than the default one.
        this.getPreferenceManager().setSharedPreferencesName(app.getPreferencesName());
        this.addPreferencesFromResource(R.xml.rental_timer_preferences_activity);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The timer state is rechecked on every resume, so the entries unlock once the timer has
        // been stopped elsewhere.
        timerRunning = ((CoreApplication)this.getApplication()).getRentalTimer().isRunning();

        // The keys must match entries in the XML resource; a missing key would make findPreference
        // return null.
        Preference pref = findPreference("RT_NOTIFICATIONS");
        pref.setEnabled(!timerRunning);

        pref = findPreference("RT_DURATION");
        pref.setEnabled(!timerRunning);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // The action-bar home button closes the screen; other items go to the parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
