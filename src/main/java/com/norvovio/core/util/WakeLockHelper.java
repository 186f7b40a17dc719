/*
 * Keeps at most one process-wide wake lock, with both methods synchronized on the class so acquire
 * and release never interleave.
 */
package com.norvovio.core.util;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockHelper {

	private static PowerManager.WakeLock wakeLock = null;

	public synchronized static void acquireWakeLock(Context context) {
		Logger.logInfo("Acquiring cpu wake lock");
		// A second acquire while held does nothing and one release frees it; the flags keep the
		// screen dimly on, wake it on acquire and keep it on briefly after release.
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP
					| PowerManager.ON_AFTER_RELEASE, "WL Rental Timer");
			wakeLock.acquire();
		}
	}

	public synchronized static void releaseWakeLock() {
		Logger.logInfo("Releasing cpu wake lock");
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}
}
