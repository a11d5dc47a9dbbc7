/*
 * Drives the login screen, which signs a user in by email and password, by Facebook or by Google+,
 * and then shows the user info screen. Each trigger records _loginType and any profile data, then
 * calls _googleCloudMessaging.setup. The triggers are the login button, the Go key on the password
 * field, the Facebook callback after a Graph /me request, and the Google+ person callback. When
 * the GCM listener reports completion, it stores the registration ID and loginUser dispatches to
 * the matching API call. A call that returns status 1 saves the login type in shared preferences
 * and takes result.message as the session ID. It then runs push subscription and swaps in
 * UserInfoFragment.
 */
package hr.melbenor.aapp.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.DorriRen.ReadWriteLib.control.Storage;
import com.DorriRen.ReadWriteLib.enums.StorageTypeEnum;
import com.actionbarsherlock.app.SherlockFragment;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.plus.model.people.Person;
import com.google.gson.Gson;

import hr.melbenor.aapp.GoogleCloudMessaging;
import hr.melbenor.aapp.MelbeNorConstant;
import hr.melbenor.aapp.R;
import hr.melbenor.aapp.activities.MainActivity;
import hr.melbenor.aapp.model.FBUser;
import hr.melbenor.aapp.model.LoginType;
import hr.melbenor.aapp.model.authorization.BasicAuthorizationResponse;
import hr.melbenor.aapp.network.Api;
import hr.melbenor.aapp.network.FacebookLogin;
import hr.melbenor.aapp.network.GooglePlusLogin;
import hr.melbenor.aapp.network.Network;
import hr.melbenor.aapp.utils.DialogHelper;
import hr.melbenor.aapp.utils.StringUtils;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Login state is carried across asynchronous callbacks: one callback writes the fields and a later
 * one reads them, so they must be set before GCM setup is started.
 */
public class LoginFragment extends SherlockFragment {

	protected static final String TAG = LoginFragment.class.getSimpleName();
	
	private Button _btnLogIn;
	private Button _btnRegister;
	private EditText _txtEmail;
	private EditText _txtPassword;
	private LoginButton _btnFacebook;
	private GooglePlusLogin _gPlus;

	/**
	 * Parsed Graph /me profile, read by loginFacebookUser after GCM setup reports back.
	 */
	private FBUser _fbUser;
	
	private GoogleCloudMessaging _googleCloudMessaging;

	/**
	 * GCM registration ID sent with every login call and with the push subscription; set by the
	 * GCM listener or by setRegistrationId.
	 */
	private String _registrationID;
	
	private CallbackManager _callbackManager;
	private FragmentActivity _activity;

	AsyncTask<Void, Void, Void> mRegisterTask;
	
	/**
	 * Provider that started the current attempt; loginUser dispatches on it, and _person and
	 * _email carry the Google+ data for the same attempt.
	 */
	LoginType _loginType;
	Person _person;
	String _email;

	/**
	 * A Facebook success does not log in to the backend yet; it first fetches the user's profile.
	 */
	private FacebookCallback<LoginResult> _facebookCallbackLoginResult = new FacebookCallback<LoginResult>() {
		@Override
		public void onSuccess(LoginResult response) {
			AccessToken accessToken = response.getAccessToken();
			GraphRequest request = GraphRequest.newMeRequest(accessToken,
					new GraphRequest.GraphJSONObjectCallback() {
						@Override
						public void onCompleted(JSONObject object,
								GraphResponse graphResponse) {
							// Only a response without error is parsed; on error the Facebook
							// session is dropped so the next tap starts a fresh login.
							if (graphResponse.getError() == null) {
								_loginType = LoginType.Facebook;
								Gson gson = new Gson();
								_fbUser = gson.fromJson(graphResponse.getRawResponse(),
										FBUser.class);

								// Starts GCM setup; the backend login follows in
								// gcmCompletedEventsListener, not here.
								_googleCloudMessaging.setup(_activity);
							} else {
								Log.e(TAG, "GraphRequest.newMeRequest Error");
								LoginManager.getInstance().logOut();
							}
						}
					});

			// No parameters are added, so the /me request is sent without an explicit fields list.
			Bundle parameters = new Bundle();
			request.setParameters(parameters);
			request.executeAsync();
		}

		@Override
		public void onError(FacebookException exception) {
			// Both error and cancel end the Facebook session.
			Log.e(TAG, "FacebookCallback Error");
			LoginManager.getInstance().logOut();
		}

		@Override
		public void onCancel() {
			Log.i(TAG, "Logged out...");
			LoginManager.getInstance().logOut();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Cached for the listeners and callbacks below, which all use _activity rather than
		// calling getActivity.
		_activity = getActivity();

		View view = null;

		// When offline, view stays null, so no layout is inflated and none of the listeners below
		// are set.
		if (!Network.isOnline(_activity)) {

		} else {
			// The SDK is initialised before any Facebook widget or CallbackManager below is used.
			FacebookSdk.sdkInitialize(_activity.getApplicationContext());
			
			_googleCloudMessaging = new GoogleCloudMessaging(gcmCompletedEventsListener);

			view = inflater.inflate(R.layout.fragment_login, container, false);

			// The tab label lives in the activity's layout, not in this fragment's view, so it is
			// looked up through tab4View.
			TextView lblTabName = (TextView) _activity
					.findViewById(R.id.tab4View)
					.findViewById(R.id.tabLabel);
			lblTabName.setText(R.string.tab_login);

			// This same CallbackManager receives the forwarded results in onActivityResult.
			_callbackManager = CallbackManager.Factory.create();

			_btnFacebook = (LoginButton) view
					.findViewById(R.id.login_facebook);

			// Binding the button to this fragment makes the Facebook login result come back to
			// this fragment's onActivityResult.
			_btnFacebook.setFragment(this);

			// When the installed Facebook app fails the version check, SUPPRESS_SSO makes the
			// button log in through a web dialog instead of the app.
			if (!FacebookLogin.isFacebookAppCorrectVersion(_activity)) {
				_btnFacebook.setLoginBehavior(LoginBehavior.SUPPRESS_SSO);
			}

			// The email permission matters because loginFacebookUser asks for it again when the
			// profile has no email.
			_btnFacebook.setReadPermissions(Arrays.asList("email"));

			_btnFacebook.registerCallback(_callbackManager,
					_facebookCallbackLoginResult);

			_btnLogIn = (Button) view.findViewById(R.id.btn_login);
			_btnRegister = (Button) view.findViewById(R.id.btn_register);
			_txtEmail = (EditText) view.findViewById(R.id.txt_register_email);
			_txtPassword = (EditText) view
					.findViewById(R.id.txt_register_password);

			_btnLogIn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only the type is set here; the email and password are read later in
					// loginBasicUser, after GCM setup completes.
					_loginType = LoginType.Basic;

					InputMethodManager inputManager = (InputMethodManager) _activity
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(
							_txtPassword.getWindowToken(), 0);

					_googleCloudMessaging.setup(_activity);
				}
			});

			_btnRegister.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					RegisterFragment fragment = new RegisterFragment();
					((MainActivity) _activity).addFragment(fragment);
				}
			});

			// The Go key repeats the login button's steps; returning false leaves the event to the
			// default editor handling as well.
			_txtPassword
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v,
								int actionId, KeyEvent event) {
							if (actionId == EditorInfo.IME_ACTION_GO) {
								_loginType = LoginType.Basic;

								InputMethodManager inputManager = (InputMethodManager) _activity
										.getSystemService(Context.INPUT_METHOD_SERVICE);
								inputManager.hideSoftInputFromWindow(
										_txtPassword.getWindowToken(), 0);

								_googleCloudMessaging.setup(_activity);
							}

							return false;
						}
					});

			SignInButton signInButton = (SignInButton) view
					.findViewById(R.id.sign_in_button);
			signInButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The switch acts only on sign_in_button; the Google+ data then arrives in
					// googlePlusCallback.
					switch (v.getId()) {
					case R.id.sign_in_button:
						_gPlus.startConnectionToGooglePlus();
						break;
					}
				}
			});
		}

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// An existing session ID means the user is already logged in, so the login screen is
		// swapped straight for UserInfoFragment.
		if (!Network.isOnline(activity)) {

		} else {
			if (!StringUtils.isEmpty(Api.getSessionId())) {
				// _activity is still null on the first attach because onCreateView has not run
				// yet; getActivity is valid once super.onAttach has run.
				if (_activity == null) {
					_activity = getActivity();
				}

				MainActivity mainActivity = (MainActivity) _activity;
				mainActivity.detachCurrentFragment();
				UserInfoFragment fragment = new UserInfoFragment();
				mainActivity.addFragment(fragment);
			}
		}
	}
	
	/**
	 * Bridge from GCM setup to backend login: every login path reaches the API through here once a
	 * registration ID is known.
	 */
	private GoogleCloudMessaging.GcmCompletedEventsListener gcmCompletedEventsListener = new GoogleCloudMessaging.GcmCompletedEventsListener() {
		
		@Override
		public void onServiceCompleted(String registrationId, Exception ex) {
			_registrationID = registrationId;
			loginUser();
		}
	};
	
	public void loginUser() {
		// Dispatches on the provider that started GCM setup; a type that matches none of the three
		// does nothing.
		if (_loginType.equals(LoginType.Basic)) {
			loginBasicUser();
		} else if (_loginType.equals(LoginType.Facebook)) {
			loginFacebookUser();
		} else if (_loginType.equals(LoginType.GooglePlus)) {
			loginGooglePlusUser();
		}
	}
	
	private void loginFacebookUser() {
		String facebook_id = _fbUser.getId();
		String email = _fbUser.getEmail();

		// Without an email the backend call is skipped, and Facebook is asked again for the email
		// permission.
		if (TextUtils.isEmpty(email)) {
			LoginManager.getInstance().logInWithReadPermissions(this,
					Arrays.asList("email"));
		} else {
			final String first_Name = _fbUser.getFirstName();
			final String last_Name = _fbUser.getLastName();
			final String birthDay = _fbUser.getBirthday();
			// Hometown defaults to an empty string when the profile has none.
			String hometown = "";
			if (_fbUser.getHometown() != null) {
				hometown = _fbUser.getHometown().getName();
			}
			final String gender = _fbUser.getGender();

			final Api _api = new Api(_activity);
			_api.facebookLogin(facebook_id, email, first_Name, last_Name,
					hometown, birthDay, gender, _registrationID,
					new Api.ApiCallCompletedListener<BasicAuthorizationResponse>() {
						@Override
						public void onApiCallCompleted(
								BasicAuthorizationResponse result) {
							// Status 1 marks success, and the response message then holds the
							// session ID stored in Api.
							if (result != null && result.status == 1) {
								Storage.setValue(
										MelbeNorConstant.LOGIN_TYPE_KEY,
										LoginType.Facebook.getType(),
										StorageTypeEnum.SHARED_PREFERENCES,
										_activity);
								Api.setSessionId(result.message);

								pushNotificationSubscribe();
							} else {
								DialogHelper.showInfoMessage(_activity,
										R.string.empty,
										R.string.greska_pri_prijavi_korisnika);
								// A failure also ends the Facebook session so the user can retry.
								LoginManager.getInstance().logOut();
							}
						}
					});
		}
	}
	
	private void loginGooglePlusUser() {
		String id = _person.getId();
		String displayName = _person.getDisplayName();
		String givenName = _person.getName().getGivenName();
		String familyName = _person.getName().getFamilyName();
		// Gender is always sent as null for Google+.
		String gender = null;
		
		Api api = new Api(_activity);
		api.googleLogin(id, _email, displayName, givenName, familyName, gender, _registrationID, new Api.ApiCallCompletedListener<BasicAuthorizationResponse>() {
			@Override
			public void onApiCallCompleted(BasicAuthorizationResponse result) {
				if (result != null && result.status == 1) {
					Storage.setValue(MelbeNorConstant.LOGIN_TYPE_KEY, LoginType.GooglePlus.getType(), StorageTypeEnum.SHARED_PREFERENCES, _activity);
					Api.setSessionId(result.message);

					pushNotificationSubscribe();
				} else {
					// No provider logout happens on failure here, unlike the Facebook path.
					DialogHelper.showInfoMessage(_activity, R.string.empty, R.string.greska_pri_prijavi_korisnika);
				}
			}
		});
	}

	private void loginBasicUser() {
		// Credentials are read when this runs, after GCM setup, not when the button was pressed.
		String email = _txtEmail.getText().toString();
		String password = _txtPassword.getText().toString();

		final Api _api = new Api(_activity);
		_api.userLogin(email, password, _registrationID,
				new Api.ApiCallCompletedListener<BasicAuthorizationResponse>() {
					@Override
					public void onApiCallCompleted(
							BasicAuthorizationResponse result) {
						if (result != null && result.status == 1) {
							// Email and password are read from the fields again and saved,
							// together with the login type, in shared preferences.
							Storage.setValue(
									MelbeNorConstant.USERNAME_KEY,
									_txtEmail.getText().toString(),
									StorageTypeEnum.SHARED_PREFERENCES,
									_activity);
							Storage.setValue(
									MelbeNorConstant.PASSWORD_KEY,
									_txtPassword.getText().toString(),
									StorageTypeEnum.SHARED_PREFERENCES,
									_activity);
							Storage.setValue(
									MelbeNorConstant.LOGIN_TYPE_KEY,
									LoginType.Basic.getType(),
									StorageTypeEnum.SHARED_PREFERENCES,
									_activity);
							Api.setSessionId(result.message);

							pushNotificationSubscribe();
						} else {
							DialogHelper.showInfoMessage(_activity,
									R.string.empty,
									R.string.prijava_nije_uspjela);
							// Both fields are cleared after a failed login.
							_txtEmail.setText(R.string.empty);
							_txtPassword.setText(R.string.empty);
						}
					}
				});
	}

	private void pushNotificationSubscribe() {
		// Without Google Play Services the subscription is skipped and the user goes straight to
		// the info screen.
		if (!GoogleCloudMessaging
				.isGooglePlayServicesAvailable(_activity)) {			
			pushUserInfoActivity();
		} else {
			final Api _api = new Api(_activity);
			_api.pushNotificationSubscribe(_registrationID,
					new Api.ApiCallCompletedListener<BasicAuthorizationResponse>() {
						@Override
						public void onApiCallCompleted(
								BasicAuthorizationResponse result) {
							if (result != null && result.status == 1) {
								// Only a status 1 reply marks the device as registered on the
								// server, and the info screen opens either way.
								GCMRegistrar.setRegisteredOnServer(_activity, true);
							}
							pushUserInfoActivity();
						}
					});
		}
	}

	private void pushUserInfoActivity() {
		// Shared end point of every successful login path.
		UserInfoFragment fragment = new UserInfoFragment();
		((MainActivity) _activity).detachCurrentFragment();
		((MainActivity) _activity).addFragment(fragment);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (_activity == null) {
			_activity = getActivity();
		}

		if (!Network.isOnline(_activity)) {

		} else {
			// GooglePlusLogin is only created when online; onStart, onStop and onActivityResult
			// use it under the same check.
			_gPlus = new GooglePlusLogin(getActivity(), googlePlusCallback);
		}
	}
	
	/**
	 * Stores the Google+ person and email for loginGooglePlusUser, then starts GCM setup like the
	 * other login paths.
	 */
	private GooglePlusLogin.PersonCallback googlePlusCallback = new GooglePlusLogin.PersonCallback() {
		@Override
		public void onPersonDataRecived(Person person, String email) {
			_loginType = LoginType.GooglePlus;
			_person = person;
			_email = email;			
			_googleCloudMessaging.setup(_activity);
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();

		if (!Network.isOnline(_activity)) {

		} else {
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (Network.isOnline(_activity)) {
			// Forwards the fragment's start to GooglePlusLogin; onStop below forwards the stop the
			// same way.
			_gPlus.onStart();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (Network.isOnline(_activity)) {
			_gPlus.onStop();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (Network.isOnline(_activity)) {
			// Strip the fragment index bits added by the support library
			int index = requestCode % 65536;
			// For example, a code of 65536 + 5 = 65541 becomes 5 before it reaches the Facebook
			// CallbackManager.
			_callbackManager.onActivityResult(index, resultCode, data);
			
			// resetConnectionResult is called only when the resolution request returned RESULT_OK.
			if (requestCode == MelbeNorConstant.REQUEST_CODE_RESOLVE_ERR && resultCode == FragmentActivity.RESULT_OK) {
				_gPlus.resetConnectionResult();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (!Network.isOnline(_activity)) {

		} else {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (!Network.isOnline(_activity)) {

		} else {
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (!Network.isOnline(_activity)) {

		} else {
		}
	}
	
	/**
	 * Lets other code supply a GCM registration ID; the GCM listener overwrites it whenever it
	 * next completes.
	 */
	public void setRegistrationId(String registrationID){
		_registrationID = registrationID;
	}
}
