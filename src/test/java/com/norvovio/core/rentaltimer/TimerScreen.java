/*
 * Opens the rental timer screen the way a user does and wraps the taps the tests make on it and on
 * its settings. The constructor needs a started Host. It opens the home, taps drawer entry 2,
 * starts the activity the home asked for, then starts the settings only if the timer screen asked
 * for them on creation. The static methods read the application's timer manager and the scheduled
 * alarms of the shadowed AlarmManager.
 */
package com.norvovio.core.rentaltimer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.norvovio.android.spotcycle.Host;
import com.norvovio.android.spotcycle.menu.Drawer;
import com.norvovio.android.spotcycle.ui.SpotHomeActivity;
import com.norvovio.core.CoreApplication;
import com.norvovio.core.R;
import com.norvovio.core.rentaltimer.ui.RentalTimerActivity_;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

/**
 * The user's side of the rental timer: the timer screen opened from the drawer, the settings
 * screen, the alarms set.
 */
final class TimerScreen {
    final Host host;
    final SpotHomeActivity home;
    final RentalTimerActivity_ timer;
    /** The settings screen the first use opened. */
    PreferenceActivity settings;

    TimerScreen(Host host) {
        this.host = host;
        home = Drawer.home(host);
        Drawer.tap(home, 2);
        // getNextStartedActivity takes the intent off the shadow's queue, so each call sees the
        // next one.
        Intent open = shadowOf(home).getNextStartedActivity();
        timer = (RentalTimerActivity_) host.startActivity(open);
        // Null when the timer screen started nothing; settings then stays null, so tapSetting,
        // setDuration and closeSettings need a first-use screen.
        Intent next = shadowOf(timer).getNextStartedActivity();
        if (next != null) {
            settings = (PreferenceActivity) host.startActivity(next);
        }
    }

    /** Taps a setting's row (a check box toggles, the duration opens its dialog). */
    Preference tapSetting(String key) {
        Preference preference = settings.findPreference(key);
        ListView list = settings.getListView();
        // Rows are matched by identity with the preference object; for a key with no preference,
        // no row matches and nothing is clicked.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == preference) {
                // getChildAt(i) is the child at view index i, which matches list position i only
                // while the list is not scrolled.
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        return preference;
    }

    /** Picks a duration in the duration setting's time picker and taps OK. */
    void setDuration(int hours, int minutes) {
        DialogPreference duration = (DialogPreference) tapSetting("RT_DURATION");
        // The row tap has just shown the preference's dialog, so getDialog returns it.
        AlertDialog dialog = (AlertDialog) duration.getDialog();
        TimePicker picker = (TimePicker) dialog.findViewById(R.id.time_picker);
        picker.setCurrentHour(hours);
        picker.setCurrentMinute(minutes);
        // The picker values are set before OK, so the preference takes them when the dialog
        // closes.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the app 50 ms after OK before the caller reads the stored duration.
        host.settle(50);
    }

    /** Leaves the settings screen, back to the timer screen. */
    void closeSettings() {
        settings.finish();
        // Lets the timer screen come back to the front before the next tap.
        host.settle(50);
    }

    void tapStartStop() {
        timer.findViewById(R.id.rt_start_stop_btn).performClick();
    }

    String elapsed() {
        return ((TextView) timer.findViewById(R.id.rt_elapsed_time_value)).getText().toString();
    }

    static ShadowAlarmManager alarmManager() {
        // The application's AlarmManager, seen through its Robolectric shadow.
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ALARM_SERVICE));
    }

    static RentalTimerManager manager() {
        // The application under test must be a CoreApplication for this cast to work.
        return ((CoreApplication) RuntimeEnvironment.getApplication()).getRentalTimer();
    }

    static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return alarmManager().getScheduledAlarms();
    }
}
