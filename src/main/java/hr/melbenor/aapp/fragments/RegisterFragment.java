/*
 * Runs user registration as a chain of asynchronous steps. A tap on OK, or the Go key on the
 * second password field, validates the form and starts GoogleCloudMessaging setup. That listener's
 * completion calls registerUser, which sends the registration to the Api. On success, registerUser
 * stores the credentials, sets the session, subscribes to push notifications when Play Services
 * are present, and then swaps to UserInfoFragment. The registration id from the setup step is
 * shared by the register call and the push subscribe call.
 */
package hr.melbenor.aapp.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.DorriRen.ReadWriteLib.control.Storage;
import com.DorriRen.ReadWriteLib.enums.StorageTypeEnum;
import com.actionbarsherlock.app.SherlockFragment;

import hr.melbenor.aapp.GoogleCloudMessaging;
import hr.melbenor.aapp.MelbeNorConstant;
import hr.melbenor.aapp.R;
import hr.melbenor.aapp.activities.MainActivity;
import hr.melbenor.aapp.model.LoginType;
import hr.melbenor.aapp.model.authorization.BasicAuthorizationResponse;
import hr.melbenor.aapp.network.Api;
import hr.melbenor.aapp.utils.DialogHelper;
import hr.melbenor.aapp.utils.StringUtils;

public class RegisterFragment extends SherlockFragment {
	
	protected static final String TAG = RegisterFragment.class.getSimpleName();
	
	private FragmentActivity _activity;
	private Button _btnCancel;
	private Button _btnOk;
	private EditText _txtEmail;
	private EditText _txtPassword;
	private EditText _txtPassword2;
	private CheckBox _chkNewsletter;
	private GoogleCloudMessaging _googleCloudMessaging;
	/**
	 * This is filled only by the GoogleCloudMessaging completion callback, which then starts
	 * registerUser.
	 */
	private String _registrationID;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_register, container, false);
		
		_activity = getActivity();
		// gcmCompletedEventsListener is set by its field initializer, which runs before
		// onCreateView, so it is not null here.
		_googleCloudMessaging = new GoogleCloudMessaging(gcmCompletedEventsListener);
		
		_btnCancel = (Button)view.findViewById(R.id.btn_register_cancel);
		_btnOk = (Button)view.findViewById(R.id.btn_register);
		_txtEmail = (EditText)view.findViewById(R.id.txt_register_email);
		_txtPassword = (EditText)view.findViewById(R.id.txt_register_password);
		_txtPassword2 = (EditText)view.findViewById(R.id.txt_register_password2);
		_chkNewsletter = (CheckBox)view.findViewById(R.id.chk_register_newsletter);
		
		_chkNewsletter.setChecked(true);
		
		_btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The keyboard is hidden only when validation passes; on failure the dialog
				// appears and the keyboard stays up.
				if (validateInputAndInitializeRegistration()){				
					
					InputMethodManager imm = (InputMethodManager)_activity.getSystemService(Context.INPUT_METHOD_SERVICE);					
					imm.hideSoftInputFromWindow(_txtPassword2.getWindowToken(), 0);
				}
			}
		});
		
		_btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(_txtPassword2.getWindowToken(), 0);				
				_activity.onBackPressed();
			}
		});
		
		// The Go key runs the same validation as OK but leaves the keyboard up. Returning false
		// lets the default editor handling go on.
		_txtPassword2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				if (actionId == EditorInfo.IME_ACTION_GO) {
					validateInputAndInitializeRegistration();
				}

				return false;
			}
		});

		
		return view;
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		// The tab label is reset to the login text on each resume; this needs the activity layout
		// to contain tab4View.
		View view = _activity.findViewById(R.id.tab4View);
		TextView tv = (TextView) view.findViewById(R.id.tabLabel);
		
		tv.setText(R.string.tab_login);
	}
	
	/**
	 * Checks run in order: empty email, password shorter than 4 characters, then a mismatch
	 * between the two passwords. The first failure shows its dialog and returns false; for example
	 * "abc" fails the length check even when both fields match. True means only that
	 * GoogleCloudMessaging setup has started, because the request itself is sent later from the
	 * setup callback.
	 */
	private boolean validateInputAndInitializeRegistration() {
		
		boolean status = false;
		
		String email = _txtEmail.getText().toString();
		String password = _txtPassword.getText().toString();
		String password2 = _txtPassword2.getText().toString();		
		
		if (StringUtils.isEmpty(email)) {
			DialogHelper
					.showInfoMessage(_activity, R.string.empty, R.string.please_enter_username);
		} else if (password.length() < 4) {
			DialogHelper.showInfoMessage(_activity, R.string.empty,
					R.string.lozinka_treba_imati_najmanje_4_znaka);
		} else if (!password.equals(password2)) {
			DialogHelper
					.showInfoMessage(_activity, R.string.empty, R.string.lozinke_se_ne_podudaraju);
		} else {
			_googleCloudMessaging.setup(_activity);
			status = true;
		}
		
		return status;
	}
	
	private GoogleCloudMessaging.GcmCompletedEventsListener gcmCompletedEventsListener = new GoogleCloudMessaging.GcmCompletedEventsListener() {

		@Override
		public void onServiceCompleted(String registrationId, Exception exception) {
			
			_registrationID = registrationId;
			registerUser();	
		}
	};
	
	private void registerUser(){
		// The fields are read again here at callback time, not taken from the values that were
		// validated.
		String email = _txtEmail.getText().toString();
		String password = _txtPassword.getText().toString();

		Api.NewsLetter newsLetter;
		if (_chkNewsletter.isChecked()) {
			newsLetter = Api.NewsLetter.Yes;
		} else {
			newsLetter = Api.NewsLetter.No;
		}

		Api api = new Api(_activity);

		api.userRegister(email, password, newsLetter, _registrationID, new Api.ApiCallCompletedListener<BasicAuthorizationResponse>() {
			public void onApiCallCompleted(BasicAuthorizationResponse result) {

				// Status 1 counts as success. Another status with a non-null error object shows a
				// field error. A null result, or another status with no error, falls to the
				// generic registration failure message.
				if (result != null && (result.status == 1 || result.error != null)) {

					// error
					if (result.status != 1) {

						// The email error takes priority over the password error; if both are
						// empty, no message is shown.
						if (!StringUtils.isEmpty(result.error.email)) {
							DialogHelper.showInfoMessage(_activity, "", result.error.email);
						}

						else if (!StringUtils.isEmpty(result.error.password)) {
							DialogHelper.showInfoMessage(_activity, "", result.error.password);
						}
					}
					// success
					else {

						AlertDialog.Builder dlgAlert = new AlertDialog.Builder(_activity);

						dlgAlert.setMessage(R.string.poslali_smo_vam_e_mail_za_aktivaciju);
						dlgAlert.setPositiveButton(R.string.ok, null);
						dlgAlert.setCancelable(true);
						dlgAlert.create().show();

						// The entered email, password and basic login type are saved to shared
						// preferences through Storage.
						Storage.setValue(MelbeNorConstant.USERNAME_KEY, _txtEmail.getText().toString(), StorageTypeEnum.SHARED_PREFERENCES, _activity);
						Storage.setValue(MelbeNorConstant.PASSWORD_KEY, _txtPassword.getText().toString(), StorageTypeEnum.SHARED_PREFERENCES, _activity);
						Storage.setValue(MelbeNorConstant.LOGIN_TYPE_KEY, LoginType.Basic.getType(), StorageTypeEnum.SHARED_PREFERENCES, _activity);

						// The server's message field is used as the session id for later Api
						// calls.
						Api.setSessionId(result.message);

						// PUSH Notification
						pushNotificationSubscribe();
					}
				}

				// something went wrong
				else {
					DialogHelper.showInfoMessage(_activity, R.string.empty,
							R.string.greska_pri_registraciji_korisnika);
				}
			}
		});
	}
	
	private void pushNotificationSubscribe(){
		// Without Play Services the subscribe call is skipped. Otherwise the user info screen
		// opens once the subscribe call completes, whatever its result.
		if (!GoogleCloudMessaging.isGooglePlayServicesAvailable(_activity)) {
			pushUserInfoActivity();			
		}
		else {
			Api _api = new Api(_activity);
			_api.pushNotificationSubscribe(_registrationID, new Api.ApiCallCompletedListener<BasicAuthorizationResponse>() {
				@Override
				public void onApiCallCompleted(BasicAuthorizationResponse result) {
					pushUserInfoActivity();
				}
			});
		}
	}
	
	private void pushUserInfoActivity(){
		// The activity must be MainActivity. detachCurrentFragment is called twice before
		// UserInfoFragment is added.
		UserInfoFragment fragment = new UserInfoFragment();
		((MainActivity) _activity).detachCurrentFragment();
		((MainActivity) _activity).detachCurrentFragment();
		((MainActivity) _activity).addFragment(fragment);
	}
}
