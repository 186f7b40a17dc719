package com.norvovio.android.spotcycle.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.norvovio.android.spotcycle.Host;
import com.norvovio.android.spotcycle.ui.SpotHomeActivity;
import com.norvovio.core.R;
import com.norvovio.core.stations.ui.StationMapFragment;

import java.util.List;

/** The user's way from the app's start to the map's settings, and the taps on the screens beyond it. */
public final class SettingsFlow {

    private SettingsFlow() {
    }

    /** Launches the app in Montreal, accepts the terms and waits for the home map. */
    public static SpotHomeActivity home(Host host) {
        Host.setLocation("45.5064,-73.5625");
        host.launch();
        Activity shown = host.settle(300);
        boolean accepted = false;
        for (int i = 0; i < 300 && !(shown instanceof SpotHomeActivity && map((SpotHomeActivity) shown) != null
                && map((SpotHomeActivity) shown).getGoogleMap() != null); i++) {
            if (!accepted && !Host.dialogs(shown).isEmpty()) {
                // the terms' Accept, once their page has loaded
                android.widget.Button accept = ((AlertDialog) Host.dialogs(shown).get(0)).getButton(DialogInterface.BUTTON_POSITIVE);
                if (accept.isEnabled()) {
                    accept.performClick();
                    accepted = true;
                }
            }
            shown = host.settle(100);
        }
        host.settle(300);
        return (SpotHomeActivity) shown;
    }

    /** The map's settings button. */
    static SpotSettingsFragment openSettings(Host host, SpotHomeActivity home) {
        home.findViewById(R.id.map_settings_btn).performClick();
        host.settle(200);
        return (SpotSettingsFragment) top(home);
    }

    static Fragment top(SpotHomeActivity home) {
        return home.findFragment();
    }

    static StationMapFragment map(SpotHomeActivity home) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof StationMapFragment) {
                return (StationMapFragment) f;
            }
        }
        return null;
    }

    /**
     * Writes the screen's PNGs after running ~300 ms of frames, so the check boxes' and radios'
     * animations end and views just shown are laid out.
     */
    static String screen(Activity activity, String name) {
        for (int i = 0; i < 20; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
        }
        return Host.describe(activity, Host.SCREENS, name);
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
    }

    /** The one dialog shown by the activity's dialog fragments. */
    static AlertDialog dialog(Activity activity) {
        List<Dialog> dialogs = Host.dialogs(activity);
        return dialogs.isEmpty() ? null : (AlertDialog) dialogs.get(dialogs.size() - 1);
    }

    /** Taps row {@code position} of a list dialog. */
    static void chooseItem(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }
}
