/*
 * Covers favourites and purchases through the menu screens against a test server. The server is
 * reset before each test, so a favourite changed by one test cannot carry into the next. Each test
 * starts a session and moves through the screens by tapping texts. It checks both what
 * Sessions.shown lists and the flags stored on the Artist, Album and Track entities. Adding or
 * removing a favourite is checked first by its toast, then by the favourites list once it syncs
 * again.
 */
package com.zalnorex.qobuz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zalnorex.qobuz.data.entities.Album;
import com.zalnorex.qobuz.data.entities.Artist;
import com.zalnorex.qobuz.data.entities.Track;
import com.zalnorex.qobuz.data.provider.DatabaseOperationsHelper;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.fragments.AlbumDetailsFragment;
import com.zalnorex.qobuz.fragments.ArtistDetailsFragment;
import com.zalnorex.qobuz.player.PlayingList;
import com.zalnorex.qobuz.utils.QobuzPreferences;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apphost.AndroidHost;

/**
 * My music: favourites, purchases, and adding or removing a favourite.
 */
@RunWith(RobolectricTestRunner.class)
public class MyMusicJobsTest {

	/**
	 * Runs before every test; without it, a favourite added or removed by one test would still be
	 * on the server for the next.
	 */
	@Before
	public void resetServer() throws IOException {
		Sessions.post("/debug/reset");
	}

	// ////////////////////////////// favourites //////////////////////////////

	@Test
	public void favouritesFillThreeTabsThatOpenOrPlay() {
		AndroidHost host = Sessions.demo();
		host.drawer();
		host.tap("Favourites");
		// The artists tab opens first and shows the demo user's favourite artists. The other tab
		// titles show alongside them.
		assertTrue(Sessions.shown(host).containsAll(Arrays.asList("ARTISTS", "ALBUMS", "TRACKS", "Mira Castell", "The Velvet Foxes")));
		Context context = host.currentActivity();
		assertTrue(Artist.get(context, 102L).isFavorite());
		assertTrue(Album.get(context, "mc0001").isFavorite());
		assertTrue(Track.get(context, 200046L).isFavorite());
		// The album that is only purchased, vf0005, must not be flagged as a favourite.
		assertFalse(Album.get(context, "vf0005").isFavorite());

		host.tap("Mira Castell");
		// Tapping an artist opens its details screen, whose arguments carry the artist id 102.
		assertEquals(102L, Sessions.screen(host).getArguments().getLong(ArtistDetailsFragment.ARG_ARTIST_ID));
		host.back();
		host.tap("Albums");
		host.tap("Blue Hour");
		assertEquals("mc0001", Sessions.screen(host).getArguments().getString(AlbumDetailsFragment.ARG_ALBUM_ID));
		host.back();
		host.tap("Tracks");
		host.tap("Circuit Dreams");
		// Tapping a favourite track plays it, so the playing list's current track becomes 200046.
		assertEquals(200046L, PlayingList.getInstance(context).getCurrentTrack().mTrackId.longValue());
	}

	@Test
	public void aFavouriteTheServerNoLongerHasLeavesTheListsAtTheNextSync() {
		AndroidHost host = Sessions.demo();
		host.tap("Circuit Dreams");
		// Marks album pt0001 as a favourite only in the local database. The server does not hold
		// that favourite, so the sync when the favourites open must drop it.
		DatabaseOperationsHelper.flagAlbums(host.currentActivity(), Album.FLAG_FAVORITE,
				QobuzContent.Album.Columns.ID.getName() + "=?", new Object[] { "pt0001" }, true);
		host.drawer();
		host.tap("Favourites");
		host.tap("Albums");
		List<String> shown = Sessions.shown(host);
		assertTrue(shown.toString(), shown.contains("Blue Hour") && !shown.contains("Circuit Dreams"));
		// The sync clears the stored flag as well, not just the row in the list.
		assertFalse(Album.get(host.currentActivity(), "pt0001").isFavorite());
	}

	// ////////////////////////////// purchases //////////////////////////////

	@Test
	public void purchasesFillThreeTabsForABuyer() {
		AndroidHost host = Sessions.demo();
		host.drawer();
		host.tap("Purchases");
		assertTrue(Sessions.shown(host).containsAll(Arrays.asList("Aurora Chamber Orchestra", "Jonas Ekberg Trio")));
		host.tap("Albums");
		assertTrue(Sessions.shown(host).containsAll(Arrays.asList("Live at the Lantern", "Symphony of Tides")));
		// The album's purchased flag is read from the local entity after the purchases have
		// synced.
		assertTrue(Album.get(host.currentActivity(), "vf0005").isPurchased());
		host.tap("Tracks");
		assertTrue(Sessions.shown(host).containsAll(Arrays.asList("Aurora", "Encore")));
		host.tap("Albums");
		host.tap("Symphony of Tides");
		assertEquals("ac0001", Sessions.screen(host).getArguments().getString(AlbumDetailsFragment.ARG_ALBUM_ID));
	}

	@Test
	public void purchasesAreEmptyForANewUser() {
		// A new account with no purchases gets the empty-state texts instead of lists.
		AndroidHost host = Sessions.signIn("newuser", "newuser1234");
		host.drawer();
		host.tap("Purchases");
		assertTrue(Sessions.shown(host).containsAll(Arrays.asList("No purchases", "Albums and tracks you buy show up here.")));
		host.tap("Albums");
		// The Albums tab shows the same empty text.
		assertTrue(Sessions.shown(host).contains("No purchases"));
	}

	// ////////////////////////////// add or remove a favourite //////////////////////////////

	@Test
	public void anAlbumFavouriteAddedThenRemovedShowsAfterTheNextSync() {
		AndroidHost host = Sessions.demo();
		host.tap("Circuit Dreams");
		// The same button toggles. This tap adds the album, and the tap on the album's screen
		// further down removes it.
		host.tap("#button_add_to_favorite");
		assertTrue(host.screen().contains("toast: Album added to your favourites"));
		host.drawer();
		host.tap("Favourites");
		host.tap("Albums");
		assertTrue(Sessions.shown(host).contains("Circuit Dreams"));

		host.tap("Circuit Dreams");
		host.tap("#button_add_to_favorite");
		assertTrue(host.screen().contains("toast: Album removed from your favourites"));
		// Back on the favourites, which sync again.
		host.back();
		// Going back syncs the favourites, so the album must be gone from the list and its local
		// flag cleared.
		assertFalse(Sessions.shown(host).toString(), Sessions.shown(host).contains("Circuit Dreams"));
		assertFalse(Album.get(host.currentActivity(), "pt0001").isFavorite());
	}

	@Test
	public void anArtistAndATrackBecomeFavouritesFromTheirScreenAndMenu() {
		AndroidHost host = Sessions.demo();
		host.tap("Circuit Dreams");
		// A long press on a track opens its menu, which holds the favourites entry.
		host.longPress("Low Voltage");
		host.tap("Add to favourites");
		assertTrue(host.screen().contains("toast: Track added to your favourites"));
		host.drawer();
		host.tap("#button_search");
		host.search("pulse");
		host.tap("Pulse Theory");
		host.tap("#button_add_to_favorite");
		assertTrue(host.screen().contains("toast: Artist added to your favourites"));

		host.drawer();
		host.tap("Favourites");
		assertTrue(Sessions.shown(host).contains("Pulse Theory"));
		host.tap("Tracks");
		assertTrue(Sessions.shown(host).contains("Low Voltage"));
	}

	@Test
	public void aFavouriteAskedForOfflineTellsWhyAndChangesNothing() {
		AndroidHost host = Sessions.demo();
		host.tap("Circuit Dreams");
		// Offline mode is switched on straight in the preferences while the album screen is still
		// open.
		QobuzPreferences.getInstance(host.currentActivity()).setOfflineMode(true);
		host.tap("#button_add_to_favorite");
		String screen = host.screen();
		assertTrue(screen, screen.contains("toast: Not available in offline mode"));
		// Offline mode is switched off again so the favourites can sync. Circuit Dreams still
		// missing then shows the refused tap changed nothing on the server.
		QobuzPreferences.getInstance(host.currentActivity()).setOfflineMode(false);
		host.drawer();
		host.tap("Favourites");
		host.tap("Albums");
		assertFalse(Sessions.shown(host).toString(), Sessions.shown(host).contains("Circuit Dreams"));
	}
}
