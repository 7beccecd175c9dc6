/*
 * Checks what the application does when its process starts. The first start, which Robolectric
 * runs before the test, must already have loaded the native library and initialised the image
 * loader. Preferences and one track row and one album row are then written as if by an earlier
 * run, and onCreate is called again. The saved language and country must become the configuration
 * locale. Track and album flags lose their playing and downloading bits but keep their import and
 * favourite bits.
 */
package com.zalnorex.qobuz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.global.QobuzLib;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start-up that C4MApplication does before any screen.
 */
@RunWith(RobolectricTestRunner.class)
public class C4MApplicationTest {

	@Test
	public void startUpLoadsTheLibrariesSetsTheLocaleAndClearsStaleFlags() {
		C4MApplication app = (C4MApplication) RuntimeEnvironment.getApplication();
		// The application here is the instance Robolectric created, so its onCreate has already
		// run once; a non-null library version shows the native side is loaded.
		assertNotNull(QobuzLib.getInstance(app).getLibVersion());
		assertTrue(ImageLoader.getInstance().isInited());

		// What a previous run left: a user's locale, a track being played (16) and downloaded (8)
		// that is also imported (32), an album being played (32) and downloaded (256) that is a
		// favourite (16).
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("country_code", "FR")
				.putString("language_code", "fr").commit();
		ContentValues track = new ContentValues();
		track.put(QobuzContent.Track.Columns.ID.getName(), 200001);
		// 16 | 8 | 32 = 56; only 32 is expected after the restart, so the bits 16 and 8 must be
		// cleared on tracks.
		track.put(QobuzContent.Track.Columns.FLAGS.getName(), 16 | 8 | 32);
		app.getContentResolver().insert(QobuzContent.Track.CONTENT_URI, track);
		ContentValues album = new ContentValues();
		album.put(QobuzContent.Album.Columns.ID.getName(), "vf0005");
		// 32 | 256 | 16 = 304 and only 16 is expected afterwards, so on albums the bit 32 is
		// cleared even though the same bit survives on tracks.
		album.put(QobuzContent.Album.Columns.FLAGS.getName(), 32 | 256 | 16);
		app.getContentResolver().insert(QobuzContent.Album.CONTENT_URI, album);

		// The next start of the app's process.
		app.onCreate();
		// The Locale is built from language then country, "fr" and "FR", taken from the two
		// preference keys above.
		assertEquals(new Locale("fr", "FR"), app.getResources().getConfiguration().locale);
		assertEquals(32, flags(app, QobuzContent.Track.CONTENT_URI));
		assertEquals(16, flags(app, QobuzContent.Album.CONTENT_URI));
	}

	private static int flags(C4MApplication app, Uri table) {
		// Only the first row is read, so each table must hold just the one row this test inserted.
		Cursor cursor = app.getContentResolver().query(table, new String[] { "flags" }, null, null, null);
		assertTrue(cursor.moveToFirst());
		int flags = cursor.getInt(0);
		cursor.close();
		return flags;
	}
}
