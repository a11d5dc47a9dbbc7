package hr.melbenor.aapp.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds one wake lock for the whole app: acquire replaces the one held, release frees it.
 */
public class WakeLocker {
	private static PowerManager.WakeLock _wakeLock;

	public static void acquire(Context context) {
		release();
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		_wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "melbenor:push");
		_wakeLock.acquire();
	}

	public static void release() {
		if (_wakeLock != null) {
			_wakeLock.release();
			_wakeLock = null;
		}
	}
}
