/*
 * Drives the timer screen opened from the drawer through TimerScreen, checking the timer manager,
 * the stored preferences and the scheduled alarms after each tap. On a fresh start the timer
 * screen opens its settings first. The tests expect an alarm only when the notifications setting
 * has been tapped on, set 500 ms after the expiry, which is start time plus duration.
 */
package com.norvovio.core.rentaltimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;

import com.norvovio.android.spotcycle.Host;
import com.norvovio.core.R;
import com.norvovio.core.rentaltimer.ui.RentalTimerPreferenceActivity;
import com.norvovio.core.util.PrefsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

/** The timer screen from the drawer: first use opens its settings, start ticks and sets the alarm, stop. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RentalTimerScreenTest {
    /**
     * Started by each test and stopped in tearDown.
     */
    private Host host;

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void firstUseOpensSettingsThenStartTicksAndStopResets() throws Exception {
        host = new Host().start();
        TimerScreen screen = new TimerScreen(host);
        assertTrue(screen.settings instanceof RentalTimerPreferenceActivity);
        // Tapping the row toggles notifications on; the third test leaves it alone and sees no
        // alarm.
        screen.tapSetting("RT_NOTIFICATIONS");
        screen.closeSettings();
        // Before any start, the elapsed time reads zero.
        assertEquals("00:00", screen.elapsed());

        screen.tapStartStop();
        assertTrue(TimerScreen.manager().isRunning());
        assertTrue(PrefsStore.isRentalRunning());
        assertEquals(1, TimerScreen.alarms().size());
        // Over one second of app time, so the display must show at least 00:01.
        host.settle(1300);
        assertTrue(screen.elapsed(), screen.elapsed().matches("00:0[1-9]"));
        Host.describe(screen.timer, Host.SCREENS, "rental-timer");

        // The second tap stops the timer, which resets the display and removes the alarm.
        screen.tapStartStop();
        assertFalse(TimerScreen.manager().isRunning());
        assertFalse(PrefsStore.isRentalRunning());
        assertEquals("00:00", screen.elapsed());
        assertTrue(TimerScreen.alarms().isEmpty());

        // After the first use, the settings button opens the settings.
        assertFalse(PrefsStore.isRentalFirstUse());
        // Once the first use is over, the button starts the preference activity; the intent is
        // read, not started.
        screen.timer.findViewById(R.id.rt_settings_btn).performClick();
        assertEquals(RentalTimerPreferenceActivity.class.getName(),
                shadowOf(screen.timer).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void alarmIsSetForTheDurationSettingAtTheReceiver() throws Exception {
        host = new Host().start();
        TimerScreen screen = new TimerScreen(host);
        screen.tapSetting("RT_NOTIFICATIONS");
        // One hour thirty is stored as (60 + 30) × 60 × 1000 = 5,400,000 ms.
        screen.setDuration(1, 30);
        assertEquals(90 * 60 * 1000L, PrefsStore.getRentalDuration());
        screen.closeSettings();

        screen.tapStartStop();
        long start = PrefsStore.getRentalStartTime();
        ShadowAlarmManager.ScheduledAlarm alarm = TimerScreen.alarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The trigger is the stored start + 5,400,000 + 500 ms, set to wake the device.
        assertEquals(start + 90 * 60 * 1000L + 500, alarm.getTriggerAtMs());
        // The PendingIntent's saved intent shows where the alarm goes: a broadcast to
        // RentalTimerAlarmReceiver.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertTrue(shadowOf(alarm.operation).isBroadcastIntent());
        assertEquals(RentalTimerAlarmReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.norvovio.android.spotcycle.RENTAL_TIMER_ALARM", intent.getAction());
        // The extra holds the expiry itself, start + duration, without the 500 ms the trigger
        // adds.
        assertEquals(start + 90 * 60 * 1000L, intent.getLongExtra("rt_expiry_time", 0));
    }

    @Test
    public void withoutNotificationsTheTimerRunsWithNoAlarm() throws Exception {
        host = new Host().start();
        TimerScreen screen = new TimerScreen(host);
        // The settings close without the notifications row being tapped, so no alarm is expected.
        screen.closeSettings();
        screen.tapStartStop();
        assertTrue(TimerScreen.manager().isRunning());
        assertTrue(TimerScreen.alarms().isEmpty());
        // The start time is still stored although no alarm is set.
        assertNotEquals(0L, PrefsStore.getRentalStartTime());
    }
}
