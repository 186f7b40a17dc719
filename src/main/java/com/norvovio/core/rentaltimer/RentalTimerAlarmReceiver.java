/*
 * Handles the rental timer's expiry broadcast, matching it against an action string supplied by
 * the application hooks. On a match it takes a wake lock, closes system dialogs and starts
 * RentalTimerAlarmService with the sound and vibrate flags copied from the broadcast. It then
 * posts an expiry notification and brings RentalTimerAlertActivity to the front with the expiry
 * time. Tapping the notification opens the same activity with the same expiry extra. Broadcasts
 * with any other action are only logged.
 */
package com.norvovio.core.rentaltimer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.norvovio.core.R;
import com.norvovio.core.CoreApplication;
import com.norvovio.core.rentaltimer.ui.RentalTimerAlertActivity;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.Logger;
import com.norvovio.core.util.WakeLockHelper;

public class RentalTimerAlarmReceiver extends BroadcastReceiver {
    
	@Override
    public void onReceive(Context context, Intent intent) {
		Logger.logWarning("RentalTimerAlarmReceiver", "onReceive IN");
		
    	// The cast requires the application object to be a CoreApplication; any other Application
    	// class fails here with a ClassCastException.
    	final String action = ((CoreApplication) context.getApplicationContext()).getAppHooks().getRentalTimerAlarmAction(); 
    	
    	Logger.logWarning("RentalTimerAlarmReceiver", "onReceive intent action: " + intent.getAction());
        // Comparing against the configured action keeps other broadcasts delivered to this
        // receiver from triggering the alarm.
        if (action.equals(intent.getAction())) {
        	final boolean playSound = intent.getBooleanExtra("rt_sound", false);
        	final boolean vibrate = intent.getBooleanExtra("rt_vibrate", false);
        	// Missing extras default to no sound, no vibration and an expiry time of 0.
        	final long expiryTime = intent.getLongExtra("rt_expiry_time", 0);
        	
        	// Acquire a wake lock in order to give enough time for the code to run 
        	WakeLockHelper.acquireWakeLock(context);
        	Logger.logWarning("RentalTimerAlarmReceiver", "onReceive acquired wake lock");

        	// Close dialogs and window shade
            final Intent closeDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        	Logger.logWarning("RentalTimerAlarmReceiver", "onReceive closing dialogs");
            context.sendBroadcast(closeDialogs);
            
            // Start the service that plays the alarm and vibrates 
            final Intent alarmServiceIntent = new Intent(context, RentalTimerAlarmService.class);
            alarmServiceIntent.putExtra("rt_sound", playSound);
            alarmServiceIntent.putExtra("rt_vibrate", vibrate);
        	Logger.logWarning("RentalTimerAlarmReceiver", "onReceive starting service");
        	// The service receives only rt_sound and rt_vibrate; the expiry time goes to the
        	// activity and the notification instead.
        	context.startService(alarmServiceIntent);
            
        	// Start the full-screen activity again
        	final Intent rentalActivityIntent = new Intent(context, RentalTimerAlertActivity.class);
        	// FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an activity.
        	// NO_USER_ACTION marks the launch as not initiated by the user.
        	rentalActivityIntent.setFlags(
        			Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_NO_USER_ACTION | 
                    Intent.FLAG_FROM_BACKGROUND);
        	rentalActivityIntent.putExtra("rt_expiry_time", expiryTime);
        	
            // Show expiry as a notification
            showExpiryNotification(context, expiryTime);
            
            Logger.logWarning("RentalTimerAlarmReceiver", "onReceive starting activity");
            // Launched after the notification is posted, so the notification is already showing
            // even if this launch throws.
            context.startActivity(rentalActivityIntent);
            
        	Logger.logWarning("RentalTimerAlarmReceiver", "onReceive OUT");
        }
    }

    /**
     * Posts the expiry notification under id 4. Posting again with the same id replaces the
     * notification already shown rather than adding a second one.
     */
    private void showExpiryNotification(Context context, long expiryTime) {
    	final Intent rentalActivityIntent = new Intent(context, RentalTimerAlertActivity.class);
    	rentalActivityIntent.putExtra("rt_expiry_time", expiryTime);
    	// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent for request code 4
    	// and this intent with the new ones; extras play no part in the match.
    	final PendingIntent pending = PendingIntent.getActivity(
    		context, 4, rentalActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	
    	final Resources resources = context.getResources();
    	final CharSequence title = resources.getText(R.string.rental_timer_expired_title);
    	final CharSequence text;
    	// For example, an expiryTime of 0 from a broadcast without the extra gives the plain
    	// expired text. Any positive time is formatted by CoreUtils.formatTime into the expired-at
    	// string.
    	if (expiryTime > 0) {
    		text = resources.getString(R.string.rental_timer_expired_at_time, 
    				CoreUtils.formatTime(context, expiryTime));
    	} else {
    		text = resources.getText(R.string.rental_timer_expired);
    	}
    	// Decoded from resources on every call and shown as the large icon beside the timer small
    	// icon.
    	Bitmap iconImage = BitmapFactory.decodeResource(context.getResources(),
    			R.drawable.ic_launcher);
        
        final Notification notification = new NotificationCompat.Builder(context)
        	.setDefaults(Notification.DEFAULT_ALL)
            .setContentIntent(pending)
            .setWhen(System.currentTimeMillis())
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(R.drawable.menu_item_timer)
            .setLargeIcon(iconImage)
            .build();

        final NotificationManager nm = (NotificationManager) context.getSystemService(
        	Context.NOTIFICATION_SERVICE);
        // Uses the same number as the PendingIntent request code above, but notification ids and
        // request codes are separate namespaces.
        int RENTAL_TIMER_EXPIRED_ID = 4;
		nm.notify(RENTAL_TIMER_EXPIRED_ID, notification);
    }
}
