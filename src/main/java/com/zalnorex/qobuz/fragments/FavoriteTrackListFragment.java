/*
 * Shows the tracks marked as favorites in a searchable, sortable list, and sends analytics events
 * for the user's actions on it. The subclass adds to the parent's loader query a bit test on the
 * track flags and, when filter text is present, a title match. It picks an alphabetical or a plain
 * cursor adapter from the current sort, and it keeps the sort radio choice in preferences under
 * the favorite-track keys. Before passing each click and context menu choice on to the parent, it
 * sends an analytics event when analytics is enabled.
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
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zalnorex.qobuz.adapters.AbstractCursorAdapter;
import com.zalnorex.qobuz.adapters.CursorAlphaFavoriteTrackAdapter;
import com.zalnorex.qobuz.adapters.CursorFavoriteTrackAdapter;
import com.zalnorex.qobuz.analytics.Analytics;
import com.zalnorex.qobuz.analytics.IAnalytics;
import com.zalnorex.qobuz.data.entities.Track;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.utils.FileFormat;
import com.zalnorex.qobuz.utils.PlayingListContext;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz2.R;

public class FavoriteTrackListFragment extends AbstractTrackListFragment {
	
	@Override
	void initDefaultEmptyView(){
	    configureEmptyView(R.drawable.icon_empty_favoris, R.string.empty_title_favoris, R.string.empty_subtitle_astuce, R.string.empty_description_favoris);
	}

	@Override
	protected PlayingListContext getPlayingListContext() {
		return PlayingListContext.FAVORITE;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final EditText et = (EditText)view.findViewById(R.id.editText_search);
		et.setHint(R.string.filtrer_favorite_hint);
	}

	@Override
    protected int getLoaderId() {
        return R.id.loader_favorite_tracks;
    }

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = (CursorLoader) super.onCreateLoader(id, args);

		// only tracks whose favorite flag bit is set
		String selection;
		// The bitwise AND keeps rows where bit value 128 is set: flags 130 gives 130&128 = 128, so
		// the row is kept, and flags 2 gives 0, so it is dropped.
		selection = "(" + QobuzContent.Track.Columns.FLAGS.getName() + "&128)!=0";

		// The filter text is bound through a "?" placeholder and never spliced into the SQL, and
		// the surrounding % signs let it match anywhere in the title: "love" becomes "%love%".
		if (!TextUtils.isEmpty(mFilterString)) {
			final String like = "%" + mFilterString + "%";
			selection += " AND " + QobuzContent.Track.Columns.TITLE.getName()
					+ " LIKE ?";
			loader.setSelectionArgs(new String[] { like });
		}

		// Any selection the parent already set is kept and ANDed with this one in brackets, e.g.
		// "X AND ((flags&128)!=0 AND title LIKE ?)". The brackets keep the two clauses of this
		// selection grouped together.
		String superSelection = loader.getSelection();
		if (!TextUtils.isEmpty(superSelection)) {
			loader.setSelection(superSelection + " AND (" + selection + ")");
		} else {
			loader.setSelection(selection);
		}

		return loader;
	}
	
	@Override
	protected AbstractCursorAdapter getAdapter(Cursor cursor) {
	    // Both adapters get the FAVORITE playing context, so whatever is played from this list
	    // carries the same context that getPlayingListContext reports.
	    return (mSort == Sort.ALPHA ? 
	            new CursorAlphaFavoriteTrackAdapter(getActivity(), cursor, PlayingListContext.FAVORITE) :
	                new CursorFavoriteTrackAdapter(getActivity(), cursor, PlayingListContext.FAVORITE));
	    
	}

    @Override
    Sort getDateOrder() {
        return Sort.FAVORITED_AT;
    }

    @Override
    protected int getGenreFilterType() {
        return 1;
    }
    
    @Override
    protected void checkSortRadio(RadioGroup sortRadio, int defaultValue) {
        // Preferences need a context, so nothing is checked while the fragment is detached. The
        // stored value is used as the child index of the radio group.
        if (getActivity() != null) {
            int i = QobuzPreferences.getInstance(getActivity().getApplicationContext()).getSort(QobuzPreferences.FilterType.FAVORITE, QobuzPreferences.EntityType.TRACK, defaultValue);
            C4MLog.d("DEBUG", "check sort radio : default=" + defaultValue, "index=" + i);
            RadioButton rb = (RadioButton) sortRadio.getChildAt(i);
            rb.setChecked(true);
        }
     }
    
    @Override
    protected void saveCheckedSortRadio(int checkedRadio) {
        // Writes under the same FAVORITE/TRACK keys that checkSortRadio reads, so the choice is
        // restored the next time the list is shown.
        QobuzPreferences.getInstance(getActivity().getApplicationContext()).setSort(QobuzPreferences.FilterType.FAVORITE, QobuzPreferences.EntityType.TRACK, checkedRadio);
    }

    @Override
    protected void sendFilterAnalytics(String name) {
        Analytics analytics = Analytics.getInstance(getActivity().getApplicationContext());
        analytics.sendEvent(IAnalytics.Category.FAVORITES, IAnalytics.Action.VIEW_TRACK_LIST, name, null);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item, Object tag) {
        Context context = getActivity().getApplicationContext();
        Analytics analytics = Analytics.getInstance(context);
        // Events are sent only when analytics is enabled, and item ids not listed below send
        // nothing. The menu action itself always runs through the parent call at the end.
        if (analytics.isEnabled()) {
            String label = "track";
            IAnalytics.Category category = IAnalytics.Category.FAVORITES;
            IAnalytics.Action action = null;
            switch (item.getItemId()) {
            case R.id.menu_import:
                // For an import, the quality dimension comes from the download format preference:
                // FLAC maps to FLAC and every other format to MP3.
                FileFormat fileFormat = QobuzPreferences.getInstance(context).getDownloadFileFormat();
                Analytics.TrackQuality quality = (fileFormat == FileFormat.FLAC) ? Analytics.TrackQuality.FLAC : Analytics.TrackQuality.MP3;
                analytics.setCustomDimension(Analytics.CustomDimension.TRACK_QUALITY, quality);
                action = IAnalytics.Action.IMPORT;
                analytics.sendEvent(category, action, label, null);
                break;
            case R.id.menu_unimport:
                // For an unimport, the quality comes from the track itself, so the tag must be the
                // Track the menu was opened for.
                boolean isLossless = ((Track) tag).isLossless();
                analytics.setCustomDimension(Analytics.CustomDimension.TRACK_QUALITY, isLossless ? Analytics.TrackQuality.FLAC : Analytics.TrackQuality.MP3);
                action = IAnalytics.Action.UNIMPORT;
                analytics.sendEvent(category, action, label, null);
                break;                
            case R.id.menu_enqueue:
                action = IAnalytics.Action.ADD_TO_PLAYER;
                analytics.sendEvent(category, action, label, null);
                break;
            case R.id.menu_add_to_favorite:
                action = IAnalytics.Action.ADD_FAVORITE;
                analytics.sendEvent(category, action, label, null);
                break; 
            case R.id.menu_remove_from_favorite:
                action = IAnalytics.Action.REMOVE_FAVORITE;
                analytics.sendEvent(category, action, label, null);
                break;
            case R.id.menu_add_to_playlist:
                action = IAnalytics.Action.ADD_TO_PLAYLIST;
                analytics.sendEvent(category, action, label, null);
                break;
            case R.id.menu_more_information:
                action = IAnalytics.Action.SEE_DETAILS;
                analytics.sendEvent(category, action, label, null);
                break;
            } 
        }
        return super.onContextItemSelected(item, tag);
    }
    
    @Override
    public void onListItemClick(AbsListView l, View v, int position, long id) {
        final Context context = getActivity().getApplicationContext();
        final Analytics analytics = Analytics.getInstance(context);
        if (analytics.isEnabled()) {
            // The list row id is used as the track id to load the Track that was clicked.
            Track t = Track.get(context, id);
            QobuzUtils.ImportState state = t.getImportState(context);
            // IMPORTED and CACHED are reported as such, and any other state counts as streamed.
            // All three values go into the TRACK_QUALITY dimension.
            switch (state) {
            case IMPORTED:
                analytics.setCustomDimension(Analytics.CustomDimension.TRACK_QUALITY, Analytics.TrackState.IMPORTED);
                break;
            case CACHED:
                analytics.setCustomDimension(Analytics.CustomDimension.TRACK_QUALITY, Analytics.TrackState.CACHED);
                break;
            case NOT_IMPORTED:
            default:
                analytics.setCustomDimension(Analytics.CustomDimension.TRACK_QUALITY, Analytics.TrackState.STREAMED);
                break;
            }
            boolean isSample = t.isSample(context);
            analytics.setCustomDimension(Analytics.CustomDimension.TRACK_TYPE, isSample ? Analytics.TrackType.SAMPLE : Analytics.TrackType.FULL);
            analytics.sendEvent(IAnalytics.Category.FAVORITES, IAnalytics.Action.PLAY, "track", null);
        }
        // The parent handles the click whether or not analytics is enabled.
        super.onListItemClick(l, v, position, id);
    }

    @Override
    protected void sendGenreAnalytics() {
        Analytics analytics = Analytics.getInstance(getActivity().getApplicationContext());
        analytics.sendEvent(IAnalytics.Category.FAVORITES, IAnalytics.Action.FILTER_TRACK_GENRE, null, null);
    }
}
