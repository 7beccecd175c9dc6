/*
 * Shows the featured catalog of artists, albums, articles and playlists for the genres flagged
 * with filter mask 16. Pages load only when the adapter asks for more. checkGenreFilterList reads
 * the filtered genre ids lazily, once, and builds the comma-joined genre names used as the
 * subtitle. The first completed page creates a UniverseAdapter that calls back here for show-more
 * and item clicks; later pages are appended to it. The filter menu item opens a multi-choice genre
 * dialog, fetching the genre list from the web first if none is stored locally. The choices are
 * written back as flag 16 on genre rows, and then this menu entry is selected again.
 */
package com.zalnorex.qobuz.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.zalnorex.qobuz.MainActivity;
import com.zalnorex.qobuz.adapters.UniverseAdapter;
import com.zalnorex.qobuz.analytics.Analytics;
import com.zalnorex.qobuz.analytics.IAnalytics;
import com.zalnorex.qobuz.data.provider.DatabaseOperationsHelper;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.interfaces.HasSpecificMenu;
import com.zalnorex.qobuz.utils.Configuration;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.requests.GetFeaturedCatalogRequest;
import com.zalnorex.qobuz.web.requests.ListGenresRequest;
import com.zalnorex.qobuz.web.responses.GetFeaturedCatalogResponse;
import com.zalnorex.qobuz.web.responses.ListGenresResponse;
import com.zalnorex.qobuz2.R;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Universe fragment.<br/>
 * Display featured artists, albums, playlists and articles for the filtered
 * genres.
 * 
 */
public class UniverseFragment extends AbstractRequestBasedListFragment<GetFeaturedCatalogResponse> implements
        RefreshTitle, UniverseAdapter.OnShowMoreRequested, UniverseAdapter.OnUniverseItemClickListener,
        HasSpecificMenu {

    /**
     * Pending genre list request. doMenuAction starts a new one only while this is null;
     * cancelling or a failure clears it.
     */
    private ListGenresRequest mGenreRequest;
    /**
     * Comma-joined names of the filtered genres. It stays null when no genre is filtered.
     */
    private String mGenreName;
    /**
     * Offset of the next catalog page. It advances when a request is built, not when it completes,
     * and a forced refresh resets it to 0.
     */
    private int mOffset = 0;
    private boolean mFirstItemLoaded = true;
    /**
     * Ids of genres flagged with mask 16, loaded once; null means not loaded yet.
     */
    protected ArrayList<Long> mFilteredGenreIds;

    @Override
    public String getTitle( Context ctx ) {
        return ctx.getString( R.string.universe_title );
    }

    @Override
    public String getSubtitle( Context ctx ) {
        // Loads the filter list on first use, so the subtitle can be built before the view exists.
        checkGenreFilterList( ctx );
        return mGenreName;
    }

    private void checkGenreFilterList( Context ctx ) {
        // Runs only once per fragment instance; later filter changes don't reload this list here.
        if ( mFilteredGenreIds == null ) {
            mFilteredGenreIds = QobuzUtils.getFilteredGenreIdList( ctx, 16 );
            refreshGenreName( ctx );
        }

    }

    @Override
    public void onAttach( Activity activity ) {
        super.onAttach( activity );

        Analytics.getInstance( activity.getApplicationContext() ).sendView( IAnalytics.Screen.QOBUZ_UNIVERSE, null );
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState ) {
        // Loaded before super.onViewCreated, so the genre ids are set before the base class's view
        // setup runs.
        checkGenreFilterList( getActivity().getApplicationContext() );

        super.onViewCreated( view, savedInstanceState );

    }

    @Override
    public QobuzRequest<GetFeaturedCatalogResponse> getRequest( boolean forceSync ) {
        GetFeaturedCatalogRequest request = null;
        if ( mOffset >= 0 ) {
            // request the next page of the featured catalog
            request = new GetFeaturedCatalogRequest( getActivity().getApplicationContext(), this, mFilteredGenreIds,
                    10, mOffset );
            // Moves the offset past this page when the request is built. For example, with a page
            // limit of 10, successive requests ask for offsets 0, 10 and 20.
            mOffset += request.getPageLimit();
        }
        return request;
    }

    private void refreshGenreName( Context ctx ) {
        // With no filtered genres, the name is left unchanged (null on the first load).
        if ( mFilteredGenreIds != null && mFilteredGenreIds.size() > 0 ) {
            // Builds a selection such as "<id column> IN (3,7)" for ids 3 and 7, then reads the
            // matching names ordered by genre position.
            String selection = new StringBuilder( QobuzContent.Genre.Columns.ID.getName() ).append( " IN (" )
                    .append( TextUtils.join( ",", mFilteredGenreIds.toArray() ) ).append( ")" ).toString();
            Cursor c = ctx.getContentResolver().query( QobuzContent.Genre.CONTENT_URI, QobuzContent.Genre.PROJECTION,
                    selection, null, QobuzContent.Genre.Columns.POSITION.getName() );
            ArrayList<String> names = new ArrayList<String>( c.getCount() );
            while ( c.moveToNext() ) {
                names.add( c.getString( c.getColumnIndex( QobuzContent.Genre.Columns.NAME.getName() ) ) );
            }
            c.close();
            // For example, the names Jazz and Blues give "Jazz, Blues".
            mGenreName = TextUtils.join( ", ", names.toArray() );
        }
    }

    @Override
    public void onRequestCompleted( QobuzRequest<GetFeaturedCatalogResponse> request, boolean lastPage ) {
        super.onRequestCompleted( request, lastPage );
        // Results that arrive after the view is gone are dropped.
        if ( getView() != null ) {
            if ( request != null ) {
                GetFeaturedCatalogResponse result = request.getResult();
                UniverseAdapter adapter = null;
                if ( getListView() != null ) {
                    adapter = (UniverseAdapter) getListView().getAdapter();
                }
                // No adapter yet means this is the first page, or a forced refresh cleared the
                // adapter. The adapter is then built from this result, and this fragment becomes
                // its show-more and item-click listener.
                if ( adapter == null ) {
                    // first, init adapter
                    adapter = new UniverseAdapter( getActivity(), result );
                    setListAdapter( adapter );
                    adapter.setShowMoreListener( this );
                    adapter.setOnUniverseItemClickListener( this );
                } else {
                    // add new items
                    adapter.addPage( result );
                }

                // show first album if none shown yet
                // and dual pane is activated
                if ( !mFirstItemLoaded && Configuration.isDualPane( getActivity().getApplicationContext() )
                        && result.albums != null && result.albums.items.length > 0 ) {
                    // show detail of first item
                    MainActivity.showAlbumDetails( getActivity(), result.albums.items[0].id );
                    mFirstItemLoaded = true;
                }
            }
        }
    }

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_universe_list;
    }

    @Override
    public void onRequestFailed( QobuzRequest<GetFeaturedCatalogResponse> request ) {
        super.onRequestFailed( request );
        // A failed catalog request shows the connection-problem empty view.
        configureEmptyView( R.drawable.icon_empty_connection, R.string.empty_title_connection,
                R.string.empty_subtitle_astuce, R.string.empty_description_connection );
    }

    @Override
    public void showMoreRequested() {
        // The adapter triggers this through OnShowMoreRequested; it fetches the page at the
        // current mOffset.
        getAndExecuteRequest( false );

    }

    @Override
    public void onUniverseItemClick( int type, Object id ) {
        // Types 0 (artist) and 3 (playlist) carry Long ids; types 1 (album) and 2 (article) carry
        // String ids. Each logs an OPEN event before opening the details, and unknown types do
        // nothing. An id of the other type throws ClassCastException on the cast.
        switch ( type ) {
            case 0:
                Analytics.getInstance( getActivity().getApplicationContext() ).sendEvent( IAnalytics.Category.UNIVERSE,
                        IAnalytics.Action.OPEN, "artist", null );
                MainActivity.showArtistDetails( getActivity(), (Long) id );
                break;
            case 1:
                Analytics.getInstance( getActivity().getApplicationContext() ).sendEvent( IAnalytics.Category.UNIVERSE,
                        IAnalytics.Action.OPEN, "album", null );
                MainActivity.showAlbumDetails( getActivity(), (String) id );
                break;
            case 2:
                Analytics.getInstance( getActivity().getApplicationContext() ).sendEvent( IAnalytics.Category.UNIVERSE,
                        IAnalytics.Action.OPEN, "article", null );
                MainActivity.showArticleDetails( getActivity(), (String) id, null );
                break;
            case 3:
                Analytics.getInstance( getActivity().getApplicationContext() ).sendEvent( IAnalytics.Category.UNIVERSE,
                        IAnalytics.Action.OPEN, "playlist", null );
                MainActivity.showPlaylistDetails( getActivity(), (Long) id, false );
                break;

            default:
                break;
        }
    }

    @Override
    public void configureMenu( Context context, MenuInflater inflater, Menu menu ) {
        // Makes the genre filter item visible for this screen.
        menu.findItem( R.id.menu_filter ).setVisible( true );
    }

    @Override
    public boolean doMenuAction( int itemId ) {
        boolean result = false;

        if ( itemId == R.id.menu_filter ) {
            result = true;
            // Tries the locally stored genres first; ok is false when no stored genre has flag bit
            // 1 set.
            boolean ok = displayGenreSelector();

            // A genre request starts only when none is pending, so repeated taps don't stack
            // requests.
            if ( mGenreRequest == null ) {
                QobuzRequest.QobuzRequestListener<ListGenresResponse> listener = null;

                // Without local genres, a progress dialog waits for the request. With local
                // genres, the request still runs but with a null listener, so the stored genres
                // are refreshed without any UI.
                if ( !ok ) {
                    // register listener and display progress
                    final ProgressDialog pd = new ProgressDialog( getActivity() );
                    pd.setMessage( getActivity().getString( R.string.progress_loading_genres ) );
                    pd.setOnCancelListener( new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel( DialogInterface dialog ) {
                            // Cancelling the progress dialog cancels the pending genre request and
                            // allows a new one.
                            mGenreRequest.cancel( true );
                            mGenreRequest = null;
                        }
                    } );
                    pd.show();

                    listener = new QobuzRequest.QobuzRequestListener<ListGenresResponse>() {

                        @Override
                        public void onRequestFailed( QobuzRequest<ListGenresResponse> request ) {
                            pd.dismiss();
                            displayError();

                        }

                        private void displayError() {
                            QobuzUtils.showToast( getActivity().getString( R.string.genre_list_request_error ),
                                    getActivity(), Toast.LENGTH_SHORT );
                            mGenreRequest = null;
                        }

                        @Override
                        public void onRequestCompleted( QobuzRequest<ListGenresResponse> request, boolean lastPage ) {
                            // Only the last page closes the progress dialog and retries the
                            // selector against the updated table. If it still finds no genres, an
                            // error toast is shown and the request is cleared.
                            if ( lastPage ) {
                                pd.dismiss();
                                boolean success = displayGenreSelector();
                                if ( !success ) {
                                    displayError();
                                }
                            }

                        }

                        @Override
                        public boolean onRequestNotification( QobuzRequest<ListGenresResponse> request,
                                QobuzRequest.RequestNotification notification ) {
                            return false;
                        }

                    };
                }

                // send request after showing progress
                mGenreRequest = new ListGenresRequest( getActivity().getApplicationContext(), listener, null );
                mGenreRequest.execute();

            }
        }
        return result;
    }

    private boolean displayGenreSelector() {
        boolean result = true;
        // fetch genres & show the selector
        String selection = "(" + QobuzContent.Genre.Columns.FLAGS.getName() + "&1)!=0";
        String sortOrder = QobuzContent.Genre.Columns.POSITION.getName();

        final Context applicationContext = getActivity().getApplicationContext();
        final Cursor genres = applicationContext.getContentResolver().query( QobuzContent.Genre.CONTENT_URI,
                QobuzContent.Genre.PROJECTION, selection, null, sortOrder );

        // When no genres match, the method returns false so that doMenuAction fetches them from
        // the web.
        if ( genres.getCount() != 0 ) {
            final CharSequence[] names = new CharSequence[genres.getCount()];
            final boolean[] selected = new boolean[genres.getCount()];
            final int[] selectedId = new int[genres.getCount()];
            int i = 0;
            for ( genres.moveToFirst(); !genres.isAfterLast(); genres.moveToNext(), i++ ) {
                names[i] = genres.getString( genres.getColumnIndex( QobuzContent.Genre.Columns.NAME.getName() ) );
                // A genre starts checked when its FILTERED value has bit 16 set. This is the same
                // mask used to read and write the filter elsewhere in this class.
                selected[i] = ( genres.getInt( genres.getColumnIndex( QobuzContent.Genre.Columns.FILTERED.getName() ) ) & 16 ) != 0;
                // Ids are read as int and widened to long in the click listener.
                selectedId[i] = genres.getInt( genres.getColumnIndex( QobuzContent.Genre.Columns.ID.getName() ) );
            }
            // build genre selector dialog
            genres.close();

            // Only genres toggled in the dialog land in one of these sets, and untouched genres
            // keep their flags. A genre checked and then unchecked ends up in the unchecked set
            // only.
            final HashSet<Long> checkedGenreIds = new HashSet<Long>();
            final HashSet<Long> uncheckedGenreIds = new HashSet<Long>();
            AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
            builder.setMultiChoiceItems( names, selected, new DialogInterface.OnMultiChoiceClickListener() {

                @Override
                public void onClick( DialogInterface dialog, int which, boolean isChecked ) {
                    long id = selectedId[which];
                    if ( isChecked ) {
                        checkedGenreIds.add( id );
                        uncheckedGenreIds.remove( id );
                    } else {
                        uncheckedGenreIds.add( id );
                        checkedGenreIds.remove( id );
                    }

                }
            } );

            builder.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick( DialogInterface dialog, int which ) {
                    // unflag rows from genre table
                    String uncheckedIdString = TextUtils.join( ",",
                            uncheckedGenreIds.toArray( new Long[uncheckedGenreIds.size()] ) );
                    String clearSelection = new StringBuilder( QobuzContent.Genre.Columns.ID.getName() )
                            .append( " IN (" ).append( uncheckedIdString ).append( ")" ).toString();
                    // Unchecked ids lose bit 16 first, and then checked ids gain it; afterwards
                    // this menu entry is selected again to refresh the screen.
                    DatabaseOperationsHelper.setGenresUnfiltered( applicationContext, 16, clearSelection, null,
                            false );

                    // flag selected rows from genre table
                    String checkedIdString = TextUtils.join( ",",
                            checkedGenreIds.toArray( new Long[checkedGenreIds.size()] ) );
                    String checkSelection = new StringBuilder( QobuzContent.Genre.Columns.ID.getName() )
                            .append( " IN (" ).append( checkedIdString ).append( ")" ).toString();
                    DatabaseOperationsHelper.setGenresFiltered( applicationContext, 16, checkSelection, null, true );

                    // refresh by changing selected menu entry
                    MainActivity.selectMenuEntry( getActivity(), MenuFragment.QOBUZ_UNIVERSE, null );

                }
            } );

            // Display-all clears bit 16 on every genre (null selection), then selects this menu
            // entry again to refresh.
            builder.setNeutralButton( R.string.button_display_all_genres, new DialogInterface.OnClickListener() {

                @Override
                public void onClick( DialogInterface dialog, int which ) {
                    // unflag all genres from genre table
                    DatabaseOperationsHelper.setGenresUnfiltered( applicationContext, 16, null, null, true );
                    // refresh by changing selected menu entry
                    MainActivity.selectMenuEntry( getActivity(), MenuFragment.QOBUZ_UNIVERSE, null );
                }
            } );

            builder.show();

        } else {
            // The cursor is closed on both branches.
            result = false;
            genres.close();
        }
        return result;
    }

    @Override
    public void refresh( boolean forceSync ) {
        // A forced refresh restarts from offset 0 and drops the adapter, so onRequestCompleted
        // rebuilds it from the first page.
        if ( forceSync ) {
            Analytics.getInstance( getActivity().getApplicationContext() ).sendEvent( IAnalytics.Category.UNIVERSE,
                    IAnalytics.Action.REFRESH, null, null );
            mOffset = 0;
            setListAdapter( null );
            super.refresh( forceSync );
        } else {
            // just refresh view
            UniverseAdapter adapter = (UniverseAdapter) getListAdapter();
            // Without forcing, the existing data is only redrawn. If there is no adapter and no
            // request pending, a forced refresh loads the first page.
            if ( adapter != null ) {
                adapter.notifyDataSetChanged();
            } else {
                // request universe again if not already requesting stuffs
                if ( mRequest == null ) {
                    super.refresh( true );
                }
            }

        }
    }

}
