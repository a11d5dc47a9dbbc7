/* Stand-in for the Facebook SDK's AccessToken (not served): the token of a Facebook login; the
 * current one lives in memory until LoginManager.logOut(). */
package com.facebook;

public class AccessToken {

	private static AccessToken sCurrent;

	private final String mToken;
	private final String mUserId;

	public AccessToken(String token, String userId) {
		mToken = token;
		mUserId = userId;
	}

	public static AccessToken getCurrentAccessToken() {
		return sCurrent;
	}

	public static void setCurrentAccessToken(AccessToken token) {
		sCurrent = token;
	}

	public String getToken() {
		return mToken;
	}
}
