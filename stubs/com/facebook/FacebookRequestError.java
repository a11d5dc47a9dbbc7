/* Stand-in for the Facebook SDK's FacebookRequestError (not served): why a Graph request failed. */
package com.facebook;

public class FacebookRequestError {

	private final String mErrorMessage;

	public FacebookRequestError(String errorMessage) {
		mErrorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return "FacebookRequestError: " + mErrorMessage;
	}
}
