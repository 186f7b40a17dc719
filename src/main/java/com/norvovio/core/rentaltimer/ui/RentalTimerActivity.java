/*
 * Shows the elapsed time and a progress ring for the timer shared through the application object.
 * The RentalTimerActivity_ subclass binds the view fields and then calls setupRings. onResume
 * loads the settings and registers for ticks while the timer runs, and onStop unregisters. Each
 * onTick posts a RefreshTask to the UI thread, which redraws through updateView. Both ring and
 * settings must be set before updateView runs.
 */
package com.norvovio.core.rentaltimer.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norvovio.core.R;
import com.norvovio.core.CoreApplication;
import com.norvovio.core.rentaltimer.RentalTimerManager;
import com.norvovio.core.rentaltimer.alarm.AlarmSettings;
import com.norvovio.core.ui.AbstractActivity;
import com.norvovio.core.ui.NewInstanceState;
import com.norvovio.core.ui.shape.ProgressDrawable;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.PrefsStore;
import com.norvovio.core.util.UiHelper;

public class RentalTimerActivity extends AbstractActivity implements TimerListener {

	ImageButton closeButton;

	View timerRing;

	FloatingActionButton startStopButton;

	ImageButton settingsButton;

	TextView elapsedTimeView;

	private AlarmSettings settings;
	private volatile RefreshTask refresher = null;
	ProgressDrawable ring;

	RentalTimerManager timer;

	/**
	 * Starts the RentalTimerActivity_ subclass, because only that subclass fills the view fields
	 * and click handlers that this class uses.
	 */
	public static void launch(Context context) {
		context.startActivity(new Intent(context, RentalTimerActivity_.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The timer comes from the application, so it keeps running after this screen closes and a
		// later instance picks up its state.
		timer = ((CoreApplication)getApplication()).getRentalTimer();
	}

	@Override
	protected void onCreateContentView() {
		setContentView(R.layout.rental_timer_activity);
	}

	@Override
	protected NewInstanceState onCreateState() {
		return new NewInstanceState();
	}

	// Builds the timer background: a full inner ring with the progress ring drawn on top
	void setupRings() {
		Resources resources = getResources();

		// Kept in a field because updateView changes its progress and color on every refresh; the
		// inner ring below it stays a full, fixed-color circle.
		ring = new ProgressDrawable();
		ring.setInnerInset(resources.getDimension(R.dimen.rental_timer_ring_width));

		ProgressDrawable innerRing = new ProgressDrawable();
		innerRing.setInnerInset(resources.getDimension(R.dimen.rental_timer_inner_ring_width));
		innerRing.setProgress(1f);
		innerRing.setOuterInset(resources.getDimension(R.dimen.rental_timer_inner_ring_padding));
		innerRing.setColorFilter(resources.getColor(R.color.rental_timer_inner_ring_color), PorterDuff.Mode.SRC_IN);

		Drawable[] drawables = { innerRing, ring };
		LayerDrawable drawable = new LayerDrawable(drawables);
		timerRing.setBackgroundDrawable(drawable);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first-use flag is cleared before the settings screen opens, so the next resume takes
		// the normal path. On this path the settings are not loaded and the view is not refreshed.
		if (PrefsStore.isRentalFirstUse()) {
			PrefsStore.setRentalFirstUse(false);
			openSettings();
		} else {
			settings = PrefsStore.getRentalTimerSettings();
			if (timer.isRunning()) {
				// The screen listens only while the timer runs; toggleTimer registers the listener
				// when it starts the timer.
				timer.registerListener(this);
			}
			updateView();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (timer != null) {
			// Pairs with the registration in onResume and toggleTimer, so a hidden screen stops
			// receiving ticks.
			timer.unregisterListener(this);
		}
	}

	void toggleTimer() {
		// The listener is attached before start and detached before stop, and the view is then
		// refreshed for the new state.
		if (!timer.isRunning()) {
			timer.registerListener(this);
			timer.start();
		} else {
			timer.unregisterListener(this);
			timer.stop();
		}
		updateView();
	}

	private void updateView() {
		// A stopped timer shows zero rather than its last elapsed time.
		elapsedTimeView.setText(CoreUtils.formatDuration(timer.isRunning() ? timer.getElapsedTime() : 0L));
		startStopButton.setImageResource(timer.isRunning() ? R.drawable.tools_rental_timer_stop : R.drawable.tools_rental_timer_start);

		// Progress is elapsed time over the configured duration. For example, 15 minutes elapsed
		// of a 60-minute setting gives 0.25. A stopped timer shows an empty ring, and the ring
		// switches to the expired color once the timer has expired.
		ring.setProgress(timer.isRunning() ? ((float)timer.getElapsedTime() / (float)settings.getMilliseconds()) : 0f);
		ring.setColorFilter(getResources().getColor(timer.hasExpired() ? R.color.rental_timer_expired_ring_color : R.color.rental_timer_ring_color), PorterDuff.Mode.SRC_IN);
	}

	void openSettings() {
		UiHelper.startActivityNewTask(this, RentalTimerPreferenceActivity.class);
	}

	void close() {
		this.finish();
	}

	@Override
	public void onTick(long elapsedTime, boolean hasExpired) {
		// One RefreshTask is created lazily and reused for every tick. It ignores the tick
		// arguments and rereads the timer state, and runOnUiThread keeps all view changes on the
		// UI thread whatever thread calls onTick.
		if (refresher == null) {
			refresher = new RefreshTask();
		}

		this.runOnUiThread(refresher);
	}

	private class RefreshTask implements Runnable {

        @Override
        public void run() {
            updateView();
        }
    }
}
