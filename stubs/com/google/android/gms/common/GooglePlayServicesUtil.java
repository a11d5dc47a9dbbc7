/* Stand-in for Google Play services' GooglePlayServicesUtil (not served): answers the
 * availability that a run or a test sets, SUCCESS unless told otherwise. */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

	private static int sAvailability = ConnectionResult.SUCCESS;

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return sAvailability;
	}

	/** Test hook: the status every later check answers, e.g. ConnectionResult.SERVICE_MISSING. */
	public static void setAvailability(int status) {
		sAvailability = status;
	}
}
