/*
 * Lists past search queries, newest first, from the suggestions content provider, and reruns a
 * query when its row is tapped. A footer row under the list deletes the whole history and reloads.
 * The footer stays hidden until a load returns at least one row. The loader fills a
 * SimpleCursorAdapter that shows the suggestion text column in a one-line item layout.
 */
package com.zalnorex.qobuz.fragments;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnorex.qobuz.MainActivity;
import com.zalnorex.qobuz.data.provider.SuggestionsProvider;
import com.zalnorex.qobuz2.R;

public class SearchHistoryFragment extends AbstractCursorBasedListFragment implements RefreshTitle {

    private View footer;

    // ////////////////
    // LIFECYCLE

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter starts with no cursor; onLoadFinished supplies one and onLoaderReset removes
        // it.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(),
                android.R.layout.simple_list_item_1, null,
                new String[] {
                    SearchManager.SUGGEST_COLUMN_TEXT_1
                }, new int[] {
                    android.R.id.text1
                }, 0);
        setProgress(false);
        // The footer is added before setListAdapter, which older ListView versions require for
        // footers to appear.
        footer = getActivity().getLayoutInflater().inflate(R.layout.cell_clear_history, null);
        ((ListView) getListView()).addFooterView(footer);
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getContentResolver().delete(SuggestionsProvider.SUGGESTIONS_URI,
                        null, null);
                restartLoader();
            }
        });
        footer.setVisibility(View.GONE);
        setListAdapter(adapter);
        // Started only after the adapter is set, since onLoadFinished casts the list adapter to
        // SimpleCursorAdapter.
        initLoader(R.id.loader_search_history);
        ((TextView) view.findViewById(R.id.textView_header)).setText(R.string.search_header_history);
        configureEmptyView(R.drawable.icon_empty_search, R.string.empty_title_search_history, 0, 0);
    }

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_search_history;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cl = new CursorLoader(getActivity().getApplicationContext());
        cl.setUri(SuggestionsProvider.SUGGESTIONS_URI_ALL);
        // No selection is set, so every stored suggestion is loaded, newest date first.
        cl.setSortOrder("date DESC");
        return cl;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        ((SimpleCursorAdapter) getListAdapter()).changeCursor(data);
        // changeCursor swaps in the new cursor and closes the old one; the footer is made visible
        // only here, once a load has rows.
        if (data.getCount() > 0) {
            footer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        ((SimpleCursorAdapter) getListAdapter()).changeCursor(null);
    }

    // //////////////
    // ROUTINES

    @Override
    public void onListItemClick(AbsListView l, View v, int position, long id) {
        // The adapter item at a row is the cursor moved to that row, so the query text is read
        // from its suggestion column.
        Cursor c = (Cursor) getListAdapter().getItem(position);
        if (c != null) {
            String query = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
            MainActivity.search(getActivity(), query);
        }
    }

    /**
     * Left empty because onViewCreated configures this fragment's empty view itself.
     */
    @Override
    void initDefaultEmptyView() {
    }

    @Override
    public String getTitle(Context ctx) {
        return ctx.getString(R.string.search_title_history);
    }

    @Override
    public String getSubtitle(Context ctx) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Drops the footer reference so the destroyed fragment no longer keeps its view.
        footer = null;
        super.onDestroy();
    }
}
