/*
 * Stand-in for com.facebook.Request of the Facebook Android SDK (Graph API requests); only the
 * members that the app calls. No Facebook service is reachable here, so the requests are answered
 * on the device, asynchronously on the main looper, for the session's signed-in identity:
 *   GET  "me"      the signed-in user (id from the session)
 *   POST "me/feed" posts a story (needs the "publish_actions" permission): it is written to the
 *                  log (tag "Facebook") and answered with success
 * A session that is not open, or any other request, is answered with an error.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.model.GraphUser;

public class Request {

	private final Session mSession;
	private final String mGraphPath;
	private final Bundle mParameters;
	private final HttpMethod mHttpMethod;
	private final Callback mCallback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		mSession = session;
		mGraphPath = graphPath;
		mParameters = parameters != null ? parameters : new Bundle();
		mHttpMethod = httpMethod;
		mCallback = callback;
	}

	public static void executeMeRequestAsync(Session session, final GraphUserCallback callback) {
		new Request(session, "me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				callback.onCompleted(response.mGraphUser, response);
			}
		}).executeAsync();
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Response response = execute();
				if (mCallback != null) {
					mCallback.onCompleted(response);
				}
			}
		});
	}

	private Response execute() {
		if (mSession == null || !mSession.isOpened()) {
			return new Response(null, new FacebookRequestError(190, "An open session is required"));
		}
		final String userId = mSession.getUserId();
		if (mHttpMethod == HttpMethod.GET && "me".equals(mGraphPath)) {
			GraphUser user = new GraphUser() {
				@Override
				public String getId() {
					return userId;
				}
			};
			return new Response(user, null);
		}
		if (mHttpMethod == HttpMethod.POST && "me/feed".equals(mGraphPath)) {
			if (!mSession.getPermissions().contains("publish_actions")) {
				return new Response(null, new FacebookRequestError(200, "The user has not allowed publishing"));
			}
			StringBuilder story = new StringBuilder("Story posted by ").append(userId).append(':');
			for (String key : mParameters.keySet()) {
				story.append(' ').append(key).append('=').append(mParameters.get(key));
			}
			Log.i(Session.TAG, story.toString());
			return new Response(null, null);
		}
		return new Response(null, new FacebookRequestError(100, "Unsupported request " + mHttpMethod + " " + mGraphPath));
	}

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}
}
