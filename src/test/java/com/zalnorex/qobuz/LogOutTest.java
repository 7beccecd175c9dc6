/*
 * Fills the app with state through the demo session: an account, an imported album, a notification
 * and one search suggestion. It then resets the app from Settings and checks that nothing is left:
 * no account, no rows in any listed table, empty import and cache directories, no notifications
 * and no current user id. The login screen must show, and must show again after a restart. The
 * checks made before the reset ensure each later check proves something was removed.
 */
package com.zalnorex.qobuz;

import static com.zalnorex.qobuz.Devices.app;
import static com.zalnorex.qobuz.Devices.cacheDir;
import static com.zalnorex.qobuz.Devices.files;
import static com.zalnorex.qobuz.Devices.importDir;
import static com.zalnorex.qobuz.Devices.notifications;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.accounts.AccountManager;
import android.database.Cursor;
import android.net.Uri;

import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.data.provider.SuggestionsProvider;
import com.zalnorex.qobuz.utils.QobuzPreferences;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apphost.AndroidHost;

/**
 * Log out / reset of the application from the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class LogOutTest {

	/**
	 * Content URIs of every table the reset must empty, suggestions included; a table missing from
	 * this array goes unchecked.
	 */
	private static final Uri[] TABLES = { QobuzContent.Playlist.CONTENT_URI, QobuzContent.Owner.CONTENT_URI,
			QobuzContent.PlaylistTrack.CONTENT_URI, QobuzContent.Track.CONTENT_URI, QobuzContent.Album.CONTENT_URI,
			QobuzContent.Artist.CONTENT_URI, QobuzContent.Label.CONTENT_URI, QobuzContent.Genre.CONTENT_URI,
			QobuzContent.URLCache.CONTENT_URI, QobuzContent.PlayinglistTrack.CONTENT_URI,
			SuggestionsProvider.SUGGESTIONS_URI };

	/** The reset drops the account, the data, the files and the settings; the log-in screen follows. */
	@Test
	public void resetSignsOutAndLeavesNothing() {
		AndroidHost host = Sessions.demo();
		host.tap("Live at the Lantern");
		host.tap("#button_import");
		host.drawer();
		host.tap("#button_search");
		// This single search for "velvet" is what leaves the one suggestion row counted below.
		host.search("velvet");
		assertEquals(1, AccountManager.get(app()).getAccounts().length);
		assertFalse(files(importDir()).isEmpty());
		assertFalse(notifications().isEmpty());
		assertEquals(1, count(SuggestionsProvider.SUGGESTIONS_URI));

		host.drawer();
		host.tap("Settings");
		host.tap("Reset the application");
		host.tap("OK");

		assertEquals(LoginActivity.class, host.currentActivity().getClass());
		assertEquals(0, AccountManager.get(app()).getAccounts().length);
		for (Uri table : TABLES) {
			assertEquals(table.toString(), 0, count(table));
		}
		assertEquals(Collections.emptyList(), files(importDir()));
		assertEquals(Collections.emptyList(), files(cacheDir()));
		assertEquals("", notifications());
		// A current user id of -1 is what the preferences report once no one is signed in.
		assertEquals(-1, QobuzPreferences.getInstance(app()).getCurrentUserId());
		// The restart shows that the signed-out state outlives the process, not just the current
		// screen.
		host.restart();
		assertEquals(LoginActivity.class, host.currentActivity().getClass());
	}

	/**
	 * Counts the rows the content resolver returns for uri, with no projection, filter or sort
	 * order. The finally block closes the cursor even when getCount throws.
	 */
	private static int count(Uri uri) {
		Cursor cursor = app().getContentResolver().query(uri, null, null, null, null);
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}
}
