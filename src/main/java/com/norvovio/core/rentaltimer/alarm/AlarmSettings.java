/*
 * Holds the rental timer's alarm choices: a master switch, three per-feature flags and a duration
 * in milliseconds. The per-feature getters combine each flag with the master switch, so turning
 * alarms off hides the stored flags without erasing them, while the setters and toString work on
 * the raw values.
 */
package com.norvovio.core.rentaltimer.alarm;

public class AlarmSettings {

	private long milliseconds;
	private boolean vibrate;
	private boolean sound;
	private boolean alarmsEnabled;
	private boolean autoStop;

	/**
	 * Parameter order differs from field order: the master switch comes first and the duration
	 * comes last.
	 */
	public AlarmSettings(boolean alarmsEnabled, boolean vibrate, boolean sound, boolean autoStop, long milliseconds) {
		this.alarmsEnabled = alarmsEnabled;
		this.vibrate = vibrate;
		this.sound = sound;
		this.autoStop = autoStop;
		this.milliseconds = milliseconds;
	}

	public boolean isVibrating() {
		// For example, with alarmsEnabled false and vibrate true, this returns false; turning
		// alarms back on returns true again without resetting vibrate.
		return alarmsEnabled && vibrate;
	}

	public void setVibrate(boolean vibrate) {
		this.vibrate = vibrate;
	}

	public boolean isSounding() {
		return alarmsEnabled && sound;
	}

	public void setSound(boolean sound) {
		this.sound = sound;
	}

	public boolean isAlarmsEnabled() {
		return alarmsEnabled;
	}

	public void setAlarmsEnabled(boolean alarmsEnabled) {
		this.alarmsEnabled = alarmsEnabled;
	}

	public long getMilliseconds() {
		return milliseconds;
	}

	public void setMilliseconds(long milliseconds) {
		this.milliseconds = milliseconds;
	}

    public boolean isAutoStop() {
        return alarmsEnabled && autoStop;
    }

    public void setAutoStop(boolean autoStop) {
        this.autoStop = autoStop;
    }

    @Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.getClass().getSimpleName()).append("[alarms=").append(alarmsEnabled).append(", sound=").append(sound)
			.append(", vibrate=").append(vibrate).append(", auto-stop=").append(autoStop)
			.append(", milliseconds=").append(milliseconds)
			.append("]");
		return sb.toString();
	}

}
