/*
 * Alert screen shown when the rental timer expires. On creation it opens an OK/Cancel dialog whose
 * text includes the expiry time from the intent, if one is given. Each resume marks the timer
 * manager stopped and may auto-stop the timer. Answering the dialog stops the alarm service,
 * cancels the notification and optionally brings the timer screen to the front. The stopped flag
 * makes the service stop request happen at most once, whether it comes from the dialog, a hardware
 * key or onDestroy.
 */
package com.norvovio.core.rentaltimer.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.norvovio.core.R;
import com.norvovio.core.rentaltimer.RentalTimerAlarmService;
import com.norvovio.core.rentaltimer.RentalTimerManager;
import com.norvovio.core.ui.AbstractActivity;
import com.norvovio.core.ui.AlertDialogFragment2;
import com.norvovio.core.ui.NewInstanceState;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.Logger;
import com.norvovio.core.util.UiHelper;

public class RentalTimerAlertActivity extends AbstractActivity implements DialogInterface.OnKeyListener {

    private boolean stopped = false;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		showExpiryDialog();
    }

    @Override
    protected NewInstanceState onCreateState() {
        return new NewInstanceState();
    }

    @Override
    protected void onCreateContentView() {
        setContentView(R.layout.rental_timer_alert_activity);
    }

	private void showExpiryDialog() {

		String text;
		Intent intent = getIntent();
		long time = 0;

		if (intent != null) {
			// A missing extra reads as 0, which selects the generic expired message.
			time = intent.getLongExtra("rt_expiry_time", 0L);
		}

		if (time != 0) {
			// The expiry time is formatted through CoreUtils.formatTime and placed into the long
			// message.
			text = this.getResources().getString(R.string.rental_timer_expired_at_time_long_msg, CoreUtils.formatTime(this, time));
		} else {
			text = getString(R.string.rental_timer_expired);
		}

		UiHelper.showOkCancelDialog(
			this,					// activity
			R.string.app_name,			// title
			text,					// text
			R.string.view_timer,			// ok button text
			R.string.dismiss_btn,		// cancel button text
			true,
			0
		);
	}

	@Override
    protected void onResume() {
        super.onResume();
		RentalTimerManager manager = getCoreApplication().getRentalTimer();

		// Runs on every resume, not only the first, so returning to the alert marks the timer
		// stopped again.
		manager.markStopped();

        // The timer is auto-stopped only when alarms are enabled and the manager reports auto-stop
        // as enabled.
        if (manager.getSettings().isAlarmsEnabled() && manager.isAutoStopEnabled()) {
            manager.stopTimer(false);
        }
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroying the screen stops the service but leaves the notification, since force is
        // false.
        stopAlarms(false);
    }
    /**
     * The service stop is guarded by stopped, but with force set the notification with id 4 is
     * cancelled on every call, even after the service has already stopped.
     */
    private void stopAlarms(boolean force) {
        Logger.logWarning("RentalTimerAlertActivity", "stopAlarms IN, mStopped: " + stopped);

        if (!stopped) {
            Logger.logWarning("RentalTimerAlertActivity", "stopAlarms sending intent to stop the service");
            this.stopService(new Intent(this, RentalTimerAlarmService.class));
            stopped = true;
        }
        if (force) {
            NotificationManager manager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(4);
        }
    }

	@Override
	protected void onOkCancelDialog(AlertDialogFragment2 dialog,
			int result, int requestCode) {
		this.stopAlarms(true);

		// The positive button reopens the timer screen. SINGLE_TOP and REORDER_TO_FRONT bring an
		// existing instance forward rather than stacking a new one.
		if (result == DialogInterface.BUTTON_POSITIVE) { // view timer
            Intent intent = new Intent(this, RentalTimerActivity_.class);
		    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		    this.startActivity(intent);
		}

        // The alert finishes whichever button was chosen.
        this.finish();
	}

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // result is read before stopAlarms runs, so the key-up that silences the alarm is still
        // consumed. After that, keys return false and reach the dialog.
        boolean result = stopped;
        boolean up = event.getAction() == KeyEvent.ACTION_UP;

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS:
                // Only the volume, camera and focus keys silence the alarm, and only on key
                // release.
                if (up) {
                    stopAlarms(true);
                }
        }
        return result ? false : true;
    }
}
