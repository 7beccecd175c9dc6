/*
 * Shows one artist's detail list, built from the locally stored artist and then enriched with
 * discography and similar-artist data fetched from the web. When the view is created with no
 * request held, the list is built at once; when the artist request delivers its last page, the
 * cached artist is evicted, the adapter is rebuilt with the discography, and a similar-artists
 * request is started whose result is pushed into that adapter. Two cursor loaders on the artist
 * and album content URIs only trigger adapter refreshes. Clicks, list-item clicks and context-menu
 * picks lead to navigation, entity actions and analytics events. On failure, error code 404 also
 * deletes the local artist row.
 */
package com.zalnorex.qobuz.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.zalnorex.qobuz.AbstractBaseActivity;
import com.zalnorex.qobuz.MainActivity;
import com.zalnorex.qobuz.adapters.ArtistDetailsAdapter;
import com.zalnorex.qobuz.analytics.Analytics;
import com.zalnorex.qobuz.analytics.IAnalytics;
import com.zalnorex.qobuz.data.entities.Album;
import com.zalnorex.qobuz.data.entities.Artist;
import com.zalnorex.qobuz.data.entities.EntityCache;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.interfaces.HasContextMenu;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.utils.FileFormat;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.requests.GetArtistRequest;
import com.zalnorex.qobuz.web.requests.GetSimilarArtistsRequest;
import com.zalnorex.qobuz.web.responses.GetArtistResponse;
import com.zalnorex.qobuz.web.responses.GetSimilarArtistsResponse;
import com.zalnorex.qobuz2.R;
import com.zalnorex.widget.iconcontextmenu.IconContextMenu;
import com.zalnorex.widget.listindicator.ListSlidingTabStrip;

import java.nio.charset.Charset;

public class ArtistDetailsFragment extends AbstractRequestBasedListFragment<GetArtistResponse> implements RefreshTitle {
    /**
     * Bundle key for the artist id, read as a long in onCreate, onAttach and getSubtitle; a
     * missing key yields 0 from Bundle.getLong.
     */
    public static final String ARG_ARTIST_ID = "artistId";

    /**
     * Watches the whole album content URI with no selection; the finished cursor is only used as a
     * signal to refresh the adapter.
     */
    private class AlbumLoaderCallback extends BaseLoaderCallback {
        @Override
        public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
            final CursorLoader cl = new CursorLoader(getActivity().getApplicationContext());
            cl.setUri(QobuzContent.Album.CONTENT_URI);
            return cl;
        }
    }

    /**
     * One instance is installed on each adapter built in setAdapter; the artist is looked up again
     * on every click rather than kept.
     */
    private class ArtistDetailsClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            final Context ctx = getActivity().getApplicationContext();
            final Artist artist = Artist.get(ctx, mArtistId);
            final Analytics analytics = Analytics.getInstance(ctx);
            switch (v.getId()) {
                case R.id.button_share:
                    artist.share(getActivity());
                    break;
                case R.id.button_add_to_favorite:
                    if (artist.isFavorite()) {
                        analytics.sendEvent(IAnalytics.Category.ARTIST_DETAILS, IAnalytics.Action.REMOVE_FAVORITE, "artist", null);
                        artist.removeFromFavorites(ctx);
                    } else {
                        analytics.sendEvent(IAnalytics.Category.ARTIST_DETAILS, IAnalytics.Action.ADD_FAVORITE, "artist", null);
                        artist.addToFavorites(ctx);
                    }
                    break;
                case R.id.button_expand:
                    // The tag_state value picks the analytics label: a non-null, non-zero state
                    // such as 1 sends "expand", while null or 0 sends "collapse". In both cases
                    // the tab strip then moves to item 0.
                    final Integer currentState = (Integer)v.getTag(R.id.tag_state);
                    analytics.sendEvent(IAnalytics.Category.ARTIST_DETAILS, IAnalytics.Action.BIOGRAPHY, (currentState != null) && (currentState != 0) ? "expand" : "collapse", null);
                    ((ListSlidingTabStrip)getView().findViewById(R.id.listTabIndicator)).setCurrentItem(0, true, true);
                    break;
                default:
                    // Child rows carry their target in tag_context_child_index: a String is an
                    // album id and a Long is an artist id. Any other tag, or no tag, does nothing.
                    // onCreateContextMenu reads the same tag the same way.
                    final Object data = v.getTag(R.id.tag_context_child_index);
                    if (data instanceof String) {
                        analytics.sendEvent(IAnalytics.Category.DISCOGRAPHY, IAnalytics.Action.OPEN, "album", null);
                        MainActivity.showAlbumDetails(getActivity(), (String)data);
                    } else if (data instanceof Long) {
                        analytics.sendEvent(IAnalytics.Category.SIMILAR_ARTISTS, IAnalytics.Action.OPEN, "artist", null);
                        MainActivity.showArtistDetails(getActivity(), (Long)data);
                    }
                    break;
            }
        }
    }

    /**
     * Same pattern as the album callback, but on the artist content URI, so changes to stored
     * artists redraw the list.
     */
    private class ArtistLoaderCallback extends BaseLoaderCallback {
        @Override
        public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
            final CursorLoader cl = new CursorLoader(getActivity().getApplicationContext());
            cl.setUri(QobuzContent.Artist.CONTENT_URI);
            return cl;
        }
    }

    /**
     * Shared finish handling for both loaders; the cursor is never read, and reset does nothing
     * because no cursor is kept.
     */
    private abstract class BaseLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {
        @Override
        public void onLoaderReset(final Loader<Cursor> loader) {
        }

        @Override
        public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
            C4MLog.d("Artist", "Artist reloaded");
            ((ArtistDetailsAdapter)getListAdapter()).notifyDataSetChanged();
            // The list view is checked before invalidating because a load can finish when no list
            // view is present.
            if (getListView() != null) {
                getListView().postInvalidate();
            }
        }
    }

    /**
     * Assigned from the arguments in onAttach and again in onCreate before super.onCreate, so the
     * id is in place before the base class's onCreate code runs.
     */
    private long mArtistId;
    /**
     * Latest similar-artists request, kept so onDestroyView can cancel it. Each
     * startAdditionalRequests call replaces it, so only the newest one can be cancelled.
     */
    private QobuzRequest<GetSimilarArtistsResponse> mGetSimilarArtistsRequest;

    @Override
    @TargetApi(16)
    public void onCreate(final Bundle savedInstanceState) {
        // Read before super.onCreate so the id is already set when base-class code that calls
        // getRequest runs.
        mArtistId = getArguments().getLong(ARG_ARTIST_ID);
        super.onCreate(savedInstanceState);
        // On API levels above 16, offers the artist's share URL as an NDEF push message for this
        // activity; devices without NFC return a null adapter and are skipped.
        if (Build.VERSION.SDK_INT > 16) {
            final NdefRecord uriRecord = new NdefRecord(NdefRecord.TNF_ABSOLUTE_URI, this
                    .getString(R.string.share_artist_url, mArtistId).getBytes(Charset.forName("US-ASCII")), new byte[0],
                                                        new byte[0]);
            final NdefRecord urlRecord = NdefRecord.createUri(this.getString(R.string.share_artist_url, mArtistId));
            // The pushed message holds a single record, the one built with NdefRecord.createUri
            // from the share URL.
            final NdefMessage message = new NdefMessage(new NdefRecord[]{urlRecord});
            final NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getActivity().getApplicationContext());
            if (adapter != null) {
                adapter.setNdefPushMessage(message, getActivity());
            }
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title is only set when the artist is already stored locally; otherwise setAdapter
        // sets it later once the artist can be found.
        final Artist artist = getArtist(getActivity().getApplicationContext());
        if (artist != null) {
            getActivity().setTitle(artist.name);
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The id is read here as well so the screen-view event can carry it as its label, since
        // onAttach runs before onCreate.
        mArtistId = getArguments().getLong(ARG_ARTIST_ID);

        // we send the view of the screen
        Analytics.getInstance(activity.getApplicationContext())
                 .sendView(IAnalytics.Screen.ARTIST, Long.toString(mArtistId));
    }

    @Override
    public void onDestroyView() {
        // A similar-artists request that has not reached FINISHED is cancelled with interrupt, so
        // its listener stops working against a list whose view is being torn down.
        if ((mGetSimilarArtistsRequest != null) && (mGetSimilarArtistsRequest.getStatus() != AsyncTask.Status.FINISHED)) {
            mGetSimilarArtistsRequest.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_indicator_list;
    }

    /**
     * Returns null when the artist is not in local storage; onActivityCreated, setAdapter,
     * startAdditionalRequests and getSubtitle all check for that.
     */
    public Artist getArtist(final Context ctx) {
        return Artist.get(ctx, mArtistId);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When no request is held, the list is built at once from the locally stored artist,
        // without discography data, and the similar artists are fetched for it.
        if (mRequest == null) {
            setAdapter(null);
            startAdditionalRequests();
        }
    }

    @Override
    public QobuzRequest<GetArtistResponse> getRequest(final boolean force) {
        // The force flag is not passed on, so every call builds a fresh request for the same
        // artist id.
        return new GetArtistRequest(getActivity().getApplicationContext(), this, true, false, Long.valueOf(mArtistId),
                                    5);
    }

    @Override
    public void onRequestCompleted(final QobuzRequest<GetArtistResponse> request, final boolean lastPage) {
        super.onRequestCompleted(request, lastPage);
        // Work is done only on the last page and only while attached. The cached Artist entity is
        // evicted first, so the getArtist lookup inside setAdapter does not return the cached
        // instance.
        if ((getActivity() != null) && lastPage) {
            EntityCache.removeFromCache(Artist.class, mArtistId);
            // Without a view, the adapter is not rebuilt, but the similar-artists request still
            // starts; the attached check above keeps getActivity non-null for it.
            if (getView() != null) {
                setAdapter(request.getResult());
            }
            startAdditionalRequests();
        }
    }

    @Override
    public void onRequestFailed(final QobuzRequest<GetArtistResponse> request) {
        super.onRequestFailed(request);
        if (getActivity() == null) {
            return;
        }
        final Context ctx = getActivity().getApplicationContext();
        C4MLog.e("ALBUM", "Request failed : " + request.getException().errorCode, request.getException());

        // Error code 404 deletes the stored artist row whose id column equals mArtistId, then
        // falls into the default connection message. 999548 shows the offline view, and any other
        // code shows the connection view.
        switch (request.getException().errorCode) {
            case 404:
                ctx.getContentResolver()
                   .delete(QobuzContent.Artist.CONTENT_URI,
                           new StringBuilder().append(QobuzContent.Artist.Columns.ID.getName()).append("=?")
                                              .toString(), new String[]{Long.toString(mArtistId)});
                // Falls through to the default case to display the connection issue message.
            default:
                configureEmptyView(R.drawable.icon_empty_user, R.string.empty_title_connection,
                                   R.string.empty_subtitle_astuce, R.string.empty_description_connection);
                break;
            // Placing this case after default does not change matching, since a switch jumps by
            // value; only the fall-through from 404 depends on order.
            case 999548:
                configureEmptyView(R.drawable.icon_empty_album, R.string.empty_title_offline,
                                   R.string.empty_subtitle_astuce, R.string.empty_description_offline,
                                   R.string.empty_button_offline, new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                // The button turns offline mode off in preferences, then asks the
                                // activity to reconfigure only when it is an AbstractBaseActivity.
                                // The captured application context stays usable even if the
                                // fragment detaches.
                                QobuzPreferences.getInstance(ctx).setOfflineMode(false);
                                final FragmentActivity activity = getActivity();
                                if (activity instanceof AbstractBaseActivity) {
                                    ((AbstractBaseActivity)activity).configureOfflineMode(ctx);
                                }
                            }
                        });
                break;
        }
    }

    /**
     * Fetches similar artists for the stored artist and pushes the result into the current list
     * adapter. Failures and notifications are ignored, and nothing starts when the artist is not
     * stored. It is called from both onViewCreated and onRequestCompleted, so it can run more than
     * once per view.
     */
    private void startAdditionalRequests() {
        final Context ctx = getActivity().getApplicationContext();
        final Artist artist = getArtist(ctx);
        final QobuzRequest.QobuzRequestListener<GetSimilarArtistsResponse> priorityListener = new QobuzRequest.QobuzRequestListener<GetSimilarArtistsResponse>() {
            @Override
            public void onRequestCompleted(final QobuzRequest<GetSimilarArtistsResponse> request,
                    final boolean lastPage) {
                // The result is dropped when no adapter has been set, for example when setAdapter
                // found no list view, or when the response is null.
                if ((getListAdapter() != null) && (request.getResult() != null)) {
                    ((ArtistDetailsAdapter)getListAdapter()).setSimilarArtistsInfo(request.getResult());
                }
            }

            @Override
            public void onRequestFailed(final QobuzRequest<GetSimilarArtistsResponse> request) {
                // nothing here
            }

            @Override
            public boolean onRequestNotification(final QobuzRequest<GetSimilarArtistsResponse> request,
                    final QobuzRequest.RequestNotification notification) {
                // nothing here
                return false;
            }
        };
        if (artist != null) {
            mGetSimilarArtistsRequest = new GetSimilarArtistsRequest(ctx, priorityListener, artist.getId(),
                                                                     5).execute();
        }
    }

    /**
     * Builds a new adapter for the stored artist on every call; a null response leaves the
     * discography out. When the artist or the list view is missing, nothing happens at all: no
     * title, no adapter, no loaders and no context menu.
     */
    private void setAdapter(final GetArtistResponse response) {
        final FragmentActivity activity = getActivity();
        final Artist artist = getArtist(getActivity().getApplicationContext());
        if ((artist != null) && (getListView() != null)) {
            activity.setTitle(artist.name);
            final ArtistDetailsAdapter adapter = new ArtistDetailsAdapter(activity, artist);
            adapter.setOnClickListener(new ArtistDetailsClickListener());
            setListAdapter(adapter);
            if (response != null) {
                adapter.setDiscographyInfo(response);
            }

            // The tab strip is bound to the list view here so its categories follow the new
            // adapter.
            final ListSlidingTabStrip lti = (ListSlidingTabStrip)getView().findViewById(R.id.listTabIndicator);
            lti.setListView(getListView());
            lti.setShouldExpand(true);
            lti.setOnCategoryChangedListener(new ListSlidingTabStrip.OnCategoryChangedListener() {

                @Override
                public void onCategoryChanged(final int category, final int prevCategory) {
                }

                @Override
                public void onCategoryChangedByClick(final int category) {
                    // we send the category event
                    final String categoryEvent = adapter.getAnalyticsCategory(category);
                    C4MLog.d("analyticsdebug", categoryEvent);
                    Analytics.getInstance(getActivity().getApplicationContext())
                             .sendEvent(IAnalytics.Category.ARTIST_DETAILS, IAnalytics.Action.FOCUS, categoryEvent, null);
                }
            });
            // Long-press menus exist only once an adapter has been set, because registration
            // happens here.
            registerForContextMenu(getListView());

            // initLoader with an id that is already in use keeps the existing loader, so
            // rebuilding the adapter does not start duplicate loads.
            getLoaderManager().initLoader(R.id.loader_artist_details, null, new ArtistLoaderCallback());
            getLoaderManager().initLoader(R.id.loader_artist_details_albums, null, new AlbumLoaderCallback());
        }
    }

    /**
     * Builds the menu from the entity behind the long-pressed row. The row's category says which
     * tag type to expect: an album id String for discography, or an artist id Long for similar
     * artists. If the lookup returns null or the row has another category, no entity items are
     * added.
     */
    @Override
    public void onCreateContextMenu(final IconContextMenu menu, final View v,
                                    final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast holds because only the list view is registered, in setAdapter, so the menu info
        // always describes a list position.
        final AdapterView.AdapterContextMenuInfo aMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
        final ArtistDetailsAdapter adapter = ((ArtistDetailsAdapter)getListAdapter());
        final int category = adapter.getCategory(aMenuInfo.position);
        final Context ctx = getActivity().getApplicationContext();
        if (category == adapter.CATEGORY_DISCOGRAPHY) {
            final String albumId = (String)aMenuInfo.targetView.getTag(R.id.tag_context_child_index);
            if (albumId != null) {
                final Album album = Album.get(ctx, albumId);
                if (album != null) {
                    album.buildContextMenu(ctx, menu);
                }
            }
        } else if (category == adapter.CATEGORY_SIMILAR_ARTIST) {
            final Long artistId = (Long)aMenuInfo.targetView.getTag(R.id.tag_context_child_index);
            if (artistId != null) {
                final Artist artist = Artist.get(ctx, artistId);
                if (artist != null) {
                    artist.buildContextMenu(ctx, menu);
                }
            }
        }
    }

    /**
     * Entities that implement HasContextMenu run the chosen action themselves first, and that
     * result is returned. The switch only adds analytics events, sharing and the playlist dialog.
     * Other entities go to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item, final Object entity) {
        if (entity instanceof HasContextMenu) {
            final Context ctx = getActivity().getApplicationContext();
            final Analytics analytics = Analytics.getInstance(ctx);
            final boolean ret = ((HasContextMenu)entity).executeContextMenuAction(ctx, item);
            switch (item.getItemId()) {
                case R.id.menu_import:
                    if (analytics.isEnabled()) {
                        final FileFormat downloadFileFormat = QobuzPreferences.getInstance(ctx).getDownloadFileFormat();
                        // Import quality comes from the download preference: FLAC maps to FLAC,
                        // and any other format maps to MP3.
                        final Analytics.TrackQuality quality = downloadFileFormat == FileFormat.FLAC ? Analytics.TrackQuality.FLAC :
                                                     Analytics.TrackQuality.MP3;
                        if (entity instanceof Album) {
                            // first, we update the custom dimension value
                            analytics.setCustomDimension(Analytics.CustomDimension.TRACK_QUALITY, quality);
                            analytics.sendEvent(IAnalytics.Category.DISCOGRAPHY, IAnalytics.Action.IMPORT, "album", null);
                        }
                    }
                    break;
                case R.id.menu_unimport:
                    if (analytics.isEnabled()) {
                        if (entity instanceof Album) {
                            // For removal, quality comes from the album's own lossless flag rather
                            // than the download preference.
                            final boolean isLossless = ((Album)entity).isLossless();
                            // first, we update the custom dimension value
                            analytics.setCustomDimension(Analytics.CustomDimension.TRACK_QUALITY,
                                                         isLossless ? Analytics.TrackQuality.FLAC : Analytics.TrackQuality.MP3);
                            analytics.sendEvent(IAnalytics.Category.DISCOGRAPHY, IAnalytics.Action.UNIMPORT, "album", null);
                        }
                    }
                    break;
                case R.id.menu_enqueue:
                    if (entity instanceof Album) {
                        analytics.sendEvent(IAnalytics.Category.DISCOGRAPHY, IAnalytics.Action.ADD_TO_PLAYER,
                                            "album", null);
                    }
                    break;
                case R.id.menu_share:
                    if (entity instanceof Album) {
                        ((Album)entity).share(getActivity());
                    } else if (entity instanceof Artist) {
                        ((Artist)entity).share(getActivity());
                    }
                    break;
                case R.id.menu_add_to_playlist:
                    if (entity instanceof Album) {
                        analytics.sendEvent(IAnalytics.Category.DISCOGRAPHY, IAnalytics.Action.ADD_TO_PLAYLIST, "album", null);
                        ((Album)entity).addToPlaylist(getActivity());
                    }
                    // This case returns true directly instead of the entity's result, and sends
                    // its event without checking isEnabled.
                    return true;
                case R.id.menu_add_to_favorite:
                    if (analytics.isEnabled()) {
                        if (entity instanceof Album) {
                            analytics.sendEvent(IAnalytics.Category.DISCOGRAPHY, IAnalytics.Action.ADD_FAVORITE, "album", null);
                        } else if (entity instanceof Artist) {
                            analytics.sendEvent(IAnalytics.Category.SIMILAR_ARTISTS, IAnalytics.Action.ADD_FAVORITE,
                                                "artist", null);
                        }
                    }
                    break;
                case R.id.menu_remove_from_favorite:
                    if (analytics.isEnabled()) {
                        if (entity instanceof Album) {
                            analytics.sendEvent(IAnalytics.Category.DISCOGRAPHY, IAnalytics.Action.REMOVE_FAVORITE,
                                                "album", null);
                        } else if (entity instanceof Artist) {
                            analytics.sendEvent(IAnalytics.Category.SIMILAR_ARTISTS, IAnalytics.Action.REMOVE_FAVORITE,
                                                "artist", null);
                        }
                    }
                    break;
            }
            return ret;
        } else {
            return super.onContextItemSelected(item, entity);
        }
    }

    /**
     * Rows in the discography or similar-artist category open the full list for this artist;
     * clicks on any other category do nothing beyond the base handling.
     */
    @Override
    public void onListItemClick(final AbsListView l, final View v, final int position, final long id) {
        super.onListItemClick(l, v, position, id);
        final ArtistDetailsAdapter adapter = ((ArtistDetailsAdapter)getListAdapter());
        final int category = adapter.getCategory(position);
        final Analytics analytics = Analytics.getInstance(getActivity().getApplicationContext());
        if (category == adapter.CATEGORY_DISCOGRAPHY) {
            analytics.sendEvent(IAnalytics.Category.DISCOGRAPHY, IAnalytics.Action.VIEW_MORE, "album", null);
            MainActivity.showDiscography(getActivity(), mArtistId);
        } else if (category == adapter.CATEGORY_SIMILAR_ARTIST) {
            analytics.sendEvent(IAnalytics.Category.SIMILAR_ARTISTS, IAnalytics.Action.VIEW_MORE, "artist", null);
            MainActivity.showSimilarArtists(getActivity(), mArtistId);
        }
    }

    @Override
    public String getSubtitle(final Context ctx) {
        String subtitle = null;
        // The id is read from the arguments rather than the field, then boxed to a Long for the
        // lookup. Returns null when the artist is not stored.
        final Long artistId = getArguments().getLong(ARG_ARTIST_ID);
        final Artist artist = Artist.get(ctx, artistId);
        if (artist != null) {
            subtitle = artist.name;
        }
        return subtitle;
    }

    @Override
    public String getTitle(final Context ctx) {
        // The title is a fixed string; the artist's name is shown through getSubtitle.
        return ctx.getString(R.string.artist_default_title);
    }

    @Override
    public void refresh(final boolean userAction) {
        // The analytics event is only sent for user-started refreshes while attached; the base
        // refresh runs in every case.
        if (userAction && (getActivity() != null)) {
            Analytics.getInstance(getActivity().getApplicationContext())
                     .sendEvent(IAnalytics.Category.ARTIST_DETAILS, IAnalytics.Action.REFRESH, null, null);
        }
        super.refresh(userAction);
    }
}
