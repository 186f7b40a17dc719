/*
 * Tests the map settings screen. The first test runs one long flow in a single activity: each
 * choice is made through the UI and then checked twice, once in PrefsStore and once in the live
 * object that applies it. Those objects are the app's GeoUtils, the stations manager and the
 * GoogleMap. The steps must stay in order, because each one assumes the settings fragment is still
 * on top and later ones reuse the map fragment captured at the start. The second test calls the
 * static refresh-rate label lookups directly, without starting the app.
 */
package com.norvovio.android.spotcycle.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.norvovio.android.spotcycle.Host;
import com.norvovio.android.spotcycle.ui.SpotHomeActivity;
import com.norvovio.core.CoreApplication;
import com.norvovio.core.R;
import com.norvovio.core.preferences.StationRefreshRatePreference;
import com.norvovio.core.stations.ui.StationMapFragment;
import com.norvovio.core.util.PrefsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The map's settings screen (map settings button): map type, units, refresh rate, reset hints and
 * back to the map; then the rules under it (refresh-rate labels).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsScreenTest {
    private Host host;

    @After
    public void tearDown() {
        // host stays null if start() threw, so the guard keeps cleanup from failing on its own.
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void settingsButtonOpensTheSettingsWhoseChoicesApply() throws Exception {
        host = new Host().start();
        SpotHomeActivity home = SettingsFlow.home(host);
        StationMapFragment mapFragment = SettingsFlow.map(home);
        // openSettings casts the top fragment, so a wrong fragment fails there with a
        // ClassCastException before this null check.
        SpotSettingsFragment settings = SettingsFlow.openSettings(host, home);
        assertNotNull(settings);
        SettingsFlow.screen(home, "settings-screen");
        CoreApplication app = (CoreApplication) home.getApplication();

        // map type: the row checks its radio and stores the type
        SettingsFlow.click(home, R.id.hybrid_wrap);
        // No settle after the click, so the row must store the map type synchronously when tapped.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, PrefsStore.getMapType());

        // units: list dialog 200, imperial
        SettingsFlow.click(home, R.id.units_of_measure_wrap);
        host.settle(100);
        // dialog() returns the most recent dialog, and row 1 is imperial. Measurement system 1 is
        // the value stored for it.
        SettingsFlow.chooseItem(SettingsFlow.dialog(home), 1);
        host.settle(100);
        assertEquals(1, PrefsStore.getMeasurementSystem());
        // Both the saved preference and the app's GeoUtils must change, so the choice is pushed
        // into the live object and not only saved.
        assertEquals(1, app.getGeoUtils().getMeasurementSystem());
        assertEquals(home.getString(R.string.prefs_measurement_unit_imperial_summary),
                ((TextView) home.findViewById(R.id.units_of_measure_summary_lbl)).getText().toString());

        // refresh rate: list dialog 201, every 30 seconds, given to the stations manager
        SettingsFlow.click(home, R.id.stations_refresh_rate_wrap);
        host.settle(100);
        // Row 0 is the 30-second rate, so the stored interval becomes 30000 ms.
        SettingsFlow.chooseItem(SettingsFlow.dialog(home), 0);
        host.settle(100);
        assertEquals(30000, PrefsStore.getStationsRefreshInterval(60000));
        assertEquals(30000, app.getStationsManager().getRefreshInterval());
        // The summary is a format string filled with the chosen rate's label.
        assertEquals(home.getString(R.string.prefs_stations_refresh_rate_summary, home.getString(R.string.prefs_stations_refresh_rate_30_sec)),
                ((TextView) home.findViewById(R.id.stations_refresh_rate_summary_lbl)).getText().toString());

        // reset hints: OK/Cancel 204; Cancel keeps the flags, Reset clears them with a toast
        PrefsStore.markSwipeFavoriteHintViewed();
        SettingsFlow.click(home, R.id.reset_map_hints_lbl);
        host.settle(100);
        // Cancel is tried first and must leave the flag set. The dialog closes, so it is opened
        // again for Reset.
        SettingsFlow.dialog(home).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle(100);
        assertTrue(PrefsStore.isViewedSwipeFavoriteHint());
        SettingsFlow.click(home, R.id.reset_map_hints_lbl);
        host.settle(100);
        // Screenshot taken while the confirmation dialog is open.
        SettingsFlow.screen(home, "settings-reset-hints");
        SettingsFlow.dialog(home).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(100);
        assertFalse(PrefsStore.isViewedSwipeFavoriteHint());
        // ShadowToast keeps the last toast shown, which must be the reset confirmation.
        assertEquals(home.getString(R.string.ADR_PREFERENCES_RESET_HINTS_TOAST), ShadowToast.getTextOfLatestToast());

        // back: the map again, with the chosen map type
        home.onBackPressed();
        host.settle(200);
        // assertSame requires the very StationMapFragment found before opening settings, so going
        // back must pop settings rather than rebuild the map. The hybrid type chosen earlier must
        // then be applied to its GoogleMap.
        assertSame(mapFragment, SettingsFlow.top(home));
        assertTrue(home.isHomeAsMenu());
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, mapFragment.getGoogleMap().getMapType());
    }

    @Test
    public void refreshRateLabelsFollowTheValuesAndFallBack() {
        // the settings screen and the preferences screen list the same values
        assertEquals(R.string.prefs_stations_refresh_rate_30_sec, SpotSettingsFragment.getRefreshRateLabel(30000, 60000));
        assertEquals(R.string.prefs_stations_refresh_rate_120_sec, SpotSettingsFragment.getRefreshRateLabel(120000, 60000));
        assertEquals(R.string.prefs_stations_refresh_rate_manual, SpotSettingsFragment.getRefreshRateLabel(-1, 60000));
        assertEquals(R.string.prefs_stations_refresh_rate_60_sec, SpotSettingsFragment.getRefreshRateLabel(45000, 60000));
        assertEquals(0, SpotSettingsFragment.getRefreshRateLabel(45000, 50000));
        // The preferences screen's lookup must give the same answers for the same inputs, keeping
        // the two screens consistent.
        assertEquals(R.string.prefs_stations_refresh_rate_manual, StationRefreshRatePreference.findLabelResId(-1, 60000));
        assertEquals(R.string.prefs_stations_refresh_rate_60_sec, StationRefreshRatePreference.findLabelResId(45000, 60000));
        assertEquals(0, StationRefreshRatePreference.findLabelResId(45000, 50000));
    }
}
