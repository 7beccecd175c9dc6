/*
 * Drives the app through AndroidHost, which taps visible texts or "#id" views and reports the
 * texts, toasts and unhandled intents on screen. The app talks to a local test server that is
 * reset before each test. Each test opens a demo session and then goes through album, comment,
 * booklet, artist, discography, similar-artist or track screens. It checks the action bar title,
 * adapter contents, toasts, the playing list, files on the device and what the server stored.
 * Helpers at the end read the title and subtitle, the current list fragment, toast lines, the
 * order of texts and raw server responses.
 */
package com.zalnorex.qobuz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.actionbarsherlock.app.ActionBar;
import com.zalnorex.qobuz.adapters.AlbumDetailsAdapter;
import com.zalnorex.qobuz.data.entities.Album;
import com.zalnorex.qobuz.data.entities.EntityCache;
import com.zalnorex.qobuz.fragments.AbstractListFragment;
import com.zalnorex.qobuz.player.PlayingList;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz2.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apphost.AndroidHost;

/**
 * Album details, comments, booklet, artist details, discography,
 * similar artists and track information.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogueJobsTest {

	/**
	 * Base address of the test server; get() appends a path to read back what the server stored,
	 * such as a posted comment.
	 */
	private static final String SERVER = "http://localhost:8089";

	@Before
	public void resetServer() throws IOException {
		// Runs before every test, so comments, favourites or imports changed by one test do not
		// show up in the next.
		Sessions.post("/debug/reset");
	}

	// ////////////////////////////// album details //////////////////////////////

	@Test
	public void albumPageShowsHeaderTracksSameArtistAndSimilarAlbums() {
		AndroidHost host = Sessions.demo();
		host.tap("Live at the Lantern");
		assertEquals("Album / Live at the Lantern", title(host));
		assertTrue(host.texts().containsAll(Arrays.asList("THE VELVET FOXES", "1 disc, 6 tracks", "Intro", "Paper Crowns (Live)")));
		// The album page is the list fragment in the stack container; its adapter answers by
		// category and by position within that category.
		AlbumDetailsAdapter adapter = (AlbumDetailsAdapter) screen(host).getListAdapter();
		// Same artist, newest first and without this album; similar: best-sellers of its genre.
		assertEquals("vf0004", adapter.getContextualAlbumId(adapter.CATEGORY_RELATED, 0));
		assertEquals("vf0003", adapter.getContextualAlbumId(adapter.CATEGORY_FEATURED, 0));
		// find returns null for text that is not on screen, so this asserts that the same-artist
		// album is visible.
		assertNotNull(host.find("Fox Tales"));
	}

	@Test
	public void albumActionsReachTheirJobs() {
		AndroidHost host = Sessions.demo();
		Context context = host.currentActivity().getApplicationContext();
		host.tap("Live at the Lantern");
		host.tap("Play");
		// Play starts the album at its first track, 200017.
		assertEquals(200017L, PlayingList.getInstance(context).getCurrentTrack().mTrackId.longValue());
		host.tap("Queue");
		assertToast(host, "Album added to the playing list");
		// 12 is the six tracks Play put in the list plus the same six appended by Queue.
		assertEquals(12, PlayingList.getInstance(context).size());
		host.tap("Playlist");
		assertTrue(host.texts().containsAll(Arrays.asList("Choose a playlist", "Road Trip")));
		// Closes the playlist chooser so that the share button is on screen again.
		host.back();
		host.tap("#button_share");
		assertTrue(host.texts().contains("Other applications"));
		host.back();
		host.tap("#button_add_to_favorite");
		assertToast(host, "Album added to your favourites");
		host.tap("#button_import");
		// Dropping the cached entity makes Album.get load the album again, so the import state
		// comes from what the import wrote rather than from the object the screen holds.
		EntityCache.removeFromCache(Album.class, "vf0005");
		// Any state other than NOT_IMPORTED passes, because the import may still be running.
		assertTrue(Album.get(context, "vf0005").getImportState() != QobuzUtils.ImportState.NOT_IMPORTED);
		host.tap("SUMMARY");
		host.tap("#button_view_artist");
		assertEquals("Artist / The Velvet Foxes", title(host));
	}

	@Test
	public void albumLinkWithATrackPlaysFromThatTrack() {
		AndroidHost host = Sessions.demo();
		// The pt parameter names the track that playback starts from.
		host.sendIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("qobuzapp://album/vf0005?pt=200018")));
		assertEquals("Album / Live at the Lantern", title(host));
		assertEquals(200018L, PlayingList.getInstance(host.currentActivity()).getCurrentTrack().mTrackId.longValue());
	}

	@Test
	public void albumTheServerDoesNotKnowIsLeftAndForgotten() {
		AndroidHost host = Sessions.demo();
		host.sendIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("qobuzapp://album/zz0000")));
		// A link to an album the server does not know leaves the user on Discover.
		assertEquals("Discover", title(host));
		// Album.get returns null, so nothing was stored for the unknown id.
		assertNull(Album.get(host.currentActivity(), "zz0000"));
	}

	@Test
	public void artistWithOneAlbumHasNoSameArtistSection() {
		AndroidHost host = Sessions.demo();
		host.sendIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("qobuzapp://album/je0001")));
		AlbumDetailsAdapter adapter = (AlbumDetailsAdapter) screen(host).getListAdapter();
		// Categories are numbered one after another; with no same-artist section, FEATURED comes
		// directly after DETAILS.
		assertEquals(adapter.CATEGORY_DETAILS + 1, adapter.CATEGORY_FEATURED);
		assertNotNull(host.find("FEATURED"));
		assertNull(host.find("RELATED ALBUMS"));
	}

	@Test
	public void pagesComeBackWithTheirCommentsAndSimilarArtists() {
		AndroidHost host = Sessions.demo();
		host.tap("Live at the Lantern");
		host.tap("SUMMARY");
		host.tap("#button_view_artist");
		host.tap("View all albums");
		// Going back from the discography must restore the artist page together with its similar
		// artists.
		host.back();
		assertNotNull(host.find("Pulse Theory"));
		host.back();
		// A second back returns to the album page, which must still show its comments.
		assertEquals("Album / Live at the Lantern", title(host));
		assertNotNull(host.find("Wish it were longer."));
	}

	// ////////////////////////////// comments //////////////////////////////

	@Test
	public void moreCommentsArePagedInAndACommentIsPosted() throws IOException {
		AndroidHost host = Sessions.demo();
		host.tap("Live at the Lantern");
		assertNotNull(host.find("Wish it were longer."));
		assertNull(host.find("The best live record of the year."));
		// Paging loads the remaining comments; once all are loaded, the link goes away.
		host.tap("View more comments");
		assertNotNull(host.find("The best live record of the year."));
		assertNull(host.find("View more comments"));

		// An empty comment is answered with a notice whose OK opens the comment field again.
		host.tap("Write a comment");
		// OK on an empty field brings up the notice instead of sending anything.
		host.tap("OK");
		assertTrue(host.texts().contains("Your comment is empty."));
		host.tap("OK");
		host.type("", "Loved every minute");
		host.tap("OK");
		assertToast(host, "Your comment has been sent");
		assertNotNull(host.find("Loved every minute"));
		// Reading the comments from the server proves that the comment was stored there, not only
		// drawn on screen.
		assertTrue(get("/comment/get?commentable_id=vf0005&commentable_type=album&limit=10").contains("Loved every minute"));
	}

	// ////////////////////////////// booklet //////////////////////////////

	@Test
	public void bookletIsDownloadedThenOpenedOrAReaderOffered() throws IOException {
		AndroidHost host = Sessions.demo();
		host.tap("Blue Hour");
		host.tap("Booklet");
		assertToast(host, "Booklet download started");
		// The booklet is saved in the app's external "booklets" folder, under the album title.
		File booklet = new File(host.currentActivity().getExternalFilesDir("booklets"), "Blue Hour.pdf");
		// ISO_8859_1 maps each byte to one character, so the "%PDF" header check works whatever
		// binary data follows it.
		assertTrue(new String(Files.readAllBytes(booklet.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));

		// No PDF viewer on this device: the app offers a reader from the store.
		host.tap("Booklet");
		// The second tap shows a notice instead of the download toast.
		assertTrue(host.texts().contains("No PDF reader"));
		host.tap("OK");
		// host.screen() lists intents that no app on the device handles; the OK button asks for a
		// store page.
		assertTrue(host.screen().contains("no app on this device handles android.intent.action.VIEW "
				+ "http://play.google.com/store/apps/details?id=com.adobe.reader"));
	}

	@Test
	public void offlineAlbumPageRefusesCommentAndBooklet() {
		AndroidHost host = Sessions.demo();
		// Opens Blue Hour once while online and goes back, before offline mode is switched on; the
		// offline visit is then expected to still show the page title.
		host.tap("Blue Hour");
		host.back();
		QobuzPreferences.getInstance(host.currentActivity()).setOfflineMode(true);
		host.tap("Blue Hour");
		assertEquals("Album / Blue Hour", title(host));
		host.tap("Write a comment");
		assertToast(host, "Not available in offline mode");
		host.tap("Booklet");
		assertToast(host, "The booklet cannot be downloaded");
		// Offline mode is switched off again at the end of the test.
		QobuzPreferences.getInstance(host.currentActivity()).setOfflineMode(false);
	}

	// ////////////////////////////// artist, discography, similar artists //////////////////////////////

	@Test
	public void artistPageShowsBiographyAlbumsAndSimilarArtists() {
		AndroidHost host = Sessions.demo();
		host.sendIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("qobuzapp://artist/101")));
		assertEquals("Artist / The Velvet Foxes", title(host));
		host.tap("#button_add_to_favorite");
		// The toast reads "removed", so artist 101 is a favourite in the demo data and the button
		// toggles that state.
		assertToast(host, "Artist removed from your favourites");
		host.tap("#button_share");
		assertTrue(host.texts().contains("Other applications"));
		host.back();

		// The texts are joined because List.contains needs an exact item; joining lets a phrase
		// inside a longer text item match.
		assertTrue(String.join(" ", host.texts()).contains("known for loud guitars and warm harmonies."));
		// More expands the biography to show its start.
		host.tap("More");
		assertTrue(String.join(" ", host.texts()).contains("Formed far from the big cities"));
		assertNotNull(host.find("Fox Tales"));
		assertNotNull(host.find("Pulse Theory"));
	}

	@Test
	public void artistTheServerDoesNotKnowShowsTheConnectionMessage() {
		AndroidHost host = Sessions.demo();
		host.sendIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("qobuzapp://artist/999")));
		// An unknown artist gets the general connection message, not a page of its own.
		assertTrue(host.texts().containsAll(Arrays.asList("No connection", "Check your network connection and try again.")));
	}

	@Test
	public void discographySortsAndOpensAnAlbum() {
		AndroidHost host = Sessions.demo();
		host.sendIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("qobuzapp://artist/101")));
		host.tap("View all albums");
		assertEquals("The Velvet Foxes / Discography", title(host));
		// In the default order, First Light is shown before Fox Tales.
		assertShownInOrder(host, "First Light", "Fox Tales");
		assertNotNull(host.find("Static Hearts"));
		// Swiping down from the first album brings the sort options into view.
		host.swipe("down", "First Light");
		host.tap("Date");
		// After sorting by date, Live at the Lantern comes before Fox Tales.
		assertShownInOrder(host, "Live at the Lantern", "Fox Tales");
		host.tap("Second Nature");
		assertEquals("Album / Second Nature", title(host));
	}

	@Test
	public void similarArtistsOpenAnArtistThenItsAlbum() {
		AndroidHost host = Sessions.demo();
		host.sendIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("qobuzapp://artist/101")));
		host.tap("View all similar artists");
		assertEquals("The Velvet Foxes / Similar artists", title(host));
		assertTrue(host.texts().containsAll(Arrays.asList("Sable Coast", "Pulse Theory", "Mira Castell")));
		host.tap("Pulse Theory");
		assertEquals("Artist / Pulse Theory", title(host));
		// Two albums fit the page: no link to the whole discography.
		assertNull(host.find("View all albums"));
		host.tap("Circuit Dreams");
		assertEquals("Album / Circuit Dreams", title(host));
		// Two backs leave the album and then the artist, and the similar-artists list must still
		// be filled.
		host.back();
		host.back();
		assertTrue(host.texts().containsAll(Arrays.asList("Sable Coast", "Pulse Theory", "Mira Castell")));
	}

	// ////////////////////////////// track information //////////////////////////////

	@Test
	public void trackInformationShowsNumberTitleDurationAndPerformers() {
		AndroidHost host = Sessions.demo();
		host.tap("Live at the Lantern");
		host.longPress("Paper Crowns (Live)");
		host.tap("More information");
		// The track number and title form one text; the duration is mm:ss; performers appear as
		// "name, role".
		assertTrue(host.texts().containsAll(Arrays.asList("2 Paper Crowns (Live)", "01:15", "The Velvet Foxes, MainArtist")));
	}

	// ////////////////////////////// helpers //////////////////////////////

	private static String title(AndroidHost host) {
		// The title helper expects MainActivity to be in front; the cast fails on any other
		// screen.
		ActionBar actionBar = ((MainActivity) host.currentActivity()).getSupportActionBar();
		// With no subtitle, only the title is returned, for example "Discover".
		return actionBar.getTitle() + (actionBar.getSubtitle() == null ? "" : " / " + actionBar.getSubtitle());
	}

	private static AbstractListFragment screen(AndroidHost host) {
		// The cast fails if the fragment on top of the stack is not a list fragment.
		return (AbstractListFragment) ((MainActivity) host.currentActivity()).getSupportFragmentManager()
				.findFragmentById(R.id.fragment_container_stack);
	}

	private static void assertToast(AndroidHost host, String text) {
		String screen = host.screen();
		// Toasts appear in the screen dump as "toast: text" lines. The trailing newline keeps a
		// shorter text from matching the start of a longer toast, and on failure the whole dump is
		// shown.
		assertTrue(screen, screen.contains("toast: " + text + "\n"));
	}

	private static void assertShownInOrder(AndroidHost host, String first, String second) {
		List<String> texts = host.texts();
		// contains(first) is needed because indexOf returns -1 for a missing text; a missing
		// second text also gives -1 and fails the comparison.
		assertTrue(texts.toString(), texts.contains(first) && texts.indexOf(first) < texts.indexOf(second));
	}

	private static String get(String path) throws IOException {
		InputStream in = new URL(SERVER + path).openStream();
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			// The stream is closed even when reading fails.
			in.close();
		}
	}
}
