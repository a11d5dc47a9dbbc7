/*
 * Shows a splash screen while two threads work in parallel and meet through two static volatile
 * flags. A loader thread posts work to the UI thread: it loads the configuration, then all offers,
 * and then re-logs in the stored user through Facebook, Google Plus or stored basic credentials. A
 * second thread polls the flags every 100 ms and then opens MainActivity. Each login path shown
 * sets _loggedin when it ends, whether or not it got a session. A server login result either
 * stores its message as the Api session id or clears it.
 */
package hr.melbenor.aapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.DorriRen.ReadWriteLib.control.Storage;
import com.DorriRen.ReadWriteLib.enums.StorageTypeEnum;
import com.actionbarsherlock.app.SherlockActivity;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.plus.model.people.Person;
import com.google.gson.Gson;

import hr.melbenor.aapp.MelbeNorApplication;
import hr.melbenor.aapp.MelbeNorConstant;
import hr.melbenor.aapp.R;
import hr.melbenor.aapp.model.FBUser;
import hr.melbenor.aapp.model.LoginType;
import hr.melbenor.aapp.model.authorization.BasicAuthorizationResponse;
import hr.melbenor.aapp.network.Api;
import hr.melbenor.aapp.network.GooglePlusLogin;

import org.json.JSONObject;

public class SplashActivity extends SherlockActivity {

	private static final String TAG = SplashActivity.class.getName();

	private MelbeNorApplication _application;
	// Set the duration of the splash screen
	protected static final int _splashTime = 1000;
	protected static final int _splashTimeMax = 8000;
	/**
	 * Static, so a later instance of this activity finds them already set, and the loader thread
	 * then skips loading and login.
	 */
	protected static volatile boolean _loaded = false;
	protected static volatile boolean _loggedin = false;
	protected Intent _main;
	SplashActivity _activity = this;
	private LoginType _loginType;
	private CallbackManager _callbackManager;
	private GooglePlusLogin _googleLogin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_NoActionBar);
		super.onCreate(savedInstanceState);
		_activity = this;
		_application = (MelbeNorApplication) _activity.getApplication();

		setContentView(R.layout.activity_splash);

		// ------ Facebook ------
		// Initialize the SDK before executing any other operations,
	    FacebookSdk.sdkInitialize(getApplicationContext());
		// Create a callback manager to handle the login responses.
		_callbackManager = CallbackManager.Factory.create();

		// The stored integer picks the login path that loginUser and the Google Plus lifecycle
		// calls follow.
		int type = Storage.getValue(MelbeNorConstant.LOGIN_TYPE_KEY, StorageTypeEnum.SHARED_PREFERENCES , _activity, Integer.class);
		_loginType = LoginType.ConvertToEnum(type);
		
		// ------ Google ------
		if (_loginType.equals(LoginType.GooglePlus)) {
			// Google Plus login starts here, not in loginUser, because onStart and onStop call
			// _googleLogin whenever the type is GooglePlus, so it must already exist when onStart
			// runs.
			loginGooglePlusUser();
		}
		
		// Make sure AsyncTask is loaded from the main thread
		try {
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		// We start a thread here that waits for loading and login, to display our Splash Screen
		Thread splashTread = new Thread() {
			@Override
			public void run() {
				int waited = 0;
				try {
					// Wait until loaded and logged in for at least _splashTime, or logged in for _splashTimeMax
					while (!((_loaded && _loggedin && waited >= _splashTime) || (_loggedin && waited >= _splashTimeMax))) {
						sleep(100);
						waited += 100;
					}
				} catch (InterruptedException e) {
					// do nothing
				} finally {
					// After complete, go to main activity
					_main.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(_main);
					finish();
				}
			}
		};
		splashTread.setName("SplashThread");
		splashTread.start();

		// Thread for loading data and logging the user in
		Thread assetLoaderTread = new Thread() {
			@Override
			public void run() {
				// Load json configuration file and load all offers
				if (!_loaded) {
					try {
						// The loads run on the UI thread. This catch only sees failures in posting
						// the runnable, not failures inside the load.
						_activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								_application.loadConfiguration(SplashActivity.this,
										new MelbeNorApplication.ApiCallCompletedListener() {
									@Override
									public void onApiCallCompleted() {
										// Offers load only after the configuration callback, so
										// _loaded means both steps have finished.
										_application.loadAllOffers(SplashActivity.this,
												new MelbeNorApplication.ApiCallCompletedListener() {
											public void onApiCallCompleted() {
												_loaded = true;
											}	
										});
									}
								});
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						_loaded = true;
					}
				}

				// Login if user is not already logged in
				if (!_loggedin) {
					try {
						_activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								loginUser();
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						_loggedin = true;
					}
				}
			}
		};
		assetLoaderTread.setName("LoaderThread");
		assetLoaderTread.start();

	
		_main = new Intent(this, MainActivity.class);

		GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	}

	/**
	 * Chooses the re-login call by stored type. Google Plus needs nothing here because it started
	 * in onCreate. An unrecognised type, or any exception, marks login as finished so the splash
	 * is not held back waiting for it.
	 */
	private void loginUser() {
		try {
			// user already login check if the session or token is valid by loging In
			if (_loginType.equals(LoginType.Facebook)) {
				initiateloginFacebookUser();
			} else if (_loginType.equals(LoginType.GooglePlus)) {
				// This is done in  onCreate(Bundle savedInstanceState)
				// If Google Plus Login has begun , do not interrupt
			} else if (_loginType.equals(LoginType.Basic)) {
				loginBasicUser();
			} else {
				_loggedin = true;
			}
		} catch (Exception e) {
			_loggedin = true;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (_loginType.equals(LoginType.GooglePlus)) {
			_googleLogin.onStart();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (_loginType.equals(LoginType.GooglePlus)) {
			_googleLogin.onStop();
		}
	}
	
	/**
	 * Sends the stored username and password with no device token. A status of 1 counts as
	 * success, and the response message is then kept as the session id.
	 */
	private void loginBasicUser() {
		// get stored user
		String username = Storage.getValue(MelbeNorConstant.USERNAME_KEY, StorageTypeEnum.SHARED_PREFERENCES, this, String.class);
		String password = Storage.getValue(MelbeNorConstant.PASSWORD_KEY, StorageTypeEnum.SHARED_PREFERENCES, this, String.class);
		String deviceToken = null;

		Api _api = new Api(_activity);
		_api.userLogin(false, username, password, deviceToken, 
				new Api.ApiCallCompletedListener<BasicAuthorizationResponse>() {
			@Override
			public void onApiCallCompleted(BasicAuthorizationResponse result) {
				if (result != null && result.status == 1) {
					Api.setSessionId(result.message);
				} else {
					Api.setSessionId(null);
				}
				_loggedin = true;
				if (result != null) {
					Log.d(TAG, "BasicAuthorizationResponse status=" + result.status + " error=" + result.error );
				}
			}
		});
	}

	/**
	 * Asks the Graph API for the profile of the current access token. On success the raw JSON is
	 * read into an FBUser and sent to the server. On error the user is logged out of Facebook and
	 * login ends without a session.
	 */
	private void initiateloginFacebookUser() {
		AccessToken token = AccessToken.getCurrentAccessToken();
		GraphRequest request = GraphRequest.newMeRequest(
			token,
			new GraphRequest.GraphJSONObjectCallback() {
				@Override
				public void onCompleted(JSONObject object,
						GraphResponse response) {
					if (response.getError() == null) {
						_loginType = LoginType.Facebook;
						Gson gson = new Gson();
						FBUser fbUser = gson.fromJson(response.getRawResponse(), FBUser.class);
						loginFacebookUser(fbUser);
					} else {
						Log.e(TAG, "GraphRequest.newMeRequest Error");
						LoginManager.getInstance().logOut();
						_loggedin = true;
					}
				}
			});
		request.executeAsync();
	}

	/**
	 * Only the Facebook id, email and names are sent. Hometown, birthday, gender and device token
	 * go as null.
	 */
	private void loginFacebookUser(FBUser user) {
		// get facebook user data
		String facebookId = user.getId();
		String email = user.getEmail();
		String firstName = user.getFirstName();
		String lastName = user.getLastName();
		String hometown = null;
		String birthday = null;
		String gender = null;
		String deviceToken = null;

		Api _api = new Api(_activity);
		_api.facebookLogin(
				false, facebookId, email, firstName, lastName, hometown, birthday, gender,
				deviceToken, new Api.ApiCallCompletedListener<BasicAuthorizationResponse>() {
					@Override
					public void onApiCallCompleted(
							BasicAuthorizationResponse result) {
						// Status 1 means the server accepted the login. Anything else, or no
						// result at all, leaves the app with no session id.
						if (result != null && result.status == 1) {
							// we already have the right session id
							Api.setSessionId(result.message);
						} else {
							// reset session id
							Api.setSessionId(null);
						}
						if (result != null) {
							Log.d(TAG, "BasicAuthorizationResponse status=" + result.status + " error=" + result.error);
						}
						_loggedin = true;
					}
				});
	}

	/**
	 * Fills the server's Google login from the person data. getName() supplies the given and
	 * family names, and gender and device token are sent as null.
	 */
	private void loginGooglePlusUser(Person googlePlusUser, String email) {
		String googleId = googlePlusUser.getId();
		String name = googlePlusUser.getDisplayName();
		String givenName = googlePlusUser.getName().getGivenName();
		String familyName = googlePlusUser.getName().getFamilyName();
		String gender = null;
		String deviceToken = null;

		Api api = new Api(SplashActivity.this);
		api.googleLogin(false, googleId, email, name, givenName, familyName, gender, deviceToken,
				new Api.ApiCallCompletedListener<BasicAuthorizationResponse>() {
					public void onApiCallCompleted(final BasicAuthorizationResponse result) {
						if (result != null && result.status == 1) {
							// we already have the right session id
							Api.setSessionId(result.message);
						} else {
							// reset session id
							Api.setSessionId(null);
						}
						if (result != null) {
							Log.d(TAG, "BasicAuthorizationResponse status=" + result.status + " error=" + result.error);
						}
						_loggedin = true;
					};
				});
	}

	/**
	 * Wraps GooglePlusLogin in an anonymous subclass so that a failed connection also ends the
	 * login. An exception while sending person data to the server marks login as finished too.
	 */
	private void loginGooglePlusUser() {
		// Initiate google plus connection
		_googleLogin = new GooglePlusLogin(_activity,
				new GooglePlusLogin.PersonCallback() {

					public void onPersonDataRecived(Person googlePlusUser, String email) {
						try {
							loginGooglePlusUser(googlePlusUser, email);
						} catch (Exception e) {
							_loggedin = true;
						}
					}
				}) {
			@Override
			public void onConnectionFailed(ConnectionResult result) {
				super.onConnectionFailed(result);
				// A failed connection ends the login too, so the splash goes on without a session.
				_loggedin = true;
			}
		};
		_googleLogin.startConnectionToGooglePlus();
	};

	/**
	 * Only passes the result to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

}
