/*
 * Callback receiving the elapsed time and an expired flag on each tick.
 */
package com.norvovio.core.rentaltimer.ui;

public interface TimerListener {
	public void onTick(long elapsedTime, boolean hasExpired);
}
