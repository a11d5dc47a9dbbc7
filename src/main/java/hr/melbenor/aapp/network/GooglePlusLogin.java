package hr.melbenor.aapp.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.model.people.Person;

import hr.melbenor.aapp.MelbeNorConstant;
import hr.melbenor.aapp.R;

public class GooglePlusLogin implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {
	protected static final String TAG = GooglePlusLogin.class.getSimpleName();

	/*****************************************************************************************************/

	private PersonCallback _personCallback;
	private Activity _activity;
	/* Client used to interact with Google APIs. */
	private PlusClient mPlusClient;

	private ProgressDialog mConnectionProgressDialog;

	/* Store the connection result from onConnectionFailed callbacks so that we can resolve them when the user clicks sign-in. */
	private ConnectionResult mConnectionResult;

	/**
	 * Builds the client but does not connect it; onStart() does that.
	 */
	public GooglePlusLogin(Activity activity, PersonCallback personCallback) {
		_activity = activity;
		_personCallback = personCallback;

		mPlusClient = new PlusClient.Builder(_activity, this, this).setActions("http://schemas.google.com/AddActivity")
				.setScopes("https://www.googleapis.com/auth/plus.login", "https://www.googleapis.com/auth/plus.me").build();

		// Progress bar to be displayed if the connection failure is not resolved.
		mConnectionProgressDialog = new ProgressDialog(_activity);
		mConnectionProgressDialog.setMessage("Prijava...");

	}
	
	public String getGoogleEmail() {
		return mPlusClient.getAccountName();
	}


	/**
	 * Called only from onConnected(), and only when a current person is available.
	 */
	public interface PersonCallback {
		public void onPersonDataRecived(Person person, String googleEmail);
	}



	/*****************************************************************************************************/

	@Override
	public void onConnected(Bundle connectionHint) {
		Log.d(TAG, "connected");
		mConnectionProgressDialog.dismiss();

		if (_personCallback != null) {
			// Trigger the onPersonDataRecived listener
			if (mPlusClient.getCurrentPerson() != null) {
				String email = getGoogleEmail();
				Person person = mPlusClient.getCurrentPerson();
				_personCallback.onPersonDataRecived(person, email);
			}
		}

	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if (mConnectionProgressDialog.isShowing()) {
			// The user clicked the sign-in button already. Start to resolve connection errors. Wait until onConnected() to dismiss the connection dialog.
			if (result.hasResolution()) {
				try {
					result.startResolutionForResult(_activity, MelbeNorConstant.REQUEST_CODE_RESOLVE_ERR);
				} catch (IntentSender.SendIntentException e) {
					// Nulling the result stores nothing, so the next click shows the dialog
					// instead of retrying the failed intent.
					result = null;
					mPlusClient.connect();
				}
			}
		}

		// Save the result and resolve the connection failure upon a user click.
		mConnectionResult = result;

		// These three codes can't be fixed by signing in, so the user gets a toast instead.
		if (result != null && (result.getErrorCode() == ConnectionResult.SERVICE_MISSING || result.getErrorCode() == ConnectionResult.SERVICE_DISABLED
				|| result.getErrorCode() == ConnectionResult.SERVICE_INVALID)) {

			Toast.makeText(_activity, R.string.google_service_missing, Toast.LENGTH_SHORT).show();
		}

		Log.d(TAG, "Connection Failed" + result);

	}

	@Override
	public void onDisconnected() {
		Log.d(TAG, "disconnected");
	}

	public void onStart() {
		mPlusClient.connect();
	}

	public void onStop() {
		mPlusClient.disconnect();
	}

	/**
	 * Clears a stored failure and reconnects, so a later click doesn't reuse a stale resolution.
	 */
	public void resetConnectionResult() {
		mConnectionResult = null;
		mPlusClient.connect();
	}
	
	public void disconnectGooglePlus(PlusClient.OnAccessRevokedListener onAccessRevokedListener) {
		// The default account is cleared before revoking, so the next connect asks for an account
		// again.
		mPlusClient.clearDefaultAccount();
		mPlusClient.revokeAccessAndDisconnect(onAccessRevokedListener);
		Log.d(TAG, "disconnectGooglePlus");
	}
	

	/* If not connected, shows the sign-in progress or resolves a stored connection failure; if connected, clears the account and reconnects. */
	public void startConnectionToGooglePlus() {
		if (!mPlusClient.isConnected()) {
			Log.d(TAG, "connecting");
			// With no stored failure, this only shows the dialog. The connect from onStart()
			// finishes in onConnected() or onConnectionFailed().
			if (mConnectionResult == null) {
				if (_personCallback != null) { // If the _personCallback listener is used show the connection dialog on the same activity
					mConnectionProgressDialog.show();
				}
			} else {
				try {
					mConnectionResult.startResolutionForResult(_activity, MelbeNorConstant.REQUEST_CODE_RESOLVE_ERR);
				} catch (IntentSender.SendIntentException e) {
					// Try connecting again.
					mConnectionResult = null;
					mPlusClient.connect();
				}
			}
		} else {
			mPlusClient.clearDefaultAccount();
			mPlusClient.disconnect();
			mPlusClient.connect();
		}

	}
}
