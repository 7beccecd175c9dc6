/*
 * Lists the imported tracks page of LocalFragment. Its loader builds on the parent class's loader
 * and adds the same flags selection as the master loader, an optional title filter, and the chosen
 * sort. Sort choices are stored in preferences under IMPORT and TRACK. Context-menu actions and
 * row clicks send imported-music analytics events, when analytics is enabled, before deferring to
 * the parent class.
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

import com.zalnorex.qobuz.analytics.Analytics;
import com.zalnorex.qobuz.analytics.IAnalytics;
import com.zalnorex.qobuz.data.entities.Track;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.utils.FileFormat;
import com.zalnorex.qobuz.utils.PlayingListContext;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz2.R;

public class LocalTrackFragment extends AbstractTrackListFragment {
    
    @Override
    void initDefaultEmptyView() {
		// Content shown when the list has no tracks.
		configureEmptyView(R.drawable.icon_empty_import, R.string.empty_title_import, R.string.empty_subtitle_astuce, R.string.empty_description_import);
	}
    
    @Override
    protected PlayingListContext getPlayingListContext() {
    	// Playback started from this list is tagged with the LOCALE context.
    	return PlayingListContext.LOCALE;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	// The search box comes from the parent layout; only its hint changes here.
    	EditText et = (EditText) view.findViewById(R.id.editText_search);
    	et.setHint(R.string.locale_filter_hint);
    }
    

	@Override
	protected int getLoaderId() {
		return R.id.loader_imported_tracks;
	}
    
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
	    // Starting from the parent's loader keeps any selection it set, which is combined with
	    // this one below.
	    CursorLoader cl = (CursorLoader) super.onCreateLoader(id, args);
	    
	    cl.setUri(QobuzContent.Track.CONTENT_URI);
	    cl.setProjection(QobuzContent.Track.PROJECTION);
	    
		int flag = 32;

	    // Also include cached tracks when the preference asks for it
	    if (QobuzPreferences.getInstance(getActivity().getApplicationContext()).getDisplayCacheInLocalMusic()) {
	      flag |= 64;
	    }
	    
	    String selection = "("+QobuzContent.Track.Columns.FLAGS +"& "+flag+")!=0";
	    String[] vals = null;
	    
	    // A filter "abc" becomes "%abc%" with LIKE ?, a substring match on title bound as an
	    // argument; an empty or null filter adds no clause and leaves the selection args
	    // untouched.
	    if (!TextUtils.isEmpty(mFilterString)) {
	      String queryString = '%' + mFilterString + '%';
	      
	      selection+=" AND " + QobuzContent.Track.Columns.TITLE.getName() + " LIKE ?";
	      vals = new String[] { queryString };
	      
	      cl.setSelectionArgs(vals);
	    }
	    
	    
      
      // The parent's selection is ANDed with this one; for example, parent selection "X" gives "X
      // AND ((<flags>& 32)!=0 AND <title> LIKE ?)".
      String superSelection = cl.getSelection();
      if (!TextUtils.isEmpty(superSelection)) {
        cl.setSelection(superSelection + " AND ("+selection+")");
      } else {
        cl.setSelection(selection);
      }
      
      cl.setSortOrder(mSort.dbSortField);
      
      return cl;
    }
	
	
	public void removeTrack(long id) {
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		super.onLoadFinished(loader, data);
		// The progress indicator is hidden once the parent class has handled the cursor.
		setProgress(false);

	}
	

	@Override
	Sort getDateOrder() {
		// The date sort for this list uses the import time.
		return Sort.IMPORTED_AT;
	}
	
	@Override
	protected int getGenreFilterType() {
		return 2;
	}
	
	@Override
	protected void checkSortRadio(RadioGroup sortRadio, int defaultOrder) {
		if (getActivity() != null) {
			// The saved sort value is used as a child index of the radio group, so the buttons
			// must appear in sort order; nothing happens without an activity.
			int checked = QobuzPreferences.getInstance(getActivity()
					.getApplicationContext()).getSort(QobuzPreferences.FilterType.IMPORT,
					QobuzPreferences.EntityType.TRACK, defaultOrder);
			((RadioButton) sortRadio.getChildAt(checked)).setChecked(true);
		}
	}
	
	@Override
	protected void saveCheckedSortRadio(int checked) {
		QobuzPreferences.getInstance(getActivity().getApplicationContext())
				.setSort(QobuzPreferences.FilterType.IMPORT, QobuzPreferences.EntityType.TRACK, checked);

	}
	
	@Override
	protected void sendFilterAnalytics(String value) {
		Analytics.getInstance(getActivity().getApplicationContext()).sendEvent(IAnalytics.Category.IMPORTED_MUSIC, IAnalytics.Action.VIEW_TRACK_LIST, value, null);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item, Object o) {
		Context context = getActivity().getApplicationContext();
		Analytics analytics = Analytics.getInstance(context);
		// Events are sent only when analytics is enabled, but the parent handler runs either way.
		if (analytics.isEnabled()) {

			String label = "track";
			IAnalytics.Category category = IAnalytics.Category.IMPORTED_MUSIC;
			IAnalytics.Action action;
			switch (item.getItemId()) {
			case R.id.menu_enqueue:
				action = IAnalytics.Action.ADD_TO_PLAYER;
				analytics.sendEvent(category, action, label, null);
				break;
			case R.id.menu_add_to_playlist:
				action = IAnalytics.Action.ADD_TO_PLAYLIST;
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
			case R.id.menu_import:
				// Import quality comes from the download format preference: FLAC maps to FLAC, and
				// any other format maps to MP3.
				FileFormat fileFormat = QobuzPreferences.getInstance(context)
						.getDownloadFileFormat();
				Analytics.TrackQuality trackQuality = Analytics.TrackQuality.MP3;
				if (fileFormat == FileFormat.FLAC) {
					trackQuality = Analytics.TrackQuality.FLAC;
				}
				analytics.setCustomDimension(
						Analytics.CustomDimension.TRACK_QUALITY,
						trackQuality);
				action = IAnalytics.Action.IMPORT;
				analytics.sendEvent(category, action, label, null);
				break;
			case R.id.menu_unimport:
				// For unimport, the quality comes from the chosen item itself, so o must be a
				// Track for this menu entry.
				boolean isLossless = ((Track) o).isLossless();
				trackQuality = Analytics.TrackQuality.MP3;
				if (isLossless) {
					trackQuality = Analytics.TrackQuality.FLAC;
				}
				analytics.setCustomDimension(
						Analytics.CustomDimension.TRACK_QUALITY,
						trackQuality);
				action = IAnalytics.Action.UNIMPORT;
				analytics.sendEvent(category, action, label, null);
				break;
			case R.id.menu_more_information:
				action = IAnalytics.Action.SEE_DETAILS;
				analytics.sendEvent(category, action, label, null);
				break;
			}
		}
		return super.onContextItemSelected(item, o);
	}
	
	@Override
	public void onListItemClick(AbsListView l, View v, int position, long id) {
		Context context = getActivity().getApplicationContext();
		Analytics analytics = Analytics.getInstance(context);
		if (analytics.isEnabled()) {
			// The clicked row's id is used to look up the track; its import state (cached,
			// imported, otherwise streamed) is recorded in the TRACK_QUALITY dimension before the
			// play event.
			Track trk = Track.get(context, id);
			switch (trk.getImportState(context)) {
			case CACHED:
				analytics.setCustomDimension(
						Analytics.CustomDimension.TRACK_QUALITY,
						Analytics.TrackState.CACHED);
				break;
			case IMPORTED:
				analytics.setCustomDimension(
						Analytics.CustomDimension.TRACK_QUALITY,
						Analytics.TrackState.IMPORTED);
				break;
			default:
				analytics.setCustomDimension(
						Analytics.CustomDimension.TRACK_QUALITY,
						Analytics.TrackState.STREAMED);
			}

            // Sample tracks are reported as SAMPLE and all others as FULL.
            Analytics.TrackType type = trk.isSample(context)?Analytics.TrackType.SAMPLE:Analytics.TrackType.FULL;

            analytics.setCustomDimension(Analytics.CustomDimension.TRACK_TYPE, type);
			analytics.sendEvent(IAnalytics.Category.IMPORTED_MUSIC, IAnalytics.Action.PLAY_TRACK,
					"track", null);
		}
		// Playback itself is handled by the parent class after the analytics are sent.
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	protected void sendGenreAnalytics() {
		Analytics.getInstance(getActivity().getApplicationContext())
				.sendEvent(IAnalytics.Category.IMPORTED_MUSIC, IAnalytics.Action.FILTER_TRACK_GENRE,
						null, null);
	}
    

}
