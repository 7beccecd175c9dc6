/*
 * Drives an artist list that has one view mode and no genre filter, sorted alphabetically by name
 * or by a date order the subclass picks. The sort radio listener updates mSort, sends analytics,
 * saves the checked index and restarts the loader. A new adapter is requested only when the sort
 * changed. onCreateLoader builds the artist query from the current sort, and getAdapter chooses
 * the adapter class from that same sort. Clicks open artist details by row id. Context menus are
 * built from the artist loaded by that id, and every action except share is delegated to the
 * entity.
 */
package com.zalnorex.qobuz.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import com.zalnorex.qobuz.MainActivity;
import com.zalnorex.qobuz.adapters.AbstractCursorAdapter;
import com.zalnorex.qobuz.adapters.CursorAlphaArtistAdapter;
import com.zalnorex.qobuz.adapters.CursorArtistAdapter;
import com.zalnorex.qobuz.data.entities.Artist;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz2.R;
import com.zalnorex.widget.iconcontextmenu.IconContextMenu;

/**
 * Abstract list for an artist filtered cursor based list
 */
public abstract class AbstractArtistListFragment extends AbstractFilteredCursorBasedListFragment {

    /**
     * Current sort, shared by onCreateLoader for the ORDER BY and getAdapter for the adapter
     * class.
     */
    protected Sort mSort = Sort.ALPHA;

    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
    }
    
    @Override
    protected void configureViewModeRadioGroup(final RadioGroup viewMode) {
	// Artists have no grid form, so the view-mode switch is hidden rather than wired up.
	viewMode.setVisibility(View.GONE);
    }

    @Override
    protected AbstractCursorAdapter getAdapter(final Cursor cursor) {
	// ALPHA gets the alphabetical adapter; every date sort gets the plain artist adapter.
	return this.mSort == Sort.ALPHA ? new CursorAlphaArtistAdapter(getActivity(), cursor) : new CursorArtistAdapter(getActivity(),
		cursor);
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
	final CursorLoader cl = (CursorLoader) super.onCreateLoader(id, args);
	cl.setUri(QobuzContent.Artist.CONTENT_URI);
	cl.setProjection(QobuzContent.Artist.PROJECTION);
	// For example, ALPHA sorts by "<name column> COLLATE NOCASE", case-insensitively, while the
	// date sorts use DESC, newest first.
	cl.setSortOrder(this.mSort.dbSortField);

	return cl;
    }

    @Override
    protected void configureSortRadioGroup(final RadioGroup sortRadio) {
	// Only the remaining buttons are visible; any checked id other than radio_date maps to ALPHA.
	sortRadio.findViewById(R.id.radio_default).setVisibility(View.GONE);
	sortRadio.findViewById(R.id.radio_alpha).setVisibility(View.GONE);
	RadioGroup.OnCheckedChangeListener radioCheckListener = new RadioGroup.OnCheckedChangeListener() {

	    @Override
	    public void onCheckedChanged(final RadioGroup group, final int checkedId) {

		// Kept so a new adapter is requested only when the sort changed, because the adapter class
		// depends on it.
		Sort old = mSort;
		switch (checkedId) {
		    case R.id.radio_date:
			mSort = getDateOrder();
			sendFilterAnalytics("date_order");
			break;
		    default:
			mSort = Sort.ALPHA;
			sendFilterAnalytics("abc_order");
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
		// Posted so the listener is attached before the superclass checks the default button.
		checkSortRadio(sortRadio, 1);
	    }
	});
    }

    @Override
    public void onListItemClick(final AbsListView l, final View v, final int position, final long id) {
	super.onListItemClick(l, v, position, id);

	// The adapter's row id is passed straight through as the artist id.
	MainActivity.showArtistDetails(getActivity(), id);
    }

    @Override
    public void onCreateContextMenu(final IconContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
	super.onCreateContextMenu(menu, v, menuInfo);

	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

	// get artist selected
	Context applicationContext = getActivity().getApplicationContext();
	// The artist is looked up by the list row id; when none is found the menu gets no artist
	// entries.
	Artist artist = Artist.get(applicationContext, info.id);

	if (artist != null) {
	    // build context menu for selected artist
	    artist.buildContextMenu(applicationContext, menu);
	}
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item, final Object object) {
	boolean result = false;

	// Items from other groups return false.
	if (item.getGroupId() == R.id.menu_group_artist) {
	    Artist artist = (Artist) object;

	    switch (item.getItemId()) {
		case R.id.menu_share:
		    if (getActivity() != null) {
			artist.share(getActivity());
		    }
		    result = true;
		    break;
		default:
		    // delegate all other actions to the artist's context menu
		    result = artist.executeContextMenuAction(getActivity().getApplicationContext(), item);
		    break;

	    }
	}
	return result;
    }

    @Override
    protected void configureGenreFilterButton(final ImageButton filterButton) {
	// hide the genre filter
	filterButton.setVisibility(View.GONE);
    }

    @Override
    protected void sendGenreAnalytics() {
	// do nothing because this list should not have the filter by genre
    }

    abstract Sort getDateOrder();

    @Override
    protected abstract int getLoaderId();

    /**
     * Same shape as the album sort, minus a release-date order; each constant holds an ORDER BY
     * clause for the artist table.
     */
    protected enum Sort {
	ALPHA(QobuzContent.Artist.Columns.NAME.getName() + " COLLATE NOCASE"), PURCHASED_AT(
		QobuzContent.Artist.Columns.PURCHASED_AT.getName() + " DESC"), IMPORTED_AT(QobuzContent.Artist.Columns.IMPORTED_AT.getName()
		+ " DESC"), FAVORITED_AT(QobuzContent.Artist.Columns.FAVORITED_AT.getName() + " DESC");

	public String dbSortField;

	Sort (String dbSort) {
	    dbSortField = dbSort;
	}
    }

    /**
     * Takes only the order type, since artists have no list/grid action to report.
     */
    protected abstract void sendFilterAnalytics(String orderType);
}
