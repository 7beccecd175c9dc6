/*
 * Builds a sectioned list of search results with up to five sections (suggestions, artists,
 * albums, tracks, articles), laid out one after another, each showing a growing prefix of its
 * results. The constructor reads the first response, gives each non-empty section a consecutive
 * run-time id, and fills a fixed five-slot category table with shown and total counts. The
 * position methods map a flat list position to a section by subtracting the shown counts of the
 * slots before it. Later responses are kept as pages of limitPage items, and getMore either widens
 * a section from pages already held or tells the caller another page is needed. Rows use fourteen
 * view types, so a section's first row carries a header and its last partial row carries a more
 * button.
 */
package com.zalnorex.qobuz.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.utils.Configuration;
import com.zalnorex.qobuz.utils.QobuzState;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz.web.entities.Album;
import com.zalnorex.qobuz.web.entities.Article;
import com.zalnorex.qobuz.web.entities.Artist;
import com.zalnorex.qobuz.web.entities.PaginatedObject;
import com.zalnorex.qobuz.web.entities.Track;
import com.zalnorex.qobuz.web.responses.SearchResponse;
import com.zalnorex.qobuz.widget.IndicatorCorner;
import com.zalnorex.qobuz2.R;
import com.zalnorex.widget.listindicator.CategorizedAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class SearchAdapter extends BaseAdapter implements CategorizedAdapter {
	/**
	 * Each section has a first-row type with a header, a middle type, and a last type with a more
	 * button; suggestions have no last type. The fourteen values 0 to 13 are all distinct, which
	 * getViewTypeCount relies on.
	 */
	private static final int TYPE_DID_YOU_MEAN = 9;
	private static final int TYPE_ALBUM = 1;
	private static final int TYPE_ALBUM_FIRST = 0;
	private static final int TYPE_ALBUM_LAST = 2;

	private static final int TYPE_ARTIST = 4;
	private static final int TYPE_ARTIST_FIRST = 3;
	private static final int TYPE_ARTIST_LAST = 5;

	private static final int TYPE_TRACK = 7;
	private static final int TYPE_TRACK_FIRST = 6;
	private static final int TYPE_TRACK_LAST = 8;

	private static final int TYPE_DID_YOU_MEAN_FIRST = 10;
	private static final int TYPE_ARTICLE_FIRST = 11;
	private static final int TYPE_ARTICLE = 12;
	private static final int TYPE_ARTICLE_LAST = 13;
	/**
	 * A live section's id can differ from these constants because ids are handed out only to
	 * non-empty sections. For example, with no suggestions the artists section gets id 0, not 1.
	 */
	public static final int DID_YOU_MEAN_ID = 0;
	public static final int ARTISTS_ID = 1;
	public static final int ALBUMS_ID = 2;
	public static final int TRACKS_ID = 3;
	public static final int ARTCILES_ID = 4;

	static final int DID_YOU_MEAN_STEP = 3;

	/**
	 * These are run-time section ids, assigned 0, 1, 2 and so on in the order suggestions,
	 * artists, albums, tracks, articles, but only to sections that have results; an empty section
	 * keeps null. Example: no suggestions, no artists, some albums and some tracks gives albumId 0
	 * and trackId 1.
	 */
	public Integer didYouMeanId = null;
	public Integer albumId = null;
	public Integer artistId = null;
	public Integer trackId = null;
	public Integer articleId = null;
	LayoutInflater inflater;
	Context mContext;

	/**
	 * Holds the count of sections that received an id; getCategoryCount reports it.
	 */
	private int nbCategories = 0;
	/**
	 * Items per category in one response page. It is used to split a position inside a section
	 * into a page index and an index within that page.
	 */
	int limitPage;

	/**
	 * Page k of the results sits at index k. Suggestions are only ever read from page 0.
	 */
	private final ArrayList<SearchResponse> searchResponses;
	/**
	 * Receives the more button of a section's last row when that button is tapped. It may be null,
	 * and then taps do nothing.
	 */
	private final View.OnClickListener onClickListener;

	/**
	 * Copy of the default image options that shows the empty-artist drawable while loading, for a
	 * missing URI and on failure.
	 */
	private final DisplayImageOptions mArtistImageOptions;

	/**
	 * Fixed slots: 0 suggestions, 1 artists, 2 albums, 3 tracks, 4 articles. Every method indexes
	 * these slots directly, so the order in which the constructor adds them must not change.
	 */
	private final ArrayList<Category> categories;

// ------------------------------------------ CONSTRUCTORS ------------------------------------------

	public SearchAdapter() {
		// Empty adapter used by FakeAdapter: five zeroed categories, no ids, no context and
		// limitPage 0. getCount therefore returns 0 and no section exists.
		searchResponses = new ArrayList<>();
		this.onClickListener = null;
		mArtistImageOptions = new DisplayImageOptions.Builder().build();
		categories = new ArrayList<>(5);
		for (int i = 0; i < 5; i++) {
			categories.add(new Category());
		}
	}

	/**
	 * Builds the section table from the first search response, adding sections in slot order. A
	 * section with a null list gets zero counts; one whose total is zero gets counts but no id.
	 * Shown counts start at the smaller of total and step, so 30 albums with step 8 show 8 rows.
	 */
	public SearchAdapter(final Context context, final SearchResponse searchResponse, final int limitPage,
						 final View.OnClickListener onClickListener) {
		this.categories = new ArrayList<>(5);
		this.mContext = context;
		this.limitPage = limitPage;
		this.onClickListener = onClickListener;

		final Resources resources = context.getResources();
		// Slot names come from this array: suggestions use index 0, artists index 2, albums index
		// 1, tracks index 3 and articles index 4.
		final String[] allCategoriesName = resources.getStringArray(R.array.adapter_categories_search);

		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		searchResponses = new ArrayList<>();
		searchResponses.add(searchResponse);

		int idCategory = 0;
		final DisplayImageOptions imageOptions = Configuration.getDefaultImageOptions(mContext);

		mArtistImageOptions = new DisplayImageOptions.Builder().cloneFrom(imageOptions)
				.showStubImage(R.drawable.photo_artist_empty).showImageForEmptyUri(R.drawable.photo_artist_empty)
				.showImageOnFail(R.drawable.photo_artist_empty).build();

		final Category didYouMeanCat = new Category();
		final String[] didYouMean = searchResponse.suggestions;
		didYouMeanCat.name = allCategoriesName[0];
		didYouMeanCat.analytics = "suggestion";

		if (didYouMean != null) {
			// At most three suggestions are shown, and suggestions have no further pages, so shown
			// and total are set equal.
			final int nbSuggestion = didYouMean.length > 3 ? 3 : didYouMean.length;
			if (nbSuggestion > 0) {
				didYouMeanId = idCategory;
				didYouMeanCat.id = idCategory;
				idCategory++;
			}
			didYouMeanCat.nbShown = nbSuggestion;
			didYouMeanCat.nbTotal = nbSuggestion;
		}
		else {
			didYouMeanCat.nbTotal = 0;
			didYouMeanCat.nbShown = 0;
		}
		categories.add(didYouMeanCat);

		final Category artistCat = new Category();
		artistCat.name = allCategoriesName[2];
		artistCat.analytics = "artist";
		final PaginatedObject<Artist> artists = searchResponse.artists;
		if (artists != null) {
			// The id is taken only when there are results, which keeps ids consecutive across the
			// non-empty sections.
			if (artists.total > 0) {
				artistId = idCategory;
				artistCat.id = idCategory;
				idCategory++;
			}
			artistCat.nbTotal = artists.total;
			// Example: a total of 5 with step 8 shows 5 rows; a total of 40 shows 8.
			artistCat.nbShown = artistCat.nbTotal > artistCat.step ? artistCat.step : artistCat.nbTotal;
		}
		else {
			artistCat.nbTotal = 0;
			artistCat.nbShown = 0;
		}
		categories.add(artistCat);

		final Category albumCat = new Category();
		albumCat.name = allCategoriesName[1];
		albumCat.analytics = "album";
		final PaginatedObject<Album> albums = searchResponse.albums;
		if (albums != null) {
			if (albums.total > 0) {
				albumId = idCategory;
				albumCat.id = idCategory;
				idCategory++;
			}
			albumCat.nbTotal = albums.total;
			albumCat.nbShown = albumCat.nbTotal > albumCat.step ? albumCat.step : albumCat.nbTotal;
		}
		else {
			albumCat.nbTotal = 0;
			albumCat.nbShown = 0;
		}
		categories.add(albumCat);

		final Category trackCat = new Category();
		trackCat.name = allCategoriesName[3];
		trackCat.analytics = "track";
		final PaginatedObject<Track> tracks = searchResponse.tracks;
		if (tracks != null) {
			if (tracks.total > 0) {
				trackId = idCategory;
				trackCat.id = idCategory;
				idCategory++;
			}
			trackCat.nbTotal = tracks.total;
			trackCat.nbShown = trackCat.nbTotal > trackCat.step ? trackCat.step : trackCat.nbTotal;
		}
		else {
			trackCat.nbTotal = 0;
			trackCat.nbShown = 0;
		}
		categories.add(trackCat);

		final Category articleCat = new Category();
		articleCat.name = allCategoriesName[4];
		articleCat.analytics = "article";
		final PaginatedObject<Article> articles = searchResponse.articles;
		if (articles != null) {
			if (articles.total > 0) {
				articleId = idCategory;
				articleCat.id = idCategory;
				idCategory++;
			}
			articleCat.nbTotal = articles.total;
			articleCat.nbShown = articleCat.nbTotal > articleCat.step ? articleCat.step : articleCat.nbTotal;
		}
		else {
			articleCat.nbTotal = 0;
			articleCat.nbShown = 0;
		}
		categories.add(articleCat);

		// At this point idCategory equals the number of sections that received an id.
		nbCategories = idCategory;
	}

// -------------------------------------- PUBLIC METHODS --------------------------------------

	public void addResponse(final SearchResponse response) {
		// Pages are read by list index, so they must be added in page order. Counts are not
		// touched here; a later getMore call is what reveals the new rows.
		searchResponses.add(response);
	}

	/**
	 * Widens a section by its step, capped at its total, and computes the pages that needs as the
	 * ceiling of newNumber / limitPage. If enough pages are held, it updates nbShown, refreshes
	 * the list and returns false; otherwise it changes nothing and returns true so the caller can
	 * fetch another page. Example with limitPage 25 and total 30: going from 8 to 16 needs page 1,
	 * which is held. 24 still needs one page. 32 is capped to 30, which needs 2 pages, so with one
	 * page held the method returns true.
	 */
	public boolean getMore(final Integer categoryId) {
		boolean performLoad = false;

		if (categoryId == null || categoryId == didYouMeanId) {
			// rien a charger on ne peux pas charger plus, il n'y a q'une requette
		}
		else if (categoryId == albumId) {
			// Albums live in slot 2.
			final Category c = categories.get(2);
			int newNumber = c.nbShown + c.step;
			if (newNumber > c.nbTotal) {
				newNumber = c.nbTotal;
			}
			// Rounds up: 16 items with limitPage 25 give 0 + 1 = 1 page, while 50 items give
			// exactly 2.
			int page = newNumber / limitPage;
			if (newNumber % limitPage != 0) {
				page++;
			}
			C4MLog.d("SEARCH", "-----------");
			C4MLog.d("SEARCH", "nbShown=" + c.nbShown + " newNumber=" + newNumber + " newNumber%limitPage="
					+ newNumber % limitPage + " page=" + page);
			C4MLog.d("SEARCH", "searchResponses.size()=" + searchResponses.size());
			C4MLog.d("SEARCH", "-----------");
			// nbShown grows only when every page covering the new rows is already held, so the
			// rows revealed fall within loaded pages.
			if (searchResponses.size() >= page) {
				c.nbShown = newNumber;
				notifyDataSetChanged();
			}
			else {
				performLoad = true;
			}
		}
		else if (categoryId == artistId) {
			// Artists live in slot 1; the steps below match the album branch.
			final Category c = categories.get(1);
			int newNumber = c.nbShown + c.step;
			if (newNumber > c.nbTotal) {
				newNumber = c.nbTotal;
			}
			int page = newNumber / limitPage;
			if (newNumber % limitPage != 0) {
				page++;
			}
			if (searchResponses.size() >= page) {
				c.nbShown = newNumber;
				notifyDataSetChanged();
			}
			else {
				performLoad = true;
			}
		}
		else if (categoryId == trackId) {
			// Tracks live in slot 3; the steps below match the album branch.
			final Category c = categories.get(3);
			int newNumber = c.nbShown + c.step;
			if (newNumber > c.nbTotal) {
				newNumber = c.nbTotal;
			}
			int page = newNumber / limitPage;
			if (newNumber % limitPage != 0) {
				page++;
			}
			if (searchResponses.size() >= page) {
				c.nbShown = newNumber;
				notifyDataSetChanged();
			}
			else {
				performLoad = true;
			}
		}
		else if (categoryId == articleId) {
			// Articles live in slot 4; the steps below match the album branch.
			final Category c = categories.get(4);
			int newNumber = c.nbShown + c.step;
			if (newNumber > c.nbTotal) {
				newNumber = c.nbTotal;
			}
			int page = newNumber / limitPage;
			if (newNumber % limitPage != 0) {
				page++;
			}
			if (searchResponses.size() >= page) {
				c.nbShown = newNumber;
				notifyDataSetChanged();
			}
			else {
				performLoad = true;
			}
		}
		return performLoad;
	}

	@Override
	public int getCount() {
		// The row count is the sum of the shown counts. A slot with a null list or zero total
		// contributes 0 because its nbShown is 0.
		return categories.get(0).nbShown + categories.get(2).nbShown + categories.get(1).nbShown + categories.get(3).nbShown + categories.get(4).nbShown ;
	}

	@Override
	public Object getItem(int position) {
		// A position past every section gives section -1, which matches no id, so the result is
		// null.
		final int category = getCategory(position);
		Object item = null;

		item = getItem(category, position);
		return item;
	}

	/**
	 * Takes a flat list position, not a position within the section. It subtracts the shown counts
	 * of earlier slots, then splits the remainder into page (posInSection / limitPage) and index
	 * in page (posInSection % limitPage). Example with limitPage 25, 3 suggestions and 8 artists
	 * shown: flat position 40 in albums is 29 within the section, which is page 1, index 4.
	 */
	public Object getItem(final int section, final int position) {
		Object item = null;

		if (didYouMeanId != null && section == didYouMeanId) {
			// Suggestions form the first section, so the flat position is already their array
			// index.
			item = searchResponses.get(0).suggestions[position];
		}
		else if (albumId != null && section == albumId) {

			final int posInSection = position - (categories.get(0).nbShown + categories.get(1).nbShown);
			final int page = posInSection / limitPage;
			final int post = posInSection % limitPage;
			item = searchResponses.get(page).albums.items[post];
		}
		else if (artistId != null && section == artistId) {
			final int posInSection = position - categories.get(0).nbShown;
			final int page = posInSection / limitPage;
			final int post = posInSection % limitPage;
			item = searchResponses.get(page).artists.items[post];
		}
		else if (trackId != null && section == trackId) {
			final int posInSection = position
					- (categories.get(0).nbShown + categories.get(2).nbShown + categories.get(1).nbShown);
			final int page = posInSection / limitPage;
			final int post = posInSection % limitPage;
			item = searchResponses.get(page).tracks.items[post];
		}
		else if (articleId != null && section == articleId) {
			final int posInSection = position
					- (categories.get(0).nbShown + categories.get(2).nbShown + categories.get(1).nbShown + categories.get(
					3).nbShown);
			final int page = posInSection / limitPage;
			final int post = posInSection % limitPage;
			item = searchResponses.get(page).articles.items[post];
		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		// The flat position serves as the id, so an item's id shifts when an earlier section
		// grows.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// This must stay one above the largest TYPE_ constant (13), because Android list views
		// expect view types from 0 to count minus one.
		return 14;
	}

	/**
	 * Picks the row type from the position within its section. Index 0 gets the first (header)
	 * type, and rows before the last shown one get the middle type. The last shown row gets the
	 * middle type when it is also the section's final result, and the last type with a more button
	 * otherwise. Example with step 8 and 20 albums: row 0 is first, rows 1 to 6 are middle, and
	 * row 7 is ALBUM_LAST; once all 20 are shown, row 19 is plain ALBUM. A one-row section only
	 * ever gets the first type.
	 */
	@Override
	public int getItemViewType(int position) {
		// This default applies when the position lies in no section.
		int ret = TYPE_ALBUM;
		int posInSection = position;
		int category = getCategory(position);

		if (didYouMeanId != null && category == didYouMeanId) {
			// Suggestions start at flat position 0, so only position 0 gets the header type.
			if (position == 0) {
				ret = TYPE_DID_YOU_MEAN_FIRST;
			}
			else {
				ret = TYPE_DID_YOU_MEAN;
			}
		}
		else if (artistId != null && category == artistId) {
			posInSection = position - (categories.get(0).nbShown);
			if (posInSection == 0) {
				ret = TYPE_ARTIST_FIRST;
			}
			else if (posInSection < categories.get(1).nbShown - 1) {
				ret = TYPE_ARTIST;
			}
			else if (posInSection == (categories.get(1).nbTotal - 1)) {
				ret = TYPE_ARTIST;
			}
			else {
				ret = TYPE_ARTIST_LAST;
			}

		}
		else if (albumId != null && category == albumId) {

			C4MLog.d("SEARCH", "**ALBUM nbShown=" + categories.get(2).nbShown + " nbTotal=" + categories.get(2).nbTotal);
			posInSection = position - (categories.get(0).nbShown + categories.get(1).nbShown);
			if (posInSection == 0) {
				ret = TYPE_ALBUM_FIRST;
			}
			else if (posInSection < categories.get(2).nbShown - 1) {
				ret = TYPE_ALBUM;
			}
			else if (posInSection == (categories.get(2).nbTotal - 1)) {
				ret = TYPE_ALBUM;
			}
			else {
				ret = TYPE_ALBUM_LAST;
			}
		}
		else if (trackId != null && category == trackId) {
			posInSection =
					position - (categories.get(0).nbShown + categories.get(2).nbShown + categories.get(1).nbShown);
			if (posInSection == 0) {
				ret = TYPE_TRACK_FIRST;
			}
			else if (posInSection < categories.get(3).nbShown - 1) {
				ret = TYPE_TRACK;
			}
			else if (posInSection == categories.get(3).nbTotal - 1) {
				ret = TYPE_TRACK;
			}
			else {
				ret = TYPE_TRACK_LAST;
			}
		}
		else if (articleId != null && category == articleId) {
			posInSection = position
					- (categories.get(0).nbShown + categories.get(2).nbShown + categories.get(1).nbShown + categories.get(
					3).nbShown);
			if (posInSection == 0) {
				ret = TYPE_ARTICLE_FIRST;
			}
			else if (posInSection < categories.get(4).nbShown - 1) {
				ret = TYPE_ARTICLE;
			}
			else if (posInSection == categories.get(4).nbTotal - 1) {
				ret = TYPE_ARTICLE;
			}
			else {
				ret = TYPE_ARTICLE_LAST;
			}
		}
		return ret;
	}

	/**
	 * Inflates a new row only when convertView is null. The holder constructor tags itself on the
	 * row, and header counts are written only at inflation time. A recycled view is reused as is,
	 * since the list hands back only views of the same type. The row is then filled from the item
	 * at this position; a null item leaves the row unfilled.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int category = getCategory(position);
		int type = getItemViewType(position);
		int res;
		View v = convertView;

		if (convertView == null) {
			switch (type) {
				case TYPE_ARTIST_FIRST:
					final ArtistHolderFirst artistHolder;
					res = R.layout.cell_artist_search_first;
					v = inflater.inflate(res, null);
					artistHolder = new ArtistHolderFirst(v);
					// The artist, album, track and article headers show the section's total result
					// count, not the shown count.
					int nb = categories.get(1).nbTotal;
					artistHolder.header.setText(mContext.getResources().getQuantityString(R.plurals.search_header_artists, nb, nb));
					break;
				case TYPE_ARTIST:
					res = R.layout.cell_artist_with_highlight;
					v = inflater.inflate(res, null);
					new ArtistHolder(v);
					break;

				case TYPE_ARTIST_LAST:
					res = R.layout.cell_artist_search_last;
					v = inflater.inflate(res, null);
					new ArtistHolderLast(v);
					break;

				case TYPE_ALBUM_FIRST:
					final AlbumHolderFirst albumHolder;
					res = R.layout.cell_album_search_first;
					v = inflater.inflate(res, null);
					albumHolder = new AlbumHolderFirst(v);
					nb = categories.get(2).nbTotal;
					albumHolder.header.setText(mContext.getResources().getQuantityString(R.plurals.search_header_albums, nb, nb));
					break;
				case TYPE_ALBUM:
					res = R.layout.cell_album_with_highlight;
					v = inflater.inflate(res, null);
					new AlbumHolder(v);
					break;
				case TYPE_ALBUM_LAST:
					res = R.layout.cell_album_search_last;
					v = inflater.inflate(res, null);
					new AlbumHolderLast(v);
					break;
				case TYPE_TRACK_FIRST:
					final TrackHolderFirst trackHolder;
					res = R.layout.cell_track_search_first;
					v = inflater.inflate(res, null);
					trackHolder = new TrackHolderFirst(v);
					nb = categories.get(3).nbTotal;
					trackHolder.header.setText(mContext.getResources().getQuantityString(R.plurals.search_header_tracks, nb, nb));
					break;
				case TYPE_TRACK:
					res = R.layout.cell_track_with_highlight;
					v = inflater.inflate(res, null);
					new TrackHolder(v);
					break;

				case TYPE_TRACK_LAST:
					res = R.layout.cell_track_search_last;
					v = inflater.inflate(res, null);
					new TrackHolderLast(v);
					break;

				case TYPE_ARTICLE_FIRST:
					final ArticleHolderFirst articleHolder;
					res = R.layout.cell_article_search_first;
					v = inflater.inflate(res, null);
					articleHolder = new ArticleHolderFirst(v);
					nb = categories.get(4).nbTotal;
					articleHolder.header.setText(mContext.getResources().getQuantityString(R.plurals.search_header_articles, nb, nb));
					break;
				case TYPE_ARTICLE:
					res = R.layout.cell_article_with_highlight;
					v = inflater.inflate(res, null);
					new ArticleHolder(v);
					break;

				case TYPE_ARTICLE_LAST:
					res = R.layout.cell_article_search_last;
					v = inflater.inflate(res, null);
					new ArticleHolderLast(v);
					break;

				case TYPE_DID_YOU_MEAN_FIRST:
					final DidYouMeanFirstHolder didYouMeanFirstHolder;
					res = R.layout.cell_did_you_mean_first;
					v = inflater.inflate(res, null);
					didYouMeanFirstHolder = new DidYouMeanFirstHolder(v);
					// The suggestions header uses the shown count, which equals its total.
					nb = categories.get(0).nbShown;
					didYouMeanFirstHolder.header.setText(mContext.getResources().getQuantityString(R.plurals.search_header_suggestions,
							nb, nb));
					break;

				case TYPE_DID_YOU_MEAN:
					res = R.layout.cell_did_you_mean;
					v = inflater.inflate(res, null);
					new DidYouMeanHolder(v);
					break;
			}
		}

		// Each branch converts the flat position into a position within the section, the same way
		// getItem does, before looking up the item.
		if (didYouMeanId != null && category == didYouMeanId) {
			final String suggestion = getSuggestion(position);
			if (suggestion != null) {
				setSuggestion(suggestion, v);
			}
		}
		else if (albumId != null && category == albumId) {
			final int posInSection = position - (categories.get(0).nbShown + categories.get(1).nbShown);
			final Album album = getAlbum(posInSection);
			if (album != null) {
				setAlbum(album, v, type);
			}
		}
		else if (artistId != null && category == artistId) {
			final int posInSection = position - (categories.get(0).nbShown);
			final Artist artist = getArtist(posInSection);
			if (artist != null) {
				setArtist(artist, v, type);
			}
		}
		else if (trackId != null && category == trackId) {
			final int posInSection =
					position - (categories.get(0).nbShown + categories.get(2).nbShown + categories.get(1).nbShown);
			final Track track = getTrack(posInSection);
			if (track != null) {
				setTrack(track, v, type);
			}
		}
		else if (articleId != null && category == articleId) {
			final int posInSection = position
					- (categories.get(0).nbShown + categories.get(2).nbShown + categories.get(1).nbShown + categories.get(
					3).nbShown);
			final Article article = getArticle(posInSection);
			if (article != null) {
				setArticle(article, v, type);
			}
		}
		return v;
	}

	// exemple adapter
	public static class FakeAdapter extends SearchAdapter {
	}

// -------------------------------------- UTLITY METHODS --------------------------------------

	public void notifyDataSetChanged(int categorieId) {
	}

	/**
	 * position indexes the first page's suggestion array; suggestions are never paged.
	 */
	public String getSuggestion(final int position) {
		final String suggestion = searchResponses.get(0).suggestions[position];
		return suggestion;
	}

	/**
	 * position is counted within the album section. The page and the index within that page are
	 * derived as in getItem. It returns null when that page has no album list or has fewer items
	 * than the index. The page itself must already be held in searchResponses.
	 */
	public Album getAlbum(final int position) {
		final int page = position / limitPage;
		final int post = position % limitPage;
		final Album album;

		final PaginatedObject<Album> albums = searchResponses.get(page).albums;
		if (albums != null && albums.items.length > post) {
			album = albums.items[post];
		}
		else {
			album = null;
		}

		return album;
	}

	/**
	 * Uses the same page arithmetic and null cases as getAlbum, applied to the artist list.
	 */
	public Artist getArtist(final int position) {
		final int page = position / limitPage;
		final int post = position % limitPage;
		final Artist artist;
		final PaginatedObject<Artist> artists = searchResponses.get(page).artists;
		if (artists != null && artists.items.length > post) {
			artist = artists.items[post];
		}
		else {
			artist = null;
		}
		return artist;
	}

	/**
	 * Uses the same page arithmetic and null cases as getAlbum, applied to the track list.
	 */
	public Track getTrack(final int position) {
		final int page = position / limitPage;
		final int post = position % limitPage;
		final Track track;
		final PaginatedObject<Track> tracks = searchResponses.get(page).tracks;
		if (tracks != null && tracks.items.length > post) {
			track = tracks.items[post];
		}
		else {
			track = null;
		}
		return track;
	}

	/**
	 * Uses the same page arithmetic and null cases as getAlbum, applied to the article list.
	 */
	public Article getArticle(final int position) {
		final int page = position / limitPage;
		final int post = position % limitPage;
		final Article article;
		final PaginatedObject<Article> articles = searchResponses.get(page).articles;
		if (articles != null && articles.items.length > post) {
			article = articles.items[post];
		}
		else {
			article = null;
		}
		return article;
	}

	// リスト内座標からアルバム
	public Album getAlbumFromGlobalPosition(int position) {
		// Subtracts the suggestion and artist rows, which precede albums, as getView does.
		final int posInSection = position - (categories.get(0).nbShown + categories.get(1).nbShown);
		final Album album = getAlbum(posInSection);
		return album;
	}

	// リスト内座標からアーティスト
	public Artist getArtistFromGlobalPosition(int position) {
		// Only suggestion rows precede artists.
		final int posInSection = position - (categories.get(0).nbShown);
		final Artist artist = getArtist(posInSection);
		return artist;
	}

	// リスト内座標からトラック
	public Track getTrackFromGlobalPosition(int position) {
		// Suggestion, artist and album rows precede tracks.
		final int posInSection =
				position - (categories.get(0).nbShown + categories.get(2).nbShown + categories.get(1).nbShown);
		final Track track = getTrack(posInSection);
		return track;
	}

	// リスト内座標から記事
	public Article getArticleFromGlobalPosition(int position) {
		// The rows of all four earlier sections precede articles.
		final int posInSection = position
				- (categories.get(0).nbShown + categories.get(2).nbShown + categories.get(1).nbShown + categories.get(
				3).nbShown);
		final Article article = getArticle(posInSection);
		return article;
	}

// -------------------------------------- PRIVATE METHODS --------------------------------------

	private void setSuggestion(final String mSuggestion, final View v) {
		if (mSuggestion != null) {
			// The cast holds for both suggestion row types, since DidYouMeanFirstHolder extends
			// DidYouMeanHolder.
			final DidYouMeanHolder holder = (DidYouMeanHolder) v.getTag(R.id.tag_holder);
			holder.textSuggestion.setText(mSuggestion);
		}
	}

	/**
	 * Fills the title, a date formatted with the localized magazine pattern and the device locale,
	 * and the cover. On the last row type the holder is an ArticleHolderLast, and its more button
	 * is wired to the adapter's listener.
	 */
	private void setArticle(final Article article, final View v, final int type) {
		if (article != null) {
			final ArticleHolder holder = (ArticleHolder) v.getTag(R.id.tag_holder);
			holder.title.setText(article.getTitle());

			SimpleDateFormat simDate =
					new SimpleDateFormat(mContext.getString(R.string.magazine_date_format), mContext.getResources()
							.getConfiguration().locale);
			holder.subTitle.setText(simDate.format(article.getPublishDate()));

			// Loading is skipped when the row layout has no cover view.
			if (holder.image != null) {
				ImageLoader.getInstance().displayImage(article.image, holder.image);
			}

			if (type == TYPE_ARTICLE_LAST) {
				final Button more = ((ArticleHolderLast) holder).more;
				// A new listener is set every time the row is bound, replacing any earlier one on
				// a recycled row. It passes the button itself to onClickListener.
				more.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (onClickListener != null) {
							onClickListener.onClick(more);
						}
					}
				});
			}
		}
	}

	/**
	 * Shows the title, the artist name and the small cover. It then looks up the stored album by
	 * id: a stored album drives the favourite mark and import indicator, while an unknown one
	 * hides the mark and shows not imported.
	 */
	private void setAlbum(final Album album, final View v, final int type) {
		if (album != null) {
			final AlbumHolder holder = (AlbumHolder) v.getTag(R.id.tag_holder);
			holder.title.setText(album.title);
			holder.subTitle.setText(album.artist.name);
			ImageLoader.getInstance().displayImage(album.cover.small, holder.image);

			com.zalnorex.qobuz.data.entities.Album dAlbum = com.zalnorex.qobuz.data.entities.Album.get(mContext, album.id);
			if (dAlbum != null) {
				holder.favorite.setVisibility(dAlbum.isFavorite() ? View.VISIBLE : View.INVISIBLE);
				holder.importIndicator.setState(dAlbum.getImportState(), dAlbum.isLossless());
			}
			else {
				holder.favorite.setVisibility(View.INVISIBLE);
				holder.importIndicator.setState(QobuzUtils.ImportState.NOT_IMPORTED, false);
			}

			if (type == TYPE_ALBUM_LAST) {
				final Button more = ((AlbumHolderLast) holder).more;
				more.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (onClickListener != null) {
							onClickListener.onClick(more);
						}
					}
				});
			}
		}
	}

	/**
	 * The subtitle is album title plus artist when the track has an album, preferring the track's
	 * own artist over the album artist. It is the album title alone when neither artist is known,
	 * the track artist alone when there is no album, and empty otherwise.
	 */
	private void setTrack(final Track track, final View v, final int type) {
		if (track != null) {
			final TrackHolder holder = (TrackHolder) v.getTag(R.id.tag_holder);
			holder.title.setText(track.title);
			Artist trackArtist = track.artist;

			if (track.album != null) {
				Artist albumArtist = track.album.artist;

				if (trackArtist != null) {
					holder.subTitle.setText(mContext.getString(R.string.album_track_subtitle_full, track.album.title,
							trackArtist.name));
				}
				else if (albumArtist != null) {
					holder.subTitle.setText(mContext.getString(R.string.album_track_subtitle_full, track.album.title,
							albumArtist.name));
				}
				else {
					holder.subTitle.setText(track.album.title);
				}
			}
			else if (trackArtist != null) {
				holder.subTitle.setText(trackArtist.name);
			} else {
				holder.subTitle.setText("");
			}
			if (track.album != null) {
				// The cover is requested only when the track has an album.
				ImageLoader.getInstance().displayImage(track.album.cover.small, holder.image);
			}

			// State marks come from the stored track. An unknown track shows none of them and is
			// not marked disabled.
			com.zalnorex.qobuz.data.entities.Track dTrack = com.zalnorex.qobuz.data.entities.Track.get(mContext, track.id);
			if (dTrack != null) {
				holder.favorite.setVisibility(dTrack.isFavorite() ? View.VISIBLE : View.INVISIBLE);
				C4MLog.d("ADAPTERSEARCH", "isSample", dTrack.isSample(mContext));
				holder.sample.setVisibility((dTrack.isSample(mContext) ? View.VISIBLE : View.GONE));
				holder.importIndicator.setState(dTrack.getImportState(mContext), dTrack.isLossless());
				// The row counts as enabled when isLocaleOnly is false and the track is
				// streamable, or when either bit of mask 0x60 is set in the stored flag. Otherwise
				// the disabled overlay is shown.
				boolean enabled = (!QobuzState.getInstance().isLocaleOnly(mContext) && dTrack.isStreamable())
						|| ((dTrack.flag & 0x60) != 0);
				holder.disabled.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
			}
			else {
				holder.favorite.setVisibility(View.INVISIBLE);
				holder.sample.setVisibility(View.GONE);
				holder.importIndicator.setState(QobuzUtils.ImportState.NOT_IMPORTED, false);
				holder.disabled.setVisibility(View.INVISIBLE);
			}

			if (type == TYPE_TRACK_LAST) {
				final Button more = ((TrackHolderLast) holder).more;
				more.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (onClickListener != null) {
							onClickListener.onClick(more);
						}
					}
				});
			}
		}
	}

	/**
	 * Binds an artist row. The last row type also wires its more button to the adapter's listener,
	 * as the other set methods do.
	 */
	private void setArtist(final Artist artist, final View v, final int type) {
		if (artist != null) {
			final ArtistHolder holder = (ArtistHolder) v.getTag(R.id.tag_holder);
			// Name, album count and photo come from the stored artist looked up by id. When it is
			// not stored, the search result's name is shown with no count or photo.
			com.zalnorex.qobuz.data.entities.Artist dArtist = com.zalnorex.qobuz.data.entities.Artist.get(mContext, artist.id);
			holder.name.setText(dArtist != null ? dArtist.name : artist.name);
			if (dArtist != null) {
				holder.subTitle.setText(mContext.getResources().getQuantityString(R.plurals.search_artist_nb_albums,
						dArtist.albumCount, dArtist.albumCount));
			}
			else {
				holder.subTitle.setText("");
			}
			if (dArtist != null && dArtist.isFavorite()) {
				holder.favorite.setVisibility(View.VISIBLE);
			}
			else {
				holder.favorite.setVisibility(View.GONE);
			}
			// A null URL makes the loader show the empty-artist drawable configured in
			// mArtistImageOptions.
			ImageLoader.getInstance().displayImage(dArtist != null ? dArtist.photoUrl : null, holder.image, mArtistImageOptions);

			if (type == TYPE_ARTIST_LAST) {
				final Button more = ((ArtistHolderLast) holder).more;
				more.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (onClickListener != null) {
							onClickListener.onClick(more);
						}
					}
				});
			}
		}
	}

	// ------------------------- Category adapter methods ------------------------

	@Override
	public int getCategory(int itemPosition) {
		// Checks sections in slot order, each test subtracting the shown counts of earlier slots.
		// A slot with a null list or zero total has nbShown 0, so the sums stay right when
		// sections are missing. Returns -1 past the last row. Example with 3 suggestions, 8
		// artists and 8 albums shown: position 12 fails the first two tests (12 ≥ 3, then 9 ≥ 8)
		// and passes the third (1 < 8), giving albumId.
		int ret = -1;

		if (didYouMeanId != null && itemPosition < (categories.get(0).nbShown)) {
			ret = didYouMeanId;
		}
		else if (artistId != null && (itemPosition - categories.get(0).nbShown) < (categories.get(1).nbShown)) {
			ret = artistId;
		}
		else if (albumId != null && (itemPosition - (categories.get(0).nbShown + categories.get(1).nbShown)) < (categories.get(2).nbShown)) {
			ret = albumId;
		}
		else if (trackId != null && (itemPosition - (categories.get(0).nbShown + categories.get(2).nbShown + categories.get(1).nbShown)) < (categories.get(3).nbShown)) {
			ret = trackId;
		}
		else if (articleId != null && (itemPosition - (categories.get(0).nbShown + categories.get(2).nbShown + categories.get(1).nbShown + categories.get(
				3).nbShown)) < (categories.get(4).nbShown)) {
			ret = articleId;
		}
		return ret;
	}

	@Override
	public int getCategoryCount() {
		// Only sections that received an id are counted.
		return nbCategories;
	}

	/**
	 * Maps a run-time section id back to its slot. An unknown id gives an empty title.
	 */
	@Override
	public String getCategoryTitle(int category) {
		String r = "";
		if (didYouMeanId != null && category == didYouMeanId) {
			r = categories.get(0).name;
		}
		else if (albumId != null && category == albumId) {
			r = categories.get(2).name;
		}
		else if (artistId != null && category == artistId) {
			r = categories.get(1).name;
		}
		else if (trackId != null && category == trackId) {
			r = categories.get(3).name;
		}
		else if (articleId != null && category == articleId) {
			r = categories.get(4).name;
		}

		return r;
	}

	/**
	 * Uses the same mapping as getCategoryTitle but returns the analytics label set in the
	 * constructor.
	 */
	public String getAnalyticsCategory(int category) {
		String r = "";

		if (didYouMeanId != null && category == didYouMeanId) {
			r = categories.get(0).analytics;
		}
		else if (albumId != null && category == albumId) {
			r = categories.get(2).analytics;
		}
		else if (artistId != null && category == artistId) {
			r = categories.get(1).analytics;
		}
		else if (trackId != null && category == trackId) {
			r = categories.get(3).analytics;
		}
		else if (articleId != null && category == articleId) {
			r = categories.get(4).analytics;
		}

		return r;
	}

	/**
	 * Returns the flat position of a section's first row, which is the sum of the shown counts of
	 * earlier slots. An unknown id logs an error and returns 0.
	 */
	@Override
	public int getCategoryFirstIndex(int category) {
		int index = 0;

		if (didYouMeanId != null && category == didYouMeanId) {
			index = 0;
		}
		else if (artistId != null && category == artistId) {
			index = categories.get(0).nbShown;
		}
		else if (albumId != null && category == albumId) {
			index = categories.get(0).nbShown + categories.get(1).nbShown;
		}
		else if (trackId != null && category == trackId) {
			index = categories.get(0).nbShown + categories.get(2).nbShown + categories.get(1).nbShown;
		}
		else if (articleId != null && category == articleId) {
			index = categories.get(0).nbShown + categories.get(2).nbShown + categories.get(1).nbShown + categories.get(3).nbShown;
		}
		else {
			C4MLog.e("ERROR", "cat " + category);
		}
		return index;
	}

	@Override
	public int getCategoryIconResource(int paramInt) {
		// No section shows an icon.
		return 0;
	}

	// ----------------------------------------- HOLDERS ---------------------------------------

	public class Holder {
		/**
		 * Base holder for artist, album and track rows. Its constructor makes the context button
		 * open the row's context menu, finds the favourite mark, and stores itself on the row
		 * under R.id.tag_holder, where the set methods read it back.
		 */
		ImageView image;
		ImageView favorite;

		public Holder(final View cell) {
			View ctxButton = cell.findViewById(R.id.button_context);
			// Keeps the button from taking focus; a focusable child in a list row would otherwise
			// stop the row from receiving item clicks.
			ctxButton.setFocusable(false);
			ctxButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.showContextMenu();
				}
			});
			favorite = (ImageView) cell.findViewById(R.id.imageView_favorite);
			// Tagging happens before subclass fields are assigned. The tag refers to this same
			// object, so those fields are set by the time a set method reads it.
			cell.setTag(R.id.tag_holder, this);
		}
	}

	/**
	 * Finds the artist row's title, subtitle and photo views. Its context-button listener replaces
	 * the one set by Holder with the same behaviour.
	 */
	public class ArtistHolder extends Holder {
		TextView name;
		TextView subTitle;

		public ArtistHolder(final View cell) {
			super(cell);
			View ctxButton = cell.findViewById(R.id.button_context);
			ctxButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.showContextMenu();
				}
			});

			name = (TextView) cell.findViewById(R.id.textView_title);
			subTitle = (TextView) cell.findViewById(R.id.textView_subtitle);
			image = (ImageView) cell.findViewById(R.id.imageView_photo);
		}

	}

	/**
	 * Album rows load their image into the cover view and carry an import indicator.
	 */
	public class AlbumHolder extends Holder {
		TextView subTitle;
		TextView title;
		IndicatorCorner importIndicator;

		public AlbumHolder(final View cell) {
			super(cell);
			subTitle = (TextView) cell.findViewById(R.id.textView_subtitle);
			image = (ImageView) cell.findViewById(R.id.imageView_cover);
			title = (TextView) cell.findViewById(R.id.textView_title);
			importIndicator = (IndicatorCorner) cell.findViewById(R.id.imageView_import_indicator);
		}
	}

	/**
	 * Adds the sample badge, import indicator and disabled overlay used by setTrack. Its
	 * context-button listener replaces the one set by Holder with the same behaviour.
	 */
	public class TrackHolder extends Holder {
		TextView subTitle;
		TextView title;
		View sample;
		IndicatorCorner importIndicator;
		View disabled;

		public TrackHolder(final View cell) {
			super(cell);
			View ctxButton = cell.findViewById(R.id.button_context);
			ctxButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.showContextMenu();
				}
			});
			subTitle = (TextView) cell.findViewById(R.id.textView_subtitle);
			image = (ImageView) cell.findViewById(R.id.imageView_cover);
			title = (TextView) cell.findViewById(R.id.textView_title);
			sample = cell.findViewById(R.id.view_sample);
			importIndicator = (IndicatorCorner) cell.findViewById(R.id.imageView_import_indicator);
			disabled = cell.findViewById(R.id.view_disabled);
		}
	}

	/**
	 * Does not extend Holder, so article rows get no context-button handling and no favourite
	 * view. Like the other holders, it tags itself on the row.
	 */
	public class ArticleHolder {
		TextView subTitle;
		TextView title;
		ImageView image;

		public ArticleHolder(final View cell) {
			subTitle = (TextView) cell.findViewById(R.id.textView_subtitle);
			image = (ImageView) cell.findViewById(R.id.imageView_cover);
			title = (TextView) cell.findViewById(R.id.textView_title);
			cell.setTag(R.id.tag_holder, this);
		}
	}

	/**
	 * Suggestion rows hold only a text view; the first-row subclass adds the header.
	 */
	public class DidYouMeanHolder {
		TextView textSuggestion;

		public DidYouMeanHolder(final View cell) {
			textSuggestion = (TextView) cell.findViewById(R.id.textView_didyoumean);
			cell.setTag(R.id.tag_holder, this);
		}
	}

	public class DidYouMeanFirstHolder extends DidYouMeanHolder {

		/**
		 * getView writes the suggestion count into this header once, at inflation.
		 */
		TextView header;

		public DidYouMeanFirstHolder(View cell) {
			super(cell);
			header = (TextView) cell.findViewById(R.id.textView_header);
		}
	}

	public class AlbumHolderFirst extends AlbumHolder {

		/**
		 * getView writes the album total into this header once, at inflation.
		 */
		TextView header;

		public AlbumHolderFirst(View cell) {
			super(cell);
			header = (TextView) cell.findViewById(R.id.textView_header);
		}
	}

	public class ArtistHolderFirst extends ArtistHolder {

		/**
		 * getView writes the artist total into this header once, at inflation.
		 */
		TextView header;

		public ArtistHolderFirst(View cell) {
			super(cell);
			header = (TextView) cell.findViewById(R.id.textView_header);
		}
	}

	public class TrackHolderFirst extends TrackHolder {

		/**
		 * getView writes the track total into this header once, at inflation.
		 */
		TextView header;

		public TrackHolderFirst(View cell) {
			super(cell);
			header = (TextView) cell.findViewById(R.id.textView_header);
		}
	}

	public class ArticleHolderFirst extends ArticleHolder {

		/**
		 * getView writes the article total into this header once, at inflation.
		 */
		TextView header;

		public ArticleHolderFirst(View cell) {
			super(cell);
			header = (TextView) cell.findViewById(R.id.textView_header);
		}
	}

	public class AlbumHolderLast extends AlbumHolder {

		/**
		 * setAlbum wires this button to onClickListener on each bind.
		 */
		Button more;

		public AlbumHolderLast(View cell) {
			super(cell);
			more = (Button) cell.findViewById(R.id.btn_more_album);
		}
	}

	public class ArtistHolderLast extends ArtistHolder {

		/**
		 * setArtist wires this button to onClickListener on each bind.
		 */
		Button more;

		public ArtistHolderLast(View cell) {
			super(cell);
			more = (Button) cell.findViewById(R.id.btn_more_artist);
		}
	}

	public class TrackHolderLast extends TrackHolder {

		/**
		 * setTrack wires this button to onClickListener on each bind.
		 */
		Button more;

		public TrackHolderLast(View cell) {
			super(cell);
			more = (Button) cell.findViewById(R.id.btn_more_track);
		}
	}

	public class ArticleHolderLast extends ArticleHolder {

		/**
		 * setArticle wires this button to onClickListener on each bind.
		 */
		Button more;

		public ArticleHolderLast(View cell) {
			super(cell);
			more = (Button) cell.findViewById(R.id.btn_more_article);
		}
	}

// ------------------------------------ PRIVATE CLASSES -------------------------------------

	private class Category {
		/**
		 * Per-slot state. id is the run-time section id, or null when the list is null or empty.
		 * nbShown is the number of rows the list shows, and nbTotal is the result count from the
		 * response. step is both the initial row cap and the number of rows getMore adds. nbShown
		 * never exceeds nbTotal.
		 */
		Integer id = null;
		String name;
		String analytics;
		int nbShown = 0;
		int nbTotal = 0;
		int step = 8;
	}
}
