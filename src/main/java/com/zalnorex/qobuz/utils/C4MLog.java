package com.zalnorex.qobuz.utils;

import android.util.Log;

import com.zalnorex.qobuz2.BuildConfig;

/**
 * Static wrapper around android.util.Log. Debug lines are written only in debug builds.
 */
public class C4MLog {

	/**
	 * Joins the parts with single spaces; null parts print as "null".
	 */
	public static void d(String tag, Object... parts) {
		if (BuildConfig.DEBUG) {
			Log.d(tag, join(parts));
		}
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, String.valueOf(msg), t);
	}

	private static String join(Object[] parts) {
		if (parts == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(String.valueOf(parts[i]));
		}
		return sb.toString();
	}
}
