/*
 * Album list for one artist's discography, with the artist taken from ARG_ARTIST_ID. Sort and view
 * mode are stored in QobuzPreferences under the DISCOGRAPHY filter type, and the base loader is
 * narrowed to that artist's albums plus an optional title filter. The adapter is chosen by sort
 * order. Context-menu actions and album opens send analytics before being passed to the base
 * class. The genre filter type is 0, and the filter and genre analytics hooks are empty.
 */
package com.zalnorex.qobuz.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zalnorex.qobuz.adapters.AbstractCursorAdapter;
import com.zalnorex.qobuz.adapters.CursorAlphaDiscographyAlbumAdapter;
import com.zalnorex.qobuz.adapters.CursorDiscographyAlbumAdapter;
import com.zalnorex.qobuz.analytics.Analytics;
import com.zalnorex.qobuz.analytics.IAnalytics;
import com.zalnorex.qobuz.data.entities.Album;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.utils.FileFormat;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz2.R;

public class DiscographyContentFragment extends AbstractAlbumListFragment {


	@Override
	void initDefaultEmptyView() {
	}

	/**
	 * Callers must use this constant when they build the fragment's arguments.
	 */
	public static final String ARG_ARTIST_ID = "atistId";

	@Override
	protected int getGenreFilterType() {
		return 0;
	}

	@Override
	protected void checkSortRadio(RadioGroup sortRadio, int defaultSort) {
		if (getActivity() == null)
			return;
		int currentSort = QobuzPreferences.getInstance(getActivity().getApplicationContext()).getSort(
				QobuzPreferences.FilterType.DISCOGRAPHY, QobuzPreferences.EntityType.ALBUM, defaultSort);
		// The stored sort index is used as a child index, so the radio buttons must be in the same
		// order as the sort indexes.
		RadioButton sortRb = (RadioButton) sortRadio.getChildAt(currentSort);
		sortRb.setChecked(true);
	}

	@Override
	protected void checkViewModeRadio(RadioGroup viewModeRadio) {
		if (getActivity() == null)
			return;
		int viewMode = QobuzPreferences.getInstance(getActivity().getApplicationContext()).getAlbumDisplay(
				QobuzPreferences.FilterType.DISCOGRAPHY, 1);
		// The default view mode of 1 selects the second radio button.
		RadioButton viewModeRb = (RadioButton) viewModeRadio.getChildAt(viewMode);
		viewModeRb.setChecked(true);
	}

	@Override
	protected void saveCheckedSortRadio(int position) {
		QobuzPreferences.getInstance(getActivity().getApplicationContext()).setSort(
				QobuzPreferences.FilterType.DISCOGRAPHY, QobuzPreferences.EntityType.ALBUM, position);
	}

	@Override
	protected void saveCheckedViewModeRadio(int position) {
		QobuzPreferences.getInstance(getActivity().getApplicationContext()).setAlbumDisplay(
				QobuzPreferences.FilterType.DISCOGRAPHY, position);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Bundle.getLong returns 0 when the key is missing.
		long artistId = getArguments().getLong(ARG_ARTIST_ID);
		CursorLoader cl = (CursorLoader) super.onCreateLoader(id, args);

		cl.setSortOrder(mSort.dbSortField);

		String where = QobuzContent.Album.Columns.ARTIST_ID.getName() + "=" + artistId;

		if (!TextUtils.isEmpty(mFilterString)) {
			// For example, a filter of love becomes %love%, which is bound as a selection argument
			// rather than pasted into the SQL.
			String filterString = "%" + mFilterString + "%";

			where += " AND " + QobuzContent.Album.Columns.TITLE.getName() + " LIKE ?";
			cl.setSelectionArgs(new String[] { filterString });
		}

		String mySelection = cl.getSelection();

		// An existing base selection is kept, and the artist condition is ANDed on in parentheses.
		// For example, S becomes "S AND (<artist column>=42 AND <title column> LIKE ?)".
		if (mySelection != null && !TextUtils.isEmpty(mySelection)) {
			mySelection += " AND (" + where + ")";
			cl.setSelection(mySelection);
		} else
			cl.setSelection(where);

		return cl;
	}

	@Override
	protected int getLoaderId() {
		return R.id.loader_discography;
	}

	@Override
	protected AbstractCursorAdapter getAdapter(Cursor cursor) {
		// Alphabetical sorting gets the alpha adapter; every other sort gets the plain discography
		// adapter.
		return mSort == Sort.ALPHA ? new CursorAlphaDiscographyAlbumAdapter(getActivity(), cursor)
				: new CursorDiscographyAlbumAdapter(getActivity(), cursor);
	}

	@Override
	Sort getDateOrder() {
		return Sort.RELEASE_DATE;
	}

	@Override
	protected void sendFilterAnalytics(IAnalytics.Action action, String label) {
	}

	@Override
	protected void sendGenreAnalytics() {

	}

	@Override
	public boolean onContextItemSelected(MenuItem item, Object itemPayload) {
		Context appContext = getActivity().getApplicationContext();
		Analytics analytics = Analytics.getInstance(appContext);
		// Events are only sent when analytics is enabled; the base handler still runs in every
		// case.
		if (analytics.isEnabled()) {
			final String type = "album";
			final IAnalytics.Category category = IAnalytics.Category.DISCOGRAPHY;
			switch (item.getItemId()) {
			case R.id.menu_import:
				FileFormat fileFormat = QobuzPreferences.getInstance(appContext).getDownloadFileFormat();
				// The import quality comes from the download format preference: FLAC maps to FLAC,
				// and any other format maps to MP3.
				Analytics.TrackQuality downloadQuality = fileFormat == FileFormat.FLAC ? Analytics.TrackQuality.FLAC
						: Analytics.TrackQuality.MP3;
				analytics.setCustomDimension(Analytics.CustomDimension.TRACK_QUALITY, downloadQuality);
				analytics.sendEvent(category, IAnalytics.Action.IMPORT, type, null);
				break;
			case R.id.menu_unimport:
				// For unimport, the payload must be an Album, and its losslessness decides the
				// reported quality.
				Album album = (Album) itemPayload;
				boolean isLossless = album.isLossless();
				downloadQuality = isLossless ? Analytics.TrackQuality.FLAC : Analytics.TrackQuality.MP3;
				analytics.setCustomDimension(Analytics.CustomDimension.TRACK_QUALITY, downloadQuality);
				analytics.sendEvent(category, IAnalytics.Action.UNIMPORT, type, null);
				break;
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
			}
		}
		return super.onContextItemSelected(item, itemPayload);
	}

	@Override
	public void onListItemClick(AbsListView l, View v, int position, long id) {
		// The open event is sent before the base class handles the click.
		Analytics.getInstance(getActivity().getApplicationContext()).sendEvent(IAnalytics.Category.DISCOGRAPHY,
				IAnalytics.Action.OPEN, "album", null);
		super.onListItemClick(l, v, position, id);
	}
}
