/*
 * Shows the signed-in user's profile and lets them edit and save it, open their reservations or
 * purchases, change password or sign out. onCreateView binds the views, starts in view mode and
 * asks the Api for the profile. When the profile arrives the fields are filled and isDataLoaded
 * turns true. From then on any typing flips the screen into edit mode: the other rows hide and
 * save and revert appear. Save checks the names, sends the form and returns to view mode, revert
 * reloads from the server, and the order lists and logout hand off to other fragments through
 * MainActivity.addFragment.
 */
package hr.melbenor.aapp.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.DorriRen.ReadWriteLib.control.Storage;
import com.DorriRen.ReadWriteLib.enums.StorageTypeEnum;
import com.actionbarsherlock.app.SherlockFragment;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.plus.PlusClient;

import hr.melbenor.aapp.MelbeNorConstant;
import hr.melbenor.aapp.R;
import hr.melbenor.aapp.activities.MainActivity;
import hr.melbenor.aapp.model.LoginType;
import hr.melbenor.aapp.model.ReservedOrPurchasedOrder;
import hr.melbenor.aapp.model.UserProfile;
import hr.melbenor.aapp.model.authorization.BasicAuthorizationResponse;
import hr.melbenor.aapp.network.Api;
import hr.melbenor.aapp.network.GooglePlusLogin;
import hr.melbenor.aapp.utils.DialogHelper;
import hr.melbenor.aapp.utils.StringUtils;

public class UserInfoFragment extends SherlockFragment {

	/**
	 * Log tag is the simple name of RegisterFragment, so the Google+ disconnect message from
	 * logOff is logged under that name.
	 */
	protected static final String TAG = RegisterFragment.class.getSimpleName();
	
	/**
	 * Host activity, taken from getActivity in onCreateView or logOff while still null; it is the
	 * context for every Api call, dialog and fragment change here.
	 */
	private MainActivity _activity;
	/**
	 * Created in onCreateView only when the stored login type is GooglePlus; logOff uses it under
	 * the same check on the same _loginType, so it is set whenever that branch runs.
	 */
	private GooglePlusLogin _gpl;
	
	private LoginType _loginType;
	
	Button _btnMojeRezervacije;
	Button _btnMojeKupovine;
	Button _btnPromjenaLozinke;
	Button _btnSpremiPromjene;
	Button _btnResetirajPromjene;
	Button _btnOdjava;
	
	EditText _txtIme;
	EditText _txtPrezime;
	TextView _txtEmail;
	EditText _txtAdresa;
	EditText _txtPostanski;
	EditText _txtGrad;
	
	View _containerMojeRezervacije;
	View _containerPromjenaLozinke;
	View _containerEditButtons;
	
	/**
	 * False until a profile response has filled the fields; switchToEditMode does nothing while it
	 * is false, so the setText calls made during loading don't count as user edits.
	 */
	private boolean isDataLoaded;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_user_info, container, false);	
		
		if( this._activity == null ) {
			this._activity = (MainActivity) getActivity();
		} 
		
		// Relabels the fourth tab in the activity's own layout, not in this fragment's view.
		TextView txtLbl = (TextView) this._activity.findViewById(R.id.tab4View).findViewById(R.id.tabLabel);
		txtLbl.setText(R.string.tab_profile);
		
		// The stored login type code later picks the sign-out path in logOff; any unknown code
		// becomes NotLoggedIn through ConvertToEnum.
		int type = Storage.getValue(MelbeNorConstant.LOGIN_TYPE_KEY, StorageTypeEnum.SHARED_PREFERENCES, _activity, Integer.class);
		this._loginType = LoginType.ConvertToEnum(type);
		
		if( _loginType.equals(LoginType.GooglePlus) ) {
			_gpl = new GooglePlusLogin(_activity, null);
			_gpl.resetConnectionResult();
		}
		
		isDataLoaded = false;
		
		// getViews must run before switchToViewMode, which dereferences the containers and logout
		// button that getViews assigns.
		getViews(view);
	
		switchToViewMode();
		
		// Asynchronous: the fields keep their inflated contents until the callback fills them.
		loadUserInformation();
		
		return view;
	}
	
	
	private void getViews(View view) {
		//Buttons
		this._btnMojeRezervacije = (Button)view.findViewById(R.id.btn_moje_rezervacije);		
		this._btnMojeKupovine = (Button)view.findViewById(R.id.btn_moje_kupovine);
		this._btnPromjenaLozinke = (Button)view.findViewById(R.id.btn_lozinka);
		this._btnOdjava = (Button)view.findViewById(R.id.btn_logout);
		
		this._btnSpremiPromjene = (Button)view.findViewById(R.id.btn_save);
		this._btnResetirajPromjene = (Button)view.findViewById(R.id.btn_revert);
		
		//Edit texts
		this._txtIme = (EditText)view.findViewById(R.id.txt_ime);
		this._txtPrezime = (EditText)view.findViewById(R.id.txt_prezime);
		this._txtEmail = (TextView)view.findViewById(R.id.txt_email);
		this._txtAdresa = (EditText)view.findViewById(R.id.txt_adresa);
		this._txtPostanski = (EditText)view.findViewById(R.id.txt_postanski);
		this._txtGrad = (EditText)view.findViewById(R.id.txt_grad);
		
		//Rows
		this._containerEditButtons = view.findViewById(R.id.container_edit_buttons);
		this._containerMojeRezervacije = view.findViewById(R.id.container_moje_rezervacije);
		this._containerPromjenaLozinke = view.findViewById(R.id.container_lozinka);
		
		//Event listeners
		this._btnMojeRezervacije.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadReservations();				
			}
		});
		
		this._btnMojeKupovine.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadPurchases();
			}
		});
		
		this._btnPromjenaLozinke.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				_activity.addFragment(new ChangePasswordFragment());				
			}
		});
		
		this._btnOdjava.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				logOff();
			}
		});
		
		this._btnResetirajPromjene.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Cleared before reloading so the reload's setText calls don't throw the screen
				// back into edit mode; the server values then replace the unsaved edits.
				isDataLoaded = false;
				loadUserInformation();
				switchToViewMode();
			}
		});
		
		this._btnSpremiPromjene.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String ime = _txtIme.getText().toString();
				String prezime = _txtPrezime.getText().toString();
				
				// Only first and last name are required; address, postal number and city may be
				// left empty.
				if( TextUtils.isEmpty(ime) || TextUtils.isEmpty(prezime) ) {
					DialogHelper.showInfoMessage(_activity, R.string.empty, R.string.please_enter_name_and_surname);
				} else {
					// Returns to view mode right after sending, without waiting for the reply;
					// save errors arrive later as dialogs.
					submitUserInformation();
					switchToViewMode();
				}
			}
		});
		
		// All editable fields share one watcher; email is a plain TextView and is not watched.
		_txtIme.addTextChangedListener(_textWatcher);
		_txtPrezime.addTextChangedListener(_textWatcher);
		_txtAdresa.addTextChangedListener(_textWatcher);
		_txtPostanski.addTextChangedListener(_textWatcher);
		_txtGrad.addTextChangedListener(_textWatcher);
		
	}
	
	/**
	 * Fetches the user's reservations and opens MyReservationsFragment with them, or
	 * MyReservationsNoItemsFragment with the no-reservations message when the array is empty.
	 */
	public void loadReservations() {
		Api.ApiCallCompletedListener<ReservedOrPurchasedOrder[]> listener = new Api.ApiCallCompletedListener<ReservedOrPurchasedOrder[]>() {
			
			@Override
			public void onApiCallCompleted(ReservedOrPurchasedOrder[] result) {
				
				if( result.length == 0 ) {
					MyReservationsNoItemsFragment fragment = new MyReservationsNoItemsFragment();
					
					fragment.setWarningLabelResourceId(R.string.ne_postoje_rezervacije);
					_activity.addFragment(fragment);
				} else {
					
					MyReservationsFragment fragment = new MyReservationsFragment();
					fragment.setContext(_activity);
					fragment.setOrders(result);
					
					_activity.addFragment(fragment);
				}				
			}
		};
		
		Api api = new Api(_activity);
		api.getUserReservations(listener);
	}
	
	/**
	 * Same flow as loadReservations, using the purchases call and the no-purchases message.
	 */
	public void loadPurchases() {
		Api.ApiCallCompletedListener<ReservedOrPurchasedOrder[]> listener = new Api.ApiCallCompletedListener<ReservedOrPurchasedOrder[]>() {
			
			@Override
			public void onApiCallCompleted(ReservedOrPurchasedOrder[] result) {
				
				if( result.length == 0 ) {
					MyReservationsNoItemsFragment fragment = new MyReservationsNoItemsFragment();
					
					fragment.setWarningLabelResourceId(R.string.ne_postoje_kupovine);
					_activity.addFragment(fragment);
				} else {
					
					MyReservationsFragment fragment = new MyReservationsFragment();
					fragment.setContext(_activity);
					fragment.setOrders(result);
					
					_activity.addFragment(fragment);
				}				
			}
		};
		
		Api api = new Api(_activity);
		api.getUserPurchases(listener);
	}
	
	private void loadUserInformation() {
		Api _api = new Api(_activity);
		
		_api.userProfile(new Api.ApiCallCompletedListener<UserProfile>() {

			@Override
			public void onApiCallCompleted(UserProfile result) {
				// A null profile leaves the fields and isDataLoaded untouched, so edit mode stays
				// unreachable until a later load succeeds.
				if( result != null ) {
					_txtIme.setText(result.firstName);					
					_txtPrezime.setText(result.lastName);	
					_txtEmail.setText(result.email);
					_txtAdresa.setText(result.address);
					_txtPostanski.setText(result.postalNumber);
					_txtGrad.setText(result.city);	
					
					// Set only after the setText calls, so the watcher they fire still sees false
					// and the screen stays in view mode.
					isDataLoaded = true;
				}								
			}			
		});
	}
	
	private void submitUserInformation() {
		final String ime = _txtIme.getText().toString();
		final String prezime = _txtPrezime.getText().toString();
		final String adresa = _txtAdresa.getText().toString();
		final String postanskiBroj = _txtPostanski.getText().toString();
		final String grad = _txtGrad.getText().toString();
		
		Api _api = new Api(_activity);
		_api.updateUserProfile(ime, prezime, adresa, postanskiBroj, grad, new Api.ApiCallCompletedListener<BasicAuthorizationResponse>() {

			@Override
			public void onApiCallCompleted(BasicAuthorizationResponse result) {
				// Status 1 counts as success and shows nothing. A null reply, or a failure with no
				// error object, gets the generic save-error dialog. A failure with an error object
				// shows one dialog each for its firstName and lastName messages that are present
				// and non-empty. Example: status 0 with only lastName set shows just the last-name
				// message.
				if( result == null || (result.status != 1   &&   result.error == null)) {
					DialogHelper.showInfoMessage(_activity, R.string.empty, R.string.greska_pri_spremanju_podataka);
				} else
				if( result.status != 1 ) {
					if( result.error.firstName != null && !StringUtils.isEmpty(result.error.firstName) ) {
						DialogHelper.showInfoMessage(_activity, "", result.error.firstName);
					}
					
					if( result.error.lastName != null && !StringUtils.isEmpty(result.error.lastName) ) {
						DialogHelper.showInfoMessage(_activity, "", result.error.lastName);
					}
				}
			}
			
		});
	}
	
	
	/**
	 * Clears the session id, then signs out of Facebook or revokes the Google+ connection
	 * according to the stored login type; Basic logins skip both provider steps. It then blanks
	 * the stored username and password, stores NotLoggedIn and swaps the current fragment for
	 * LoginFragment.
	 */
	private void logOff() {
		Api.setSessionId(null);		
		if( this._activity == null ) {
			this._activity = (MainActivity) getActivity();
		}
		
		if( _loginType.equals(LoginType.Facebook) ) {
			// Initialises the Facebook SDK with the application context before LoginManager is
			// used.
			FacebookSdk.sdkInitialize(_activity.getApplicationContext());		
			LoginManager.getInstance().logOut();
		} else
		if( _loginType.equals(LoginType.GooglePlus) ) {
			_gpl.disconnectGooglePlus(new PlusClient.OnAccessRevokedListener() {
				
				@Override
				public void onAccessRevoked(ConnectionResult result) {
					Log.i(TAG, "Disconnected = " + result.isSuccess());
				}
			});			
		}
		
		Storage.setValue(MelbeNorConstant.USERNAME_KEY, "", StorageTypeEnum.SHARED_PREFERENCES, _activity);
		Storage.setValue(MelbeNorConstant.PASSWORD_KEY, "", StorageTypeEnum.SHARED_PREFERENCES, _activity);
		Storage.setValue(MelbeNorConstant.LOGIN_TYPE_KEY, LoginType.NotLoggedIn.getType(), StorageTypeEnum.SHARED_PREFERENCES, _activity);
		_activity.detachCurrentFragment();
		_activity.addFragment(new LoginFragment());		
	}
	
	TextWatcher _textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			switchToEditMode();
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		
		@Override
		public void afterTextChanged(Editable s) { }
	};
	
	/**
	 * Shows save and revert and hides the reservations row, the password row and logout, but only
	 * once profile data has loaded.
	 */
	private void switchToEditMode() {
		if( isDataLoaded ) {
			this._containerEditButtons.setVisibility(View.VISIBLE);
			this._containerMojeRezervacije.setVisibility(View.GONE);
			this._containerPromjenaLozinke.setVisibility(View.GONE);
			this._btnOdjava.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Inverse of switchToEditMode, applied without any check.
	 */
	private void switchToViewMode() {
		this._containerEditButtons.setVisibility(View.GONE);
		this._containerMojeRezervacije.setVisibility(View.VISIBLE);
		this._containerPromjenaLozinke.setVisibility(View.VISIBLE);
		this._btnOdjava.setVisibility(View.VISIBLE);
	}
}
