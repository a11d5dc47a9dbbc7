/* Stand-in for the GCM client library's GCMBaseIntentService (not served): the base of the app's
 * GCMIntentService; it turns GCM's REGISTRATION and RECEIVE intents into the callbacks below.
 * GCMRegistrar delivers to it directly, since no GCM service exists to start it here. */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_ERROR = "error";

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	@Override
	protected void onHandleIntent(Intent intent) {
		dispatch(intent);
	}

	/** Hands one GCM intent to the matching callback, with this service as the context. */
	void dispatch(Intent intent) {
		String action = intent.getAction();
		if (ACTION_REGISTRATION.equals(action)) {
			String error = intent.getStringExtra(EXTRA_ERROR);
			if (error != null) {
				onError(this, error);
			} else {
				onRegistered(this, intent.getStringExtra(EXTRA_REGISTRATION_ID));
			}
		} else if (ACTION_RECEIVE.equals(action)) {
			onMessage(this, intent);
		}
	}

	/** Gives a service made by reflection (not started by the system) the app's context. */
	void attach(Context context) {
		attachBaseContext(context.getApplicationContext());
	}
}
