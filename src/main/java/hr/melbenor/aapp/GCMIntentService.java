package hr.melbenor.aapp;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import hr.melbenor.aapp.activities.MainActivity;
import hr.melbenor.aapp.utils.NotificationHelper;

/**
 * Receives GCM's registration id and pushed offers. The registration is handed to the
 * GoogleCloudMessaging that asked for it, on the main thread, since its listener starts Api calls.
 */
public class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = GCMIntentService.class.getSimpleName();

	private static GoogleCloudMessaging _googleCloudMessaging;

	public GCMIntentService() {
		super(MelbeNorConstant.SENDER_ID);
	}

	public static void setGoogleCloudMessaging(GoogleCloudMessaging googleCloudMessaging) {
		_googleCloudMessaging = googleCloudMessaging;
	}

	@Override
	protected void onRegistered(Context context, final String registrationId) {
		final GoogleCloudMessaging gcm = _googleCloudMessaging;
		if (gcm != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					gcm.setRegistrationId(registrationId);
				}
			});
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		GCMRegistrar.setRegisteredOnServer(context, false);
	}

	/**
	 * Shows the pushed offer as a notification that opens MainActivity, and tells an open screen,
	 * which shows it as a dialog.
	 */
	@Override
	protected void onMessage(Context context, Intent intent) {
		String message = intent.getStringExtra(MelbeNorConstant.GCM_MESSAGE);
		int offerId = Integer.parseInt(intent.getStringExtra(MelbeNorConstant.GCM_OFFER_ID));

		new NotificationHelper(context).showNotification(context.getString(R.string.app_name), message, R.drawable.ic_launcher, MainActivity.class);

		Intent display = new Intent(MelbeNorConstant.DISPLAY_MESSAGE_ACTION);
		display.putExtra(MelbeNorConstant.EXTRA_MESSAGE, message);
		display.putExtra(MelbeNorConstant.EXTRA_OFFER_ID, offerId);
		context.sendBroadcast(display);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e(TAG, "GCM error: " + errorId);
	}
}
