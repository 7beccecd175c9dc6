/*
 * Lists artists similar to the artist whose id is passed in the fragment arguments, fetching them
 * from the web 20 at a time. Each completed page sets the next offset and at once requests the
 * following page, so pages chain until the last one. The scroll-bottom listener can also start a
 * request, but only once the previous request has finished. The adapter receives only artist ids,
 * and a cursor loader on the local artist table re-notifies it whenever that table changes.
 * Context menu actions and row clicks look up the local artist entity and log analytics events.
 */
package com.zalnorex.qobuz.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.zalnorex.qobuz.MainActivity;
import com.zalnorex.qobuz.adapters.ArrayArtistAdapter;
import com.zalnorex.qobuz.analytics.Analytics;
import com.zalnorex.qobuz.analytics.IAnalytics;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.player.ScrollBottomReachedListener;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.entities.Artist;
import com.zalnorex.qobuz.web.entities.PaginatedObject;
import com.zalnorex.qobuz.web.requests.GetSimilarArtistsRequest;
import com.zalnorex.qobuz.web.responses.GetSimilarArtistsResponse;
import com.zalnorex.qobuz2.R;
import com.zalnorex.widget.iconcontextmenu.IconContextMenu;

import java.util.ArrayList;

/**
 * Show artists similar to the selected one
 * 
 */
public class SimilarArtistsFragment extends AbstractRequestBasedListFragment<GetSimilarArtistsResponse> implements
		RefreshTitle {

	/**
	 * Argument key holding the artist id as a long; both onCreate and getTitle read it.
	 */
	public static final String ARG_ARTIST_ID = "artistId";

	private Long mArtistId;
	/**
	 * Offset of the next page to request. It is -1 once the last page has arrived, which makes
	 * getRequest return null and stops paging.
	 */
	private int mOffset = 0;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		// Read before super.onCreate, so the id is already set when the base class's creation
		// logic runs.
		mArtistId = getArguments().getLong( ARG_ARTIST_ID );

		super.onCreate( savedInstanceState );
	}

	@Override
	public void onViewCreated( View view, Bundle savedInstanceState ) {
		// Each view gets a new, empty adapter below, so the pages are requested from the first one.
		mOffset = 0;
		super.onViewCreated( view, savedInstanceState );
		// register listener on scroll to load more artists (InfiniteScroll)
		this.setScrollBottomReachedListener( new ScrollBottomReachedListener() {

			@Override
			public void onScrollBottomReached() {
				// A new page starts only after the previous request has finished, so scroll events
				// never overlap requests. With no request recorded yet, scrolling does nothing.
				if ( mRequest != null && mRequest.getStatus() == AsyncTask.Status.FINISHED ) {
					getAndExecuteRequest( false );
				}
			}

		} );

		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu( getListView() );
		setListAdapter( new ArrayArtistAdapter( getActivity() ) );
		// The loader callback redraws the adapter each time the local artist table reports a
		// change.
		getLoaderManager().initLoader( R.id.loader_artist_details, null, new ArtistLoaderCallback() );
	}

	@Override
	public void onRequestCompleted( QobuzRequest<GetSimilarArtistsResponse> request, boolean lastPage ) {
		super.onRequestCompleted( request, lastPage );
		PaginatedObject<Artist> artists = request.getResult().artists;

		if ( !lastPage ) {
			// The next offset comes from the page object's getCurrentSize.
			mOffset = artists.getCurrentSize();
		} else {
			mOffset = -1; // force infinite scroll to stop. We have loaded
							// everything
		}

		// request the next page
		getAndExecuteRequest( false );

		// add new artist id
		ArrayArtistAdapter adapter = (ArrayArtistAdapter) getListAdapter();

		// Only ids go to the adapter; artist details come from the local artist table, which the
		// loader watches.
		ArrayList<Long> ids = new ArrayList<Long>( artists.items.length );
		for ( Artist webArtist : artists.items ) {
			ids.add( webArtist.id );
		}

		adapter.addAllIds( ids );

	}

	@Override
	public QobuzRequest<GetSimilarArtistsResponse> getRequest( boolean forceSync ) {
		// With mOffset at -1 after the last page, null is returned and no further page is fetched.
		return ( mOffset >= 0 ) ? new GetSimilarArtistsRequest( getActivity().getApplicationContext(), this,
				mArtistId, 20, mOffset ) : null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// A page request that is still running is cancelled, so it doesn't outlive the fragment.
		if ( mRequest != null && mRequest.getStatus() != AsyncTask.Status.FINISHED ) {
			mRequest.cancel( true );
		}
		mRequest = null;
	}

	@Override
	public int getFragmentLayout() {
		return R.layout.fragment_list;
	}

	@Override
	public String getTitle( Context ctx ) {
		// Reads the id from the arguments itself, without relying on onCreate having run.
		mArtistId = getArguments().getLong( ARG_ARTIST_ID );
		com.zalnorex.qobuz.data.entities.Artist artist = com.zalnorex.qobuz.data.entities.Artist.get( ctx, mArtistId );
		return artist.name;
	}

	@Override
	public String getSubtitle( Context ctx ) {
		return ctx.getString( R.string.artist_similar_artist );
	}

	@Override
	public void onCreateContextMenu( IconContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo ) {
		super.onCreateContextMenu( menu, v, menuInfo );

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		Context context = getActivity().getApplicationContext();
		// info.id is the list row id, used as the local artist id. If no local artist matches, no
		// artist entries are added to the menu.
		com.zalnorex.qobuz.data.entities.Artist artist = com.zalnorex.qobuz.data.entities.Artist.get( context, info.id );
		if ( artist != null ) {
			artist.buildContextMenu( context, menu );
		}
	}

	@Override
	public boolean onContextItemSelected( MenuItem item, Object menuInfo ) {
		boolean result = false;
		// Only items in the artist menu group are handled, and menuInfo is cast to the local
		// artist entity. Items from other groups return false.
		if ( item.getGroupId() == R.id.menu_group_artist ) {
			com.zalnorex.qobuz.data.entities.Artist artist = (com.zalnorex.qobuz.data.entities.Artist) menuInfo;

			result = artist.executeContextMenuAction( getActivity().getApplicationContext(), item );

			Analytics analytics = Analytics.getInstance( getActivity().getApplicationContext() );
			// post analytics action
			switch ( item.getItemId() ) {
				case R.id.menu_share:
					artist.share( getActivity() );
					break;

				case R.id.menu_remove_from_favorite:
					analytics.sendEvent( IAnalytics.Category.SIMILAR_ARTISTS, IAnalytics.Action.REMOVE_FAVORITE,
							"artist", null );
					break;

				case R.id.menu_add_to_favorite:
					analytics.sendEvent( IAnalytics.Category.SIMILAR_ARTISTS, IAnalytics.Action.ADD_FAVORITE,
							"artist", null );
					break;

				default:
					break;
			}

		}

		return result;
	}

	@Override
	public void onListItemClick( AbsListView l, View v, int position, long id ) {
		Analytics.getInstance( getActivity().getApplicationContext() ).sendEvent( IAnalytics.Category.SIMILAR_ARTISTS,
				IAnalytics.Action.OPEN, "artist", null );
		// The row id is passed as the artist id whose details are opened.
		MainActivity.showArtistDetails( getActivity(), id );

	}

	private class ArtistLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

		/**
		 * Called on each reload of the artist table. It re-notifies the adapter so the rows
		 * redraw, and invalidates the list view only if it exists.
		 */
		@Override
		public void onLoadFinished( Loader<Cursor> loader, Cursor data ) {
			C4MLog.d( "Artists", "Artists reloaded" );
			( (ArrayArtistAdapter) getListAdapter() ).notifyDataSetChanged();
			if ( getListView() != null ) {
				getListView().postInvalidate();
			}
		}

		@Override
		public void onLoaderReset( Loader<Cursor> loader ) {
		}

		/**
		 * Queries the whole artist content URI with no projection or selection, so a change
		 * notified on that URI triggers a reload.
		 */
		@Override
		public Loader<Cursor> onCreateLoader( int id, Bundle args ) {
			CursorLoader cl = new CursorLoader( getActivity().getApplicationContext() );
			cl.setUri( QobuzContent.Artist.CONTENT_URI );
			return cl;
		}

	}
}
