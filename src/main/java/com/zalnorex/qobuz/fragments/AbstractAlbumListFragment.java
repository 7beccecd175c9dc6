/*
 * Drives an album list that can be shown as a single-column list or an auto-fit grid. It sorts
 * alphabetically or by a date order the subclass picks, and can be narrowed to the user's filtered
 * genres. The radio-group listeners update mSort or mGridMode, send analytics and save the checked
 * index. Changing the sort also restarts the loader. onCreateLoader turns the current sort and
 * genre filter into the CursorLoader query, and getAdapter picks the adapter class from the same
 * sort. setListAdapter reapplies the remembered view mode, so a replaced adapter keeps the list or
 * grid look.
 */
package com.zalnorex.qobuz.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.RadioGroup;

import com.zalnorex.qobuz.MainActivity;
import com.zalnorex.qobuz.adapters.AbstractCursorAdapter;
import com.zalnorex.qobuz.adapters.CursorAlbumAdapter;
import com.zalnorex.qobuz.adapters.CursorAlphaAlbumAdapter;
import com.zalnorex.qobuz.adapters.TypeSwitchAdapter;
import com.zalnorex.qobuz.analytics.IAnalytics;
import com.zalnorex.qobuz.data.entities.Album;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz2.R;
import com.zalnorex.widget.iconcontextmenu.IconContextMenu;

/**
 * Abstract list for an album filtered cursor based list
 */
public abstract class AbstractAlbumListFragment extends AbstractFilteredCursorBasedListFragment {

    /**
     * Current sort, read both by onCreateLoader for the ORDER BY and by getAdapter for the adapter
     * class, so the two stay consistent after each change.
     */
    protected Sort                             mSort         = Sort.ALPHA;
    /**
     * Remembered view mode, false (list) by default, reapplied whenever a new adapter is set.
     */
    private boolean                            mGridMode;

    protected abstract void checkViewModeRadio(final RadioGroup viewMode);

    @Override
    protected void configureViewModeRadioGroup(final RadioGroup viewMode) {
	viewMode.setVisibility(View.VISIBLE);
	viewMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

	    @Override
	    public void onCheckedChanged(final RadioGroup group, final int checkedId) {
		switch (checkedId) {
		    case R.id.radio_list:
			setGridMode(false);
			AbstractAlbumListFragment.this.sendFilterAnalytics(IAnalytics.Action.VIEW_ALBUM_LIST, AbstractAlbumListFragment.this.mSort == Sort.ALPHA ? "abc_order"
				: "date_order");
			break;
		    case R.id.radio_grid:
			setGridMode(true);
			AbstractAlbumListFragment.this.sendFilterAnalytics(IAnalytics.Action.VIEW_ALBUM_GRID, AbstractAlbumListFragment.this.mSort == Sort.ALPHA ? "abc_order"
				: "date_order");
			break;
		    default:
			break;

		}
		// Saves the button's child index within the group, not its view id; the default branch
		// reaches this too.
		AbstractAlbumListFragment.this.saveCheckedViewModeRadio(group.indexOfChild(group.findViewById(checkedId)));
	    }

	});

	// Runs on a later pass of the message loop, after the listener above is attached, so a
	// subclass that checks a button here triggers that listener and applies the mode.
	new Handler().post(new Runnable() {
	    @Override
	    public void run() {
		checkViewModeRadio(viewMode);
	    }
	});

    }

    /**
     * The flag is stored even when the adapter or list view is not ready yet, so setListAdapter
     * can apply it later. The casts rely on the adapter being a TypeSwitchAdapter and the list
     * view a GridView.
     */
    protected void setGridMode(final boolean isGridEnabled) {
	this.mGridMode = isGridEnabled;

	final TypeSwitchAdapter adapter = (TypeSwitchAdapter) getListAdapter();
	final GridView listView = (GridView) getListView();

	if (adapter != null && listView != null) {
	    if (isGridEnabled) {
		// View type 1 is the grid cell and 0 the list row; the column count is changed with it so
		// cells match the layout.
		adapter.changeViewType(1);
		listView.setNumColumns(GridView.AUTO_FIT);
	    } else {
		adapter.changeViewType(0);
		listView.setNumColumns(1);
	    }
	}
    }

    @Override
    protected AbstractCursorAdapter getAdapter(final Cursor cursor) {
	// ALPHA gets the alphabetical adapter; every date sort gets the plain album adapter.
	return this.mSort == Sort.ALPHA ? new CursorAlphaAlbumAdapter(getActivity(), cursor) : new CursorAlbumAdapter(getActivity(),
		cursor);
    }

    @Override
    public void setListAdapter(final ListAdapter adapter) {
	super.setListAdapter(adapter);

	setGridMode(this.mGridMode);

    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
	final CursorLoader cl = (CursorLoader) super.onCreateLoader(id, args);
	cl.setUri(QobuzContent.Album.CONTENT_URI);
	cl.setProjection(QobuzContent.Album.PROJECTION);
	// For example, ALPHA gives "<title column> COLLATE NOCASE", which orders titles
	// case-insensitively; the date sorts end in DESC, newest first.
	cl.setSortOrder(this.mSort.dbSortField);

	// The returned id string is pasted verbatim inside IN ( ... ), so it must already be a valid
	// SQL value list; an empty result means no filter.
	final String genres = QobuzUtils.getFilteredGenreIds(getActivity().getApplicationContext(), getGenreFilterType());
	if (!TextUtils.isEmpty(genres)) {
	    StringBuilder selection = new StringBuilder();
	    selection.append("(");
	    selection.append(QobuzContent.Album.Columns.MASTER_GENRE_ID.getName());
	    selection.append(" IN (");
	    selection.append(genres);
	    selection.append(") )");

	    cl.setSelection(selection.toString());
	    // With a genre filter active, an empty result shows the filter empty view, whose button
	    // clears the filter.
	    configureEmptyView(R.drawable.icon_empty_filter, R.string.empty_title_filter, 0, 0,
	    		R.string.empty_button_filter, new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
		    clearGenreFilter();
		
		}
	    });
	} else if (!mFilterEmptyViewConfigured) {
	    // The default empty view is restored only when the filter flag from the superclass is not
	    // set.
	    initDefaultEmptyView();
	}

	return cl;
    }

    @Override
    protected void configureSortRadioGroup(final RadioGroup sortRadio) {
	// Only the remaining buttons are visible; any checked id other than radio_date falls into the
	// ALPHA branch.
	sortRadio.findViewById(R.id.radio_default).setVisibility(View.GONE);
	sortRadio.findViewById(R.id.radio_alpha).setVisibility(View.GONE);

	RadioGroup.OnCheckedChangeListener radioCheckListener = new RadioGroup.OnCheckedChangeListener() {

	    @Override
	    public void onCheckedChanged(final RadioGroup group, final int checkedId) {

		// The old sort is kept so a new adapter is requested only when the sort really changed,
		// because the adapter class depends on it; otherwise the loader is just restarted.
		Sort old = mSort;
		switch (checkedId) {
		    case R.id.radio_date:
			mSort = getDateOrder();
			sendFilterAnalytics(mGridMode ? IAnalytics.Action.VIEW_ALBUM_GRID : IAnalytics.Action.VIEW_ALBUM_LIST, "date_order");
			break;
		    default:
			mSort = Sort.ALPHA;
			sendFilterAnalytics(mGridMode ? IAnalytics.Action.VIEW_ALBUM_GRID : IAnalytics.Action.VIEW_ALBUM_LIST, "abc_order");
			break;
		}
		saveCheckedSortRadio(group.indexOfChild(group.findViewById(checkedId)));
		mRequestNewAdapter = old == mSort ? false : true;
		restartLoader();

	    }

	};
	sortRadio.setOnCheckedChangeListener(radioCheckListener);

	new Handler().post(new Runnable() {
	    @Override
	    public void run() {
		// Deferred like the view-mode check, so the listener above is already attached when the
		// superclass checks the button.
		checkSortRadio(sortRadio, 1);
	    }
	});
    }

    @Override
    public void onListItemClick(final AbsListView l, final View v, final int position, final long id) {
	super.onListItemClick(l, v, position, id);

	// The adapter item is the cursor moved to this position, and Album.get reads the album from
	// that row.
	final Cursor c = (Cursor) getListAdapter().getItem(position);
	final Album a = Album.get(c);

	MainActivity.showAlbumDetails(getActivity(), a.getId());
    }

    @Override
    public void onCreateContextMenu(final IconContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
	super.onCreateContextMenu(menu, v, menuInfo);
	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	// The album id is read as a String from the row view's tag, not from the adapter's long id.
	String id = (String) info.targetView.getTag(R.id.tag_item_id);
	Album.get(v.getContext(), id).buildContextMenu(getActivity().getApplicationContext(), menu);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item, final Object object) {
	boolean result = false;

	boolean hasContextAction = false;
	// Items outside the album group are left unhandled and return false.
	if (item.getGroupId() == R.id.menu_group_album) {
	    Album album = (Album) object;
	    // The entity's own result is kept unless the item is share or add-to-playlist, which
	    // always count as handled.
	    hasContextAction = album.executeContextMenuAction(getActivity().getApplicationContext(), item);

	    switch (item.getItemId()) {
		case R.id.menu_share:
		    if (getActivity() != null) {
			album.share(getActivity());
		    }
		    hasContextAction = true;
		    break;
		case R.id.menu_add_to_playlist:
		    album.addToPlaylist(getActivity());
		    hasContextAction = true;
		default:
		    break;
	    }
	    result = hasContextAction;
	}
	return result;
    }

    @Override
    public int getFragmentLayout() {
	return R.layout.fragment_filtered_list_and_grid;
    }

    /**
     * The subclass chooses which date column the date radio sorts by.
     */
    abstract Sort getDateOrder();

    @Override
    protected boolean isFilterEnabled() {
	return true;
    }

    /**
     * Each constant holds a ready ORDER BY clause for the album table.
     */
    protected enum Sort {
	ALPHA(QobuzContent.Album.Columns.TITLE.getName() + " COLLATE NOCASE"), 
	PURCHASED_AT(QobuzContent.Album.Columns.PURCHASED_AT.getName() + " DESC"), 
	IMPORTED_AT(QobuzContent.Album.Columns.IMPORTED_AT.getName() + " DESC"), 
	FAVORITED_AT(QobuzContent.Album.Columns.FAVORITED_AT.getName() + " DESC"), 
	RELEASE_DATE(QobuzContent.Album.Columns.RELEASE_DATE.getName() + " DESC");

	public String dbSortField;

	Sort (String dbSort) {
	    dbSortField = dbSort;
	}
    }

    /**
     * Receives the child index of the checked button, as computed in the view-mode listener.
     */
    protected abstract void saveCheckedViewModeRadio(final int checkedId);

    protected abstract void sendFilterAnalytics(IAnalytics.Action viewAlbumList, String orderType);

}
