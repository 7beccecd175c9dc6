/*
 * Stand-in for com.google.analytics.tracking.android.GoogleAnalytics (Google Analytics SDK v2);
 * only the members that the app calls. Nothing is sent anywhere: every call is written to the
 * log (android.util.Log, tag "Analytics").
 */
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {

	static final String TAG = "Analytics";

	private static GoogleAnalytics sInstance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
			Log.i(TAG, "getInstance");
		}
		return sInstance;
	}

	public Tracker getTracker(String trackingId) {
		Log.i(TAG, "getTracker " + trackingId);
		return new Tracker(trackingId);
	}
}
