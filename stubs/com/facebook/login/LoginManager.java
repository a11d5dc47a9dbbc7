/* Stand-in for the Facebook SDK's LoginManager (not served): a login signs in the account set in
 * FacebookSdk.setAccount (new current AccessToken, then the registered callback's onSuccess,
 * posted on the main looper), or calls onCancel when no account is set. */
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {

	private static LoginManager sInstance;

	private FacebookCallback<LoginResult> mCallback;

	private LoginManager() {
	}

	public static synchronized LoginManager getInstance() {
		if (sInstance == null) {
			sInstance = new LoginManager();
		}
		return sInstance;
	}

	/** The callback that hears the result of every later login. */
	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		mCallback = callback;
	}

	public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
		String account = FacebookSdk.getAccount();
		AccessToken token = null;
		if (account != null) {
			String userId;
			try {
				userId = new JSONObject(account).optString("id", null);
			} catch (JSONException e) {
				userId = null;
			}
			token = new AccessToken("fb-" + UUID.randomUUID(), userId);
			AccessToken.setCurrentAccessToken(token);
		}

		final FacebookCallback<LoginResult> callback = mCallback;
		final AccessToken result = token;
		if (callback == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (result != null) {
					callback.onSuccess(new LoginResult(result));
				} else {
					callback.onCancel();
				}
			}
		});
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
