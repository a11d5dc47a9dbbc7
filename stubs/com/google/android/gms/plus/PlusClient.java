/* Stand-in for Google+ PlusClient (not served): the signed-in Google account is a static one that
 * a run or a test sets with setSignedInAccount (null = none). connect() answers on the main looper:
 * onConnected when there is an account, else onConnectionFailed(SIGN_IN_REQUIRED). */
package com.google.android.gms.plus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.model.people.Person;

public class PlusClient {

	private static String sAccountName;
	private static Person sPerson;

	/** Test/run hook: the account signed in on this device and its profile; null = none. */
	public static void setSignedInAccount(String accountName, Person person) {
		sAccountName = accountName;
		sPerson = person;
	}

	public interface OnAccessRevokedListener {
		void onAccessRevoked(ConnectionResult status);
	}

	public static class Builder {
		private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;
		private final GooglePlayServicesClient.OnConnectionFailedListener mFailedListener;

		public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
				GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
			mCallbacks = callbacks;
			mFailedListener = failedListener;
		}

		/** Actions and scopes only matter to the real Google+ server; they are accepted and ignored. */
		public Builder setActions(String... actions) {
			return this;
		}

		public Builder setScopes(String... scopes) {
			return this;
		}

		public PlusClient build() {
			return new PlusClient(mCallbacks, mFailedListener);
		}
	}

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;
	private final GooglePlayServicesClient.OnConnectionFailedListener mFailedListener;
	private String mAccountName;
	private Person mPerson;
	private boolean mConnected;
	private boolean mConnecting;
	/** Bumped by every connect and disconnect, so an answer posted for an older attempt is dropped. */
	private int mAttempt;

	PlusClient(GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		mCallbacks = callbacks;
		mFailedListener = failedListener;
	}

	public void connect() {
		if (mConnected || mConnecting) {
			return;
		}
		if (mAccountName == null) {
			mAccountName = sAccountName;
			mPerson = sPerson;
		}
		mConnecting = true;
		final int attempt = ++mAttempt;
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (attempt != mAttempt) {
					return;
				}
				mConnecting = false;
				if (mAccountName != null) {
					mConnected = true;
					mCallbacks.onConnected(null);
				} else {
					mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
				}
			}
		});
	}

	public void disconnect() {
		mAttempt++;
		mConnecting = false;
		mConnected = false;
	}

	public boolean isConnected() {
		return mConnected;
	}

	public Person getCurrentPerson() {
		return mConnected ? mPerson : null;
	}

	public String getAccountName() {
		return mConnected ? mAccountName : null;
	}

	/** Forgets this client's account; the next connect reads the device's account again. */
	public void clearDefaultAccount() {
		mAccountName = null;
		mPerson = null;
	}

	/** Revokes the app's access: the device account is signed out (until set again) and the listener hears success. */
	public void revokeAccessAndDisconnect(final OnAccessRevokedListener listener) {
		disconnect();
		clearDefaultAccount();
		sAccountName = null;
		sPerson = null;
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onAccessRevoked(new ConnectionResult(ConnectionResult.SUCCESS));
			}
		});
	}
}
