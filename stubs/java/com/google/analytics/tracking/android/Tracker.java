/*
 * Stand-in for com.google.analytics.tracking.android.Tracker (Google Analytics SDK v2); only the
 * members that the app calls. Nothing is sent anywhere: every call is written to the log
 * (android.util.Log, tag "Analytics") with the tracking id.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

	private final String mTrackingId;

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	public void setCustomDimension(int index, String value) {
		Log.i(GoogleAnalytics.TAG, mTrackingId + " setCustomDimension " + index + " " + value);
	}

	public void sendView(String screenPath) {
		Log.i(GoogleAnalytics.TAG, mTrackingId + " sendView " + screenPath);
	}

	public void sendEvent(String category, String action, String label, Long value) {
		Log.i(GoogleAnalytics.TAG, mTrackingId + " sendEvent " + category + " " + action + " " + label + " " + value);
	}
}
