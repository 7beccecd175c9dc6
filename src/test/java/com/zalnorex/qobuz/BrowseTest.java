/*
 * Checks browsing end to end: the menu on phone and tablet layouts, deep links sent as VIEW
 * intents, Discover and Universe with their genre filter, the magazines and articles, and messages
 * the server attaches to its answers. Each test resets the server, usually starts from the demo
 * session with MainActivity shown and acts through AndroidHost. The assertions look at the
 * fragments in MainActivity's containers, the action bar title and subtitle, and the checked menu
 * entry. screen, checkedEntry, shows and rowOf turn those into values the assertions can compare.
 */
package com.zalnorex.qobuz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;

import com.zalnorex.qobuz.data.entities.Album;
import com.zalnorex.qobuz.data.entities.Track;
import com.zalnorex.qobuz.fragments.AlbumDetailsFragment;
import com.zalnorex.qobuz.fragments.ArticleFragment;
import com.zalnorex.qobuz.fragments.ArtistDetailsFragment;
import com.zalnorex.qobuz.fragments.DiscoverFragment;
import com.zalnorex.qobuz.fragments.FavoritesFragment;
import com.zalnorex.qobuz.fragments.HifiMagazineFragment;
import com.zalnorex.qobuz.fragments.LocalFragment;
import com.zalnorex.qobuz.fragments.MagazineFragment;
import com.zalnorex.qobuz.fragments.MenuFragment;
import com.zalnorex.qobuz.fragments.PlayerFragment;
import com.zalnorex.qobuz.fragments.PlaylistTracksFragment;
import com.zalnorex.qobuz.fragments.PlaylistsFragment;
import com.zalnorex.qobuz.fragments.PurchasesFragment;
import com.zalnorex.qobuz.fragments.SearchFragment;
import com.zalnorex.qobuz.fragments.UniverseFragment;
import com.zalnorex.qobuz.player.PlayerService;
import com.zalnorex.qobuz.player.PlayingList;
import com.zalnorex.qobuz.utils.Configuration;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz2.R;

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
import shared.ui.actionscontentview.ActionsContentView;

/**
 * Browsing: the menu (phone and tablet), deep links, Discover, Universe, the magazines, articles
 * and the server's messages to the user.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	@Before
	public void resetServer() throws IOException {
		// Runs before every test, so messages and other server state set through debug requests
		// don't reach later tests.
		Sessions.post("/debug/reset");
	}

	// ////////////////////////////// the menu //////////////////////////////

	@Test
	public void menuOpensEachEntryOnPhone() {
		AndroidHost host = Sessions.demo();
		MainActivity main = (MainActivity) host.currentActivity();
		assertFalse(Configuration.isDualPane(main));
		// Each row holds the menu text to tap, the fragment class expected in the stack container
		// and the menu id expected to be checked. The loop reopens the drawer for each entry and
		// also expects the action bar title to equal the entry text.
		Object[][] entries = { { "Universe", UniverseFragment.class, MenuFragment.QOBUZ_UNIVERSE },
				{ "Magazine", MagazineFragment.class, MenuFragment.MAGAZINE },
				{ "Hi-Fi magazine", HifiMagazineFragment.class, MenuFragment.HIFI_MAGAZINE },
				{ "Favourites", FavoritesFragment.class, MenuFragment.FAVORITES },
				{ "Playlists", PlaylistsFragment.class, MenuFragment.PLAYLISTS },
				{ "Purchases", PurchasesFragment.class, MenuFragment.PURCHASE },
				{ "Imported music", LocalFragment.class, MenuFragment.IMPORTED },
				{ "Discover", DiscoverFragment.class, MenuFragment.DISCOVER } };
		for (Object[] entry : entries) {
			host.drawer();
			host.tap((String) entry[0]);
			assertEquals(entry[1], screen(main, R.id.fragment_container_stack).getClass());
			assertEquals(entry[0], main.getSupportActionBar().getTitle());
			assertEquals(((Integer) entry[2]).longValue(), checkedEntry(main));
		}

		host.drawer();
		// Tapping DEMO opens Discover in the stack container; back then returns before the next
		// check.
		host.tap("DEMO");
		assertEquals(DiscoverFragment.class, screen(main, R.id.fragment_container_stack).getClass());
		host.back();

		host.drawer();
		host.tap("Playing list");
		// Playing list opens the player fragment and leaves the stack untouched, so the checked
		// entry stays Discover, the last entry tapped in the loop.
		assertTrue(((PlayerFragment) screen(main, R.id.fragment_player)).isOpen());
		assertEquals(MenuFragment.DISCOVER, checkedEntry(main));
		host.back();

		host.drawer();
		host.tap("Settings");
		// Settings opens its own activity; back must return to the same MainActivity instance with
		// Discover still checked.
		assertEquals(PreferencesActivity.class, host.currentActivity().getClass());
		host.back();
		assertEquals(main, host.currentActivity());
		assertEquals(MenuFragment.DISCOVER, checkedEntry(main));
	}

	@Test
	public void menuOnTabletIsASidePaneBesideTheDetails() {
		// The wide screen qualifiers are set before the session starts, so MainActivity is created
		// in dual-pane mode.
		RuntimeEnvironment.setQualifiers("w1024dp-h768dp");
		AndroidHost host = Sessions.demo();
		MainActivity main = (MainActivity) host.currentActivity();
		assertTrue(Configuration.isDualPane(main));
		ActionsContentView menu = (ActionsContentView) main.findViewById(R.id.menu_drawer);

		host.drawer();
		// On a tablet the menu is an ActionsContentView: the drawer call shows it and tapping an
		// entry hides it.
		assertTrue(menu.isActionsShown());
		host.tap("Universe");
		assertFalse(menu.isActionsShown());
		assertEquals(UniverseFragment.class, screen(main, R.id.fragment_container).getClass());
		assertEquals(MenuFragment.QOBUZ_UNIVERSE, checkedEntry(main));

		// A detail opens beside the entry's screen; the next entry clears it.
		host.tap("Blue Hour");
		// An entry's screen goes in fragment_container and a detail goes in
		// fragment_container_stack, so opening an album leaves Universe in place.
		assertEquals(UniverseFragment.class, screen(main, R.id.fragment_container).getClass());
		assertEquals(AlbumDetailsFragment.class, screen(main, R.id.fragment_container_stack).getClass());
		host.drawer();
		host.tap("Playlists");
		assertEquals(PlaylistsFragment.class, screen(main, R.id.fragment_container).getClass());
		assertNull(screen(main, R.id.fragment_container_stack));
		assertEquals(MenuFragment.PLAYLISTS, checkedEntry(main));

		// Favourites' artists tab opens its first artist beside the list.
		host.drawer();
		host.tap("Favourites");
		// The wait gives Favourites time to load and open its first artist in the stack container.
		host.waitMs(2000);
		assertEquals(FavoritesFragment.class, screen(main, R.id.fragment_container).getClass());
		assertEquals(ArtistDetailsFragment.class, screen(main, R.id.fragment_container_stack).getClass());
	}

	// ////////////////////////////// deep links //////////////////////////////

	@Test
	public void albumLinkOpensTheAlbumAndPlaysItsTrack() {
		AndroidHost host = Sessions.demo();
		// The path gives the album id and the pt parameter the track to start, so the album screen
		// opens for vf0005 and the player service plays track 200019.
		host.sendIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("qobuzapp://album/vf0005?pt=200019")));
		host.waitMs(2000);

		MainActivity main = (MainActivity) host.currentActivity();
		Fragment album = screen(main, R.id.fragment_container_stack);
		assertEquals(AlbumDetailsFragment.class, album.getClass());
		assertEquals("vf0005", album.getArguments().getString(AlbumDetailsFragment.ARG_ALBUM_ID));
		assertEquals(200019L, PlayingList.getInstance(main).getCurrentTrack().mTrackId.longValue());
		assertTrue(host.getService(PlayerService.class).isPlaying());
	}

	@Test
	public void eachLinkFormOpensItsScreen() {
		AndroidHost host = Sessions.demo();
		MainActivity main = (MainActivity) host.currentActivity();

		// link also asserts that MainActivity stays current, so each following check reads that
		// same activity's stack container.
		link(host, "http://www.musicstore.example/#!/artist/101");
		assertEquals(101L, screen(main, R.id.fragment_container_stack).getArguments().getLong(ArtistDetailsFragment.ARG_ARTIST_ID));
		link(host, "qobuzapp://article/nw001");
		Fragment article = screen(main, R.id.fragment_container_stack);
		assertEquals("nw001", ((ArticleFragment) article).getArticleId());
		// A playlist link's track is its entry in the playlist (PlaylistTracksFragment.checkForAutoPlay).
		link(host, "qobuzapp://playlist/7001?pt=900002");
		host.waitMs(1000);
		assertEquals(7001L, screen(main, R.id.fragment_container_stack).getArguments().getLong(PlaylistTracksFragment.ARG_PLAYLIST_ID));
		assertEquals(200002L, PlayingList.getInstance(main).getCurrentTrack().mTrackId.longValue());
		link(host, "qobuzapp://search/fox");
		assertEquals("fox", screen(main, R.id.fragment_container_stack).getArguments().getString(SearchFragment.ARG_QUERY));

		// This link opens Discover with genre 80 filtered, shown as the Jazz subtitle, and checks
		// Discover in the menu. The purchases and offline-library links likewise check their own
		// entries.
		link(host, "qobuzapp://featured/80");
		assertEquals(DiscoverFragment.class, screen(main, R.id.fragment_container_stack).getClass());
		assertEquals("Jazz", main.getSupportActionBar().getSubtitle());
		assertEquals(MenuFragment.DISCOVER, checkedEntry(main));
		link(host, "qobuzapp://purchases");
		assertEquals(PurchasesFragment.class, screen(main, R.id.fragment_container_stack).getClass());
		assertEquals(MenuFragment.PURCHASE, checkedEntry(main));
		link(host, "qobuzapp://offline-library");
		assertEquals(LocalFragment.class, screen(main, R.id.fragment_container_stack).getClass());
		assertEquals(MenuFragment.IMPORTED, checkedEntry(main));
	}

	@Test
	public void linkParametersImportAndALinkWithoutHostStartsTheApp() {
		AndroidHost host = Sessions.demo();
		// The dt and da parameters start imports of the linked track and album, each announced by
		// a toast. The three-second wait lets both finish before their import states are read.
		host.sendIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("qobuzapp://track/200001?dt=200001")));
		assertTrue(host.screen().contains("toast: Track import started"));
		host.sendIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("qobuzapp://album/vf0002?da=vf0002")));
		assertTrue(host.screen().contains("toast: Album import started"));
		host.waitMs(3000);
		assertEquals(QobuzUtils.ImportState.IMPORTED, Track.get(host.currentActivity(), 200001).getImportState(host.currentActivity()));
		assertEquals(QobuzUtils.ImportState.IMPORTED, Album.get(host.currentActivity(), "vf0002").getImportState());

		// A link with only the scheme and no host goes to SplashActivity instead of MainActivity.
		host.sendIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("qobuzapp://")));
		assertEquals(SplashActivity.class, host.currentActivity().getClass());
	}

	// ////////////////////////////// Discover, Universe //////////////////////////////

	@Test
	public void discoverShowsFourFeaturedRowsAndMorePages() {
		AndroidHost host = Sessions.demo();
		MainActivity main = (MainActivity) host.currentActivity();
		assertEquals(DiscoverFragment.class, screen(main, R.id.fragment_container_stack).getClass());
		// Every title in the discover_section_titles array must be findable on screen.
		for (String row : main.getResources().getStringArray(R.array.discover_section_titles)) {
			assertNotNull(row, host.find(row));
		}
		AdapterView<?> newReleases = rowOf(host.find("More albums"));
		// The row that holds the More albums cell grows from 11 to 13 items after that cell is
		// tapped.
		assertEquals(11, newReleases.getCount());
		host.tap("More albums");
		assertEquals(13, newReleases.getCount());

		// Tapping a cover opens AlbumDetailsFragment with that album's id as its argument.
		host.tap("Low Tide");
		Fragment album = screen(main, R.id.fragment_container_stack);
		assertEquals("sc0001", album.getArguments().getString(AlbumDetailsFragment.ARG_ALBUM_ID));
	}

	@Test
	public void discoverComesBackFromAnAlbumWithItsFourRowsOnce() {
		AndroidHost host = Sessions.demo();
		MainActivity main = (MainActivity) host.currentActivity();
		host.tap("Live at the Lantern");
		host.back();
		host.waitMs(1500);
		DiscoverFragment discover = (DiscoverFragment) screen(main, R.id.fragment_container_stack);
		// After coming back from an album, Discover's list must hold exactly four rows, and the
		// last row must still be found.
		assertEquals(4, discover.getListAdapter().getCount());
		assertNotNull(host.find("Press awards"));
	}

	@Test
	public void discoverGenreFilterIsKeptUnderItsMask() {
		AndroidHost host = Sessions.demo();
		MainActivity main = (MainActivity) host.currentActivity();
		host.menu();
		host.tap(main.getString(R.string.menu_filter));
		host.tap("Jazz");
		host.tap("OK");
		// The genre filter is read per mask: choosing Jazz in Discover fills the list under 8 and
		// leaves the one under 16 empty, while Universe's Classical filter further down lands
		// under 16.
		assertEquals(Arrays.asList(80L), QobuzUtils.getFilteredGenreIdList(main, 8));
		assertTrue(QobuzUtils.getFilteredGenreIdList(main, 16).isEmpty());
		assertEquals("Jazz", main.getSupportActionBar().getSubtitle());
		assertNotNull(host.find("Northern Keys"));
		// shows only looks inside the fragment's own view, so text in the mini player can't make
		// this check fail or pass.
		assertFalse(shows(screen(main, R.id.fragment_container_stack), "Live at the Lantern"));

		host.menu();
		host.tap(main.getString(R.string.menu_filter));
		// Choosing All genres clears the mask's list and removes the subtitle, with no OK tap
		// needed.
		host.tap("All genres");
		assertTrue(QobuzUtils.getFilteredGenreIdList(main, 8).isEmpty());
		assertNull(main.getSupportActionBar().getSubtitle());
	}

	@Test
	public void universeShowsTheFeaturedCatalogueOfTheChosenGenres() {
		AndroidHost host = Sessions.demo();
		MainActivity main = (MainActivity) host.currentActivity();
		host.drawer();
		host.tap("Universe");
		for (String row : new String[] { "Albums", "Artists", "Playlists", "Articles" }) {
			assertNotNull(row, host.find(row));
		}
		assertNotNull(host.find("Live at the Lantern"));

		host.menu();
		host.tap(main.getString(R.string.menu_filter));
		host.tap("Classical");
		host.tap("OK");
		assertEquals(Arrays.asList(10L), QobuzUtils.getFilteredGenreIdList(main, 16));
		assertFalse(shows(screen(main, R.id.fragment_container_stack), "Live at the Lantern"));
		// With Classical chosen, the Classical Essentials cell opens playlist 7011.
		host.tap("Classical Essentials");
		assertEquals(7011L, screen(main, R.id.fragment_container_stack).getArguments().getLong(PlaylistTracksFragment.ARG_PLAYLIST_ID));
	}

	// ////////////////////////////// the magazines, an article //////////////////////////////

	@Test
	public void magazineShowsEachRubricButHiFiWithItsLastArticles() {
		AndroidHost host = Sessions.demo();
		host.drawer();
		host.tap("Magazine");
		// Magazine lists each of its rubrics with their articles, but neither the Hi-Fi article
		// nor a More articles cell.
		for (String text : new String[] { "News", "The Velvet Foxes announce a tour", "Interviews",
				"Jonas Ekberg: winter and the piano", "Reviews", "Review: Circuit Dreams" }) {
			assertNotNull(text, host.find(text));
		}
		assertNull(host.find("Choosing your first DAC"));
		assertNull(host.find("More articles"));
	}

	@Test
	public void hifiMagazineShowsItsRubricAndMorePages() {
		AndroidHost host = Sessions.demo();
		host.drawer();
		host.tap("Hi-Fi magazine");
		assertNotNull(host.find("Choosing your first DAC"));
		assertNull(host.find("The Velvet Foxes announce a tour"));
		AdapterView<?> row = rowOf(host.find("More articles"));
		assertEquals(11, row.getCount());
		host.tap("More articles");
		// The count stays 11 while More articles disappears and a new article appears, so the last
		// page took the place of that cell.
		assertEquals(11, row.getCount());
		assertNull(host.find("More articles"));
		assertNotNull(host.find("A calm amplifier for small rooms"));
	}

	@Test
	public void articleShowsItsRelatedAlbums() {
		AndroidHost host = Sessions.demo();
		MainActivity main = (MainActivity) host.currentActivity();
		host.drawer();
		host.tap("Magazine");
		host.tap("Review: Symphony of Tides");
		assertEquals("Reviews", main.getSupportActionBar().getSubtitle());
		assertNotNull(host.find("A modern symphony that sounds like the sea. The second disc is a bonus."));
		// An album tapped in the article opens on top of it, and back returns to ArticleFragment.
		host.tap("Symphony of Tides");
		Fragment album = screen(main, R.id.fragment_container_stack);
		assertEquals("ac0001", album.getArguments().getString(AlbumDetailsFragment.ARG_ALBUM_ID));
		host.back();
		assertEquals(ArticleFragment.class, screen(main, R.id.fragment_container_stack).getClass());
	}

	// ////////////////////////////// server messages //////////////////////////////

	@Test
	public void serverNotificationShowsOncePerLifetime() throws IOException {
		AndroidHost host = Sessions.demo();
		host.screen();
		// The welcome message must show on the next screen loaded and not on the one after it.
		Sessions.post("/debug/message?id=welcome-2014");
		String welcome = "toast: Welcome! New lossless albums arrive every Friday.";
		host.drawer();
		host.tap("Magazine");
		assertTrue(host.screen().contains(welcome));
		host.drawer();
		host.tap("Hi-Fi magazine");
		assertFalse(host.screen().contains(welcome));

		// A message without lifetime shows with every answer.
		Sessions.post("/debug/message?id=busy");
		String busy = "toast: The service is busy: answers may be slow.";
		host.drawer();
		host.tap("Magazine");
		assertTrue(host.screen().contains(busy));
		host.drawer();
		host.tap("Hi-Fi magazine");
		assertTrue(host.screen().contains(busy));
	}

	@Test
	public void serverPromptUpdateAndErrorMessages() throws IOException {
		AndroidHost host = Sessions.demo();
		Sessions.post("/debug/message?id=survey");
		host.drawer();
		host.tap("Magazine");
		assertTrue(host.texts().contains("Tell us what you think of the app in our short survey."));
		// OK must close the survey prompt. The new-version prompt's OK sends a VIEW intent to the
		// store page. Back after the maintenance message must finish MainActivity.
		host.tap("OK");
		assertFalse(host.texts().contains("Tell us what you think of the app in our short survey."));

		Sessions.post("/debug/message?id=new-version");
		host.drawer();
		host.tap("Hi-Fi magazine");
		assertTrue(host.texts().contains("A new version of the app is available."));
		host.screen();
		host.tap("OK");
		assertTrue(host.screen().contains("android.intent.action.VIEW https://play.google.com/store/apps/details?id="));

		Sessions.post("/debug/message?id=maintenance");
		host.drawer();
		host.tap("Magazine");
		assertTrue(host.texts().contains("The service is under maintenance. Please come back later."));
		MainActivity main = (MainActivity) host.currentActivity();
		host.back();
		// The check accepts either state, because back may have already completed the activity's
		// teardown by the time it is read.
		assertTrue(main.isFinishing() || main.isDestroyed());
	}

	// ////////////////////////////// helpers //////////////////////////////

	private static void link(AndroidHost host, String uri) {
		// Each link is sent as a VIEW intent and must leave MainActivity as the current activity.
		host.sendIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		assertEquals(MainActivity.class, host.currentActivity().getClass());
	}

	/** Whether the user sees this text in the fragment (the mini player may show others). */
	private static boolean shows(Fragment fragment, String text) {
		// Collects every text under the fragment's view and reports whether this exact text is
		// among them.
		List<String> texts = new ArrayList<String>();
		AndroidHost.collectTexts(fragment.getView(), texts);
		return texts.contains(text);
	}

	private static Fragment screen(MainActivity main, int containerId) {
		// Returns the fragment now in the container, or null when it is empty, as the tablet's
		// stack container is after a new menu entry.
		return main.getSupportFragmentManager().findFragmentById(containerId);
	}

	private static android.widget.ListView menuList(MainActivity main) {
		return ((MenuFragment) screen(main, R.id.fragment_menu)).getListView();
	}

	/** The id of the menu entry shown checked. */
	private static long checkedEntry(MainActivity main) {
		android.widget.ListView list = menuList(main);
		// The checked position is mapped through the menu adapter to its item id, which is what
		// the MenuFragment constants are compared against.
		return list.getAdapter().getItemId(list.getCheckedItemPosition());
	}

	/** The horizontal list a cell is in. */
	private static AdapterView<?> rowOf(View cell) {
		View view = cell;
		// Climbs one parent at a time from the cell and returns the nearest AdapterView above it;
		// the cell itself is never returned.
		while (!(view.getParent() instanceof AdapterView)) {
			view = (View) view.getParent();
		}
		return (AdapterView<?>) view.getParent();
	}
}
