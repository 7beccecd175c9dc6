/*
 * Tests the app's data layer. Each test resets the server, then signs in as the demo user by
 * running LoginRequest directly. Later requests are run with executeBlocking, and their results
 * are read back through the entity helpers (Album, Playlist) or a content resolver query, as the
 * screens read them. The last test instead drives the search dialog through AndroidHost and checks
 * the suggestions the app's recent searches give.
 */
package com.zalnorex.qobuz.data.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.zalnorex.qobuz.Sessions;
import com.zalnorex.qobuz.data.entities.Album;
import com.zalnorex.qobuz.data.entities.Playlist;
import com.zalnorex.qobuz.data.entities.Track;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz.web.requests.CreateFavoritesRequest;
import com.zalnorex.qobuz.web.requests.DeleteFavoritesRequest;
import com.zalnorex.qobuz.web.requests.GetAlbumRequest;
import com.zalnorex.qobuz.web.requests.GetPlaylistRequest;
import com.zalnorex.qobuz.web.requests.GetUserFavoritesRequest;
import com.zalnorex.qobuz.web.requests.LoginRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apphost.AndroidHost;

/**
 * What the app stores through its requests, DatabaseOperationsHelper and QobuzProvider, read
 * back as its screens read it; and the recent searches that the search dialog suggests.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

	private final Application mApp = RuntimeEnvironment.getApplication();

	@Before
	public void signIn() throws IOException {
		Sessions.post("/debug/reset");
		// executeBlocking returns whether the request succeeded; this sign-in must pass, so each
		// test's requests run as the demo user.
		assertTrue(new LoginRequest(mApp, null, Sessions.DEMO, Sessions.DEMO_PASSWORD).executeBlocking(true));
	}

	@Test
	public void albumIsStoredWithItsTracksReadBackDiscByDisc() {
		assertTrue(new GetAlbumRequest(mApp, null, "ac0001").executeBlocking(true));

		Album album = Album.get(mApp, "ac0001");
		assertEquals("Symphony of Tides", album.title);
		assertEquals("Aurora Chamber Orchestra", album.getArtist(mApp).name);
		List<String> tracks = new ArrayList<String>();
		for (Track track : album.getTrackList(mApp)) {
			// Each label joins disc, track and title, so a single list comparison checks the
			// order, the split into two discs and the titles: disc 1 tracks 1 to 4, then disc 2
			// tracks 1 to 3.
			tracks.add(track.mediaNumber + "." + track.trackNumber + " " + track.title);
		}
		assertEquals(Arrays.asList("1.1 I. Allegro", "1.2 II. Adagio", "1.3 III. Scherzo", "1.4 IV. Finale",
				"2.1 I. Prelude", "2.2 II. Fugue", "2.3 III. Chorale"), tracks);
	}

	@Test
	public void favouritesAddedAndRemovedAreListedAfterTheNextSync() {
		// Adds vf0005 and removes mc0001 on the server; the local flags change only when the
		// favourites sync below reads them back.
		assertTrue(new CreateFavoritesRequest(mApp, null, "vf0005", null, null).executeBlocking(true));
		assertTrue(new DeleteFavoritesRequest(mApp, null, "mc0001", null, null).executeBlocking(true));
		long userId = QobuzPreferences.getInstance(mApp).getCurrentUserId();
		assertTrue(new GetUserFavoritesRequest(mApp, null, userId).executeBlocking(true));

		// As the favourite albums screen selects them.
		Cursor c = mApp.getContentResolver().query(QobuzContent.Album.CONTENT_URI, null,
				"(" + QobuzContent.Album.Columns.FLAGS.getName() + "&16)!=0", null, QobuzContent.Album.Columns.ID.getName());
		List<String> favourites = new ArrayList<String>();
		while (c.moveToNext()) {
			favourites.add(c.getString(c.getColumnIndexOrThrow(QobuzContent.Album.Columns.ID.getName())));
		}
		// The cursor is closed once the rows are read.
		c.close();
		assertEquals(Arrays.asList("vf0003", "vf0005"), favourites);
		assertTrue(Album.get(mApp, "vf0005").isFavorite());
	}

	@Test
	public void playlistKeepsTheServersTrackOrder() {
		assertTrue(new GetPlaylistRequest(mApp, null, true, 7001).executeBlocking(true));

		assertEquals("Road Trip", Playlist.get(mApp, 7001).name);
		// The expected order is the server's own, not sorted by id: 200008 comes before 200002.
		assertEquals(Arrays.asList(200008L, 200002L, 200053L, 200046L, 200016L),
				Playlist.get(mApp, 7001).getTrackIdList(mApp));
	}

	@Test
	public void aFailedPlaylistReadKeepsTheStoredTracks() throws IOException {
		assertTrue(new GetPlaylistRequest(mApp, null, true, 7001).executeBlocking(true));
		// After this call the server rejects the session, so the second read returns false; the
		// tracks stored by the first read must still be there.
		Sessions.post("/debug/expireTokens");
		assertFalse(new GetPlaylistRequest(mApp, null, true, 7001).executeBlocking(true));

		assertEquals(Arrays.asList(200008L, 200002L, 200053L, 200046L, 200016L),
				Playlist.get(mApp, 7001).getTrackIdList(mApp));
	}

	@Test
	public void searchesAreSuggestedNewestFirstEachOnce() {
		AndroidHost host = Sessions.demo();
		// The first search has no history, so no suggestion shows. The query is stored after the
		// suggestions are read, so "vel" then suggests "velvet". Searching "velvet" again keeps
		// one copy and moves it first, so "v" gives velvet, then vel.
		assertEquals(Arrays.<String>asList(), search(host, "velvet"));
		assertEquals(Arrays.asList("velvet"), search(host, "vel"));
		search(host, "velvet");
		assertEquals(Arrays.asList("velvet", "vel"), search(host, "v"));
	}

	private static List<String> search(AndroidHost host, String query) {
		// Submitting closes the dialog and starts the search activity, so each search opens it
		// again from the drawer.
		host.drawer();
		host.tap("Search");
		return host.search(query);
	}
}
