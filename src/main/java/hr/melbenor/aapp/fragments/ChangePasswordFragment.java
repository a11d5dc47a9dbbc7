/*
 * Form for changing the account password, submitted by the button or by the Go action on the
 * confirmation field. Input is checked locally in a fixed order and only the first rule that fails
 * is reported; a passing form is sent through Api.changePassword. On a success status the new
 * password is stored in shared preferences, the session id is replaced by the response message,
 * and the screen closes through a back press. On failure the server's old-password error is shown
 * when present, otherwise a generic message.
 */
package hr.melbenor.aapp.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.DorriRen.ReadWriteLib.control.Storage;
import com.DorriRen.ReadWriteLib.enums.StorageTypeEnum;
import com.actionbarsherlock.app.SherlockFragment;

import hr.melbenor.aapp.MelbeNorConstant;
import hr.melbenor.aapp.R;
import hr.melbenor.aapp.model.authorization.BasicAuthorizationResponse;
import hr.melbenor.aapp.network.Api;
import hr.melbenor.aapp.utils.DialogHelper;

public class ChangePasswordFragment extends SherlockFragment {

	protected static final String TAG = ChangePasswordFragment.class.getSimpleName();

	EditText _txtOldPassword;
	EditText _txtNewPassword;
	EditText _txtNewPassword2;
	
	Button _btnChangePassword;

	private FragmentActivity _activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View contents = inflater.inflate(R.layout.fragment_change_password, container, false);

		// Kept for the dialogs and for the asynchronous callback, which runs after this method has
		// returned.
		_activity = getActivity();
		
		getViews(contents);

		return contents;
	}

	private void getViews(View contents) {
		
		_btnChangePassword = (Button) contents.findViewById(R.id.btn_change);

		_txtOldPassword = (EditText) contents.findViewById(R.id.txt_old_password);
		_txtNewPassword = (EditText) contents.findViewById(R.id.txt_new_password);
		_txtNewPassword2 = (EditText) contents.findViewById(R.id.txt_new_password2);
		
		_btnChangePassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePassword();
			}
		});
		
		_txtNewPassword2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    changePassword();
                }
                // Returning false leaves the action unconsumed, so the system may still apply its
                // default handling after the submit.
                return false;
            }
        });
	}

	/**
	 * Each check runs only while isValid is still true, so a single dialog appears for the first
	 * broken rule: empty old password, empty new password, new password shorter than 4 characters,
	 * then mismatch. For example, "abc" typed into both new fields fails the length rule and never
	 * reaches the match check.
	 */
	private void changePassword() {
		String oldPassword = _txtOldPassword.getText().toString();
		// Final because the completion callback stores this value once the server accepts the
		// change.
		final String newPassword = _txtNewPassword.getText().toString();
		String newPassword2 = _txtNewPassword2.getText().toString();

		boolean isValid = true;

		if (TextUtils.isEmpty(oldPassword)) {
			DialogHelper.showInfoMessage(_activity, R.string.empty, R.string.molim_unesite_staru_lozinku);
			isValid = false;
		}

		if (isValid && TextUtils.isEmpty(newPassword)) {
			DialogHelper.showInfoMessage(_activity, R.string.empty, R.string.molim_unesite_novu_lozinku);
			isValid = false;
		}

		if (isValid && newPassword.length() < 4) {
			DialogHelper.showInfoMessage(_activity, R.string.empty, R.string.nova_lozinka_treba_imati_najmanje_4_znaka);
			isValid = false;
		}

		if (isValid && !newPassword.equals(newPassword2)) {
			DialogHelper.showInfoMessage(_activity, R.string.empty, R.string.lozinke_se_ne_podudaraju);
			isValid = false;
		}

		if (isValid) {
			Api api = new Api(_activity);
			api.changePassword(oldPassword, newPassword,
					new Api.ApiCallCompletedListener<BasicAuthorizationResponse>() {

						@Override
						public void onApiCallCompleted(final BasicAuthorizationResponse result) {

							// Only status 1 counts as success; a null result falls through to the
							// error branch.
							if (result != null && result.status == 1) {
								DialogHelper.showInfoMessage(_activity, R.string.empty, R.string.lozinka_je_uspjesno_promijenjena);

								// Lokalno pohraniti novu lozinku za login
								Storage.setValue(MelbeNorConstant.PASSWORD_KEY, newPassword, StorageTypeEnum.SHARED_PREFERENCES, _activity);
								// The success response's message becomes the session id for later
								// requests.
								Api.setSessionId(result.message);
								
								// Leaves this screen the same way the back key would.
								_activity.onBackPressed();
								
							} else {
								// The server's old-password error text is shown as given when it
								// is non-empty; any other failure gets the generic error string.
								if (result != null && result.error != null &&
										result.error.oldPassword != null &&
										!TextUtils.isEmpty(result.error.oldPassword)) {
									DialogHelper.showInfoMessage(_activity, "", result.error.oldPassword);
								} else {
									DialogHelper.showInfoMessage(_activity, R.string.empty,
											R.string.greska_pri_promjeni_lozinke);
								}
							}
						}
					});
		}
	}

}
