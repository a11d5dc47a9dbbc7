/* Stand-in for the Facebook SDK's LoginButton (not served): a button saying "Facebook"; a click
 * logs in through LoginManager with the read permissions set on it. */
package com.facebook.login.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {

	private Fragment mFragment;
	private LoginBehavior mLoginBehavior = LoginBehavior.SSO_WITH_FALLBACK;
	private List<String> mReadPermissions = new ArrayList<String>();

	public LoginButton(Context context) {
		this(context, null);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (TextUtils.isEmpty(getText())) {
			setText("Facebook");
		}
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginManager.getInstance().logInWithReadPermissions(mFragment, mReadPermissions);
			}
		});
	}

	public void setFragment(Fragment fragment) {
		mFragment = fragment;
	}

	/**
	 * Only stored; this stub never reads it, whereas the Facebook SDK's LoginButton hands the
	 * behavior to its login.
	 */
	public void setLoginBehavior(LoginBehavior loginBehavior) {
		mLoginBehavior = loginBehavior;
	}

	public void setReadPermissions(List<String> permissions) {
		mReadPermissions = permissions;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		LoginManager.getInstance().registerCallback(callbackManager, callback);
	}
}
