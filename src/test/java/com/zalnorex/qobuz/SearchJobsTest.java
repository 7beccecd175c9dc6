/*
 * Tests search and the my-music lists. search opens the search dialog from the drawer and returns
 * what host.search yields, which is empty for a first query and later holds the earlier query as a
 * suggestion. Results are checked through Sessions.screen and Sessions.shown, covering the result
 * groups, the paging of "more", server suggestions and the search history screen. The favourites
 * album list is then filtered by text and by genre, sorted by date and switched to a grid, and
 * purchases keep a separate genre mask.
 */
package com.zalnorex.qobuz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewParent;
import android.widget.GridView;

import com.zalnorex.qobuz.adapters.SearchAdapter;
import com.zalnorex.qobuz.fragments.AlbumDetailsFragment;
import com.zalnorex.qobuz.fragments.ArticleFragment;
import com.zalnorex.qobuz.fragments.ArtistDetailsFragment;
import com.zalnorex.qobuz.fragments.SearchFragment;
import com.zalnorex.qobuz.fragments.SearchHistoryFragment;
import com.zalnorex.qobuz.player.PlayingList;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apphost.AndroidHost;

/**
 * Search, search history, and the filter, sort and view mode of the my-music lists.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

	// ////////////////////////////// search //////////////////////////////

	@Test
	public void searchFromTheMenuGroupsResultsThatOpenAndPlay() {
		AndroidHost host = Sessions.demo();
		assertEquals(Collections.emptyList(), search(host, "velvet"));
		// The action bar title is the query in quotes.
		assertEquals("\"velvet\"", title(host));
		List<String> texts = Sessions.shown(host);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("1 artist", "5 albums", "First Light")));

		host.tap("The Velvet Foxes");
		// Each result opens its screen with the id in the fragment's arguments: artist 101, album
		// vf0001.
		assertEquals(101L, Sessions.screen(host).getArguments().getLong(ArtistDetailsFragment.ARG_ARTIST_ID));
		host.back();
		host.tap("First Light");
		assertEquals("vf0001", Sessions.screen(host).getArguments().getString(AlbumDetailsFragment.ARG_ALBUM_ID));
		host.back();
		host.tap("The Velvet Foxes announce a tour");
		assertEquals(ArticleFragment.class, Sessions.screen(host).getClass());
		host.back();
		host.tap("Opening Night");
		assertEquals(200001L, PlayingList.getInstance(host.currentActivity()).getCurrentTrack().mTrackId.longValue());

		// The query is kept: the search dialog suggests it for what is typed next.
		assertEquals(Arrays.asList("velvet"), search(host, "vel"));
	}

	@Test
	public void moreShowsEightRowsAStepThenLoadsTheNextPageOf48() {
		AndroidHost host = Sessions.demo();
		search(host, "e");
		SearchFragment results = (SearchFragment) Sessions.screen(host);
		SearchAdapter adapter = (SearchAdapter) results.getListAdapter();
		// The tracks group starts with eight rows.
		assertEquals(8, rows(adapter, adapter.trackId));
		for (int shown = 16; shown <= 56; shown += 8) {
			// Scrolls to the last track row so the group's more button is laid out and can be
			// tapped.
			results.getListView().setSelection(adapter.getCategoryFirstIndex(adapter.trackId)
					+ rows(adapter, adapter.trackId) - 1);
			host.settle();
			host.tap("#btn_more_track");
			// Each tap adds eight rows: 16, 24 and so on up to 56, which is six taps in all.
			assertEquals(shown, rows(adapter, adapter.trackId));
		}
		// The last rows come from the second page (offset 48).
		int last = adapter.getCategoryFirstIndex(adapter.trackId) + 55;
		// Index first + 55 is the 56th track row; rows 49 to 56 can only come from the page
		// fetched at offset 48.
		assertEquals(200056L, adapter.getTrackFromGlobalPosition(last).id);
		// Paging the tracks leaves the albums group at its initial eight rows.
		assertEquals(8, rows(adapter, adapter.albumId));
	}

	@Test
	public void aQueryWithNoResultShowsTheEmptyViewOrWhatTheServerSuggests() {
		AndroidHost host = Sessions.demo();
		search(host, "zzzz");
		List<String> texts = Sessions.shown(host);
		assertTrue(texts.toString(), texts.contains("No result for \"zzzz\""));

		search(host, "velvex");
		// "velvex" has no direct match, so the server's suggestion is shown; tapping it runs a
		// search for that text.
		assertTrue(Sessions.shown(host).contains("1 suggestion"));
		host.tap("The Velvet Foxes");
		assertEquals("\"The Velvet Foxes\"", title(host));
		assertTrue(Sessions.shown(host).contains("1 artist"));
	}

	// ////////////////////////////// search history //////////////////////////////

	@Test
	public void historyListsPastQueriesNewestFirstToSearchAgainOrClear() {
		AndroidHost host = Sessions.demo();
		search(host, "velvet");
		search(host, "fox");
		host.drawer();
		host.tap("#ib_history");
		assertEquals(SearchHistoryFragment.class, Sessions.screen(host).getClass());
		List<String> texts = Sessions.shown(host);
		// The newest query, fox, is listed above velvet.
		assertTrue(texts.toString(), texts.indexOf("fox") < texts.indexOf("velvet"));

		host.tap("velvet");
		assertEquals("\"velvet\"", title(host));
		MainActivity.showSearchHistory(host.currentActivity());
		host.settle();
		texts = Sessions.shown(host);
		// Searching velvet again from the history moves it back to the top.
		assertTrue(texts.toString(), texts.indexOf("velvet") < texts.indexOf("fox"));

		host.tap("Clear the search history");
		texts = Sessions.shown(host);
		assertTrue(texts.toString(), texts.contains("No search history") && !texts.contains("fox"));
	}

	// ////////////////////////////// filter, sort, view mode //////////////////////////////

	@Test
	public void albumListFiltersByTextSortsByDateAndShowsAGrid() {
		AndroidHost host = Sessions.demo();
		host.drawer();
		host.tap("Favourites");
		host.tap("Albums");
		host.swipe("down", "Blue Hour");

		host.type("#editText_search", "blue");
		assertTrue(Sessions.shown(host).contains("Blue Hour"));
		assertTrue(!Sessions.shown(host).contains("Static Hearts"));
		host.type("#editText_search", "zzz");
		assertTrue(Sessions.shown(host).contains("No result for this filter"));
		host.tap("Clear the filter");
		List<String> texts = Sessions.shown(host);
		// After the filter is cleared, the default order puts Blue Hour before Static Hearts;
		// sorting by Date reverses them.
		assertTrue(texts.toString(), texts.indexOf("Blue Hour") < texts.indexOf("Static Hearts"));

		host.tap("Date");
		texts = Sessions.shown(host);
		assertTrue(texts.toString(), texts.indexOf("Static Hearts") < texts.indexOf("Blue Hour"));
		host.tap("Grid");
		ViewParent grid = host.find("Static Hearts").getParent();
		// Climbs from the album's text view to the GridView that lays it out, which must exist or
		// the loop reaches the view root.
		while (!(grid instanceof GridView)) {
			grid = grid.getParent();
		}
		assertTrue(((GridView) grid).getNumColumns() > 1);
	}

	@Test
	public void genreFilterKeepsItsOwnMaskPerList() {
		AndroidHost host = Sessions.demo();
		host.drawer();
		host.tap("Favourites");
		host.tap("Albums");
		host.swipe("down", "Blue Hour");
		host.tap("Genres");
		host.tap("Jazz");
		host.tap("OK");
		// The chosen genre appears as the action bar subtitle.
		assertEquals("Jazz", ((MainActivity) host.currentActivity()).getSupportActionBar().getSubtitle());
		assertTrue(Sessions.shown(host).contains("Blue Hour"));
		assertTrue(!Sessions.shown(host).contains("Static Hearts"));

		// Purchases keep their own mask.
		host.drawer();
		host.tap("Purchases");
		host.tap("Albums");
		// The purchases list ignores the Jazz mask set on favourites.
		assertTrue(Sessions.shown(host).containsAll(Arrays.asList("Live at the Lantern", "Symphony of Tides")));

		// A genre none of the favourites has: the empty view offers all genres again.
		host.drawer();
		host.tap("Favourites");
		host.tap("Albums");
		host.swipe("down", "Blue Hour");
		host.tap("Genres");
		host.tap("Jazz");
		host.tap("Classical");
		host.tap("OK");
		assertTrue(!Sessions.shown(host).contains("Blue Hour"));
		host.tap("Clear the filter");
		// Clearing the filter from the empty view brings every favourite album back.
		assertTrue(Sessions.shown(host).containsAll(Arrays.asList("Blue Hour", "Static Hearts")));
	}

	// ////////////////////////////// helpers //////////////////////////////

	/** Types the query into the search dialog that the menu's search button opens. */
	private static List<String> search(AndroidHost host, String query) {
		host.drawer();
		host.tap("#button_search");
		return host.search(query);
	}

	private static String title(AndroidHost host) {
		return String.valueOf(((MainActivity) host.currentActivity()).getSupportActionBar().getTitle());
	}

	/**
	 * Counts the adapter positions whose category equals the given one, using Integer.equals, so a
	 * position with a null category is simply not counted.
	 */
	private static int rows(SearchAdapter adapter, Integer category) {
		int rows = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			if (category.equals(adapter.getCategory(i))) {
				rows++;
			}
		}
		return rows;
	}
}
