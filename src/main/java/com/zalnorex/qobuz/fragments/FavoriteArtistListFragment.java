/*
 * Lists the user's favorite artists from the local content provider. It takes the loader from
 * AbstractArtistListFragment and replaces its selection with a test on the 2 bit of the flags
 * column, plus an optional name filter. The sort choice picks the adapter and is saved in
 * preferences under the FAVORITE filter type for artists. Opens, genre filters and favorite add or
 * remove actions are reported to analytics in the FAVORITES category.
 */
package com.zalnorex.qobuz.fragments;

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
import com.zalnorex.qobuz.adapters.CursorAlphaFavoriteArtistAdapter;
import com.zalnorex.qobuz.adapters.CursorFavoriteArtistAdapter;
import com.zalnorex.qobuz.analytics.Analytics;
import com.zalnorex.qobuz.analytics.IAnalytics;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz2.R;

public class FavoriteArtistListFragment extends AbstractArtistListFragment {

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
		return R.id.loader_favorite_artists;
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
    	
    	// A row is kept only when the 2 bit of its flags column is set.
    	String allRequests = "(" + QobuzContent.Artist.Columns.FLAGS.getName() + "&2)!=0";

    	if (!TextUtils.isEmpty(mFilterString)) {
    		// Surrounding % signs make LIKE match the name anywhere; the value is passed as a
    		// bound argument.
    		String likeString = '%' + mFilterString + '%';

    		allRequests += " AND " + QobuzContent.Artist.Columns.NAME.getName() + " LIKE ?";
    		loader.setSelectionArgs(new String[]{likeString});
    	}

    	// Sets the selection outright, replacing anything the superclass loader already held,
    	// unlike the album list, which ANDs onto it.
    	loader.setSelection(allRequests);
    	
        return loader;
    }
    
    @Override
    protected AbstractCursorAdapter getAdapter(Cursor cursor) {
    	// Alphabetical sort uses the alpha adapter; other sorts use the plain favorite adapter.
    	return (mSort == Sort.ALPHA) ? new CursorAlphaFavoriteArtistAdapter(getActivity(), cursor)
    			: new CursorFavoriteArtistAdapter(getActivity(), cursor);
    }
    
    @Override
    Sort getDateOrder() {
    	// For favorites, date sorting orders by the time an artist was favorited.
    	return AbstractArtistListFragment.Sort.FAVORITED_AT;
    }
    
    @Override
    protected int getGenreFilterType() {
    	return 1;
    }

    @Override
    protected void checkSortRadio(RadioGroup sortRadio, int defValue) {
    	if (getActivity() != null) {
	    	int checkedId = QobuzPreferences.getInstance(getActivity().getApplicationContext()).getSort(
	    			QobuzPreferences.FilterType.FAVORITE, QobuzPreferences.EntityType.ARTIST, defValue);
	    	
	    	// The saved sort value is a child index in the radio group, so it must match the
	    	// button order written by saveCheckedSortRadio.
	    	RadioButton button = (RadioButton) sortRadio.getChildAt(checkedId);
	    	button.setChecked(true);
    	}
    }
    
    @Override
    protected void saveCheckedSortRadio(int position) {
    	QobuzPreferences.getInstance(getActivity().getApplicationContext())
    		.setSort(QobuzPreferences.FilterType.FAVORITE, QobuzPreferences.EntityType.ARTIST, position);
    }
    
    @Override
    protected void sendFilterAnalytics(String filterGenre) {
    	Analytics analytics = Analytics.getInstance(getActivity().getApplicationContext());
    	// The selected genre becomes the event label.
    	analytics.sendEvent(IAnalytics.Category.FAVORITES, IAnalytics.Action.VIEW_ARTIST_LIST, filterGenre, null);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item, Object data) {
    	Analytics analytics = Analytics.getInstance(getActivity().getApplicationContext());

    	// Only favorite add and remove are reported; other menu items leave action null and send
    	// nothing. The super call runs whether or not analytics is enabled.
    	if (analytics.isEnabled() == true) {
	    	String label = "artist";
	    	IAnalytics.Category cat = IAnalytics.Category.FAVORITES;
	    	IAnalytics.Action action = null;
	    	
	    	switch (item.getItemId()) {
				case R.id.menu_add_to_favorite:
                    action = IAnalytics.Action.ADD_FAVORITE;
					break;
		        
		        case R.id.menu_remove_from_favorite:
                    action = IAnalytics.Action.REMOVE_FAVORITE;
		            break;
	    	}
	    	
			if (action != null) {
				analytics.sendEvent(cat, action, label, null);
			}
    	}

    	return super.onContextItemSelected(item, data);
    }
    
    @Override
    public void onListItemClick(AbsListView grid, View v, int position, long id) {
		Analytics analytics = Analytics.getInstance(getActivity().getApplicationContext());
		// The open event is sent before the base class handles the click.
		analytics.sendEvent(IAnalytics.Category.FAVORITES, IAnalytics.Action.OPEN, "artist", null);

    	super.onListItemClick(grid, v, position, id);
    }
   
}
