package com.zalnorex.qobuz.utils;

/**
 * Number of the app's activities currently started: each activity adds one in onStart and takes
 * it back in onStop, so 0 means the app is in the background.
 */
public class AppStateMonitor {
	public static int count = 0;
}
