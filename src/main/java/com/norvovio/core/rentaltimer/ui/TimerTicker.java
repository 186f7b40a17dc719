/*
 * Singleton that relays ticks to one listener on an attached activity's UI thread. onTick stores
 * the latest values and posts this object, and run then delivers them. All methods share state
 * under one lock. After detach, later ticks are dropped, and ticks that arrive before a pending
 * run overwrite its values.
 */
package com.norvovio.core.rentaltimer.ui;

import android.app.Activity;

public class TimerTicker implements TimerListener, Runnable {

	public static final TimerTicker instance = new TimerTicker();

	private Activity activity;
	private TimerListener listener;
	private long time = 0;
	private boolean expired = false;

	private TimerTicker() {
	}

	public synchronized void attach(Activity activity, TimerListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public synchronized void detach() {
		activity = null;
		listener = null;
	}
	@Override
	public synchronized void run() {
		if (listener != null) {
			listener.onTick(time, expired);
		}
	}

	@Override
	public synchronized void onTick(long elapsedTime, boolean hasExpired) {
		if (activity == null || listener == null) {
			return;
		}
		this.expired = hasExpired;
		this.time = elapsedTime;

		activity.runOnUiThread(this);
	}

}
