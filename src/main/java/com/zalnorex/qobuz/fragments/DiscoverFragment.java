/*
 * Shows featured albums in up to four categories, one row per category, each row a horizontal
 * strip of album cards, and lets the user narrow them by genre. DiscoverRequestsTask runs one
 * blocking web request per entry of mTypes in order and publishes each result, so mAlbums and mMax
 * fill in category order; only when every request succeeds is a DiscoverAdapter set. Each row's
 * DiscoverRowAdapter reads display fields from local album entities and adds a trailing "more"
 * cell that fetches the next page into the same list. A CursorLoader on the album content URI is
 * used only as a change signal to redraw rows. The genre dialog writes a flag bit into the genre
 * rows and then reselects the Discover menu entry. Long-clicks and the card's context button store
 * mContextAlbumId before showing the context menu that reads it.
 */
package com.zalnorex.qobuz.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.zalnorex.qobuz.MainActivity;
import com.zalnorex.qobuz.analytics.Analytics;
import com.zalnorex.qobuz.analytics.IAnalytics;
import com.zalnorex.qobuz.data.entities.Artist;
import com.zalnorex.qobuz.data.provider.DatabaseOperationsHelper;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.interfaces.HasSpecificMenu;
import com.zalnorex.qobuz.interfaces.RefreshInterface;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.utils.Configuration;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.entities.Album;
import com.zalnorex.qobuz.web.requests.GetFeaturedAlbumRequest;
import com.zalnorex.qobuz.web.requests.ListGenresRequest;
import com.zalnorex.qobuz.web.responses.GetFeaturedAlbumResponse;
import com.zalnorex.qobuz.web.responses.ListGenresResponse;
import com.zalnorex.qobuz.widget.IndicatorCorner;
import com.zalnorex.qobuz2.R;
import com.zalnorex.utils.Utils;
import com.zalnorex.widget.checkablelayout.CheckableFrameLayout;
import com.zalnorex.widget.horizontallistview.HorizontalListView;
import com.zalnorex.widget.iconcontextmenu.IconContextMenu;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.Executor;

/**
 * Discover fragment, displays featured albums.
 */
public class DiscoverFragment extends AbstractListFragment implements RefreshTitle, RefreshInterface, HasSpecificMenu {
    /**
     * Key of an optional long argument; when present, checkGenreFilterList uses it as the only
     * genre filter instead of the genres flagged in the database.
     */
    public static final String ARG_GENRE_ID = "genreId";

    /**
     * Reports the Discover screen view to analytics each time the fragment is attached.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Report view for tracking
        Analytics.getInstance(activity.getApplicationContext()).sendView(IAnalytics.Screen.DISCOVER, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Number maximum of featured album by category.
     */
    public static final int CATEGORY_ITEM_LIMIT = 10;
    /**
     * Cell types of DiscoverRowAdapter, stored in each cell's tag_view_type tag; TYPE_MORE marks
     * the trailing cell that loads the next page of a category, and the click listeners branch on
     * this tag.
     */
    private static final int TYPE_ALBUM = 1;
    private static final int TYPE_MORE = 2;
    /**
     * Types de recherche d'albums exisants.
     */
    static String[] mTypes = {"new-releases", "editor-picks", "best-sellers", "press-awards"};
    /**
     * Nom des catégories.
     */
    String[] mTypesName = null;
    /**
     * Requet tâche.
     */
    private DiscoverRequestsTask mRequestTask;
    /**
     * Requête de la liste des genres.
     */
    private ListGenresRequest mGenreRequest;
    /**
     * Id de l'album ciblé par le menu contextuel.
     */
    private String mContextAlbumId;
    /**
     * Défini un ou plusieurs genre.
     */
    private ArrayList<Long> mFilteredGenreIds;
    /**
     * Défini le nom du genre.
     */
    private String mGenreName;
    /**
     * Albums chargés, par catégorie.
     */
    protected ArrayList<ArrayList<Album>> mAlbums = new ArrayList<ArrayList<Album>>();
    /**
     * Nombre total d'albums disponibles par catégorie.
     */
    protected ArrayList<Integer> mMax = new ArrayList<Integer>();
    /**
     * Annule le progresse.
     */
    private boolean cancelProgress = false;

    /**
     * A running task is cancelled so that its progress and completion callbacks do not touch this
     * fragment after destruction; a cancelled AsyncTask never reaches onPostExecute.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mRequestTask != null && mRequestTask.getStatus() != AsyncTask.Status.FINISHED) {
            mRequestTask.cancel(true);
        }
    }

    @TargetApi(11)
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // cancelProgress is set by the "more" request listeners when they finish while the
        // fragment is detached, so the activity progress indicator they turned on is turned off
        // here instead.
        if (cancelProgress) {
            QobuzUtils.setActivityProgress(getActivity(), false);
            cancelProgress = false;
        }

        // The genre filter must be resolved before the task starts, because doInBackground passes
        // mFilteredGenreIds to every request.
        checkGenreFilterList(getActivity().getApplicationContext());

        //  load request
        if (mRequestTask != null && mRequestTask.getStatus() != AsyncTask.Status.FINISHED) {
            // A previous run is stopped so that two tasks cannot both append categories into
            // mAlbums.
            mRequestTask.cancel(true);
        }
        // onProgressUpdate only appends, and both adapters index these lists by category, so they
        // are emptied and the adapter removed before a new run; otherwise old and new categories
        // would mix.
        mAlbums.clear();
        mMax.clear();
        setListAdapter(null);
        mRequestTask = new DiscoverRequestsTask();
        // Utils.getAsyncTaskExecutor may return null; the task runs on that executor only on API
        // 11 or later with a non-null executor, and through plain execute otherwise.
        Executor exec = Utils.getAsyncTaskExecutor();
        if (Build.VERSION.SDK_INT >= 11 && exec != null) {
            if (exec != null) {
                mRequestTask.executeOnExecutor(exec, (Void) null);
            }
        } else {
            mRequestTask.execute((Void) null);
        }

        //  Create Discover loader manager
        getLoaderManager().initLoader(R.id.loader_discover_albums, null, new AlbumLoaderCallback());

    }

    /**
     * Rafraîchit la liste quand les albums changent en base.
     */
    private class AlbumLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

        //  Rafraîchit l'affichage avec les nouvelles données
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // The cursor itself is never read; a finished load only means album rows changed, so
            // the current adapter is notified and its rows re-read their album entities.
            C4MLog.d("Discover", "Albums reloaded");
            // The adapter is null while a load is running, because the list adapter is removed
            // until DiscoverRequestsTask completes.
            DiscoverAdapter listAdapter = (DiscoverAdapter) DiscoverFragment.this.getListAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
                if (DiscoverFragment.this.getListView() != null)
                    DiscoverFragment.this.getListView().postInvalidate();
            }
        }

        /**
         * Nothing to release, since no reference to the cursor is kept.
         */
        public void onLoaderReset(Loader<Cursor> loader) {
            // Do nothing
        }


        /**
         * The loader queries the whole album content URI with no projection or selection; any
         * change notified on that URI triggers onLoadFinished again.
         */
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            CursorLoader cl = new CursorLoader(DiscoverFragment.this.getActivity().getApplicationContext());
            cl.setUri(QobuzContent.Album.CONTENT_URI);
            return cl;
        }
    }

    /**
     * Builds the menu for the album whose id was stored in mContextAlbumId by a long-click or the
     * card's context button, so that id must be set before showContextMenu is called.
     */
    @Override
    public void onCreateContextMenu(IconContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        String albumId = mContextAlbumId;
        // The album is looked up in the local data entities; when none is found, no album entries
        // are added.
        com.zalnorex.qobuz.data.entities.Album a = com.zalnorex.qobuz.data.entities.Album.get(v.getContext(), albumId);
        if (a != null) {
            a.buildContextMenu(getActivity().getApplicationContext(), menu);
        }
    }

    /**
     * For items of the album group, extraInfo is cast to the local Album entity; generic actions
     * go through executeContextMenuAction first, and share and add-to-playlist are then run here
     * and always reported as consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item, Object extraInfo) {
        boolean consumed = false;
// Gestion du groupe du menu context Albums
        if (item.getGroupId() == R.id.menu_group_album) {
            com.zalnorex.qobuz.data.entities.Album a = (com.zalnorex.qobuz.data.entities.Album) extraInfo;

            // déclencher les actions du context menu
            consumed = a.executeContextMenuAction(getActivity().getApplicationContext(), item);
            switch (item.getItemId()) {
                case R.id.menu_share:
                    a.share(getActivity());
                    consumed = true;
                    break;
                case R.id.menu_add_to_playlist:
                    a.addToPlaylist(getActivity());
                    consumed = true;
                    break;
            }
        }
        return consumed;
    }

    /**
     * Actionbar configuration.
     */
    @Override
    public void configureMenu(Context context, MenuInflater inflater, Menu menu) {
        // The filter action is made visible only while this fragment configures the action bar.
        menu.findItem(R.id.menu_filter).setVisible(true);
    }

    /**
     * Emplacement action.
     */
    @Override
    public boolean doMenuAction(int id) {
        // The filter action shows the genre selector at once when genres are stored; otherwise it
        // opens a progress dialog and starts a genre list request whose listener shows the
        // selector after loading. When genres were found, the request is still started but with a
        // null listener. A non-null mGenreRequest blocks new requests, and it is cleared only by
        // the cancel listener and displayError, so after a successful load later taps just show
        // the selector.
        boolean consumed = false;
        switch (id) {
            case R.id.menu_filter:
                boolean genresFound = displayGenreSelector();
                if (mGenreRequest == null) {
                    QobuzRequest.QobuzRequestListener<ListGenresResponse> genreListener = null;
                    if (!genresFound) {
                        final ProgressDialog pd = new ProgressDialog(getActivity());
                        pd.setMessage(getActivity().getString(R.string.progress_loading_genres));
                        // Cancelling the dialog cancels the request and clears the field so the
                        // next tap can retry.
                        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mGenreRequest.cancel(true);
                                mGenreRequest = null;
                            }
                        });
                        pd.show();
                        genreListener = new QobuzRequest.QobuzRequestListener<ListGenresResponse>() {
                            @Override
                            public void onRequestCompleted(QobuzRequest<ListGenresResponse> request, boolean allRequestComplete) {
                                // After the load completes the database is queried again; if still
                                // no genre qualifies, the error toast is shown.
                                if (allRequestComplete) {
                                    pd.dismiss();
                                    if (!displayGenreSelector()) {
                                        displayError();
                                    }
                                }
                            }

                            @Override
                            public void onRequestFailed(QobuzRequest<ListGenresResponse> request) {
                                pd.dismiss();
                                displayError();
                            }

                            // Clears mGenreRequest so that the next tap on the filter action
                            // starts a new request.
                            private void displayError() {
                                QobuzUtils.showToast(getActivity().getString(R.string.genre_list_request_error),
                                        getActivity(), Toast.LENGTH_SHORT);
                                mGenreRequest = null;
                            }

                            @Override
                            public boolean onRequestNotification(QobuzRequest<ListGenresResponse> request,
                                                                 QobuzRequest.RequestNotification notification) {
                                return false;
                            }
                        };
                    }
                    // When genres were already shown, genreListener is still null here, so this
                    // request runs without any callback.
                    mGenreRequest = new ListGenresRequest(getActivity().getApplicationContext(), genreListener, null);
                    mGenreRequest.execute();
                }
                consumed = true;
                break;
        }
        return consumed;
    }

    /**
     * Affiche genres actif et possibilité de filtre.
     * @return false si aucun genre n'est disponible
     */
    private boolean displayGenreSelector() {
        // Selects genres whose FLAGS column has bit value 1 set, ordered by POSITION.
        String selection = "(" + QobuzContent.Genre.Columns.FLAGS.getName() + "&1)!=0";
        String sort = QobuzContent.Genre.Columns.POSITION.getName();
        Cursor c = getActivity().getApplicationContext().getContentResolver().query(QobuzContent.Genre.CONTENT_URI,
                QobuzContent.Genre.PROJECTION, selection, null, sort);
        if (c.getCount() != 0) {
            // Three parallel arrays indexed by cursor row: display name, initial checked state,
            // and genre id; a genre starts checked when bit value 8 is set in its FILTERED column.
            final CharSequence[] genreNames = new CharSequence[c.getCount()];
            final boolean[] checkedGenres = new boolean[c.getCount()];
            final int[] selectedId = new int[c.getCount()];
            int i = 0;
            c.moveToFirst();
            // Every listed id sits in exactly one of the two sets, starting from the stored state
            // and moved between them on each click.
            final HashSet<Long> checkedGenreIds = new HashSet<Long>();
            final HashSet<Long> uncheckedGenreIds = new HashSet<Long>();
            while (!c.isAfterLast()) {
                genreNames[i] = c.getString(c.getColumnIndex(QobuzContent.Genre.Columns.NAME.getName()));
                checkedGenres[i] = (c.getInt(c.getColumnIndex(QobuzContent.Genre.Columns.FILTERED.getName()))
                        & 8) != 0;
                selectedId[i] = c.getInt(c.getColumnIndex(QobuzContent.Genre.Columns.ID.getName()));
                if (checkedGenres[i]) {
                    checkedGenreIds.add((long) selectedId[i]);
                } else {
                    uncheckedGenreIds.add((long) selectedId[i]);
                }
                c.moveToNext();
                i++;
            }
            c.close();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The dialog reports the clicked row index in which, and selectedId maps it back to
            // the genre id.
            builder.setMultiChoiceItems(genreNames, checkedGenres, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    long id = selectedId[which];
                    if (isChecked) {
                        checkedGenreIds.add(id);
                        uncheckedGenreIds.remove(id);
                    } else {
                        uncheckedGenreIds.add(id);
                        checkedGenreIds.remove(id);
                    }
                }
            });
            // On OK, bit value 8 is cleared for the unchecked ids and set for the checked ids.
            // Example: with genres 3 and 7 checked and 5 unchecked, the selections become the ID
            // column IN (5) and IN (3,7).
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog can outlive the fragment's attachment, so nothing is written when
                    // there is no activity.
                    if (getActivity() != null) {
                        String joinedIds = TextUtils.join(",",
                                uncheckedGenreIds.toArray(new Long[uncheckedGenreIds.size()]));
                        String selection = QobuzContent.Genre.Columns.ID.getName() + " IN " + "(" + joinedIds + ")";
                        DatabaseOperationsHelper.setGenresUnfiltered(getActivity().getApplicationContext(),
                                8, selection, null, false);
                        joinedIds = TextUtils.join(",", checkedGenreIds.toArray(new Long[checkedGenreIds.size()]));
                        selection = QobuzContent.Genre.Columns.ID.getName() + " IN " + "(" + joinedIds + ")";
                        DatabaseOperationsHelper.setGenresFiltered(getActivity().getApplicationContext(),
                                8, selection, null, true);
                        // The Discover entry is reselected instead of reloading in place, because
                        // mFilteredGenreIds is loaded only while null and this instance would keep
                        // its old filter.
                        MainActivity.selectMenuEntry(getActivity(), MenuFragment.DISCOVER,
                                null);

                        Analytics.getInstance(getActivity().getApplicationContext()).sendEvent(
                                IAnalytics.Category.DISCOVER, IAnalytics.Action.FILTER_ALBUM_GENRE, null, null);

                    }
                }
            });
            // Display all clears bit value 8 on every genre row, since the selection is null, then
            // reselects the Discover entry.
            builder.setNeutralButton(R.string.button_display_all_genres, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (getActivity() != null) {
                        DatabaseOperationsHelper.setGenresUnfiltered(getActivity().getApplicationContext(),
                                8, null, null, true);
                        MainActivity.selectMenuEntry(getActivity(), MenuFragment.DISCOVER,
                                null);
                    }
                }
            });
            builder.show();
            return true;
        }
        c.close();
        return false;
    }

    /**
     * Builds the subtitle from the names of the filtered genres in POSITION order, joined with a
     * comma and a space; ids 3 and 7 named Jazz and Rock give "Jazz, Rock". A null or empty filter
     * list leaves mGenreName unchanged.
     */
    private void refreshGenreName(Context ctx) {
        if (mFilteredGenreIds != null && mFilteredGenreIds.size() > 0) {
            String selection = QobuzContent.Genre.Columns.ID.getName() + " IN " + "(" + TextUtils.join(",", mFilteredGenreIds.toArray()) + ")";
            Cursor c = ctx.getContentResolver().query(QobuzContent.Genre.CONTENT_URI, QobuzContent.Genre.PROJECTION, selection,
                    null, QobuzContent.Genre.Columns.POSITION.getName());
            ArrayList<String> genreNames = new ArrayList<String>(c.getCount());
            while (c.moveToNext()) {
                genreNames.add(c.getString(c.getColumnIndex(QobuzContent.Genre.Columns.NAME.getName())));
            }
            c.close();
            mGenreName = TextUtils.join(", ", genreNames.toArray());
        }
    }

    /**
     * Resolves the genre filter once per instance: a genre argument wins as a single-id list,
     * otherwise the stored list for flag value 8, the same value the dialog writes, is read. It is
     * called from both onViewCreated and getSubtitle, whichever comes first.
     */
    private void checkGenreFilterList(Context ctx) {
        Bundle args = getArguments();
        if (mFilteredGenreIds == null) {
            if (args != null && args.containsKey(ARG_GENRE_ID)) {
                mFilteredGenreIds = new ArrayList<Long>();
                mFilteredGenreIds.add(args.getLong(ARG_GENRE_ID));
            } else {
                mFilteredGenreIds = QobuzUtils.getFilteredGenreIdList(ctx, 8);
            }
            refreshGenreName(ctx);
        }
    }

    @Override
    public String getTitle(Context ctx) {
        return ctx.getString(R.string.discover_title);
    }

    @Override
    public String getSubtitle(Context ctx) {
        // The subtitle can be asked for before onViewCreated, so the filter and genre name are
        // resolved here as well.
        checkGenreFilterList(ctx);
        return mGenreName;
    }

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_universe_list;
    }

    /**
     * @param userAction Vrais pour les action de l'utilisateur déclenché le rafraîchissement de la page.
     */
    @Override
    public void refresh(boolean userAction) {
        // A user refresh logs an analytics event, stops the running task, sets up the empty view,
        // clears all loaded data and starts a new task. Any other refresh reloads nothing and only
        // redraws the current adapter.
        if (userAction) {

            Analytics.getInstance(getActivity().getApplicationContext()).sendEvent(
                    IAnalytics.Category.DISCOVER, IAnalytics.Action.REFRESH, null, null);

            //  Arrête la requête en cours
            if (mRequestTask != null && mRequestTask.getStatus() != AsyncTask.Status.FINISHED) {
                mRequestTask.cancel(true);
            }
            // With a genre filter active, the empty view gets a button that clears flag value 8 on
            // every genre and reselects the Discover entry.
            if (mFilteredGenreIds != null && mFilteredGenreIds.size() > 0) {
                configureEmptyView(R.drawable.icon_empty_discover, R.string.empty_title_discover, 0, 0,
                        R.string.empty_button_filter, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DatabaseOperationsHelper.setGenresUnfiltered(getActivity().getApplicationContext(),
                                8, null, null, true);
                        MainActivity.selectMenuEntry(getActivity(), MenuFragment.DISCOVER,
                                null);
                    }
                });
            }
            //  vide array
            mAlbums.clear();
            mMax.clear();
            setListAdapter(null);
            //  Creer la nouvelle tache
            mRequestTask = new DiscoverRequestsTask();
            // This run is started with plain execute rather than through the executor used in
            // onViewCreated.
            mRequestTask.execute((Void) null);
        } else {
            DiscoverAdapter adapter = (DiscoverAdapter) getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Discover request task.
     */
    private class DiscoverRequestsTask extends AsyncTask<Void, GetFeaturedAlbumResponse, Boolean> {

        /**
         * Avertissement de l'utilisateur du début du chargement de décuverte.
         */
        @Override
        protected void onPreExecute() {
            // Turns on both the activity progress indicator and the fragment's own progress state
            // before any request is made.
            QobuzUtils.setActivityProgress(getActivity(), true);
            setProgress(true);

        }

        /**
         * Boucle pour récupérer un album data
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            // Fetches categories in mTypes order with one blocking request each, on this
            // background thread; each result is published to the UI thread so mAlbums and mMax
            // fill in the same order.
            for (int i = 0; i < mTypes.length; i++) {
                // The fragment is detached, so the loop stops; since the task cancels itself,
                // onPostExecute does not run.
                if (getActivity() == null) {
                    cancel(true);
                    return false;
                }
                Context ctx = getActivity().getApplicationContext();
                C4MLog.d("TEST", "Filter genre id " + i + " ? " + String.valueOf(mFilteredGenreIds));
                // Offset 0 and limit CATEGORY_ITEM_LIMIT request only the first page of each
                // category.
                GetFeaturedAlbumRequest request = new GetFeaturedAlbumRequest(ctx, null, mTypes[i],
                        mFilteredGenreIds, CATEGORY_ITEM_LIMIT, 0);
                // The first failing category ends the loop; categories already published stay in
                // the lists, but onPostExecute then shows the connection empty view and sets no
                // adapter.
                if (!request.executeBlocking(true)) {
                    return false;
                }
                GetFeaturedAlbumResponse result = request.getResult();
                publishProgress(result);
            }
            return true;
        }

        /**
         * Ajoute les albums d'une catégorie.
         */
        @Override
        protected void onProgressUpdate(GetFeaturedAlbumResponse... values) {
            // A response without album items adds nothing to either list, so both lists always
            // grow together and mMax at an index is the total for mAlbums at that index.
            if (values[0] != null && values[0].albums != null && values[0].albums.items != null) {
                // Copied into an ArrayList because the "more" listener appends to this list with
                // addAll.
                mAlbums.add(new ArrayList<Album>(Arrays.asList(values[0].albums.items)));
                mMax.add(values[0].albums.total);
            }
        }

        /**
         * Supprime la barre de progrès et les données vient d'être chargée.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // Runs only on normal completion; if the fragment is no longer attached, nothing is
            // updated.
            C4MLog.d("progresbar", "on,PostExecute");
            FragmentActivity a = getActivity();
            if (a != null) {
                QobuzUtils.setActivityProgress(a, false);
                setProgress(false);
                // The outer adapter is created only after every category loaded; before that the
                // list has no adapter.
                if (result) {
                    DiscoverAdapter da = new DiscoverAdapter(a);
                    setListAdapter(da);
                } else {
                    C4MLog.d("DISCOVER", "Error, configure empty view");
                    configureEmptyView(R.drawable.icon_empty_connection, R.string.empty_title_connection,
                            R.string.empty_subtitle_astuce, R.string.empty_description_connection);
                }
            }
        }

    }

    /**
     * Outer vertical list with one row per loaded category; the row position is the category index
     * used in mAlbums, mMax, mTypes and the section titles.
     */
    public class DiscoverAdapter extends BaseAdapter {

        LayoutInflater mInflater;

        public DiscoverAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        /**
         * A newly inflated row registers its horizontal list for context menus and attaches this
         * adapter's click listeners; recycled rows keep those already set.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup recycle) {

            View v = convertView;
            HorizontalListView list;
            TextView tx;

            if (v == null) {
                v = mInflater.inflate(R.layout.cell_horizontal_list, null);
                list = (HorizontalListView) v.findViewById(R.id.list);
                registerForContextMenu(list);
                list.setLongClickable(false);
                list.setOnItemLongClickListener(mListItemLongClickListener);
                list.setOnItemClickListener(mListItemClickListener);
            } else {
                list = (HorizontalListView) v.findViewById(R.id.list);
            }
            // The section titles are read from resources on each call, and the row position
            // indexes that array.
            String[] mTypesName = getResources().getStringArray(R.array.discover_section_titles);
            tx = (TextView) v.findViewById(R.id.textView_header);
            tx.setText(mTypesName[position]);

            // A recycled row that already shows this category only refreshes its row adapter;
            // otherwise a new row adapter bound to this position replaces it.
            DiscoverRowAdapter rowAdapter = (DiscoverRowAdapter) list.getAdapter();
            if (rowAdapter != null && rowAdapter.getIndex() == position) {
                rowAdapter.notifyDataSetChanged();
            } else {
                DiscoverRowAdapter discoverRowAdapter = new DiscoverRowAdapter(getActivity(), position);
                list.setAdapter(discoverRowAdapter);
            }

            return v;

        }

        @Override
        public int getCount() {
            // The number of categories loaded so far.
            return mAlbums.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return mAlbums.get(position);
        }

        /**
         * Outer rows are never enabled; album and "more" clicks are handled by the horizontal list
         * inside each row.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * A "more" cell carries its category index in tag_item_id; the next page is requested at
         * an offset equal to the albums already loaded and appended to that category. Example: 10
         * of 25 loaded gives offset 10 and then 20 albums with the cell kept; the next tap gives
         * offset 20, 25 albums, and the cell disappears.
         */
        private final AdapterView.OnItemClickListener mListItemClickListener = new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                //  Charge plus d'album
                if (((Integer) view.getTag(R.id.tag_view_type)).intValue() == TYPE_MORE) {
                    final int index = ((Integer) view.getTag(R.id.tag_item_id)).intValue();
                    // The category list is captured so the appended albums land in the same list
                    // the row adapter reads.
                    final ArrayList<Album> categoryAlbums = mAlbums.get(index);
                    QobuzRequest.QobuzRequestListener<GetFeaturedAlbumResponse> listener = new QobuzRequest.QobuzRequestListener<GetFeaturedAlbumResponse>() {

                        public void onRequestCompleted(QobuzRequest<GetFeaturedAlbumResponse> request, boolean allRequestComplete) {
                            categoryAlbums
                                    .addAll(Arrays.asList(((GetFeaturedAlbumResponse) request.getResult()).albums.items));
                            // Notifying the outer adapter rebinds the rows; a row that still shows
                            // this category then refreshes its row adapter.
                            notifyDataSetChanged();
                            if (getActivity() != null) {
                                QobuzUtils.setActivityProgress(getActivity(), false);
                            } else {
                                // Detached: the flag makes onViewCreated turn the activity
                                // progress indicator off later.
                                cancelProgress = true;
                            }
                        }

                        public void onRequestFailed(QobuzRequest<GetFeaturedAlbumResponse> request) {
                            if (getActivity() != null) {
                                QobuzUtils.setActivityProgress(getActivity(), false);
                            } else {
                                cancelProgress = true;
                            }
                        }

                        public boolean onRequestNotification(QobuzRequest<GetFeaturedAlbumResponse> request, QobuzRequest.RequestNotification notification) {
                            return false;
                        }

                    };
                    GetFeaturedAlbumRequest request = new GetFeaturedAlbumRequest(getActivity().getApplicationContext(), listener,
                            mTypes[index], mFilteredGenreIds, CATEGORY_ITEM_LIMIT, mAlbums.get(index).size());
                    request.execute();
                    QobuzUtils.setActivityProgress(getActivity(), true);
                } else {
                    // For an album cell, tag_analytics_universe_index gives the category used as
                    // the analytics label, and tag_item_id gives the album id to open.
                    Integer albumTypeIndex = (Integer) view.getTag(R.id.tag_analytics_universe_index);

                    // Analytics
                    Analytics.getInstance(getActivity().getApplicationContext()).sendEvent(
                            IAnalytics.Category.DISCOVER, IAnalytics.Action.OPEN_ALBUM, mTypes[albumTypeIndex],
                            null);

                    String albumId = (String) view.getTag(R.id.tag_item_id);
                    MainActivity.showAlbumDetails(getActivity(), albumId);
                }
            }
        };


        /**
         * Only album cells react: the album id is stored first because onCreateContextMenu reads
         * it, and then the menu is shown.
         */
        private final AdapterView.OnItemLongClickListener mListItemLongClickListener = new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean consumed = false;
                if (((Integer) view.getTag(R.id.tag_view_type)).intValue() == TYPE_ALBUM) {
                    mContextAlbumId = (String) view.getTag(R.id.tag_item_id);
                    view.showContextMenu();
                    consumed = true;
                }
                return consumed;
            }
        };

    }

    /**
     * Album adapter. Utiliser pour gérer les lignes de l'adapter.
     *
     */
    private class DiscoverRowAdapter extends ArrayAdapter<Album> {

        /**
         * Category index into mAlbums and mMax shown by this row.
         */
        int mIndex;
        LayoutInflater mInflater;
        Context mContext;

        /**
         * Passes no objects to the ArrayAdapter, so its own list stays empty; getCount and getItem
         * read mAlbums instead.
         */
        public DiscoverRowAdapter(Context context, int index) {
            super(context, R.layout.cell_generic_album_card_content_simplified_discover, R.id.textView_album_name);
            mContext = context;
            mIndex = index;
            mInflater = LayoutInflater.from(context);

        }

        public int getIndex() {
            return mIndex;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup recycle) {

            // A recycled view is reused only when its tag_view_type matches the needed type;
            // otherwise the layout for that type is inflated and tagged.
            int viewType = getItemViewType(position);
            View v = convertView;
            if (v == null || ((Integer) v.getTag(R.id.tag_view_type)).intValue() != viewType) {
                switch (viewType) {
                    case TYPE_ALBUM:
                        v = mInflater.inflate(R.layout.cell_generic_album_card_content_simplified_discover, null);
                        new AlbumViewHolder(v);
                        break;
                    case TYPE_MORE:
                        v = mInflater.inflate(R.layout.button_more_horizontal, null);
                        // The "more" cell stores its category index so the click listener knows
                        // which category to extend.
                        v.setTag(R.id.tag_item_id, mIndex);
                        break;
                }
                v.setTag(R.id.tag_view_type, viewType);
            }
            // Update row content
            if (viewType == TYPE_ALBUM) {
                // The holder is normally found under tag_holder, where the AlbumViewHolder
                // constructor stores itself.
                AlbumViewHolder holder = (AlbumViewHolder) v.getTag(R.id.tag_holder);
                // Release dates are shown as day/month/year in the current configuration locale.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy",
                        mContext.getResources().getConfiguration().locale);
                if (holder == null) {
                    holder = new AlbumViewHolder(v);
                }
                // Only the id comes from the web album; displayed fields come from the local album
                // entity with that id.
                String albumId = getItem(position).id;
                com.zalnorex.qobuz.data.entities.Album entity = com.zalnorex.qobuz.data.entities.Album.get(mContext,
                        albumId);
                //  Contient les ID de l'album
                v.setTag(R.id.tag_item_id, entity.getId());

                // Analytics
                v.setTag(R.id.tag_analytics_universe_index, mIndex);

                holder.title.setText(entity.title);
                Artist artist = entity.getArtist(mContext);
                if (artist != null) {
                    holder.subtitle.setText(artist.name);
                } else {
                    holder.subtitle.setText(null);
                }

                // With a release date the text is filled and made visible; without one only the
                // text is cleared.
                Date releaseDate = entity.getReleaseDate();
                if (holder.date != null && releaseDate != null) {
                    holder.date.setVisibility(View.VISIBLE);
                    holder.date.setText(dateFormat.format(entity.getReleaseDate()));
                } else if (holder.date != null) {
                    holder.date.setText(null);
                }
                if (holder.favorite != null) {
                    holder.favorite.setVisibility(entity.isFavorite() ? View.VISIBLE : View.GONE);
                }

                // The cover is loaded by Universal Image Loader from the entity's thumbnail URL.
                ImageLoader.getInstance().displayImage(entity.thumbnailUrl, holder.cover);
                // import indicator
                holder.importIndicator.setState(entity.getImportState(), entity.isLossless());

                ((CheckableFrameLayout) v).setChecked(false);
                // Cells are reset to unchecked first because views are recycled; in dual pane, the
                // cell whose album is shown by the AlbumDetailsFragment in the stack container is
                // checked.
                if (Configuration.isDualPane(mContext) && mContext instanceof MainActivity) {
                    Fragment f = ((MainActivity) mContext).getSupportFragmentManager()
                            .findFragmentById(R.id.fragment_container_stack);
                    if (f instanceof AlbumDetailsFragment) {
                        com.zalnorex.qobuz.data.entities.Album shownAlbum = ((AlbumDetailsFragment) f).getAlbum(mContext);
                        if (shownAlbum.getId().equals(albumId)) {
                            ((CheckableFrameLayout) v).setChecked(true);
                        }
                    }
                }
            }
            return v;
        }

        /**
         * A trailing "more" cell is counted while fewer albums than the total are loaded: 10 of 42
         * gives 11 cells, 42 of 42 gives 42.
         */
        @Override
        public int getCount() {
            return mAlbums.get(mIndex).size() >= mMax.get(mIndex).intValue() ?
                    mMax.get(mIndex).intValue() : mAlbums.get(mIndex).size() + 1;
        }

        @Override
        public Album getItem(int position) {
            return mAlbums.get(mIndex).get(position);
        }

        /**
         * Only album cells when every album of the category is loaded; otherwise a "more" cell can
         * appear too.
         */
        @Override
        public int getViewTypeCount() {
            return (mAlbums.get(mIndex).size() == mMax.get(mIndex).intValue() ? 1 : 2);
        }

        /**
         * With two types, the position equal to the loaded count is the "more" cell, the last
         * position; every other position is an album.
         */
        @Override
        public int getItemViewType(int position) {
            int i = getViewTypeCount();
            int type;
            if (i == 1) {
                type = TYPE_ALBUM;
            } else {
                type = (mAlbums.get(mIndex).size() == position ? TYPE_MORE : TYPE_ALBUM);
            }
            return type;
        }
    }

    /**
     * Contient tous les aspects graphiques, images, texte, information de différentes vues
     *
     */
    protected class AlbumViewHolder {
        ImageView cover;
        TextView title;
        TextView subtitle;
        TextView date;
        ImageView favorite;
        IndicatorCorner importIndicator;
        View disabled;

        /**
         * Looks up the card's child views and stores itself under tag_holder. The context button
         * reads the album id from the cell's tag at click time, so a recycled cell opens the menu
         * for the album it shows now.
         */
        public AlbumViewHolder(final View cell) {
            this.cover = (ImageView) cell.findViewById(R.id.imageView_cover);
            this.title = (TextView) cell.findViewById(R.id.textView_album_name);
            this.subtitle = (TextView) cell.findViewById(R.id.textView_artist_name);
            this.date = (TextView) cell.findViewById(R.id.textView_album_date);
            this.favorite = (ImageView) cell.findViewById(R.id.imageView_favorite);
            this.importIndicator = (IndicatorCorner) cell.findViewById(R.id.imageView_import_indicator);
            this.disabled = cell.findViewById(R.id.view_disabled);
            View cellButton = cell.findViewById(R.id.button_context);
            cellButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContextAlbumId = (String) cell.getTag(R.id.tag_item_id);
                    cell.showContextMenu();
                }
            });
            cellButton.setFocusable(false);
            cell.setTag(R.id.tag_holder, this);
        }
    }
}
