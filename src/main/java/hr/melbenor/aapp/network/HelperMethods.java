/*
 * Computes the whole seconds from a start date to now, counting from the epoch when the start is
 * null.
 */
package hr.melbenor.aapp.network;

import java.util.Date;

public class HelperMethods {

	public static long getSecondsElapsed(Date dtStart) {
		long lngStartMiliseconds = dtStart == null ? 0 : dtStart.getTime();
		long lngCurrentMiliseconds = new Date().getTime();
		// Integer division truncates, so 2999 ms gives 2 seconds.
		return (lngCurrentMiliseconds - lngStartMiliseconds) / 1000;
	}

}
