/*
 * Checks the rental timer's widget on the home map and the timer state the app finds when it
 * starts again. Each Restarted subclass writes timer keys into the preference store before the
 * application's own start-up runs, so a test under @Config(application = ...) begins with that
 * state already read. TimerScreen drives the timer screen and reads the timer manager and the
 * scheduled alarms. The tests expect a 30-minute duration and an alarm 500 ms after expiry. The
 * Host is started only where a screen is needed, and tearDown stops it.
 */
package com.norvovio.core.rentaltimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.shadows.ShadowInstrumentation;

import com.norvovio.android.spotcycle.Host;
import com.norvovio.android.spotcycle.HostApplication;
import com.norvovio.android.spotcycle.menu.Drawer;
import com.norvovio.android.spotcycle.ui.SpotHomeActivity;
import com.norvovio.core.R;
import com.norvovio.core.rentaltimer.ui.RentalTimerActivity_;
import com.norvovio.core.util.PrefsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A running timer on the map's toolbar (the widget ticks, a tap opens the timer screen), and after a
 * restart of the app: the alarm re-armed only while running, auto-stop of an expired timer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RentalTimerOnMapTest {
    /**
     * One minute in milliseconds, the unit of the stored start times and the alarm trigger times.
     */
    private static final long MINUTE = 60 * 1000L;
    /**
     * Stays null in tests that never start the UI, which is why tearDown checks it.
     */
    private Host host;

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    /** The app as it starts again with the rental timer state its last run stored. */
    abstract static class Restarted extends HostApplication {
        /**
         * Subclasses write only their timer keys; now is the single clock reading their start
         * times are measured from.
         */
        abstract void stored(SharedPreferences.Editor prefs, long now);

        @Override
        public void onCreate() {
            // The keys must be in place before super.onCreate, or the app would start from an
            // empty store.
            SharedPreferences.Editor prefs = getSharedPreferences("spot_preferences", Context.MODE_PRIVATE).edit();
            // A store the app's last run left: already migrated (version 2).
            prefs.putInt("PREF_VERSION", 2).putBoolean("RT_FIRST_USE", false).putBoolean("RT_NOTIFICATIONS", true);
            // now is read once here, so a few milliseconds have passed by the time a test reads
            // elapsed times or alarms.
            stored(prefs, System.currentTimeMillis());
            // commit writes synchronously, so the values are stored before super.onCreate reads
            // them.
            prefs.commit();
            super.onCreate();
        }
    }

    /** Started 10 minutes ago, 30 minutes long. */
    public static class Running extends Restarted {
        @Override
        void stored(SharedPreferences.Editor prefs, long now) {
            // Ten of thirty minutes have passed, so on restart the widget should show "10:0x" and
            // the alarm should fall at start + 30 min + 500 ms.
            prefs.putBoolean("RT_RUNNING", true).putLong("RT_START_TIME", now - 10 * MINUTE).putBoolean("RT_USER_NOTIFIED", false);
        }
    }

    /**
     * Stores none of the timer keys, leaving only the migrated flags the base class writes.
     */
    public static class NotRunning extends Restarted {
        @Override
        void stored(SharedPreferences.Editor prefs, long now) {
        }
    }

    /** Started 31 minutes ago, 30 minutes long, auto-stop on. */
    public static class ExpiredAutoStop extends Restarted {
        @Override
        void stored(SharedPreferences.Editor prefs, long now) {
            // Thirty-one minutes elapsed is one minute past the 30-minute duration, so with
            // auto-stop the restart should find the timer expired and clear it.
            prefs.putBoolean("RT_RUNNING", true).putLong("RT_START_TIME", now - 31 * MINUTE).putBoolean("RT_USER_NOTIFIED", false)
                    .putBoolean("RT_AUTO_STOP_ON_EXPIRY", true);
        }
    }

    /** 5 s short of its 30 minutes, auto-stop on. */
    public static class ExpiringAutoStop extends Restarted {
        @Override
        void stored(SharedPreferences.Editor prefs, long now) {
            // now - 30 min + 5000 ms is 29:55 elapsed, so expiry falls 5 s after start-up, within
            // the 10 s the last test waits.
            prefs.putBoolean("RT_RUNNING", true).putLong("RT_START_TIME", now - 30 * MINUTE + 5000).putBoolean("RT_USER_NOTIFIED", false)
                    .putBoolean("RT_AUTO_STOP_ON_EXPIRY", true);
        }
    }

    private static View widget(Activity home) {
        return home.findViewById(R.id.rental_timer_widget);
    }

    private static String widgetTime(Activity home) {
        // The elapsed text inside the widget, in the "mm:ss" form the assertions match.
        return ((TextView) widget(home).findViewById(R.id.rt_elapsed_time_value)).getText().toString();
    }

    /** The home screen goes to the background and comes back (another screen was over it). */
    private void backTo(Activity home) {
        // Pause then resume stands in for another screen covering the home and closing.
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        instrumentation.callActivityOnPause(home);
        instrumentation.callActivityOnResume(home);
        // Idling the main looper runs the work queued by the resume, such as the widget refresh,
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void runningTimerTicksOnTheMapToolbarAndTapOpensTheTimer() throws Exception {
        host = new Host().start();
        TimerScreen screen = new TimerScreen(host);
        SpotHomeActivity home = screen.home;
        // With no timer started, the widget stays hidden.
        assertEquals(View.GONE, widget(home).getVisibility());

        // The first use opens the settings over the timer screen, so they are closed before the
        // start button is tapped.
        screen.closeSettings();
        screen.tapStartStop();
        // Finishing the timer screen returns to the home, which backTo then resumes.
        screen.timer.finish();
        backTo(home);
        assertEquals(View.VISIBLE, widget(home).getVisibility());
        String shown = widgetTime(home);
        // Any second from 00 to 09 is allowed, since some time has passed since the start tap.
        assertTrue(shown, shown.matches("00:0[0-9]"));
        // 1300 ms is over one second, so the seconds digit must have moved: the next check needs
        // at least 00:01 and a value different from the first reading.
        host.settle(1300);
        assertTrue(widgetTime(home), widgetTime(home).matches("00:0[1-9]") && !widgetTime(home).equals(shown));

        widget(home).performClick();
        // The intent the tap produced is checked without starting the activity.
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(RentalTimerActivity_.class.getName(), open.getComponent().getClassName());

        // Stops the timer through the manager rather than the UI; backTo then lets the resumed
        // home hide the widget.
        TimerScreen.manager().stop();
        backTo(home);
        assertEquals(View.GONE, widget(home).getVisibility());
    }

    @Test
    @Config(application = Running.class)
    public void restartRearmsTheRunningTimersAlarmAndTheMapShowsIt() throws Exception {
        long start = PrefsStore.getRentalStartTime();
        assertEquals(1, TimerScreen.alarms().size());
        // For a stored start T, the trigger is T + 30 × 60000 + 500 = T + 1,800,500 ms.
        assertEquals(start + 30 * MINUTE + 500, TimerScreen.alarms().get(0).getTriggerAtMs());

        host = new Host().start();
        SpotHomeActivity home = Drawer.home(host);
        assertEquals(View.VISIBLE, widget(home).getVisibility());
        // Ten minutes have passed since the stored start, so the widget reads "10:0" followed by a
        // digit.
        assertTrue(widgetTime(home), widgetTime(home).startsWith("10:0"));
    }

    @Test
    @Config(application = NotRunning.class)
    public void restartWithoutARunningTimerSetsNoAlarm() {
        assertFalse(TimerScreen.manager().isRunning());
        assertTrue(TimerScreen.alarms().isEmpty());
    }

    @Test
    @Config(application = ExpiredAutoStop.class)
    public void restartAfterExpiryWithAutoStopClearsTheTimer() {
        assertFalse(TimerScreen.manager().isRunning());
        assertFalse(PrefsStore.isRentalRunning());
        // Auto-stop resets the stored start time to 0 as well as clearing the running flag.
        assertEquals(0L, PrefsStore.getRentalStartTime());
        assertTrue(TimerScreen.alarms().isEmpty());
    }

    @Test
    @Config(application = ExpiringAutoStop.class)
    public void withAutoStopTheTickingTimerStopsItselfAtExpiryAndItsAlarmStays() throws Exception {
        // Before any screen opens, the restart has already armed the alarm for the running timer.
        assertTrue(TimerScreen.manager().isRunning());
        assertEquals(1, TimerScreen.alarms().size());
        host = new Host().start();
        SpotHomeActivity home = Drawer.home(host);
        // At most 100 steps of 100 ms, about 10 s of app time, leaving the loop as soon as the
        // timer stops; this is ample for the remaining 5 s.
        for (int i = 0; i < 100 && TimerScreen.manager().isRunning(); i++) {
            host.settle(100);
        }
        assertFalse(TimerScreen.manager().isRunning());
        assertFalse(PrefsStore.isRentalRunning());
        // The alarm set at restart stays scheduled after the timer stops itself.
        assertEquals(1, TimerScreen.alarms().size());
        // The widget stops at the duration, 30:00, rather than running past it.
        assertEquals("30:00", widgetTime(home));
    }
}
