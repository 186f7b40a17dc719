/*
 * Tests the rental timer's expiry alarm end to end under Robolectric. Each test starts the app
 * host and uses TimerScreen to turn on notifications and any given settings. It then starts the
 * timer, fires the first alarm scheduled with the shadow AlarmManager, and receives the alert
 * activity that comes up. The checks read Robolectric shadows: the wake lock, started and stopped
 * services, notification 4 and the vibrator. tearDown stops the host after each test.
 */
package com.norvovio.core.rentaltimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import com.norvovio.android.spotcycle.Host;
import com.norvovio.core.rentaltimer.ui.RentalTimerActivity_;
import com.norvovio.core.rentaltimer.ui.RentalTimerAlertActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

/** The expiry alarm: the receiver's wake lock, service, notification and alert; dismiss, keys, auto-stop. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RentalTimerAlarmTest {
    private Host host;

    @After
    public void tearDown() {
        // host stays null if start() threw, so the guard keeps cleanup from failing on its own.
        if (host != null) {
            host.stop();
        }
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Starts the timer with notifications (and the other given settings) on, fires its alarm; returns the alert. */
    private RentalTimerAlertActivity startAndFire(String... settings) throws Exception {
        host = new Host().start();
        TimerScreen screen = new TimerScreen(host);
        // Notifications are always switched on first, so every test has a notification to check.
        screen.tapSetting("RT_NOTIFICATIONS");
        for (String key : settings) {
            screen.tapSetting(key);
        }
        screen.closeSettings();
        screen.tapStartStop();
        // The short settle lets the start schedule its alarm. alarms().get(0) below throws if
        // nothing was scheduled.
        host.settle(50);

        TimerScreen.alarmManager().fireAlarm(TimerScreen.alarms().get(0));
        // The cast fails if firing the alarm did not bring the alert activity to the front.
        Activity shown = host.settle(300);
        return (RentalTimerAlertActivity) shown;
    }

    private static AlertDialog alert(Activity activity) {
        // The alert activity's first dialog.
        return (AlertDialog) Host.dialogs(activity).get(0);
    }

    @Test
    public void alarmWakesRingsNotifiesAndTheAlertDismisses() throws Exception {
        RentalTimerAlertActivity alert = startAndFire("RT_VIBRATE");
        long expiry = alert.getIntent().getLongExtra("rt_expiry_time", 0);
        // The expiry is the rental start plus 30 minutes (1,800,000 ms), so the timer must run
        // with a 30-minute length here.
        assertEquals(com.norvovio.core.util.PrefsStore.getRentalStartTime() + 30 * 60 * 1000L, expiry);

        // The receiver: a wake lock, the alarm service with the settings, the notification, the alert.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // getNextStartedService returns started services in order, so the alarm service must be
        // the first one started.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RentalTimerAlarmService.class.getName(), service.getComponent().getClassName());
        // Vibrate was switched on and sound was not, so the service intent carries true and false
        // for them. The sound check uses true as its default, so a missing extra would also fail.
        assertTrue(service.getBooleanExtra("rt_vibrate", false));
        assertFalse(service.getBooleanExtra("rt_sound", true));
        // The expiry notification is looked up by id 4.
        Notification notification = shadowOf(notifications()).getNotification(4);
        assertEquals("Rental time is up", shadowOf(notification).getContentTitle().toString());
        assertTrue(shadowOf(notification).getContentText().toString().startsWith("Time was up at "));
        AlertDialog dialog = alert(alert);
        assertEquals("View timer", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Without auto-stop the timer keeps running past expiry.
        assertTrue(TimerScreen.manager().isRunning());

        // The service vibrates and stops itself after 30 s.
        ServiceController<RentalTimerAlarmService> ringing = Robolectric.buildService(RentalTimerAlarmService.class, service).create().startCommand(0, 1);
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // 31 s of looper time passes the 30 s stop deadline by one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(shadowOf(ringing.get()).isStoppedBySelf());
        // Destroying the service must stop the vibration and release the wake lock the receiver
        // took.
        ringing.destroy();
        assertFalse(shadowOf(vibrator).isVibrating());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // The negative button dismisses the alarm: the alert finishes, notification 4 is cancelled
        // and the alarm service is stopped.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle(100);
        assertTrue(alert.isFinishing());
        assertNull(shadowOf(notifications()).getNotification(4));
        assertEquals(RentalTimerAlarmService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void viewTimerOpensTheTimerScreen() throws Exception {
        RentalTimerAlertActivity alert = startAndFire();
        alert(alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click's work before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(alert).getNextStartedActivity();
        assertEquals(RentalTimerActivity_.class.getName(), next.getComponent().getClassName());
        assertTrue(alert.isFinishing());
    }

    @Test
    public void volumeKeyStopsTheAlarm() throws Exception {
        RentalTimerAlertActivity alert = startAndFire();
        assertNotNull(shadowOf(notifications()).getNotification(4));
        AlertDialog dialog = alert(alert);
        // A key down alone must not stop the alarm; only the matching key up cancels the
        // notification and stops the service.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertNotNull(shadowOf(notifications()).getNotification(4));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertNull(shadowOf(notifications()).getNotification(4));
        assertEquals(RentalTimerAlarmService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void autoStopStopsTheTimerWhenTheAlarmFires() throws Exception {
        // With auto-stop on, firing the alarm must also stop the timer.
        startAndFire("RT_AUTO_STOP_ON_EXPIRY");
        assertFalse(TimerScreen.manager().isRunning());
        // The alarm had fired: nothing is left to cancel.
        assertTrue(TimerScreen.alarms().isEmpty());
    }
}
