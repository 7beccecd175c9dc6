/*
 * Lists the artists that have tracks matching the local-music flag mask, on top of the shared
 * artist list screen. createLocalCursor scans the track table for distinct artist ids and stores
 * them, joined with commas, in mArtistIds. onCreateLoader places that string in an IN clause on
 * the artist content URI, together with an optional name filter. updateLocalCursor rebuilds the
 * ids and restarts the loader while the fragment is attached. Sort choices are saved under the
 * import filter type, and clicks and favorite actions are reported to analytics as imported music.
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
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.data.provider.QobuzProvider;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz2.R;

import java.util.ArrayList;

public class LocalArtistFragment extends AbstractArtistListFragment implements UpdateLocalCursor {

	/**
	 * Artist ids joined with commas and placed unquoted in the IN clause, e.g. 3,17 gives IN
	 * (3,17); empty until createLocalCursor runs.
	 */
	String mArtistIds = "";
	@Override
	protected int getLoaderId() {
		return R.id.loader_imported_albums;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Fills mArtistIds so that the next onCreateLoader call sees the current artists.
		createLocalCursor(getActivity().getApplicationContext());
		((EditText) view.findViewById(R.id.editText_search)).setHint(R.string.locale_filter_hint);
	}

	@Override
	void initDefaultEmptyView() {
		configureEmptyView(R.drawable.icon_empty_import, R.string.empty_title_import, R.string.empty_subtitle_astuce,
				R.string.empty_description_import);
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		final CursorLoader cl = (CursorLoader) super.onCreateLoader(id, args);

		cl.setUri(QobuzContent.Artist.CONTENT_URI);
		cl.setProjection(QobuzContent.Artist.PROJECTION);
		// The ids go in without quotes, e.g. a stored 3,17 gives the ID column IN (3,17); only the
		// name filter is bound as a ? argument.
		String selection = QobuzContent.Artist.Columns.ID.getName() + " IN (" + mArtistIds + ")";
		if (!TextUtils.isEmpty(mFilterString)) {
			// Adding % on both sides lets LIKE match the filter anywhere in the name.
			final String queryString = "%" + mFilterString + "%";
			selection += " AND " + QobuzContent.Artist.Columns.NAME.getName() + " LIKE ?";
			cl.setSelectionArgs(new String[] { queryString });
		}

		// The selection is overwritten outright, so only the IN clause and the name filter apply,
		// whatever the parent loader set.
		cl.setSelection(selection);
		cl.setSortOrder(mSort.dbSortField);

		return cl;
	}
	
	/**
	 * Scans the provider's in-process database on the calling thread for ARTIST_ID values. A track
	 * qualifies when its flags share at least one bit with the mask.
	 */
	public void createLocalCursor(final Context ctx){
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
		final Cursor c = db.query("track", new String[] { "distinct " + QobuzContent.Track.Columns.ARTIST_ID.getName() },
				"(" + QobuzContent.Track.Columns.FLAGS + "& " + flag + ")!=0", null, null, null, null, null);
		
		// distinct returns each artist id once; with no rows the list is reset to empty below.
		if(c.moveToFirst()){
			
			final ArrayList<String> artistIds = new ArrayList<String>();
			do{
				final String artistId = c.getString(c.getColumnIndex(QobuzContent.Track.Columns.ARTIST_ID.getName()));
				artistIds.add(artistId);
			}
			while(c.moveToNext());
			
			// A plain comma join, e.g. ids 3 and 17 become 3,17.
			mArtistIds = TextUtils.join(",", artistIds);
		}
			else {
			mArtistIds = "";
		}
		
		// The cursor and the provider client are both released once the ids are in the string.
		c.close();
		client.release();
	}
	
	@Override
	public void updateLocalCursor(final Context ctx) {
		createLocalCursor(ctx);
		// Restarting needs an attached activity. When the fragment is detached, only the id list
		// is refreshed, ready for the next loader creation.
		if (getActivity() != null) {
			restartLoader();
		}
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
		super.onLoadFinished(loader, data);
		// Hides the progress indicator after the parent has taken the cursor.
		setProgress(false);
	}

	@Override
	Sort getDateOrder() {
		return Sort.IMPORTED_AT;
	}

	@Override
	protected int getGenreFilterType() {
		return 2;
	}

	@Override
	protected void checkSortRadio(final RadioGroup sortRadio, final int defaultValue) {
		// The saved sort position is used as the RadioGroup child index, so it must follow the
		// order of the buttons.
		if (getActivity() != null) {
			final int sort = QobuzPreferences.getInstance(getActivity().getApplicationContext()).getSort(
					QobuzPreferences.FilterType.IMPORT, QobuzPreferences.EntityType.ARTIST, defaultValue);
			((RadioButton) sortRadio.getChildAt(sort)).setChecked(true);
		}
	}

	@Override
	protected void saveCheckedSortRadio(final int checkedPosition) {
		QobuzPreferences.getInstance(getActivity().getApplicationContext()).setSort(QobuzPreferences.FilterType.IMPORT,
				QobuzPreferences.EntityType.ARTIST, checkedPosition);
	}
	
	@Override
	protected void sendFilterAnalytics(final String label) {
		Analytics.getInstance(getActivity().getApplicationContext()).sendEvent(IAnalytics.Category.IMPORTED_MUSIC, IAnalytics.Action.VIEW_ARTIST_LIST, label, null);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item, final Object extraInfo) {
		final Analytics analytics = Analytics.getInstance(getActivity().getApplicationContext());
		// Only adding and removing favorites are reported and other items send nothing, but every
		// item still goes to the parent.
		if (analytics.isEnabled()) {
			final String type = "artist";
			final IAnalytics.Category category = IAnalytics.Category.IMPORTED_MUSIC;
			switch (item.getItemId()) {
			case R.id.menu_add_to_favorite:
				analytics.sendEvent(category, IAnalytics.Action.ADD_FAVORITE, type, null);
				break;
			case R.id.menu_remove_from_favorite:
				analytics.sendEvent(category, IAnalytics.Action.REMOVE_FAVORITE, type, null);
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
				IAnalytics.Action.OPEN, "artist", null);
		super.onListItemClick(l, v, position, id);
	}
}
