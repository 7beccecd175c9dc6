/*
 * Lists the user's favorite albums from the local content provider. It reuses the album list
 * loader from AbstractAlbumListFragment and narrows it to rows whose flags have the 16 bit set,
 * plus an optional title filter. The chosen sort picks the adapter, and sort and view-mode choices
 * are stored in preferences under the FAVORITE filter type. Context-menu actions, item opens and
 * genre filters send analytics events in the FAVORITES category before the base class handles
 * them.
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
import com.zalnorex.qobuz.adapters.CursorAlphaFavoriteAlbumAdapter;
import com.zalnorex.qobuz.adapters.CursorFavoriteAlbumAdapter;
import com.zalnorex.qobuz.analytics.Analytics;
import com.zalnorex.qobuz.analytics.IAnalytics;
import com.zalnorex.qobuz.data.entities.Album;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.utils.FileFormat;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz2.R;

public class FavoriteAlbumListFragment extends AbstractAlbumListFragment {

    @Override
    void initDefaultEmptyView() {
        configureEmptyView(
                R.drawable.icon_empty_favoris,
                R.string.empty_title_favoris,
                R.string.empty_subtitle_astuce,
                R.string.empty_description_favoris);
    }
    
	@Override
	protected int getLoaderId() {
		return R.id.loader_favorite_albums;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        
		EditText searchEditText = (EditText) view.findViewById(R.id.editText_search);
		searchEditText.setHint(R.string.filtrer_favorite_hint);
	}
	
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    	CursorLoader loader = (CursorLoader) super.onCreateLoader(id, args);

    	// Bitwise test on the flags column: a row is kept only when its 16 bit is set.
    	String allRequests = "(" + QobuzContent.Album.Columns.FLAGS.getName() + "&16)!=0";

    	if (!TextUtils.isEmpty(mFilterString)) {
    		// Wrapping the filter in % makes LIKE match the text anywhere in the title. It is
    		// bound as a selection argument rather than spliced into the SQL.
    		String likeString = '%' + mFilterString + '%';
    		
    		allRequests += " AND " + QobuzContent.Album.Columns.TITLE.getName() + " LIKE ?";
    		loader.setSelectionArgs(new String[]{likeString});
    	}
    	
    	// Keeps whatever selection the superclass loader built and ANDs this clause to it. The
    	// parentheses keep the title filter tied to the flag test.
    	String requests = loader.getSelection();
    	if (!TextUtils.isEmpty(requests)) {
    		loader.setSelection(requests + " AND (" + allRequests + ")");
    	}
    	else {
    		loader.setSelection(allRequests);
    	}
    	
        return loader;
    }
    
    @Override
    protected AbstractCursorAdapter getAdapter(Cursor cursor) {
    	// Alphabetical sort gets its own adapter; every other sort uses the plain favorite
    	// adapter.
    	return (mSort == Sort.ALPHA) ? new CursorAlphaFavoriteAlbumAdapter(getActivity(), cursor)
    			: new CursorFavoriteAlbumAdapter(getActivity(), cursor);
    }
    
    @Override
    Sort getDateOrder() {
        // For favorites, date sorting orders by the time an album was favorited.
        return Sort.FAVORITED_AT;
    }
    
    @Override
    protected int getGenreFilterType() {
    	return 1;
    }
    
    @Override
    protected void checkSortRadio(RadioGroup sortRadio, int defValue) {
    	if (getActivity() != null) {
	    	// The stored sort value is used directly as a child index in the radio group, so saved
	    	// positions must follow the order of the radio buttons. defValue applies when nothing
	    	// has been saved.
	    	int checkedId = QobuzPreferences.getInstance(getActivity().getApplicationContext()).getSort(
	    			QobuzPreferences.FilterType.FAVORITE, QobuzPreferences.EntityType.ALBUM, defValue);
	    	
	    	RadioButton button = (RadioButton) sortRadio.getChildAt(checkedId);
	    	button.setChecked(true);
    	}
    }
    
    @Override
    protected void checkViewModeRadio(RadioGroup sortRadio) {
    	if (getActivity() != null) {
	    	// With no saved display mode, 0 selects the first radio button.
	    	int checkedId = QobuzPreferences.getInstance(getActivity().getApplicationContext()).getAlbumDisplay(QobuzPreferences.FilterType.FAVORITE, 0);
	    	
			RadioButton button = (RadioButton) sortRadio.getChildAt(checkedId);
			button.setChecked(true);
    	}
    }

    @Override
    protected void saveCheckedSortRadio(int position) {
    	QobuzPreferences.getInstance(getActivity().getApplicationContext())
    		.setSort(QobuzPreferences.FilterType.FAVORITE, QobuzPreferences.EntityType.ALBUM, position);
    }
    
    @Override
    protected void saveCheckedViewModeRadio(int position) {
    	QobuzPreferences.getInstance(getActivity().getApplicationContext())
    		.setAlbumDisplay(QobuzPreferences.FilterType.FAVORITE, position);
    }
    
    @Override
    protected void sendFilterAnalytics(IAnalytics.Action action, String label) {
    	Analytics.getInstance(getActivity().getApplicationContext()).sendEvent(IAnalytics.Category.FAVORITES,
    			action, label, null);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item, Object data) {
    	Context ctx = getActivity().getApplicationContext();
    	Analytics analytics = Analytics.getInstance(ctx);
    	
    	// Events are built only when analytics is enabled. The super call below runs either way.
    	if (analytics.isEnabled() == true) {
	    	String label = "album";
	    	IAnalytics.Category cat = IAnalytics.Category.FAVORITES;
	    	IAnalytics.Action action = null;
	    	
			switch (item.getItemId()) {
				case R.id.menu_import:
					FileFormat format = QobuzPreferences.getInstance(ctx).getDownloadFileFormat();
	
					// Import events record the quality of the current download format setting:
					// FLAC when the format is FLAC, MP3 for any other format.
					Analytics.TrackQuality quality = (format == FileFormat.FLAC)
							? Analytics.TrackQuality.FLAC : Analytics.TrackQuality.MP3;
					
					analytics.setCustomDimension(Analytics.CustomDimension.TRACK_QUALITY, quality);
					action = IAnalytics.Action.IMPORT;
					break;
		
				case R.id.menu_unimport:
					// For removal the quality comes from the album itself, so data must be an
					// Album here.
					Album a = (Album) data;
					
					boolean isLossless = a.isLossless();

					analytics.setCustomDimension(Analytics.CustomDimension.TRACK_QUALITY,
							isLossless ? Analytics.TrackQuality.FLAC : Analytics.TrackQuality.MP3);					
					action = IAnalytics.Action.UNIMPORT;
					break;
		
				case R.id.menu_enqueue:
                    action = IAnalytics.Action.ADD_TO_PLAYER;
					break;
		
				case R.id.menu_add_to_favorite:
					action = IAnalytics.Action.ADD_FAVORITE;
					break;
		        
		        case R.id.menu_remove_from_favorite:
                    action = IAnalytics.Action.REMOVE_FAVORITE;
		            break;
		            
				case R.id.menu_add_to_playlist:
                    action = IAnalytics.Action.ADD_TO_PLAYLIST;
					break;
			}
			
			// Menu items not listed above leave action null and send no event.
			if (action != null) {
				analytics.sendEvent(cat, action, label, null);
			}
    	}
    	
    	// The base class performs the selected action after the event is sent.
    	return super.onContextItemSelected(item, data);
    }
    
    @Override
    public void onListItemClick(AbsListView grid, View v, int position, long id) {
		Analytics analytics = Analytics.getInstance(getActivity().getApplicationContext());
		// The open event is sent before the base class handles the click.
		analytics.sendEvent(IAnalytics.Category.FAVORITES, IAnalytics.Action.OPEN, "album", null);

    	super.onListItemClick(grid, v, position, id);
    }

    @Override
    protected void sendGenreAnalytics() {
    	Analytics analytics = Analytics.getInstance(getActivity().getApplicationContext());
    	// Genre filtering is reported with no label.
    	analytics.sendEvent(IAnalytics.Category.FAVORITES, IAnalytics.Action.FILTER_ALBUM_GENRE, null, null);
    }

}
