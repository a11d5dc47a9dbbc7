package hr.melbenor.aapp;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GoogleCloudMessaging {

	GcmCompletedEventsListener _completedEventsListener;
	Context _context;
	String _registrationId;

	public GoogleCloudMessaging(GcmCompletedEventsListener completedEventsListener) {
		if (completedEventsListener == null) {
			throw new IllegalArgumentException("completedEventsListener");
		}
		GCMIntentService.setGoogleCloudMessaging(this);
		_completedEventsListener = completedEventsListener;
	}

	/**
	 * Setups GCM for device
	 * 
	 * @param context
	 *            context used for the GCM registration
	 */
	public void setup(Context context) {
		if (!isGooglePlayServicesAvailable(context)) {
			_completedEventsListener.onServiceCompleted(null, null);
			return;
		}
		_context = context;
		setup();
	}

	private void setup() {
		// make sure device and manifest are properly configured
		GCMRegistrar.checkDevice(_context);
		GCMRegistrar.checkManifest(_context);
		_registrationId = GCMRegistrar
				.getRegistrationId(_context);

		if (_registrationId.equals("")) {
			GCMRegistrar.register(_context, MelbeNorConstant.SENDER_ID);
		} else {
			_completedEventsListener.onServiceCompleted(_registrationId, null);
			GCMRegistrar.isRegisteredOnServer(_context);
		}
	}

	/**
	 * Sets the registrationId then calls <tt>_completedEventsListener</tt>.
	 */
	public void setRegistrationId(String regId) {
		_registrationId = regId;
		_completedEventsListener.onServiceCompleted(_registrationId, null);
	}

	public interface GcmCompletedEventsListener {

		/**
		 * Called when the GCM setup has finished; the registration id is
		 * null when Google Play services are not available.
		 */
		void onServiceCompleted(String registrationId, Exception error);
	};
	
	public static boolean isGooglePlayServicesAvailable(Context context) {
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		return status == ConnectionResult.SUCCESS;
	}
}
