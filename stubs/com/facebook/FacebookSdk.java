/* Stand-in for the Facebook SDK's FacebookSdk (not served). It also holds the Facebook account of
 * this device: the Graph "me" JSON that a run or a test sets with setAccount (null = none). */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

	private static String sAccountJson;

	private FacebookSdk() {
	}

	/** Nothing to set up: the stand-in has no server to reach. */
	public static void sdkInitialize(Context context) {
	}

	/**
	 * Run/test hook: the signed-in Facebook user as Graph "me" JSON, e.g.
	 * {"id":"1","email":"a@b.hr","first_name":"Ana","last_name":"Horvat","birthday":"01/31/1990",
	 * "gender":"female","hometown":{"id":"7","name":"Zagreb"}}; null = nobody (logins are cancelled).
	 */
	public static void setAccount(String meJson) {
		sAccountJson = meJson;
	}

	public static String getAccount() {
		return sAccountJson;
	}
}
