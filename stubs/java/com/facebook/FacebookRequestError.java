/*
 * Stand-in for com.facebook.FacebookRequestError of the Facebook Android SDK: why a Request
 * stand-in failed; only the members that the app calls.
 */
package com.facebook;

public class FacebookRequestError {

	private final int mErrorCode;
	private final String mErrorMessage;

	FacebookRequestError(int errorCode, String errorMessage) {
		mErrorCode = errorCode;
		mErrorMessage = errorMessage;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}
}
