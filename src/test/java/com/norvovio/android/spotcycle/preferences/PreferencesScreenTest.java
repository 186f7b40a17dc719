/*
 * Robolectric tests of the app's preference activity, opened from the class the application
 * reports. The first test reaches the home screen through SettingsFlow.home so the app is
 * initialised, then reads summaries by preference key, drives list preferences with choose (tap
 * the row, then the entry in the preference's dialog) and checks the stored values and the
 * stations manager; the reset-hints row goes through a confirmation dialog. The second opens the
 * preferences right after the host starts, without the home screen, and polls until a
 * non-cancelable progress dialog is dismissed. click and choose settle the looper after each tap
 * so dialogs and listeners have run before assertions.
 */
package com.norvovio.android.spotcycle.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.ListView;

import com.norvovio.android.spotcycle.Host;
import com.norvovio.android.spotcycle.R;
import com.norvovio.core.CoreApplication;
import com.norvovio.core.util.PrefsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The preferences screen (the app's getPreferenceActivityClass): summaries, units, refresh rate
 * and reset hints once the app is up; the blocking progress while the app initialises again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h720dp")
public class PreferencesScreenTest {
    private Host host;

    /**
     * Stops the host after each test; null when a test failed before starting it.
     */
    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    private SpotPreferenceActivity open(CoreApplication app) {
        // The cast holds only while the application's preference class is SpotPreferenceActivity.
        return (SpotPreferenceActivity) host.startActivity(new Intent(app, app.getPreferenceActivityClass()));
    }

    @Test
    public void preferencesShowTheSettingsAndApplyTheChoices() throws Exception {
        host = new Host().start();
        // the app up in Montreal, then its preferences
        com.norvovio.android.spotcycle.settings.SettingsFlow.home(host);
        // The test application is the core application, giving access to its repositories and
        // managers.
        CoreApplication app = (CoreApplication) RuntimeEnvironment.getApplication();
        SpotPreferenceActivity prefs = open(app);
        host.settle(200);
        Host.describe(prefs, Host.SCREENS, "preferences");

        assertEquals(prefs.getString(R.string.prefs_measurement_unit_metric_summary), summary(prefs, "MEASUREMENT_SYS"));
        // The refresh summary is a format string filled with the 60 s label, the rate before any
        // choice.
        assertEquals(prefs.getString(R.string.prefs_stations_refresh_rate_summary, prefs.getString(R.string.prefs_stations_refresh_rate_60_sec)),
                summary(prefs, "STATIONS_REFRESH_INTERVAL_TEST"));
        // The version summary ends with " : " and the core version string.
        assertTrue(summary(prefs, "APP_VERSION").endsWith(" : " + prefs.getString(R.string.core_version)));
        // without rentals there is no pin bundle choice
        assertNull(prefs.findPreference("MAP_PIN_BUNDLE"));
        // the city: its name in bold, then its bike-share system
        CharSequence city = prefs.findPreference("prefs_cities_list_screen_key").getSummary();
        String name = app.getCityRepository().getCurrentCity().getHeader().getName();
        // Summary is the city name, a newline, then its scheme.
        assertEquals(name + "\n" + app.getCityRepository().getCurrentCity().getHeader().getScheme(), city.toString());
        StyleSpan[] bold = ((Spanned) city).getSpans(0, city.length(), StyleSpan.class);
        // Exactly one style span, ending where the name ends, so the scheme line after it is left
        // unstyled.
        assertEquals(1, bold.length);
        assertEquals(name.length(), ((Spanned) city).getSpanEnd(bold[0]));

        // units: imperial
        choose(prefs, "MEASUREMENT_SYS", 1);
        // Entry index 1 stores measurement system 1 (imperial).
        assertEquals(1, PrefsStore.getMeasurementSystem());
        assertEquals(prefs.getString(R.string.prefs_measurement_unit_imperial_summary), summary(prefs, "MEASUREMENT_SYS"));

        // refresh rate: every 2 minutes, given to the stations manager
        choose(prefs, "STATIONS_REFRESH_INTERVAL_TEST", 2);
        // Entry index 2 stores 120000 ms; the 60000 passed in is the fallback when nothing is
        // stored.
        assertEquals(120000, PrefsStore.getStationsRefreshInterval(60000));
        // The stations manager takes the new interval at once, without a restart.
        assertEquals(120000, app.getStationsManager().getRefreshInterval());
        assertEquals(prefs.getString(R.string.prefs_stations_refresh_rate_summary, prefs.getString(R.string.prefs_stations_refresh_rate_120_sec)),
                summary(prefs, "STATIONS_REFRESH_INTERVAL_TEST"));

        // reset hints, confirmed
        PrefsStore.markLongPressBikeDockHintViewed();
        click(prefs, "RESET_HINTS");
        // The confirmation is a support-library AlertDialog, unlike the framework AlertDialog that
        // list preferences show.
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        Host.describe(prefs, Host.SCREENS, "preferences-reset-hints");
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(100);
        assertFalse(PrefsStore.isViewedLongPressBikeDockHint());
        // A toast confirms the reset.
        assertEquals(prefs.getString(R.string.ADR_PREFERENCES_RESET_HINTS_TOAST), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void progressBlocksWhileTheAppInitialisesAgain() throws Exception {
        // the process restarted into the preferences: the app is not initialised yet, so the
        // screen blocks with a progress until the init task reports, then fills the city summary
        host = new Host().start();
        CoreApplication app = (CoreApplication) RuntimeEnvironment.getApplication();
        SpotPreferenceActivity prefs = open(app);
        // Read right after the activity starts: the progress dialog is already shown by then.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertFalse(shadowOf(progress).isCancelable());
        // Polls up to 50 times, 100 ms each, until the progress dialog stops showing.
        for (int i = 0; i < 50 && progress.isShowing(); i++) {
            host.settle(100);
        }
        // Dismissed, not just hidden, so the screen went on past the wait.
        assertTrue(shadowOf(progress).hasBeenDismissed());
        assertFalse(progress.isShowing());
        // no city chosen yet on this device: the plain summary
        assertEquals(prefs.getString(R.string.prefs_city_summary),
                prefs.findPreference("prefs_cities_list_screen_key").getSummary().toString());
    }

    private static String summary(SpotPreferenceActivity prefs, String key) {
        // Matches by key; the summary is compared as plain text.
        return prefs.findPreference(key).getSummary().toString();
    }

    /** A tap on the preference's row in the list. */
    private void click(SpotPreferenceActivity prefs, String key) {
        // The list adapter's items are the Preference objects themselves, so the row is found by
        // identity.
        Preference preference = prefs.findPreference(key);
        ListView list = prefs.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                // The click goes through the list as a user tap would, so the preference's click
                // handling and dialog run.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                host.settle(100);
                return;
            }
        }
        // The key's preference is not in the visible list.
        throw new AssertionError("no row for " + key);
    }

    /** Opens a list preference and taps its entry {@code index}. */
    private void choose(SpotPreferenceActivity prefs, String key, int index) {
        click(prefs, key);
        // After the click the list preference holds its shown dialog; its list rows are the
        // entries in order.
        AlertDialog dialog = (AlertDialog) ((DialogPreference) prefs.findPreference(key)).getDialog();
        ListView list = dialog.getListView();
        // The entry at index is tapped; the settle lets the preference store the value and refresh
        // its summary.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, list.getItemIdAtPosition(index));
        host.settle(100);
    }
}
