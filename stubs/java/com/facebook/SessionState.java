/*
 * Stand-in for com.facebook.SessionState of the Facebook Android SDK: the states that the
 * Session stand-in goes through. CREATED_TOKEN_LOADED (a cached token) is named by the app but
 * never reached, since the stand-in keeps no token cache.
 */
package com.facebook;

public enum SessionState {
	CREATED,
	CREATED_TOKEN_LOADED,
	OPENING,
	OPENED,
	CLOSED_LOGIN_FAILED,
	CLOSED
}
