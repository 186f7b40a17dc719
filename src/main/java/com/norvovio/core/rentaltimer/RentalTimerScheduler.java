package com.norvovio.core.rentaltimer;

import com.norvovio.core.util.SpotTimer;
import com.norvovio.core.util.SpotTimerTask;

/**
 * 
 * This is a class with static methods used to start/stop the rental timer.
 * It uses a singleton Timer that is started whenever needed and it stays 
 * active until it's cancelled.
 */

public class RentalTimerScheduler {
    
	/**
	 * One timer shared by all tasks, created on first schedule.
	 */
	private static SpotTimer taskTimer = null;

    public static synchronized void schedule(SpotTimerTask r, long delay, long period) {
        if (taskTimer == null) {
        	taskTimer = new SpotTimer(true);
        } 

        taskTimer.schedule(r, delay, period);
    }
    
    // call FROM rental timer implementation 
    public static synchronized void cancel() {
        // The timer is discarded only when cancelIfEmpty returns true; otherwise it stays and
        // schedule reuses it.
        if (taskTimer != null && taskTimer.cancelIfEmpty()) {
            taskTimer = null;
        }
    }    
}
