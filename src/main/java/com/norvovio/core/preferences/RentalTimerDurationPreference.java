/*
 * Dialog preference that edits a rental duration stored as a long count of milliseconds.
 * onSetInitialValue loads the stored or default value into durationMillis. onPrepareDialogBuilder
 * shows that value on a 24-hour TimePicker as hours and minutes. onDialogClosed converts the
 * picked time back to milliseconds, persists it and refreshes the summary. The picker field is
 * only set once the dialog is built, so onDialogClosed depends on that order.
 */
package com.norvovio.core.preferences;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import com.norvovio.core.R;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.PrefsStore;

public class RentalTimerDurationPreference extends DialogPreference implements TimePicker.OnTimeChangedListener{

	private TimePicker timePicker = null;
	/**
	 * Cached duration in milliseconds; it is 0 until onSetInitialValue runs.
	 */
	private long durationMillis = 0L;

	public RentalTimerDurationPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RentalTimerDurationPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		
		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.rt_time_picker, null);
		builder.setView(view);
		
		builder.setPositiveButton(R.string.ok_btn, this);
		builder.setNegativeButton(R.string.cancel_btn, this);
		
		timePicker = (TimePicker)view.findViewById(R.id.time_picker);
		timePicker.setIs24HourView(true);
		
		// Splits milliseconds into hours and minutes: 5400000 is 90 minutes, shown as 1:30.
		final int totalMins = (int)(durationMillis / 1000 / 60);
		final int hrs = totalMins / 60;
		final int mins = totalMins % 60;
		timePicker.setCurrentHour(hrs);
		timePicker.setCurrentMinute(mins);
		
		timePicker.setOnTimeChangedListener(this);
	}
	
	@SuppressLint("UseValueOf")
	@Override
	protected void onDialogClosed(boolean positiveResult) {
	    super.onDialogClosed(positiveResult);
	    if (positiveResult) { 
	    	// clearFocus makes the picker commit any value still being typed before it is read.
	    	timePicker.clearFocus();
	    	final int mins = timePicker.getCurrentMinute();
	    	final int hrs = timePicker.getCurrentHour();
	    	// Inverse of the split above: 1:30 gives 30*60000 + 1*3600000 = 5400000.
	    	final Long value = new Long(mins * 1000L * 60 + hrs * 1000L * 60 * 60);
	        // If a change listener rejects the value, nothing is persisted and durationMillis
	        // keeps its old value.
	        if (callChangeListener(value)) {
	            persistLong(value);
	        	durationMillis = value;
	    		setSummary(formatSummary(PrefsStore.getRentalDuration()));
	        }
	    }
	}
	
	/**
	 * Builds the prefix, a space, the time text from CoreUtils.formatMinutesSeconds and a literal
	 * ":00"; the capacity leaves nine characters beyond the prefix.
	 */
	private CharSequence formatSummary(final long millis) {
		final CharSequence prefix = getContext().getResources().getText(R.string.prefs_rt_duration_display_summary_prefix);
		final StringBuilder sb = new StringBuilder(prefix.length() + 9);
		sb.append(prefix);
		sb.append(" ");
		CoreUtils.formatMinutesSeconds(millis, sb);
		sb.append(":00");
		return sb;
	}
	
	@Override
	public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
		// a zero duration is not allowed, force at least one minute
		if(hour == 0 && minute == 0) {
			timePicker.setCurrentMinute(1);
		}
	}
	
	@SuppressLint("UseValueOf")
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Takes the default from XML, or 1800000 ms (30 minutes) when the attribute has no value,
		// boxed as a Long for onSetInitialValue.
		return new Long(a.getInteger(index, 1800000));
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue) {
			durationMillis = getPersistedLong(1800000L);
		} else {
			if (defaultValue == null) {
				durationMillis = 1800000L;
			} else if (defaultValue instanceof Long) {
				durationMillis = ((Long) defaultValue).longValue();
			} else if (defaultValue instanceof Integer) {
				// An Integer default is widened to long; any other type leaves durationMillis
				// unchanged.
				durationMillis = ((Integer) defaultValue).intValue();
			}
			if (shouldPersist()) {
				persistLong(durationMillis);
			}
		}
	}
	
	@Override
	protected void onBindView(View view) {
		// The summary is refreshed on every bind, so it always follows durationMillis.
		setSummary(formatSummary(durationMillis));
		super.onBindView(view);
	}
	
}
