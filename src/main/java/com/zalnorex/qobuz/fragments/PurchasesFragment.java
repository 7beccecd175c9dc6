/*
 * Builds the purchases screen as three pages (artists, albums and tracks) fed by one
 * user-purchases web request. The base class asks for the page count, then creates each page and
 * its title by index. It reads each page's item count from a response through getResultCount. Page
 * views and user refreshes are reported to analytics under the Purchases screen and category.
 */
package com.zalnorex.qobuz.fragments;

import android.content.Context;
import android.os.Bundle;

import com.zalnorex.qobuz.analytics.Analytics;
import com.zalnorex.qobuz.analytics.IAnalytics;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.requests.GetUserPurchasesRequest;
import com.zalnorex.qobuz.web.responses.GetUserPurchasesResponse;
import com.zalnorex.qobuz2.R;

public class PurchasesFragment extends BaseMyMusicFragment<GetUserPurchasesResponse> {

    /**
     * Page indexes; they must run from 0 to getFragmentCount() - 1 with no gaps, since every
     * switch below keys on them.
     */
    private static final int FRAGMENT_ARTISTS = 0;

    private static final int FRAGMENT_ALBUMS = 1;

    private static final int FRAGMENT_TRACKS = 2;

    // ////////////////
    // LIFECYCLE

    @Override
    public String getTitle(Context ctx) {
        return ctx.getString(R.string.purchases_title);
    }

    // //////////////
    // ROUTINES

    @Override
    protected int getFragmentCount() {
        // Must equal the number of page constants above.
        return 3;
    }

    @Override
    protected AbstractCursorBasedListFragment createFragment(int index) {
        AbstractCursorBasedListFragment result = null;
        switch (index) {
            case FRAGMENT_ARTISTS:
                PurchasedArtistListFragment fragment = new PurchasedArtistListFragment();
                Bundle args = new Bundle();
                // Only the artists page is told to select its first item when it starts; an index
                // outside 0 to 2 leaves result null.
                args.putBoolean("selectFirstItemOnStart", true);
                fragment.setArguments(args);
                result = fragment;
                break;
            case FRAGMENT_ALBUMS:
                result = new PurchasedAlbumListFragment();
                break;
            case FRAGMENT_TRACKS:
                result = new PurchasedTrackListFragment();
                break;
        }
        return result;
    }

    @Override
    protected int getResultCount(int i, GetUserPurchasesResponse result) {
        int count = 0;
        if (result != null) {
            switch (i) {
                case FRAGMENT_ARTISTS: {
                    // The response has no artist list, so the artists count is the larger of the
                    // track and album counts; for 5 tracks and 3 albums it is 5. A null result or
                    // a missing list counts as 0.
                    int tracks = 0, albums = 0;
                    if (result.tracks != null) {
                        tracks = result.tracks.items.length;
                    }
                    if (result.albums != null) {
                        albums = result.albums.items.length;
                    }
                    count = Math.max(tracks, albums);
                }
                    break;
                case FRAGMENT_ALBUMS:
                    if (result.albums != null) {
                        count = result.albums.items.length;
                    }
                    break;
                case FRAGMENT_TRACKS:
                    if (result.tracks != null) {
                        count = result.tracks.items.length;
                    }
                    break;
            }
        }
        return count;
    }

    @Override
    public QobuzRequest<GetUserPurchasesResponse> getRequest(boolean forceRefresh) {
        Context appContext = getActivity().getApplicationContext();
        // This fragment is passed as the listener that receives the request's result.
        return new GetUserPurchasesRequest(appContext, this, false);
    }

    @Override
    protected int getFragmentTitleResource(int index) {
        // 0 is returned for an index outside the three pages.
        int title = 0;
        switch (index) {
            case FRAGMENT_ARTISTS:
                title = R.string.artists;
                break;
            case FRAGMENT_ALBUMS:
                title = R.string.albums;
                break;
            case FRAGMENT_TRACKS:
                title = R.string.tracks;
                break;
        }
        return title;
    }

    @Override
    protected int getGenreFilterType() {
        return 4;
    }

    @Override
    public void sendAnalitycs(IAnalytics.ViewPagerPageParameter pageParameter) {
        Analytics lAnalytics = Analytics.getInstance(getActivity().getApplicationContext());
        // The page parameter's value is sent along with the purchases screen view.
        lAnalytics.sendView(IAnalytics.Screen.PURCHASES, pageParameter.getValue());
    }

    @Override
    public void refresh(boolean fromUser) {
        // Only refreshes started by the user, and only while attached, are tracked; the base
        // refresh runs in every case.
        if (fromUser) {
            if (getActivity() != null) {
                final Analytics lAnalytics = Analytics
                                .getInstance(getActivity().getApplicationContext());
                lAnalytics.sendEvent(IAnalytics.Category.PURCHASES, IAnalytics.Action.REFRESH, null,
                                null);
            }
        }
        super.refresh(fromUser);

    }
}
