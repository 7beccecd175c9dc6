/*
 * Base for lists fed by a cursor loader from the LoaderManager. A subclass calls initLoader with
 * its id; the loader is then restarted on every resume while visible and destroyed in onDestroy.
 * onLoadFinished swaps each new cursor into the adapter. On the first non-empty load it can, in
 * dual pane, auto-click the previously selected row or the first row. That first-click state and
 * the selected position survive recreation through the saved instance state. setConnectionFault
 * switches between the connection empty view and the default one.
 */
package com.zalnorex.qobuz.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.AbsListView;

import com.zalnorex.qobuz.utils.Configuration;
import com.zalnorex.qobuz2.R;

public abstract class AbstractCursorBasedListFragment extends AbstractListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String KEY_SELECTED_POSITION = "selectedPosition";
    private static final String KEY_FIRST_CLICK_DONE = "firstClickDone";
    /**
     * Null until a row is clicked; it is saved and restored only when set.
     */
    private Integer mSelectedPosition;
    /**
     * Stays -1 until initLoader runs; restartLoader and onDestroy both use this id.
     */
    private int mLoaderId = -1;
    protected int mLastPage = 1;
    /**
     * Once true, auto-selection never runs again for this fragment, even after recreation.
     */
    private boolean mFirstClickDone = false;
    
    
    private boolean mNoConnection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_SELECTED_POSITION)) {
                mSelectedPosition = savedInstanceState.getInt(KEY_SELECTED_POSITION);
            }
            mFirstClickDone = savedInstanceState.getBoolean(KEY_FIRST_CLICK_DONE, false);
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initDefaultEmptyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mSelectedPosition != null) {
            outState.putInt(KEY_SELECTED_POSITION, mSelectedPosition);
        }
        outState.putBoolean(KEY_FIRST_CLICK_DONE, mFirstClickDone);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses the id stored by initLoader.
        getLoaderManager().destroyLoader(mLoaderId);
    }

    protected void initLoader(int idLoader) {
        mLoaderId = idLoader;
        getLoaderManager().initLoader(mLoaderId, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so changes made elsewhere appear when the user comes back.
        restartLoader();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The progress indicator is hidden only when rows arrive; a null or empty result leaves it
        // as it was.
        if (data != null && data.getCount() > 0) {
            setProgress(false);
        }
        CursorAdapter adapter = (CursorAdapter) getListAdapter();
        if (adapter != null) {
            // CursorAdapter.changeCursor closes the previous cursor.
            adapter.changeCursor(data);
        }

        // The flag is set on the first non-empty load even outside dual pane, so auto-selection is
        // a one-time chance. For example, a restored position of 3 re-clicks row 3, and no saved
        // position clicks row 0.
        if (!mFirstClickDone && data != null && data.getCount() > 0) {
	        if (selectFirstItemOnStart() && Configuration.isDualPane(getActivity().getApplicationContext())) {
	            // in dual pane mode, reselect the previously clicked item (or the first one)
	            int index = mSelectedPosition != null ? mSelectedPosition : 0;
	            long id = getListAdapter().getItemId(index);
	            if (getListView() != null) {
	                // The clicked view is passed as null, so overrides must not rely on it.
	                onListItemClick(getListView(), null, index, id);
	            }
	        }
	        mFirstClickDone = true;
        }
    }

    @Override
    public void onListItemClick(AbsListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Recorded so a recreated dual-pane fragment can reselect this row.
        mSelectedPosition = position;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        CursorAdapter adapter = (CursorAdapter) getListAdapter();
        if (adapter != null) {
            adapter.changeCursor(null);
        }
    }

    protected void restartLoader() {
        // Does nothing while hidden; onResume restarts the loader once the fragment is shown.
        if (isVisible()) {
            getLoaderManager().restartLoader(mLoaderId, null, this);
        }
    }

    @Override
    public abstract Loader<Cursor> onCreateLoader(int id, Bundle args);

    protected boolean selectFirstItemOnStart() {
        // False when the fragment has no arguments.
        return getArguments() != null && getArguments().getBoolean(BaseMyMusicFragment.ARG_SELECT_FIRST_ITEM_ON_START);
    }

    public void setConnectionFault(boolean offline) {

        if (offline) {
            // Shows the connection empty view and stops the progress indicator, because no load
            // will arrive to do it.
            configureEmptyView(R.drawable.icon_empty_connection, R.string.empty_title_connection, R.string.empty_subtitle_astuce, R.string.empty_description_connection);
            setProgress(false);
            
            
            mNoConnection = true;
        } else {
            mNoConnection = false;
            initDefaultEmptyView();
        }
    }
    
    abstract void initDefaultEmptyView();
    
}
