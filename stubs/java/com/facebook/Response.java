/*
 * Stand-in for com.facebook.Response of the Facebook Android SDK: the answer to a Request
 * stand-in; only the members that the app calls.
 */
package com.facebook;

import com.facebook.model.GraphUser;

public class Response {

	final GraphUser mGraphUser;
	private final FacebookRequestError mError;

	Response(GraphUser graphUser, FacebookRequestError error) {
		mGraphUser = graphUser;
		mError = error;
	}

	/**
	 * Null when the request succeeded.
	 */
	public FacebookRequestError getError() {
		return mError;
	}
}
