package com.zalnorex.qobuz.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.zalnorex.qobuz.MainActivity;
import com.zalnorex.qobuz.adapters.AbstractCursorAdapter;
import com.zalnorex.qobuz.adapters.IndexedAdapter;
import com.zalnorex.qobuz.data.provider.DatabaseOperationsHelper;
import com.zalnorex.qobuz.data.provider.QobuzContent.Genre;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.QobuzRequest.RequestNotification;
import com.zalnorex.qobuz.web.requests.ListGenresRequest;
import com.zalnorex.qobuz.web.responses.ListGenresResponse;
import com.zalnorex.qobuz2.R;
import com.zalnorex.widget.listheaderscroller.ListHeaderScroller;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Base for lists that combine a text search filter with a genre filter. Subclasses supply the
 * loader id, the genre filter type bit, the adapter and the sort and view-mode radio groups.
 */
public abstract class AbstractFilteredCursorBasedListFragment extends
        AbstractCursorBasedListFragment {

    /**
     * Null string for the search filter : displays all items no matter their name
     */
    protected String mFilterString;
    /**
     * Set to true when the empty view for a filtered list has been configured, set back to false
     * when we go back to an empty filter
     */
    protected boolean mFilterEmptyViewConfigured;
    /**
     * Set to true to tell the adapter about new data in onLoadFinished()
     */
    protected boolean mRequestNewAdapter;
    /**
     * Indicates if we are filtering by genre for this kind of content - albums, artists, tracks...
     */
    private boolean mGenreFiltered;
    /**
     * A reference to the genre request currently running, in order to cancel it if necessary
     */
    private ListGenresRequest mGenreRequest;

    private EditText mSearchField;

    /**
     * Gets the IdLoader for the filtered list
     *
     * @return
     */
    protected abstract int getLoaderId();

    /**
     * Gets the value of the appropriate genre filter type for the columns of the genre table
     *
     * @return
     */
    protected abstract int getGenreFilterType();

    /**
     * Send analytics informing about the changed genre filters
     */
    protected abstract void sendGenreAnalytics();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mGenreFiltered is only ever set to true here, so it keeps its false default when no
        // genre filter is stored for this content type.
        ArrayList<Long> activeFilters = QobuzUtils.getFilteredGenreIdList(
                getActivity().getApplicationContext(), getGenreFilterType());
        if (activeFilters.size() > 0) {
            mGenreFiltered = true;
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // set up list adapter
        setAdapter();
        // set up loader
        initLoader(getLoaderId());

        // Set up context menu
        registerForContextMenu(getListView());

        // At SDK 10 and below there is no header scroller, so the filter button just shows or
        // hides the search field.
        if (Build.VERSION.SDK_INT <= 10) {
            // The header scroller is not used, the filter button processes as a simple collapse /
            // expand button
            View filterButton = view.findViewById(R.id.button_filter);
            filterButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // toggle search entry displayed or hidden
                    View searchHeader = view.findViewById(R.id.editText_search);
                    searchHeader
                            .setVisibility(searchHeader.getVisibility() == View.GONE ? View.VISIBLE
                                    : View.GONE);
                }
            });

        }

        // Genre filter
        ImageButton genreFilterButton = (ImageButton) view
                .findViewById(R.id.button_genre_filter);
        genreFilterButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                requestGenreFilter();
            }
        });

        configureGenreFilterButton(genreFilterButton);
    }

    protected void configureGenreFilterButton(ImageButton genreFilterButton) {
        if (mGenreFiltered) {
            genreFilterButton.setImageResource(R.drawable.icon_search_filter_on);
        } else {
            genreFilterButton.setImageResource(R.drawable.icon_search_filter);
        }
    }

    /**
     * Is the list filtered according to user's genre preferences or not?
     *
     * @return
     */
    public boolean isGenreFiltered() {
        return mGenreFiltered;
    }

    /**
     * Request the Qobuz server for genres list and display the genre filter
     */
    protected void requestGenreFilter() {
        // The local genre table is tried first. If the selector could be shown, the request below
        // still runs, but with a null listener, so it shows no progress dialog and no error toast.
        boolean ok = displayGenreSelector();

        // Only one genre request runs at a time. mGenreRequest is cleared on cancel and on error
        // so a later tap can start a new one.
        if (mGenreRequest == null) {
            final ProgressDialog pd;
            QobuzRequest.QobuzRequestListener<ListGenresResponse> listener = null;

            if (!ok) {
                pd = new ProgressDialog(getActivity());
                pd.setMessage(getActivity().getString(R.string.progress_loading_genres));
                pd.setOnCancelListener(new OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // mGenreRequest is assigned further down on the same thread, before any
                        // user cancel can be delivered, so it is set by the time this runs.
                        mGenreRequest.cancel(true);
                        mGenreRequest = null;
                    }
                });
                pd.show();

                listener = new QobuzRequest.QobuzRequestListener<ListGenresResponse>() {

                    @Override
                    public void onRequestCompleted(QobuzRequest<ListGenresResponse> request,
                                                   boolean lastPage) {
                        // Earlier pages are ignored. Once the last page is in, the selector is
                        // read again from the now filled table, and an empty table still ends in
                        // the error toast.
                        if (lastPage) {
                            pd.dismiss();
                            if (!displayGenreSelector()) {
                                // if no one is displayed, we display the error msg
                                displayError();
                            }
                        }
                    }

                    @Override
                    public void onRequestFailed(QobuzRequest<ListGenresResponse> request) {
                        pd.dismiss();
                        displayError();
                    }

                    private void displayError() {
                        QobuzUtils.showToast(
                                getActivity().getString(R.string.genre_list_request_error),
                                getActivity(),
                                Toast.LENGTH_SHORT);
                        mGenreRequest = null;
                    }

                    @Override
                    public boolean onRequestNotification(
                            QobuzRequest<ListGenresResponse> request,
                            RequestNotification notification) {
                        return false;
                    }
                };
            }

            mGenreRequest = new ListGenresRequest(getActivity().getApplicationContext(), listener,
                    null);
            mGenreRequest.execute();
        }
    }

    /**
     * Display the genre filter to the user if it's available.<br/>
     * The genre filter allows the user to modify the albums genres
     *
     * @return true if the dialog has been shown to the user, false if it was not, possibly because
     * the genre list was no yet received from webservices.
     */
    private boolean displayGenreSelector() {
        // get a cursor with genres as rows
        String whatClause = "(" + Genre.Columns.FLAGS.getName() + "&" + 1
                + ")!=0";
        // Only rows whose FLAGS column has bit 1 set are listed, in POSITION order.
        String orderClause = Genre.Columns.POSITION.getName();

        Cursor query = getActivity()
                .getApplicationContext()
                .getContentResolver()
                .query(Genre.CONTENT_URI, Genre.PROJECTION, whatClause,
                        null, orderClause);

        // An empty genre table closes the cursor and returns false, so the caller fetches genres
        // from the server.
        if (query.getCount() != 0) {
            // retrieve form query the info we need
            final CharSequence[] genresNames = new CharSequence[query.getCount()];
            final boolean[] genresFiltered = new boolean[query.getCount()];
            final int[] selectedId = new int[query.getCount()];
            query.moveToFirst();
            // The three arrays are parallel and indexed by dialog row, so the dialog's "which"
            // maps straight to selectedId.
            for (int it = 0; !query.isAfterLast(); it++) {
                genresNames[it] = query.getString(query.getColumnIndex(Genre.Columns.NAME.getName()));
                // FILTERED is a bitmask shared by all content types, and getGenreFilterType()
                // picks this type's bit. With type 2, FILTERED 3 shows the genre checked and
                // FILTERED 1 shows it unchecked.
                genresFiltered[it] = (query.getInt(query.getColumnIndex(Genre.Columns.FILTERED.getName())) & getGenreFilterType()) != 0;
                selectedId[it] = query.getInt(query.getColumnIndex(Genre.Columns.ID.getName()));
                query.moveToNext();
            }
            query.close();

            // name spaces modifications maps
            final HashSet<Long> checkedGenreIds = new HashSet<Long>();
            // These sets record the last state of every genre the user touched while the dialog
            // was open. The click handler keeps each id in at most one of them.
            final HashSet<Long> uncheckedGenreIds = new HashSet<Long>();

            // Build the dialog to display
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setMultiChoiceItems(genresNames, genresFiltered,
                    new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which,
                                            boolean isChecked) {
                            // get the id of the genre changed
                            long id = selectedId[which];
                            if (isChecked) {
                                // add it to the right map
                                checkedGenreIds.add(id);
                                // compensate in the other map if needed
                                uncheckedGenreIds.remove(id);
                            } else {
                                // add it to the right map
                                uncheckedGenreIds.add(id);
                                // compensate in the other map if needed
                                checkedGenreIds.remove(id);
                            }
                        }
                    }
            );

            dialog.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // Unchecked genres are written first, then checked ones. Because the
                            // sets are disjoint, the two updates never touch the same id.
                            String uncheckedIds = TextUtils.join(",", uncheckedGenreIds
                                    .toArray(new Long[uncheckedGenreIds.size()]));
                            String unfilterClause = Genre.Columns.ID.getName() + " IN ("
                                    + uncheckedIds + ")";

                            DatabaseOperationsHelper.setGenresUnfiltered(getActivity()
                                    .getApplicationContext(), getGenreFilterType(),
                                    unfilterClause, null, false);

                            String checkedIds = TextUtils.join(",", checkedGenreIds
                                    .toArray(new Long[checkedGenreIds.size()]));
                            String filterClause = Genre.Columns.ID.getName() + " IN ("
                                    + checkedIds + ")";
                            DatabaseOperationsHelper.setGenresFiltered(getActivity()
                                            .getApplicationContext(), getGenreFilterType(),
                                    filterClause, null, true);

                            // Set if content is filtered by genre or not.
                            ArrayList<Long> activeFilters = QobuzUtils
                                    .getFilteredGenreIdList(getActivity().getApplicationContext(),
                                            getGenreFilterType());
                            // The flag is recomputed from the stored filter list, so it reflects
                            // the persisted state and not only the genres changed in this dialog.
                            mGenreFiltered = activeFilters.size() > 0;

                            // Other lists are refreshed only when the host is MainActivity.
                            if (getActivity() instanceof MainActivity) {
                                ((MainActivity) getActivity()).refreshFragments(false, false);
                            }

                            // Analytics event
                            sendGenreAnalytics();

                            // The header scroller exists only above SDK 10, so only there is the
                            // header hidden after applying the filter.
                            if (Build.VERSION.SDK_INT > 10) {
                                ListHeaderScroller scroller = (ListHeaderScroller) getView()
                                        .findViewById(R.id.listHeaderScroller);
                                scroller.hideHeader();
                            }

                        }
                    }
            );

            // Clears every genre filter of this content type instead of applying the dialog's
            // changes.
            dialog.setNeutralButton(R.string.button_display_all_genres,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            clearGenreFilter();
                        }
                    }
            );

            dialog.show();

            return true;
        }

        // The cursor is closed on this path too, since only the non-empty branch closed it before
        // returning.
        query.close();
        return false;
    }

    @Override
    protected void configureListOnScrollListener() {
        // At SDK 10 and below the list view scrolls by itself. Above that, ListHeaderScroller
        // handles scrolling, so the listener is attached there.
        if (Build.VERSION.SDK_INT <= 10) {
            // Set a listener on the listview, whether it's indexed or not
            if (getListView() != null) {
                getListView().setOnScrollListener(mOnScrollListener);
            }
        } else {
            // Set a listener on the listHeaderScroller
            ListHeaderScroller scroller = (ListHeaderScroller) getView().findViewById(
                    R.id.listHeaderScroller);
            scroller.setOnScrollListener(mOnScrollListener);
        }
    }

    /**
     * Clears the search field
     */
    protected void clearTextFilter() {
        if (mSearchField != null) {
            // Setting null text fires the text watcher with empty text, which restores the default
            // empty view and reloads the list.
            mSearchField.setText(null);
        }
    }

    /**
     * Gets an adapter to bind the data with the listview
     *
     * @param cursor The cursor giving the needed data
     * @return An instance of CursorAdapter
     */
    protected abstract AbstractCursorAdapter getAdapter(Cursor cursor);

    /**
     * Configures the adapter for the filter's widgets
     */
    protected void setAdapter() {
        // The adapter starts with no cursor. Data arrives through the loader.
        final AbstractCursorAdapter adapter = getAdapter(null);

        // This runs from onViewCreated, where getView() already returns the inflated layout.
        final View searchHeader = getView().findViewById(R.id.layout_filters);

        // Radiogroup that processes the sort order
        RadioGroup sortRadio = (RadioGroup) searchHeader
                .findViewById(R.id.radioGroup_sort);
        configureSortRadioGroup(sortRadio);

        // Set the text listener on the search text field
        mSearchField = (EditText) searchHeader
                .findViewById(R.id.editText_search);


        // The actual text watcher that reloads the cursor on each text edit.
        TextWatcher textWatcher = new TextWatcher() {

            // The empty view is swapped only when the text switches between empty and non-empty.
            // mFilterEmptyViewConfigured stops it being rebuilt on every keystroke.
            @Override
            public void onTextChanged(CharSequence text, int start, int before,
                                      int count) {
                // Update the string filter
                mFilterString = text.toString();

                // If the string becomes empty, restore the original empty view
                if (!mFilterEmptyViewConfigured && text.length() > 0) {
                    // The button on the filtered empty view clears the whole genre filter of this
                    // type and then empties the search text.
                    configureEmptyView(0, R.string.empty_title_filter, 0, 0,
                            R.string.empty_button_filter, new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Displays all albums
                                    clearGenreFilter();
                                    mSearchField.setText(null);
                                }
                            });
                    mFilterEmptyViewConfigured = true;
                } else if (mFilterEmptyViewConfigured && text.length() == 0) {
                    initDefaultEmptyView();
                    mFilterEmptyViewConfigured = false;
                }

                // Update the cursor
                adapter.setFilterText(mFilterString);

                // Every keystroke restarts the loader with the new filter text.
                restartLoader();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        mSearchField.addTextChangedListener(textWatcher);

        // Set up the adapter into the listView
        setListAdapter(adapter);

        // Radio Group used to switch from list to grid view
        RadioGroup viewModeRadioGroup = (RadioGroup) searchHeader
                .findViewById(R.id.radioGroup_view_mode);
        configureViewModeRadioGroup(viewModeRadioGroup);
    }

    /**
     * Configures the radio group that displays the filter header if the fragment enables filtering
     */
    protected abstract void configureSortRadioGroup(RadioGroup sortRadioGroup);

    /**
     * Put the radio group in the appropriate state, according to the current sort order and
     * filtering state
     */
    protected abstract void checkSortRadio(RadioGroup sortRadioGroup, int id);

    /**
     * Save the current state of the button checked in the radiogroup to be able to restore it later
     *
     * @param checkedId
     */
    protected abstract void saveCheckedSortRadio(int checkedId);

    /**
     * Configures the radio group that allows the user to switch from list view (has see above) to
     * grid view
     *
     * @param gridViewRadioGroup
     */
    protected abstract void configureViewModeRadioGroup(RadioGroup gridViewRadioGroup);

    /**
     * @return If the menu should display the sort item and the filter (text and genre) header.<br/>
     */
    protected boolean isFilterEnabled() {
        // Filtering is off by default, and subclasses override this to turn it on.
        return false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader is built with the application context, so it holds no reference to the
        // activity.
        CursorLoader cl = new CursorLoader(getActivity().getApplicationContext());
        return cl;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);

        // A load can finish after the view is destroyed, so the view-dependent work is skipped
        // then.
        if (getView() != null) {
            // Configure genre filter button
            ImageButton genreFilterButton = (ImageButton) getView().findViewById(
                    R.id.button_genre_filter);
            configureGenreFilterButton(genreFilterButton);

            // HONEYCOMB is SDK 11, the same cutoff as the header scroller. When the genre filter
            // alone empties the list, the header and spinner are hidden.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && data.getCount() == 0 &&
                    mGenreFiltered && !mFilterEmptyViewConfigured) {
                ListHeaderScroller scroller = (ListHeaderScroller) getView().findViewById(
                        R.id.listHeaderScroller);
                scroller.hideHeader();
                setProgress(false);
            }
        }

        // The adapter is replaced only on request, and the flag is reset so later loads reuse the
        // same adapter.
        if (mRequestNewAdapter) {
            // Set data in the adapter
            setListAdapter(getAdapter(data));
            mRequestNewAdapter = false;
        }

        // Fast scroll is switched off and on around the index rebuild so that the fast scroller is
        // recreated with the new sections.
        if (getListAdapter() instanceof IndexedAdapter) {
            // Rebuild the index with the new data
            getListView().setFastScrollEnabled(false);
            ((IndexedAdapter) getListAdapter()).rebuildIndex();
            getListView().setFastScrollEnabled(true);
        }

        // Refresh menu
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_filtered_list;
    }

    /**
     * Clear the genres unfiltered flags for this kind of content.
     */
    protected void clearGenreFilter() {
        // A null where clause clears this type's bit on every genre.
        DatabaseOperationsHelper.setGenresUnfiltered(
                getActivity().getApplicationContext(),
                getGenreFilterType(),
                null, null, true);
        mGenreFiltered = false;

        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).refreshFragments(false, false);
        }
    }
}
