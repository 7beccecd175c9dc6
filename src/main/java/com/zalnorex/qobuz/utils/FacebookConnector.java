package com.zalnorex.qobuz.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.List;

/**
 * Shares on Facebook: opens a session with the permissions asked for, reports what becomes of
 * it to the CallbackFacebookConnect, and posts stories on the user's feed.
 */
public class FacebookConnector {

	/** Bundle key of the text that goes with a story; also the feed post's message parameter. */
	public static final String EXTRA_MESSAGE = "message";

	private final Context mContext;
	private final Activity mActivity;
	private CallbackFacebookConnect mCallbackFacebookConnect;
	private final Session.StatusCallback mStatusCallback = new SessionStatusCallback();

	public FacebookConnector(Context appContext, Activity activity) {
		mContext = appContext;
		mActivity = activity;
	}

	public void setCallbackFacebookConnect(CallbackFacebookConnect callback) {
		mCallbackFacebookConnect = callback;
	}

	/**
	 * An active session that is open and already holds every permission is used as it is;
	 * otherwise a new session is opened for publishing with these permissions. Either way the
	 * outcome reaches the callback.
	 */
	public void openSessionFacebook(List<String> permissions) {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened() && session.getPermissions().containsAll(permissions)) {
			mStatusCallback.call(session, session.getState(), null);
			return;
		}
		session = new Session(mContext);
		Session.setActiveSession(session);
		session.openForPublish(new Session.OpenRequest(mActivity).setCallback(mStatusCallback)
				.setPermissions(permissions));
	}

	/**
	 * Posts on the feed of the active session's user: the title names the link, the text is the
	 * message, the image (may be null) illustrates it. A failure is shown on the activity.
	 */
	public void publishStory(final Activity activity, String title, String text, String url, String imageUrl) {
		Bundle params = new Bundle();
		params.putString("name", title);
		params.putString(EXTRA_MESSAGE, text);
		params.putString("link", url);
		if (imageUrl != null) {
			params.putString("picture", imageUrl);
		}
		new Request(Session.getActiveSession(), "me/feed", params, HttpMethod.POST, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				if (response.getError() == null) {
					C4MLog.d("FACEBOOK", "story published");
				} else {
					C4MLog.e("FACEBOOK", "story not published: " + response.getError().getErrorCode() + " "
							+ response.getError().getErrorMessage());
					QobuzUtils.showToast(response.getError().getErrorMessage(), activity, Toast.LENGTH_LONG);
				}
			}
		}).executeAsync();
	}

	private class SessionStatusCallback implements Session.StatusCallback {

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if (mCallbackFacebookConnect == null) {
				return;
			}
			if (exception != null) {
				mCallbackFacebookConnect.openSessionFailed(exception);
			} else if (session.isOpened()) {
				mCallbackFacebookConnect.sessionIsOpen(session, state);
				Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
					@Override
					public void onCompleted(GraphUser user, Response response) {
						mCallbackFacebookConnect.requestMeCompleted(user, response);
					}
				});
			} else if (session.isClosed()) {
				mCallbackFacebookConnect.sessionIsClosed();
			}
		}
	}

	public interface CallbackFacebookConnect {
		void sessionIsOpen(Session session, SessionState state);

		void sessionIsClosed();

		void requestMeCompleted(GraphUser user, Response response);

		void openSessionFailed(Exception exception);
	}
}
