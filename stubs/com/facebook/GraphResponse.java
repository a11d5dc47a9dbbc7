/* Stand-in for the Facebook SDK's GraphResponse (not served): the raw JSON of a Graph answer, or its error. */
package com.facebook;

public class GraphResponse {

	private final String mRawResponse;
	private final FacebookRequestError mError;

	GraphResponse(String rawResponse, FacebookRequestError error) {
		mRawResponse = rawResponse;
		mError = error;
	}

	/** null when the request succeeded. */
	public FacebookRequestError getError() {
		return mError;
	}

	public String getRawResponse() {
		return mRawResponse;
	}
}
