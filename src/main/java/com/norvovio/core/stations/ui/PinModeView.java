/*
 * Radio group that shows whether station pins display bike counts or dock counts. Its two buttons
 * are looked up after inflation, and setPinMode checks the matching one.
 */
package com.norvovio.core.stations.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.norvovio.core.R;
import com.norvovio.core.shared.PinMode;
import com.norvovio.core.util.Logger;

public class PinModeView
		extends RadioGroup {
	private RadioButton bikeCountsButton;
	private RadioButton dockCountsButton;

	public PinModeView(Context context) {
		super(context);
	}

	public PinModeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Null until inflation finishes, so setPinMode must not be called before that.
		dockCountsButton = (RadioButton) findViewById(
				R.id.display_dock_counts_btn);
		bikeCountsButton = (RadioButton) findViewById(
				R.id.display_bike_counts_btn);
	}

	public void setPinMode(PinMode pinMode) {
		Logger.logInfo(
				"PinModeView.setPinMode (checkId) IN, this: " + this + " pinMode: " + pinMode);

		// BIKE checks the bike button; any other value, null included, checks the dock button.
		if (pinMode == PinMode.BIKE) {
			bikeCountsButton.setChecked(true);
		} else {
			dockCountsButton.setChecked(true);
		}
	}
}
