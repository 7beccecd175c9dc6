/*
 * Runs process-wide setup once when the application starts: configuration, default preferences,
 * the shared library, crash reporting and the image loader. It then forces the saved locale when
 * both codes are present. It clears status flags on tracks, albums, playlist tracks, playing-list
 * tracks and playlists that a previous run left set. Finally it requests the current user id on a
 * separate thread that has its own looper.
 */
package com.zalnorex.qobuz;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import com.zalnorex.qobuz.data.provider.DatabaseOperationsHelper;
import com.zalnorex.qobuz.error.HockeySender;
import com.zalnorex.qobuz.global.QobuzLib;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.utils.Configuration;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Locale;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY")
public class C4MApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// Loading AsyncTask here makes its static initialisation run on the main thread, not
			// on whichever thread first uses it.
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		Context ctx = getApplicationContext();
		
		Configuration.init(ctx);

		QobuzPreferences pref = QobuzPreferences.getInstance(ctx);
		pref.initDefaultSettings();
		
		QobuzLib.getInstance(ctx);

		ACRA.init(this);
		// Crash reports go through HockeySender instead of the default sender.
		ACRA.getErrorReporter().setReportSender(new HockeySender());
		
		final ImageLoaderConfiguration imgLoaderConfiguration = new ImageLoaderConfiguration.Builder(ctx)
		.defaultDisplayImageOptions(Configuration.getDefaultImageOptions(ctx))
		.memoryCache(new WeakMemoryCache())
		.build();

		ImageLoader.getInstance().init(imgLoaderConfiguration);
		// Network image downloads are refused when offline mode is already set at startup.
		ImageLoader.getInstance().denyNetworkDownloads(pref.isOfflineMode());

		// Forcing the locale
		String countryCode = pref.getCountryCode();
		String languageCode = pref.getLanguageCode();
		// The locale is overridden only when both codes are stored; otherwise the system locale
		// stays in effect.
		if (countryCode != null && languageCode != null) {
			C4MLog.d("LOCALE", "Set app locale : " + countryCode + languageCode);
			Resources resources = getResources();
			android.content.res.Configuration appConfig = resources.getConfiguration();
			// Locale takes the language first and then the country.
			appConfig.locale = new Locale(languageCode, countryCode);
			resources.updateConfiguration(appConfig, resources.getDisplayMetrics());
		}

		// Clear status flags left over from a previous run
		DatabaseOperationsHelper.unFlagTracks(getApplicationContext(), 16, null, null, true);
		DatabaseOperationsHelper.unFlagAlbums(getApplicationContext(), 32, null, null, true);

		DatabaseOperationsHelper.unFlagPlaylistTracks(getApplicationContext(), 16, null, null, true);
		DatabaseOperationsHelper.unFlagPlayingListTracks(getApplicationContext(), 16, null, null, true);
		DatabaseOperationsHelper.unFlagPlaylists(getApplicationContext(), 128, null, null, true);

		// The same tables are cleared of a second flag; albums and playlists use bit values that
		// differ from the track tables.
		DatabaseOperationsHelper.unFlagTracks(getApplicationContext(), 8, null, null, true);
		DatabaseOperationsHelper.unFlagAlbums(getApplicationContext(), 256, null, null, true);

		DatabaseOperationsHelper.unFlagPlaylistTracks(getApplicationContext(), 8, null, null, true);
		DatabaseOperationsHelper.unFlagPlayingListTracks(getApplicationContext(), 8, null, null, true);
		DatabaseOperationsHelper.unFlagPlaylists(getApplicationContext(), 256, null, null, true);
		
		new Thread() {
			@Override
			public void run() {
				// Gives this worker thread a looper before the user-id request runs on it.
				Looper.prepare();
				QobuzPreferences.getInstance(getApplicationContext()).requestCurrentUserId();
			};
		}.start();
	}
}
