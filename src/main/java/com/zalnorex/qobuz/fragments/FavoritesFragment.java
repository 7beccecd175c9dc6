/*
 * Hosts three paged favorite lists (artists, albums and tracks) and loads the current user's
 * favorites, whose totals supply the count shown for each page. The position constants tie
 * createFragment, getResultCount and getFragmentTitleResource to the same page order, and
 * getFragmentCount must stay equal to the number of constants. The request is built from the user
 * id stored in preferences. Refreshes that the user starts and page views are reported to
 * analytics.
 */
package com.zalnorex.qobuz.fragments;

import android.content.Context;
import android.os.Bundle;

import com.zalnorex.qobuz.analytics.Analytics;
import com.zalnorex.qobuz.analytics.IAnalytics;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.requests.GetUserFavoritesRequest;
import com.zalnorex.qobuz.web.responses.GetUserFavoritesResponse;
import com.zalnorex.qobuz2.R;

public class FavoritesFragment extends
		BaseMyMusicFragment<GetUserFavoritesResponse> {

	/**
	 * Page positions from left to right. The three switches below rely on these values being 0, 1
	 * and 2.
	 */
	private static final int FRAGMENT_ARTISTS = 0;
	private static final int FRAGMENT_ALBUMS = 1;
	private static final int FRAGMENT_TRACKS = 2;

	@Override
	public String getTitle(Context ctx) {
		return ctx.getString(R.string.favorites_title);
	}

	@Override
	protected AbstractCursorBasedListFragment createFragment(int position) {

		C4MLog.d("PAGER", "create new fav fragment " + position);
		AbstractCursorBasedListFragment subFragment = null;

		switch (position) {
		case FRAGMENT_ARTISTS:
			FavoriteArtistListFragment afrag = new FavoriteArtistListFragment();
			subFragment = afrag;
			final Bundle b = new Bundle();
			// Only the artists page gets the "selectFirstItemOnStart" argument.
			b.putBoolean("selectFirstItemOnStart", true);
			afrag.setArguments(b);
			break;
		case FRAGMENT_ALBUMS:
			subFragment = new FavoriteAlbumListFragment();
			break;
		case FRAGMENT_TRACKS:
			subFragment = new FavoriteTrackListFragment();
			break;
		}

		// Returns null for a position outside the three constants.
		return subFragment;
	}

	@Override
	public QobuzRequest<GetUserFavoritesResponse> getRequest(boolean force) {
		final Context context = getActivity().getApplicationContext();
		final QobuzPreferences prefs = QobuzPreferences.getInstance(context);
		// The request always uses the user currently stored in preferences. The force flag is not
		// used to build it.
		final long userId = prefs.getCurrentUserId();
		return new GetUserFavoritesRequest(context, this, userId);
	}

	@Override
	protected int getResultCount(int position, GetUserFavoritesResponse response) {
		// Falls back to 0 when there is no response, when the section for the page is missing, or
		// when the position is unknown. For example, a response with tracks.total 42 at position 2
		// gives 42.
		int ret = 0;
		if (response != null) {
			switch (position) {
			case FRAGMENT_ARTISTS:
				if (response.artists != null) {
					ret = response.artists.total;
				}
				break;
			case FRAGMENT_ALBUMS:
				if (response.albums != null) {
					ret = response.albums.total;
				}
				break;
			case FRAGMENT_TRACKS:
				if (response.tracks != null) {
					ret = response.tracks.total;
				}
				break;
			}
		}
		return ret;
	}

	@Override
	protected int getFragmentCount() {
		return 3;
	}

	@Override
	protected int getFragmentTitleResource(int position) {
		int ret = 0;

		switch (position) {
		case FRAGMENT_ARTISTS:
			ret = R.string.artists;
			break;
		case FRAGMENT_ALBUMS:
			ret = R.string.albums;
			break;
		case FRAGMENT_TRACKS:
			ret = R.string.tracks;
			break;
		}

		return ret;
	}

	@Override
    protected int getGenreFilterType() {
        return 1;
    }

	@Override
	public void sendAnalitycs(IAnalytics.ViewPagerPageParameter pageParam) {
		Context c = getActivity().getApplicationContext();
		Analytics analytics = Analytics.getInstance(c);
		analytics.sendView(IAnalytics.Screen.FAVORITES, pageParam.getValue());
	}
	
	@Override
    public void refresh(boolean isUserAction) {
	    // Only refreshes started by the user send an event, and only while the fragment is
	    // attached. The parent refresh runs in every case.
	    if (isUserAction && getActivity() != null) {
	        Analytics analytics = Analytics.getInstance(getActivity().getApplicationContext());
	        analytics.sendEvent(IAnalytics.Category.FAVORITES, IAnalytics.Action.REFRESH, null,
	                null);
	    }
	    super.refresh(isUserAction);
    }

}
