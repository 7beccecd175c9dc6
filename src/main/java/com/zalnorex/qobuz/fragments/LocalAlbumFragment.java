/*
 * Shows the albums that have local tracks, on top of the shared album list screen.
 * createLocalCursor reads the track table directly through the provider's database and collects
 * the distinct album ids whose flags match the mask. It keeps them in mAlbumIds, which
 * onCreateLoader turns into an IN clause on the album content URI, narrowed by an optional title
 * filter. The id list has to be rebuilt before each loader restart, and onViewCreated and
 * updateLocalCursor both do it in that order. Sort and view-mode choices are stored under the
 * import filter type. List clicks and context actions are reported to analytics as imported music.
 */
package com.zalnorex.qobuz.fragments;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zalnorex.qobuz.analytics.Analytics;
import com.zalnorex.qobuz.analytics.IAnalytics;
import com.zalnorex.qobuz.data.entities.Album;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.data.provider.QobuzProvider;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.utils.FileFormat;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz2.R;

import java.util.ArrayList;

public class LocalAlbumFragment extends AbstractAlbumListFragment implements UpdateLocalCursor {

	/**
	 * Album ids joined with "','" by createLocalCursor, ready to sit inside the quotes of the IN
	 * clause; until the first scan the clause reads IN ('').
	 */
	String mAlbumIds = "";

	@Override
	protected int getLoaderId() {
		return R.id.loader_imported_albums;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The id list is built before restartLoader so that onCreateLoader sees the current albums
		// rather than the empty default.
		createLocalCursor(getActivity().getApplicationContext());
		((EditText) view.findViewById(R.id.editText_search)).setHint(R.string.locale_filter_hint);
		restartLoader();
	}

	@Override
	void initDefaultEmptyView() {
		configureEmptyView(R.drawable.icon_empty_import, R.string.empty_title_import, R.string.empty_subtitle_astuce,
				R.string.empty_description_import);
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		C4MLog.d("LOCAL", "on create loader :::" + mAlbumIds);
		// Starts from the parent's loader and replaces its URI, projection and sort order; any
		// selection the parent set is kept and joined to this one with AND.
		final CursorLoader cl = (CursorLoader) super.onCreateLoader(id, args);

		cl.setUri(QobuzContent.Album.CONTENT_URI);
		cl.setProjection(QobuzContent.Album.PROJECTION);
		// With ids 7 and 9 stored as 7','9, this becomes the ID column IN ('7','9'). The ids are
		// spliced in as text, while the user's filter is passed as a ? argument.
		String selection = QobuzContent.Album.Columns.ID.getName() + " IN ('" + mAlbumIds + "')";
		if (!TextUtils.isEmpty(mFilterString)) {
			// Wraps the filter in % so LIKE matches it anywhere in the title, e.g. "love" becomes
			// "%love%".
			final String queryString = "%" + mFilterString + "%";
			selection += " AND " + QobuzContent.Album.Columns.TITLE.getName() + " LIKE ?";
			cl.setSelectionArgs(new String[] { queryString });
		}

		final String superSelection = cl.getSelection();
		if (!TextUtils.isEmpty(superSelection)) {
			// The local clause is parenthesised so that its own AND stays grouped when it is
			// appended to the parent's condition.
			cl.setSelection(superSelection + " AND (" + selection + ")");
		} else {
			cl.setSelection(selection);
		}

		cl.setSortOrder(mSort.dbSortField);

		return cl;
	}

	@Override
	public void updateLocalCursor(final Context ctx) {
		// Rebuilds the id list first, because the new loader reads mAlbumIds at the moment it is
		// created.
		createLocalCursor(ctx);
		restartLoader();
	}

	/**
	 * Queries synchronously on the calling thread against the provider's own SQLiteDatabase
	 * instead of going through the content URI. getLocalContentProvider only returns an object
	 * when the provider runs in this process, and the cast expects a QobuzProvider.
	 */
	public void createLocalCursor(final Context ctx) {
		C4MLog.d("LOCAL", "create local cursor");
		final ContentResolver cr = ctx.getContentResolver();
		final ContentProviderClient client = cr.acquireContentProviderClient(QobuzContent.Track.CONTENT_URI);
		final QobuzProvider provider = (QobuzProvider) client.getLocalContentProvider();
		final SQLiteDatabase db = provider.getDatabase(ctx);
		// track flag mask; widened when cached tracks are shown as local music
		int flag;
		if (QobuzPreferences.getInstance(ctx).getDisplayCacheInLocalMusic()) {
			flag = 96;
		} else {
			flag = 32;
		}
		// query
		final Cursor c = db.query("track", new String[] { "distinct " + QobuzContent.Track.Columns.ALBUM_ID.getName() },
				"(" + QobuzContent.Track.Columns.FLAGS + "& " + flag + ")!=0", null, null, null, null, null);

		// A track passes when its flags share at least one bit with the mask; distinct returns
		// each album id once, so the list has no duplicates.
		if (c.moveToFirst()) {

			final ArrayList<String> albumIds = new ArrayList<String>();
			do {
				final String albumId = c.getString(c.getColumnIndex(QobuzContent.Track.Columns.ALBUM_ID.getName()));
				albumIds.add(albumId);
			} while (c.moveToNext());

			// Joins with "','" but adds no outer quotes, because onCreateLoader supplies the first
			// and last quote; for example, ids 7 and 9 become 7','9.
			mAlbumIds = TextUtils.join("','", albumIds);
			C4MLog.d("--", mAlbumIds);
		} else {
			C4MLog.d("LOCAL", "--no results");
			// When no track matches, any earlier list is cleared so that a stale album set is not
			// shown.
			mAlbumIds = "";
		}

		// Closes the cursor and releases the acquired client once the ids have been copied into
		// the string.
		c.close();
		client.release();
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
		super.onLoadFinished(loader, data);
		C4MLog.d("onLoadfinishAlbum", data.getCount());
		// Hides the progress indicator after the parent has handled the new cursor.
		setProgress(false);
	}

	@Override
	Sort getDateOrder() {
		// Date sorting on this list uses the import time.
		return Sort.IMPORTED_AT;
	}

	@Override
	protected int getGenreFilterType() {
		return 2;
	}

	@Override
	protected void checkSortRadio(final RadioGroup sortRadio, final int defaultValue) {
		// Restoring is skipped when the fragment is detached, since there is then no context to
		// read preferences from.
		if (getActivity() != null) {
			// The stored sort position is used directly as a child index of the RadioGroup, so
			// saved positions must follow the order of its buttons.
			final int sort = QobuzPreferences.getInstance(getActivity().getApplicationContext()).getSort(
					QobuzPreferences.FilterType.IMPORT, QobuzPreferences.EntityType.ALBUM, defaultValue);
			((RadioButton) sortRadio.getChildAt(sort)).setChecked(true);
		}
	}

	@Override
	protected void checkViewModeRadio(final RadioGroup viewMode) {
		if (getActivity() != null) {
			// The view mode is read under the import filter type, defaults to 0 and is also used
			// as a child index.
			final int displayMode = QobuzPreferences.getInstance(getActivity().getApplicationContext()).getAlbumDisplay(
					QobuzPreferences.FilterType.IMPORT, 0);
			((RadioButton) viewMode.getChildAt(displayMode)).setChecked(true);
		}
	}

	@Override
	protected void saveCheckedSortRadio(final int checkedPosition) {
		QobuzPreferences.getInstance(getActivity().getApplicationContext()).setSort(QobuzPreferences.FilterType.IMPORT,
				QobuzPreferences.EntityType.ALBUM, checkedPosition);
	}

	@Override
	protected void saveCheckedViewModeRadio(final int checkedPosition) {
		QobuzPreferences.getInstance(getActivity().getApplicationContext()).setAlbumDisplay(
				QobuzPreferences.FilterType.IMPORT, checkedPosition);
	}

	@Override
	protected void sendFilterAnalytics(final IAnalytics.Action action, final String label) {
		Analytics.getInstance(getActivity().getApplicationContext()).sendEvent(IAnalytics.Category.IMPORTED_MUSIC,
				action, label, null);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item, final Object extraInfo) {
		final Context ctx = getActivity().getApplicationContext();
		final Analytics analytics = Analytics.getInstance(ctx);
		// Events are sent only when analytics is enabled; the menu action itself is always passed
		// on to the parent below.
		if (analytics.isEnabled()) {
			final String type = "album";
			final IAnalytics.Category category = IAnalytics.Category.IMPORTED_MUSIC;
			switch (item.getItemId()) {
			case R.id.menu_enqueue:
				analytics.sendEvent(category, IAnalytics.Action.ADD_TO_PLAYER, type, null);
				break;
			case R.id.menu_add_to_favorite:
				analytics.sendEvent(category, IAnalytics.Action.ADD_FAVORITE, type, null);
				break;
			case R.id.menu_remove_from_favorite:
				analytics.sendEvent(category, IAnalytics.Action.REMOVE_FAVORITE, type, null);
				break;
			case R.id.menu_add_to_playlist:
				analytics.sendEvent(category, IAnalytics.Action.ADD_TO_PLAYLIST, type, null);
				break;
			case R.id.menu_unimport:
				// For this action extraInfo must be the Album. Its lossless flag picks FLAC or MP3
				// as the quality dimension, which is set before the event is sent.
				final boolean lossless = ((Album) extraInfo).isLossless();
				analytics.setCustomDimension(Analytics.CustomDimension.TRACK_QUALITY,
						lossless ? Analytics.TrackQuality.FLAC : Analytics.TrackQuality.MP3);
				analytics.sendEvent(category, IAnalytics.Action.UNIMPORT, type, null);
				break;
			case R.id.menu_import:
				// For an import, the quality comes from the download format preference: FLAC maps
				// to FLAC and any other format maps to MP3.
				final FileFormat downloadFileFormat = QobuzPreferences.getInstance(ctx).getDownloadFileFormat();
				final Analytics.TrackQuality quality = downloadFileFormat == FileFormat.FLAC ? Analytics.TrackQuality.FLAC
						: Analytics.TrackQuality.MP3;
				analytics.setCustomDimension(Analytics.CustomDimension.TRACK_QUALITY, quality);
				analytics.sendEvent(category, IAnalytics.Action.IMPORT, type, null);
				break;
			default:
				break;
			}
		}
		return super.onContextItemSelected(item, extraInfo);
	}

	@Override
	public void onListItemClick(final AbsListView l, final View v, final int position, final long id) {
		// The open event is recorded before the parent handles the click.
		Analytics.getInstance(getActivity().getApplicationContext()).sendEvent(IAnalytics.Category.IMPORTED_MUSIC,
				IAnalytics.Action.OPEN, "album", null);
		super.onListItemClick(l, v, position, id);
	}

	@Override
	protected void sendGenreAnalytics() {
		final Analytics analytics = Analytics.getInstance(getActivity().getApplicationContext());
		analytics.sendEvent(IAnalytics.Category.IMPORTED_MUSIC, IAnalytics.Action.FILTER_ALBUM_GENRE, null, null);
	}
}
