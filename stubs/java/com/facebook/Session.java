/*
 * Stand-in for com.facebook.Session of the Facebook Android SDK (sign-in session); only the
 * members that the app calls. No Facebook service is reachable here: opening a session signs in,
 * without any login screen, as the identity that Java system properties give:
 *   facebook.id    Facebook user id (default "100001"); empty = the user cancels the login
 *   facebook.token access token      (default "fb-token-demo")
 * The result arrives asynchronously on the main looper, as a real login screen's would, through
 * the registered StatusCallbacks. The replacement web server maps that id to one of its users.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Session {

	static final String TAG = "Facebook";

	/** Lifetime of a token handed out at sign-in. */
	private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

	private static Session sActiveSession;

	private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
	private SessionState mState = SessionState.CREATED;
	private List<String> mPermissions = Collections.emptyList();
	private String mUserId;
	private String mAccessToken;
	private Date mExpirationDate;

	/**
	 * The real session loads a cached token through the context; this one keeps no token cache,
	 * so it always starts CREATED.
	 */
	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	public static void setActiveSession(Session session) {
		sActiveSession = session;
	}

	/**
	 * Makes a new session the active one and opens it. Without login UI only a cached token
	 * could open it, and there is none: then nothing is opened and null is returned.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		if (!allowLoginUI) {
			return null;
		}
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public void openForRead(OpenRequest request) {
		open(request);
	}

	public void openForPublish(OpenRequest request) {
		open(request);
	}

	private void open(OpenRequest request) {
		if (request.mCallback != null && !mCallbacks.contains(request.mCallback)) {
			mCallbacks.add(request.mCallback);
		}
		mPermissions = request.mPermissions;
		setState(SessionState.OPENING, null);

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String userId = System.getProperty("facebook.id", "100001");
				if (userId.length() == 0) {
					mPermissions = Collections.emptyList();
					setState(SessionState.CLOSED_LOGIN_FAILED, new Exception("User canceled log in."));
					return;
				}
				mUserId = userId;
				mAccessToken = System.getProperty("facebook.token", "fb-token-demo");
				mExpirationDate = new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS);
				Log.i(TAG, "Signed in as " + mUserId + " with permissions " + mPermissions);
				setState(SessionState.OPENED, null);
			}
		});
	}

	private void setState(SessionState state, Exception exception) {
		mState = state;
		for (StatusCallback callback : new ArrayList<StatusCallback>(mCallbacks)) {
			callback.call(this, state, exception);
		}
	}

	/**
	 * Sign-in here never goes through another activity, so no result belongs to this session.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public SessionState getState() {
		return mState;
	}

	public boolean isOpened() {
		return mState == SessionState.OPENED;
	}

	public boolean isClosed() {
		return mState == SessionState.CLOSED_LOGIN_FAILED || mState == SessionState.CLOSED;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public Date getExpirationDate() {
		return mExpirationDate;
	}

	public List<String> getPermissions() {
		return Collections.unmodifiableList(mPermissions);
	}

	String getUserId() {
		return mUserId;
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private StatusCallback mCallback;
		private List<String> mPermissions = Collections.emptyList();

		/**
		 * The real login screen starts from this activity; here none is shown.
		 */
		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			mCallback = callback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			mPermissions = new ArrayList<String>(permissions);
			return this;
		}
	}
}
