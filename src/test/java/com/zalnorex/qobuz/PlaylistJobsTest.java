/*
 * Tests the playlist features end to end under Robolectric. Each test signs in through
 * Sessions.demo, drives the UI with AndroidHost taps, menus and deep-link intents, and then checks
 * both what the screen shows and what the server stores. resetServer runs before every test, so
 * playlists created, reordered or deleted by one test do not carry into the next. Server state is
 * read back through api, which sends the signed-in user's auth token; serverPlaylistNames,
 * playlistId and serverTrackIds parse its JSON. The fragment helpers cast whatever sits in the
 * stack container, so each must be called only while the expected screen is on top.
 */
package com.zalnorex.qobuz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mobeta.android.dslv.DragSortListView;
import com.zalnorex.qobuz.fragments.PlayListTracksEditFragment;
import com.zalnorex.qobuz.fragments.PlaylistTracksFragment;
import com.zalnorex.qobuz.fragments.PlaylistsFragment;
import com.zalnorex.qobuz.player.PlayerService;
import com.zalnorex.qobuz.player.PlayingList;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz.web.requests.DeleteTracksToPlaylistRequest;
import com.zalnorex.qobuz.web.requests.UpdateTracksPositionRequest;
import com.zalnorex.qobuz2.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apphost.AndroidHost;

/**
 * The playlist jobs: my playlists and a new one, a playlist's page, editing it,
 * adding tracks to a playlist, deleting, subscribing and unsubscribing.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {

	/**
	 * Base URL that api puts before each path and query.
	 */
	private static final String SERVER = "http://localhost:8089";

	@Before
	public void resetServer() throws IOException {
		// Sessions.post starts the server if it is not running and fails the test unless the reset
		// answers 200.
		Sessions.post("/debug/reset");
	}

	// ////////////////////////////// my playlists //////////////////////////////

	@Test
	public void myPlaylistsListOwnAndSubscribedOnesAndANewOneIsCreatedByName() throws IOException {
		// The list holds the user's own playlists and the subscribed one, while the unsubscribed
		// 7011, "Classical Essentials", stays out until another test subscribes to it.
		AndroidHost host = playlists();
		List<String> texts = host.texts();
		assertTrue(texts.containsAll(Arrays.asList("Road Trip", "Late Night", "Editor's Jazz Selection",
				"6 tracks, 5 min, by editor")));
		assertFalse(texts.contains("Classical Essentials"));

		host.menu();
		host.tap("New playlist");
		host.tap("OK");
		// Confirming with an empty name does not create anything; it only shows the validation
		// message.
		assertTrue(host.texts().contains("Please enter a name"));
		host.tap("OK");
		host.type("", "Morning");
		host.tap("OK");
		assertTrue(host.screen().contains("toast: Playlist Morning created"));
		assertTrue(host.texts().contains("Morning"));
		// The new playlist is checked on the server as well as in the list, so a row added only
		// locally would fail.
		assertTrue(serverPlaylistNames(host).contains("Morning"));
	}

	// ////////////////////////////// a playlist's page //////////////////////////////

	@Test
	public void playlistPageShowsItsTracksPlaysFromARowAndFromALink() {
		AndroidHost host = playlists();
		host.tap("Road Trip");
		// details casts the top fragment, which fails if the tap opened a different screen.
		assertEquals(7001L, details(host).getPlaylistId().longValue());
		assertEquals(Arrays.asList("Static Hearts", "Paper Crowns", "Low Tide", "Circuit Dreams", "Running Fox"), rowTitles(host));
		assertTrue(host.find("#button_delete").isShown());
		// find returns null for a view that is not present, so the own playlist offers delete and
		// no Unsubscribe.
		assertNull(host.find("Unsubscribe"));

		host.tap("Low Tide");
		// Low Tide is the third row of 7001, whose server order starts 200008, 200002, 200053, so
		// its track id is 200053.
		assertEquals(200053L, currentTrackId(host));
		assertTrue(host.getService(PlayerService.class).isPlaying());

		// A link's track is its entry in the playlist: 900012 is the third entry, track 200028.
		link(host, "qobuzapp://playlist/7010?pt=900012");
		assertEquals(7010L, details(host).getPlaylistId().longValue());
		assertEquals(200028L, currentTrackId(host));
		assertTrue(host.find("Unsubscribe").isShown());
		assertNull(host.find("#button_delete"));
		// An entry the playlist doesn't hold plays nothing.
		link(host, "qobuzapp://playlist/7011?pt=900001");
		assertEquals(7011L, details(host).getPlaylistId().longValue());
		// The current track is still the 200028 started by the previous link, so this link started
		// nothing.
		assertEquals(200028L, currentTrackId(host));
	}

	// ////////////////////////////// editing a playlist //////////////////////////////

	@Test
	public void editedOrderAndRemovalAreSavedAndLeavingWithoutSavingDiscards() throws IOException {
		AndroidHost host = playlists();
		host.tap("Road Trip");
		host.menu();
		host.tap("Edit");
		// The user drags the first row below the third one, then removes the last one.
		DragSortListView list = editList(host);
		// Worked example: the rows [Static Hearts, Paper Crowns, Low Tide, Circuit Dreams, Running
		// Fox] become [Paper Crowns, Low Tide, Static Hearts, Circuit Dreams, Running Fox];
		// removeItem(4) then drops Running Fox, leaving ids 200002, 200053, 200008, 200046.
		list.moveItem(0, 2);
		list.removeItem(4);
		host.waitMs(500);
		host.tap("Save");
		// The save runs off the test thread, so the test waits before reading the server.
		host.waitMs(1000);
		assertEquals(Arrays.asList(200002L, 200053L, 200008L, 200046L), serverTrackIds(host, 7001));
		// Both requests end once handled: no thread is left waiting in one of them.
		assertFalse(running(DeleteTracksToPlaylistRequest.class));
		assertFalse(running(UpdateTracksPositionRequest.class));

		// After the restart the page is reopened through the drawer, so the order shown comes from
		// the saved data and not from the previous screen.
		host.restart();
		host.drawer();
		host.tap("Playlists");
		host.tap("Road Trip");
		assertEquals(Arrays.asList("Paper Crowns", "Low Tide", "Static Hearts", "Circuit Dreams"), rowTitles(host));

		host.menu();
		host.tap("Edit");
		editList(host).moveItem(3, 0);
		// This reorder and removal are never saved: leaving with back must restore the last saved
		// order on screen and leave the server unchanged.
		editList(host).removeItem(1);
		host.waitMs(500);
		host.back();
		assertEquals(PlaylistTracksFragment.class, stack(host).getClass());
		assertEquals(Arrays.asList("Paper Crowns", "Low Tide", "Static Hearts", "Circuit Dreams"), rowTitles(host));
		assertEquals(Arrays.asList(200002L, 200053L, 200008L, 200046L), serverTrackIds(host, 7001));

		// A second save, on the pool threads that ran the first one, is handled as well.
		host.menu();
		host.tap("Edit");
		editList(host).removeItem(0);
		host.waitMs(500);
		host.screen();
		host.tap("Save");
		host.waitMs(1000);
		String screen = host.screen();
		// The screen text is the assertion message, so a failure shows what was actually
		// displayed.
		assertTrue(screen, screen.contains("toast: Tracks removed from the playlist"));
		assertTrue(screen, screen.contains("toast: Playlist order saved"));
	}

	// ////////////////////////////// adding to a playlist //////////////////////////////

	@Test
	public void anAlbumGoesToAPlaylistAndATrackToANewOne() throws IOException {
		AndroidHost host = Sessions.demo();
		host.tap("Live at the Lantern");
		host.tap("Playlist");
		assertTrue(host.texts().contains("Choose a playlist"));
		host.tap("Road Trip");
		assertTrue(host.screen().contains("toast: Track added to Road Trip"));
		// The album's tracks, 200016 to 200022 in album order, are appended after the four tracks
		// already in 7001.
		assertEquals(Arrays.asList(200008L, 200002L, 200053L, 200046L, 200016L, 200017L, 200018L, 200019L, 200020L,
				200021L, 200022L), serverTrackIds(host, 7001));

		host.longPress("Paper Crowns (Live)");
		host.tap("Add to a playlist");
		host.tap("New playlist");
		host.type("", "Live picks");
		host.tap("OK");
		assertTrue(host.screen().contains("toast: Playlist Live picks created"));
		// playlistId finds the new playlist's id by name; it holds only the long-pressed track
		// 200018.
		assertEquals(Arrays.asList(200018L), serverTrackIds(host, playlistId(host, "Live picks")));
	}

	// ////////////////////////////// delete, subscribe, unsubscribe //////////////////////////////

	@Test
	public void ownPlaylistIsDeletedAndOthersAreSubscribedAndUnsubscribed() throws IOException {
		AndroidHost host = playlists();
		host.longPress("Editor's Jazz Selection");
		host.tap("Unsubscribe");
		assertTrue(host.screen().contains("toast: Unsubscribed from Editor's Jazz Selection"));
		assertFalse(host.texts().contains("Editor's Jazz Selection"));
		// Unsubscribing removes the playlist both from the list and from the user's playlists on
		// the server.
		assertFalse(serverPlaylistNames(host).contains("Editor's Jazz Selection"));

		// The link opens 7011, which the user does not follow, so its page offers Subscribe.
		link(host, "qobuzapp://playlist/7011");
		host.tap("Subscribe");
		assertTrue(host.screen().contains("toast: Subscribed to Classical Essentials"));
		assertTrue(host.find("Unsubscribe").isShown());
		assertTrue(serverPlaylistNames(host).contains("Classical Essentials"));
		host.back();
		// Going back shows the playlists list again, and it now includes the newly subscribed
		// playlist.
		assertTrue(host.texts().contains("Classical Essentials"));

		host.tap("Late Night");
		host.tap("Delete");
		assertTrue(host.texts().contains("Delete this playlist?"));
		host.tap("OK");
		assertTrue(host.screen().contains("toast: This playlist has been deleted"));
		// After deleting from its own page, the app returns to the playlists list.
		assertEquals(PlaylistsFragment.class, stack(host).getClass());
		assertFalse(host.texts().contains("Late Night"));
		assertFalse(serverPlaylistNames(host).contains("Late Night"));
	}

	// ////////////////////////////// rules the jobs rest on //////////////////////////////

	@Test
	public void aPlaylistWithTracksIsDeletedOnlyAfterConfirmingAnEmptyOneAtOnce() throws IOException {
		AndroidHost host = playlists();
		host.longPress("Road Trip");
		host.tap("Delete");
		// Road Trip has tracks, so Delete asks for confirmation, and Cancel must keep the playlist
		// both locally and on the server.
		host.tap("Cancel");
		assertTrue(host.texts().contains("Road Trip"));
		assertTrue(serverPlaylistNames(host).contains("Road Trip"));

		host.menu();
		host.tap("New playlist");
		host.type("", "Morning");
		host.tap("OK");
		host.tap("Morning");
		assertFalse(host.find("#button_play").isEnabled());
		// The new playlist is empty, so play and add-to-queue are disabled.
		assertFalse(host.find("#button_add_to_queue").isEnabled());
		host.back();
		host.longPress("Morning");
		host.tap("Delete");
		// An empty playlist is deleted without a confirmation dialog; the toast follows the Delete
		// tap directly.
		assertTrue(host.screen().contains("toast: Playlist deleted"));
		assertFalse(host.texts().contains("Morning"));
		assertFalse(serverPlaylistNames(host).contains("Morning"));
	}

	@Test
	public void onlyOwnOrCollaborativePlaylistsCanBeEditedOrTakeTracks() {
		AndroidHost host = Sessions.demo();
		host.tap("Live at the Lantern");
		host.tap("Playlist");
		// In the playlist chooser, a row the user cannot add to shows its view_disabled overlay;
		// rowOf climbs from the title to the row that holds it.
		assertEquals(View.VISIBLE, rowOf(host.find("Editor's Jazz Selection")).findViewById(R.id.view_disabled).getVisibility());
		assertEquals(View.INVISIBLE, rowOf(host.find("Road Trip")).findViewById(R.id.view_disabled).getVisibility());
		host.tap("Cancel");

		link(host, "qobuzapp://playlist/7010");
		// 7010 is followed but not owned, so its menu has no Edit; 7011 is not the user's either,
		// yet it offers Edit.
		assertFalse(menuTitles(host).contains("Edit"));
		link(host, "qobuzapp://playlist/7011");
		assertTrue(menuTitles(host).contains("Edit"));
		link(host, "qobuzapp://playlist/7001");
		assertTrue(menuTitles(host).contains("Edit"));
	}

	@Test
	public void anAlbumWithoutStoredTracksIsFetchedBeforeThePlaylistIsChosen() throws IOException {
		AndroidHost host = Sessions.demo();
		host.longPress("Low Tide");
		host.tap("Add to a playlist");
		assertTrue(host.texts().contains("Choose a playlist"));
		// The album's tracks are appended to 7002 on the server, which shows they were fetched
		// before the playlist was picked.
		host.tap("Late Night");
		assertEquals(Arrays.asList(200023L, 200030L, 200031L, 200043L, 200053L, 200054L, 200055L, 200056L),
				serverTrackIds(host, 7002));
	}

	@Test
	public void aPlaylistDeletedElsewhereLeavesTheListWhenOpened() throws IOException {
		AndroidHost host = playlists();
		// The playlist is deleted through the API behind the app's back; api returns null on a
		// non-200 answer, so non-null means the delete succeeded.
		assertTrue(api(host, "/playlist/delete?playlist_id=7002") != null);
		host.tap("Late Night");
		host.back();
		// Opening the deleted playlist makes the app drop it, so it is gone from the list after
		// going back, while other playlists stay.
		assertFalse(host.texts().contains("Late Night"));
		assertTrue(host.texts().contains("Road Trip"));
	}

	@Test
	public void playlistsSeenFirstInUniverseStillListAsMine() {
		AndroidHost host = Sessions.demo();
		host.drawer();
		host.tap("Universe");
		host.drawer();
		host.tap("Playlists");
		// Visiting Universe first must not change which playlists the Playlists screen lists as
		// the user's.
		assertTrue(host.texts().containsAll(Arrays.asList("Road Trip", "Late Night", "Editor's Jazz Selection")));
	}

	// ////////////////////////////// helpers //////////////////////////////

	/** Signed in as demo, on the Playlists screen. */
	private static AndroidHost playlists() {
		AndroidHost host = Sessions.demo();
		host.drawer();
		host.tap("Playlists");
		return host;
	}

	private static void link(AndroidHost host, String uri) {
		// Sends the same ACTION_VIEW intent a tapped link would, then waits a second for the page
		// to load and any playback to start.
		host.sendIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		host.waitMs(1000);
	}

	private static Fragment stack(AndroidHost host) {
		// The fragment in the stack container is the screen opened last; details and editList cast
		// it, and the cast fails if another screen is on top.
		return ((MainActivity) host.currentActivity()).getSupportFragmentManager().findFragmentById(R.id.fragment_container_stack);
	}

	private static PlaylistTracksFragment details(AndroidHost host) {
		return (PlaylistTracksFragment) stack(host);
	}

	private static DragSortListView editList(AndroidHost host) {
		return (DragSortListView) ((PlayListTracksEditFragment) stack(host)).getListView();
	}

	/** Whether a thread is still inside a method of this class. */
	private static boolean running(Class<?> request) {
		// Scans every live thread's stack frames; one frame of the class anywhere makes this
		// return true.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().equals(request.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	private static List<String> menuTitles(AndroidHost host) {
		// host.menu opens the options menu; hidden items are skipped, so an Edit item that exists
		// but is not visible does not count.
		Menu menu = host.menu();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) {
				titles.add(menu.getItem(i).getTitle().toString());
			}
		}
		return titles;
	}

	/** The list row holding this view. */
	private static View rowOf(View view) {
		// Walks up the parents until the parent is an AdapterView, so the view passed in must sit
		// inside a list or grid row.
		while (!(view.getParent() instanceof AdapterView)) {
			view = (View) view.getParent();
		}
		return view;
	}

	private static long currentTrackId(AndroidHost host) {
		return PlayingList.getInstance(host.currentActivity()).getCurrentTrack().mTrackId.longValue();
	}

	/** The track titles of the shown list's rows, top down. */
	private static List<String> rowTitles(AndroidHost host) {
		// Only the row views currently laid out are read, so rows scrolled off screen are not
		// listed.
		ViewGroup list = (ViewGroup) ((PlaylistTracksFragment) stack(host)).getListView();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View title = list.getChildAt(i).findViewById(R.id.textView_track_title);
			titles.add(((TextView) title).getText().toString());
		}
		return titles;
	}

	/** The server's answer as the signed-in user, or null when it answers with an error. */
	private static JsonObject api(AndroidHost host, String pathAndQuery) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(SERVER + pathAndQuery).openConnection();
		// The request carries the app's stored auth token, so the server answers as the signed-in
		// user.
		c.setRequestProperty("X-User-Auth-Token", QobuzPreferences.getInstance(host.currentActivity()).getAuthToken());
		if (c.getResponseCode() != 200) {
			return null;
		}
		InputStream in = c.getInputStream();
		try {
			// The body is read as UTF-8 JSON, and the stream is closed even if parsing throws.
			return new JsonParser().parse(new InputStreamReader(in, "UTF-8")).getAsJsonObject();
		} finally {
			in.close();
		}
	}

	private static List<String> serverPlaylistNames(AndroidHost host) throws IOException {
		List<String> names = new ArrayList<String>();
		JsonObject answer = api(host, "/playlist/getUserPlaylists");
		// Reads playlists.items of the answer, keeping the server's order.
		for (JsonElement playlist : answer.getAsJsonObject("playlists").getAsJsonArray("items")) {
			names.add(playlist.getAsJsonObject().get("name").getAsString());
		}
		return names;
	}

	private static long playlistId(AndroidHost host, String name) throws IOException {
		JsonObject answer = api(host, "/playlist/getUserPlaylists");
		for (JsonElement playlist : answer.getAsJsonObject("playlists").getAsJsonArray("items")) {
			if (name.equals(playlist.getAsJsonObject().get("name").getAsString())) {
				return playlist.getAsJsonObject().get("id").getAsLong();
			}
		}
		// -1 means no playlist of that name was found.
		return -1;
	}

	/** The playlist's track ids on the server, in its order; null when it has no such playlist. */
	private static List<Long> serverTrackIds(AndroidHost host, long playlistId) throws IOException {
		JsonObject answer = api(host, "/playlist/get?extra=tracks&playlist_id=" + playlistId);
		if (answer == null) {
			// api returned null because the server answered with an error.
			return null;
		}
		List<Long> ids = new ArrayList<Long>();
		for (JsonElement track : answer.getAsJsonObject("tracks").getAsJsonArray("items")) {
			ids.add(track.getAsJsonObject().get("id").getAsLong());
		}
		return ids;
	}
}
