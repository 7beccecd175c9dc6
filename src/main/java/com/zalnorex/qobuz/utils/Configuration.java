package com.zalnorex.qobuz.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.zalnorex.qobuz2.R;

/**
 * Static app configuration: the web service location, the tablet layout test and the default
 * image loading options.
 */
public class Configuration {

	/**
	 * Base URL of the web service, without a trailing slash. It is a compile-time constant, so the
	 * request classes that build their URLs from it must be recompiled when it changes.
	 */
	public static final String SERVER_URL = "http://localhost:8089";

	/**
	 * Smallest screen side, in dp, from which the list and the detail are shown side by side.
	 */
	private static final int DUAL_PANE_MIN_WIDTH_DP = 600;

	private static DisplayImageOptions mDefaultImageOptions;

	/**
	 * Builds the default image options. Called once when the application starts.
	 */
	public static void init(Context context) {
		// Album covers are the most common image, so the empty cover stands in while loading,
		// for a missing URL and on failure. Adapters showing other images clone these options
		// and replace the three images.
		mDefaultImageOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.cover_album_empty)
				.showImageForEmptyUri(R.drawable.cover_album_empty)
				.showImageOnFail(R.drawable.cover_album_empty)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
	}

	/**
	 * True on tablets: the smallest side of the screen is at least 600 dp, whatever the
	 * orientation.
	 */
	public static boolean isDualPane(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int smallestSidePx = Math.min(metrics.widthPixels, metrics.heightPixels);
		return smallestSidePx / metrics.density >= DUAL_PANE_MIN_WIDTH_DP;
	}

	public static DisplayImageOptions getDefaultImageOptions(Context context) {
		return mDefaultImageOptions;
	}
}
