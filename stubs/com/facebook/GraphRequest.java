/* Stand-in for the Facebook SDK's GraphRequest (not served): the "me" request answers, on the main
 * looper, with the account set in FacebookSdk.setAccount when its token is the current one, and
 * with an error otherwise. */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken mToken;
	private final GraphJSONObjectCallback mCallback;
	private Bundle mParameters = new Bundle();

	private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
		mToken = token;
		mCallback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
		return new GraphRequest(token, callback);
	}

	/** Parameters such as "fields" only shape the real server's answer; the whole account is returned here. */
	public void setParameters(Bundle parameters) {
		mParameters = parameters;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				execute();
			}
		});
	}

	private void execute() {
		AccessToken current = AccessToken.getCurrentAccessToken();
		String account = FacebookSdk.getAccount();
		JSONObject object = null;
		GraphResponse response;
		if (mToken == null || current == null || !mToken.getToken().equals(current.getToken())) {
			response = new GraphResponse(null, new FacebookRequestError("Invalid or expired access token"));
		} else if (account == null) {
			response = new GraphResponse(null, new FacebookRequestError("No Facebook account"));
		} else {
			try {
				object = new JSONObject(account);
				response = new GraphResponse(account, null);
			} catch (JSONException e) {
				response = new GraphResponse(null, new FacebookRequestError("Bad account JSON: " + e.getMessage()));
			}
		}
		mCallback.onCompleted(object, response);
	}
}
