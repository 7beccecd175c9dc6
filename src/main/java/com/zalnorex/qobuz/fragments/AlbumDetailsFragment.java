/*
 * Shows one album's details as a tabbed list and handles every action taken on it. The album id
 * from the fragment arguments drives everything. The album request runs only when the stored copy
 * is missing or stale, or when a refresh forces it. Once the album is available, setAdapter builds
 * an AlbumDetailsAdapter, wires the category tab strip and starts two cursor loaders that redraw
 * the list whenever album or track content changes. A background task then fetches the artist,
 * best-selling albums of the genre and the first comments, and hands each result to the adapter on
 * the UI thread. Row clicks, buttons, context-menu items and the comment dialog act on the album
 * or its tracks, and most of them also send analytics events.
 */
package com.zalnorex.qobuz.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import com.zalnorex.qobuz.AbstractBaseActivity;
import com.zalnorex.qobuz.MainActivity;
import com.zalnorex.qobuz.adapters.AlbumDetailsAdapter;
import com.zalnorex.qobuz.analytics.Analytics;
import com.zalnorex.qobuz.analytics.Analytics.CustomDimension;
import com.zalnorex.qobuz.analytics.Analytics.TrackQuality;
import com.zalnorex.qobuz.analytics.IAnalytics.Action;
import com.zalnorex.qobuz.analytics.IAnalytics.Category;
import com.zalnorex.qobuz.analytics.IAnalytics.Screen;
import com.zalnorex.qobuz.data.entities.Album;
import com.zalnorex.qobuz.data.entities.Artist;
import com.zalnorex.qobuz.data.entities.EntityCache;
import com.zalnorex.qobuz.data.entities.Genre;
import com.zalnorex.qobuz.data.entities.Track;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.interfaces.HasContextMenu;
import com.zalnorex.qobuz.player.PlayerService;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.utils.Configuration;
import com.zalnorex.qobuz.utils.FileFormat;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz.utils.QobuzState;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.QobuzRequest.QobuzRequestListener;
import com.zalnorex.qobuz.web.QobuzRequest.RequestNotification;
import com.zalnorex.qobuz.web.QobuzResponse;
import com.zalnorex.qobuz.web.requests.CreateCommentRequest;
import com.zalnorex.qobuz.web.requests.GetAlbumRequest;
import com.zalnorex.qobuz.web.requests.GetArtistRequest;
import com.zalnorex.qobuz.web.requests.GetCommentsRequest;
import com.zalnorex.qobuz.web.requests.GetFeaturedAlbumRequest;
import com.zalnorex.qobuz.web.responses.CreateCommentResponse;
import com.zalnorex.qobuz.web.responses.GetAlbumResponse;
import com.zalnorex.qobuz.web.responses.GetArtistResponse;
import com.zalnorex.qobuz.web.responses.GetCommentsResponse;
import com.zalnorex.qobuz.web.responses.GetFeaturedAlbumResponse;
import com.zalnorex.qobuz.web.responses.GetRatingResponse;
import com.zalnorex.qobuz2.R;
import com.zalnorex.utils.ConnectionUtils;
import com.zalnorex.utils.Utils;
import com.zalnorex.widget.iconcontextmenu.IconContextMenu;
import com.zalnorex.widget.listindicator.ListSlidingTabStrip;
import com.zalnorex.widget.listindicator.ListSlidingTabStrip.OnCategoryChangedListener;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * List fragment driven by a GetAlbumResponse request; it also supplies the title and subtitle
 * through RefreshTitle.
 */
public class AlbumDetailsFragment extends AbstractRequestBasedListFragment<GetAlbumResponse> implements RefreshTitle {

    /**
     * Optional argument holding a track id. When it is positive, checkForAutoPlay starts the album
     * at that track, then removes the argument so the playback starts only once.
     */
    public static final String ARG_TRACK_ID_TO_PLAY = "trackIdToPlay";
    /**
     * Argument holding the album id string. onAttach, onCreate and getSubtitle all read it, so the
     * fragment cannot work without it.
     */
    public static final String ARG_ALBUM_ID = "albumId";

    /**
     * Id of the album shown. It is copied from the arguments and used by Album.get and by every
     * request this fragment builds.
     */
    private String mAlbumId;
    /**
     * Background task that fetches the artist, featured albums and first comments. It is kept in a
     * field so onDestroy can cancel it if it is still running.
     */
    private AsyncTask<Void, QobuzResponse, Boolean> mAdditionnalTask;

    /**
     * True while a "see more" comments request is in flight. Clicks on the comments category are
     * ignored until that request completes or fails.
     */
    private boolean mCommentsLoading;

    /**
     * Offset of the last comments page requested. The first page, loaded by AlbumRequestTask, uses
     * 0. Each click adds 4, and a failed request subtracts 4 again. Example: two successful clicks
     * take it to 8; a third click raises it to 12, and if that request fails it drops back to 8,
     * so the next click asks for offset 12 again.
     */
    private int mCommentsOffset;

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
    public void onCreate(Bundle inState) {
        // The id is read again here, before the superclass's onCreate runs, so any overridden
        // method that runs during that call already sees it.
        mAlbumId = getArguments().getString(ARG_ALBUM_ID);
        super.onCreate(inState);


        // The NFC share message is set only when the API level is strictly above Jelly Bean, so
        // level 16 itself is excluded.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            NdefRecord relay = new NdefRecord(
                    NdefRecord.TNF_ABSOLUTE_URI,
                    getString(R.string.share_album_url, mAlbumId).getBytes(Charset
                            .forName("US-ASCII")),
                    new byte[0],
                    new byte[0]);


            // The share URL comes from a string resource with the album id substituted in.
            // createUri turns it into a URI record, and that record is the only one in the
            // message.
            NdefRecord uriRecord = NdefRecord.createUri(getString(R.string.share_album_url, mAlbumId));

            NdefMessage mMessage = new NdefMessage(
                    new NdefRecord[]{uriRecord});

            // getDefaultAdapter returns null on devices without NFC, so the push message is
            // attached to the activity only when an adapter exists.
            NfcAdapter nfcAdpt = NfcAdapter.getDefaultAdapter(getActivity().getApplicationContext());
            if (nfcAdpt != null)
                nfcAdpt.setNdefPushMessage(mMessage, getActivity());


        }
    }

    /*
         * (non-Javadoc)
         * @see android.support.v4.app.Fragment#onDestroy()
         */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a task that has not finished is cancelled. cancel(true) also interrupts
        // doInBackground, and publishProgress posts nothing once the task is cancelled, so no
        // results reach a destroyed fragment.
        if (mAdditionnalTask != null && mAdditionnalTask.getStatus() != AsyncTask.Status.FINISHED) {
            mAdditionnalTask.cancel(true);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreate, so the id is set here first, and the album screen view
        // sent to analytics carries it.
        mAlbumId = getArguments().getString(ARG_ALBUM_ID);
        Analytics.getInstance(activity.getApplicationContext()).sendView(Screen.ALBUM, mAlbumId);
    }

    @Override
    public int getFragmentLayout() {
        // Layout containing the list and the tab strip found by R.id.listTabIndicator, which
        // setAdapter and refresh rely on.
        return R.layout.fragment_indicator_list;
    }

    /**
     * Return the album to display
     *
     * @param context a context to get datas
     * @return {@link Album} to display
     */
    public Album getAlbum(Context context) {
        // Reads the stored album for mAlbumId. The result can be null when nothing is stored, a
        // case getRequest checks for.
        return Album.get(context, mAlbumId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no pending request the stored album is used to build the adapter right away, and
        // the artist, featured albums and comments are fetched for it. Otherwise
        // onRequestCompleted does both once the album has been loaded.
        if (mRequest == null) {
            setAdapter();
            startAdditionalRequests();
        }
    }

    /**
     * Plays the album from the track passed in the arguments. The track id is searched for in the
     * album's ordered track id list to find the start index, and nothing plays when it is absent
     * (index -1). Example: with ids [11, 42, 57] and argument 42, playback starts at position 1.
     */
    private void checkForAutoPlay() {
        long trackIdToPlay = getArguments().getLong(ARG_TRACK_ID_TO_PLAY, 0);
        if (trackIdToPlay > 0) {
            Context context = getActivity().getApplicationContext();
            Album album = getAlbum(context);
            ArrayList<Long> local_ids = album.getTrackIdList(context);
            int startPosition = local_ids.indexOf(trackIdToPlay);
            if (startPosition >= 0) {
                PlayerService.playAlbum(context, album, startPosition, false, false);
            }
            // The argument is removed even when the track was not found, so later reloads or
            // refreshes never try autoplay again.
            getArguments().remove(ARG_TRACK_ID_TO_PLAY);
        }
    }

    @Override
    public QobuzRequest<GetAlbumResponse> getRequest(boolean pIgnoreCache) {
        // A null return means no network request is needed and the stored album is used as it is.
        GetAlbumRequest request = null;
        Context context = getActivity().getApplicationContext();
        Album album = getAlbum(context);
        // A request is built when nothing is stored, when the stored copy is not up to date, or
        // when the caller bypasses the cache. Example: a forced refresh passes pIgnoreCache true
        // and reloads even a fresh album.
        if (album == null || !album.isUpToDate() || pIgnoreCache) {
            request = new GetAlbumRequest(context, this, mAlbumId);
        } else {
            // album exist, check for autoplay
            checkForAutoPlay();
        }
        return request;
    }


    /**
     * Builds the list from the stored album. This happens only when the album, the fragment view
     * and the list view all exist; otherwise it logs an error and leaves the list as it is. It is
     * called on view creation without a request, after a completed request, and for some request
     * failures.
     */
    private void setAdapter() {
        final FragmentActivity activity = getActivity();
        Album album = Album.get(activity.getApplicationContext(), mAlbumId);
        if (album != null && getView() != null && getListView() != null) {
            // The activity title is set to the album title each time the adapter is rebuilt.
            activity.setTitle(album.title);

            final AlbumDetailsAdapter adapter = new AlbumDetailsAdapter(getActivity(), album);
            // Button clicks inside adapter rows are routed to AlbumDetailsClickListener, which
            // dispatches on the view id.
            adapter.setOnClickListener(new AlbumDetailsClickListener());
            setListAdapter(adapter);
            final ListSlidingTabStrip lti = (ListSlidingTabStrip) getView()
                    .findViewById(R.id.listTabIndicator);
            // The tab strip is bound to the list view, so tabs and list sections follow each
            // other; refresh later unbinds it by passing null.
            lti.setListView(getListView());
            lti.setOnCategoryChangedListener(new OnCategoryChangedListener() {

                @Override
                public void onCategoryChanged(int newCategory, int previousCategory) {
                    // The summary category hides the mini cover. Moving from the summary to the
                    // track list or any category numbered after it shows the cover. Every other
                    // transition leaves showMiniCover null and changes nothing. Example: summary
                    // to track list gives true, track list to summary gives false, and track list
                    // to comments leaves it unchanged.
                    C4MLog.d("TABS", "category change", newCategory, previousCategory);
                    Boolean showMiniCover = null;
                    if (newCategory == adapter.CATEGORY_SUMMARY) {
                        C4MLog.d("TABS", "set minicover invisible");
                        showMiniCover = false;
                    }
                    if (newCategory >= adapter.CATEGORY_TRACK_LIST &&
                            previousCategory == adapter.CATEGORY_SUMMARY) {
                        C4MLog.d("TABS", "set minicover visible");
                        showMiniCover = true;
                    }
                    if (showMiniCover != null) {
                        final boolean fVisible = showMiniCover;
                        // The visibility change is posted 200 ms later on a Handler for the
                        // current thread's looper. The list view is checked again inside run,
                        // because the view may be gone by then.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (getListView() != null) {
                                    adapter.setMiniCoverVisible(getListView(), fVisible);
                                }
                            }
                        }, 200);
                    }
                }

                @Override
                public void onCategoryChangedByClick(int newCategory) {
                    // This callback fires only for tab clicks, not scroll-driven changes, so the
                    // analytics FOCUS event reflects a user choice; the adapter supplies its
                    // label.
                    String label = adapter.getAnalitycsCategory(newCategory);
                    C4MLog.d("ANALYTICSDEBUG", label);
                    Analytics.getInstance(getActivity().getApplicationContext()).sendEvent(Category.ALBUM_DETAILS, Action.FOCUS, label, null);
                }
            });
            // Registration makes long presses on list rows reach onCreateContextMenu.
            registerForContextMenu(getListView());
            // Selects the track list tab. runOnUiThread runs the code at once when called on the
            // UI thread and posts it otherwise.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    lti.setCurrentItem(adapter.CATEGORY_TRACK_LIST, true, false);
                }
            });
            // initLoader reuses an existing loader with the same id, so repeated setAdapter calls
            // do not add loaders. Both callbacks only refresh the adapter when the content
            // changes.
            getLoaderManager().initLoader(R.id.loader_album_details, null, new AlbumLoaderCallback());
            getLoaderManager().initLoader(R.id.loader_album_details_tracks, null,
                    new TrackLoaderCallback());

        } else {
            C4MLog.e("ALBUM", "Try to set adapter with null album(" + album + ") of view(" +
                    getView() + ") ");
        }
    }

    @Override
    public void onCreateContextMenu(IconContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The category of the long-pressed row decides which entity builds the menu. Track rows
        // look the track up by row id. Featured and related rows look up the album whose id is
        // stored in the row view's tag. Other rows get only the superclass entries.
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        AlbumDetailsAdapter adapter = (AlbumDetailsAdapter) getListAdapter();
        int category = adapter.getCategory(info.position);
        Context context = getActivity().getApplicationContext();
        if (category == adapter.CATEGORY_TRACK_LIST) {
            Track track = Track.get(context, info.id);
            if (track != null) {

                track.buildContextMenu(context, menu);
            }
        } else if (category == adapter.CATEGORY_FEATURED ||
                category == adapter.CATEGORY_RELATED) {
            // The adapter stores the album id as a String tag on the row view under
            // R.id.tag_context_child_index; the default click branch reads the same tag.
            String contextAlbumId = (String) (info.targetView
                    .getTag(R.id.tag_context_child_index));
            Album album = Album.get(context, contextAlbumId);
            if (album != null) {
                album.buildContextMenu(context, menu);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item, Object contextItem) {
        // The entity runs the chosen action first through executeContextMenuAction. The switch
        // then adds analytics and handles share, add-to-playlist and more information itself,
        // marking those as handled. Albums in this menu come from the featured or related rows, so
        // they are reported under SIMILAR_ALBUMS; tracks are reported under ALBUM_DETAILS.
        boolean success = false;
        if (contextItem instanceof HasContextMenu) {
            Context context = getActivity().getApplicationContext();
            success = ((HasContextMenu) contextItem).executeContextMenuAction(context,
                    item);
            Analytics analytics = Analytics.getInstance(context);
            switch (item.getItemId()) {
                case R.id.menu_unimport:
                    if (analytics.isEnabled()) {
                        if (contextItem instanceof Album) {
                            // For an unimport, the quality dimension comes from the item itself:
                            // lossless items are reported as FLAC and all others as MP3.
                            Boolean isLoseless = ((Album) contextItem).isLossless();
                            analytics.setCustomDimension(CustomDimension.TRACK_QUALITY, isLoseless ? Analytics.TrackQuality.FLAC : Analytics.TrackQuality.MP3);
                            analytics.sendEvent(Category.SIMILAR_ALBUMS, Action.UNIMPORT, "album", null);
                        } else if (contextItem instanceof Track) {
                            Boolean isLoseless = ((Track) contextItem).isLossless();
                            analytics.setCustomDimension(CustomDimension.TRACK_QUALITY, isLoseless ? Analytics.TrackQuality.FLAC : Analytics.TrackQuality.MP3);
                            analytics.sendEvent(Category.ALBUM_DETAILS, Action.UNIMPORT, "track", null);
                        }
                    }
                    break;
                case R.id.menu_import:
                    if (analytics.isEnabled()) {
                        // For an import, the quality comes from the user's download format
                        // preference instead: a FLAC preference is reported as FLAC and any other
                        // format as MP3.
                        Analytics.TrackQuality quality = QobuzPreferences.getInstance(context).getDownloadFileFormat() == FileFormat.FLAC ? TrackQuality.FLAC : TrackQuality.MP3;
                        if (contextItem instanceof Album) {
                            analytics.setCustomDimension(CustomDimension.TRACK_QUALITY, quality);
                            analytics.sendEvent(Category.SIMILAR_ALBUMS, Action.IMPORT, "album", null);
                        } else if (contextItem instanceof Track) {
                            analytics.setCustomDimension(CustomDimension.TRACK_QUALITY, quality);
                            analytics.sendEvent(Category.ALBUM_DETAILS, Action.IMPORT, "track", null);
                        }
                    }
                    break;
                case R.id.menu_enqueue:
                    if (analytics.isEnabled()) {
                        if (contextItem instanceof Album) {
                            analytics.sendEvent(Category.SIMILAR_ALBUMS, Action.ADD_TO_PLAYER, "album", null);
                        } else if (contextItem instanceof Track) {
                            analytics.sendEvent(Category.ALBUM_DETAILS, Action.ADD_TO_PLAYER, "track", null);
                        }
                    }
                    break;

                case R.id.menu_share:

                    // Sharing needs the activity, so it is done here rather than through
                    // executeContextMenuAction, and the item counts as handled whatever its type.
                    if (contextItem instanceof Album) {
                        ((Album) contextItem).share(getActivity());
                    } else if (contextItem instanceof Track) {
                        ((Track) contextItem).share(getActivity());
                    }

                    success = true;
                    break;

                case R.id.menu_remove_from_favorite:
                    if (analytics.isEnabled()) {
                        if (contextItem instanceof Album) {
                            analytics.sendEvent(Category.SIMILAR_ALBUMS, Action.REMOVE_FAVORITE, "album", null);
                        } else if (contextItem instanceof Track) {
                            analytics.sendEvent(Category.ALBUM_DETAILS, Action.REMOVE_FAVORITE, "track", null);
                        }
                    }
                    break;

                case R.id.menu_add_to_favorite:
                    if (analytics.isEnabled()) {
                        if (contextItem instanceof Album) {
                            analytics.sendEvent(Category.SIMILAR_ALBUMS, Action.ADD_FAVORITE, "album", null);
                        } else if (contextItem instanceof Track) {
                            analytics.sendEvent(Category.ALBUM_DETAILS, Action.ADD_FAVORITE, "track", null);
                        }
                    }
                    break;

                case R.id.menu_add_to_playlist:
                    // Adding to a playlist also needs the activity, so it is done here; success is
                    // set to true even when the item is neither an Album nor a Track.
                    if (contextItem instanceof Album) {
                        analytics.sendEvent(Category.SIMILAR_ALBUMS, Action.ADD_TO_PLAYLIST, "album", null);
                        ((Album) contextItem).addToPlaylist(getActivity());
                    } else if (contextItem instanceof Track) {
                        analytics.sendEvent(Category.ALBUM_DETAILS, Action.ADD_TO_PLAYLIST, "track", null);
                        ((Track) contextItem).addToPlaylist(getActivity());
                    }

                    success = true;
                    break;
                case R.id.menu_more_information:
                    if (contextItem instanceof Track) {
                        Track track = (Track) contextItem;
                        // The track number is passed along with the activity to open the track's
                        // details.
                        track.moreInformation(getActivity(), track.trackNumber);
                    }
                    success = true;
                    break;

            }

        } else {
            // Items that do not implement HasContextMenu are left to the superclass.
            success = super.onContextItemSelected(item, contextItem);
        }
        return success;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.zalnorex.qobuz.fragments.AbstractRequestBasedListFragment#onRequestFailed(com.zalnorex.qobuz
     * .web.QobuzRequest)
     */
    @Override
    public void onRequestFailed(QobuzRequest<GetAlbumResponse> request) {
        // After the superclass has handled the failure, the error code chooses between deleting
        // the album, keeping the stored album on screen, and a connection empty view.
        super.onRequestFailed(request);
        final Context context = getActivity().getApplicationContext();

        C4MLog.e("ALBUM", "Request failed : " + request.getException().errorCode,
                request.getException());
        switch (request.getException().errorCode) {
            // A 404 means the album no longer exists on the server, so its row is deleted from the
            // content provider by id. In single-pane layout the screen is closed through back
            // navigation; in dual-pane layout the other pane stays, so a connection empty view is
            // shown instead.
            case 404:
                context.getContentResolver().delete(QobuzContent.Album.CONTENT_URI,
                        QobuzContent.Album.Columns.ID.getName() + "=?",
                        new String[]{mAlbumId});
                if (!Configuration.isDualPane(context)) {
                    getActivity().onBackPressed();

                } else {
                    configureEmptyView(R.drawable.icon_empty_connection,
                            R.string.empty_title_connection, R.string.empty_subtitle_astuce,
                            R.string.empty_description_connection);
                }
                break;

            // For these two codes, a stored album is still displayed through setAdapter, and the
            // empty view switches to the offline message with a button.
            case 289438:
            case 999548:
                Album album = Album.get(context, mAlbumId);
                if (album != null) {
                    setAdapter();
                }
                configureEmptyView(R.drawable.icon_empty_album, R.string.empty_title_offline,
                        R.string.empty_subtitle_astuce, R.string.empty_description_offline,
                        R.string.empty_button_offline, new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The button turns offline mode off in the preferences, then asks
                                // the activity to apply the change when it is an
                                // AbstractBaseActivity.
                                QobuzPreferences.getInstance(context).setOfflineMode(false);
                                FragmentActivity activity = getActivity();
                                if (activity instanceof AbstractBaseActivity) {
                                    ((AbstractBaseActivity) activity).configureOfflineMode(context);
                                }

                            }
                        });
                break;
            // Any other error code gets the same connection empty view as the dual-pane 404 case.
            default:
                configureEmptyView(R.drawable.icon_empty_connection,
                        R.string.empty_title_connection, R.string.empty_subtitle_astuce,
                        R.string.empty_description_connection);
                break;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.zalnorex.qobuz.fragments.AbstractRequestBasedListFragment#onRequestCompleted(com.zalnorex
     * .qobuz.web.QobuzRequest)
     */
    @Override
    public void onRequestCompleted(QobuzRequest<GetAlbumResponse> request, boolean lastPage) {
        // Work is done only on the last page and while the fragment is attached, because the
        // adapter and the extra requests need the activity.
        super.onRequestCompleted(request, lastPage);
        if (getActivity() != null && lastPage) {
            // The album is removed from EntityCache before setAdapter and checkForAutoPlay read it
            // again through Album.get.
            EntityCache.removeFromCache(Album.class, mAlbumId);
            setAdapter();
            checkForAutoPlay();

            // The extra requests start only after setAdapter, because AlbumRequestTask does
            // nothing without a list adapter.
            startAdditionalRequests();
        }
    }

    @Override
    public void onListItemClick(AbsListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        final AlbumDetailsAdapter adapter = (AlbumDetailsAdapter) getListAdapter();
        int category = adapter.getCategory(position);
        Context context = getActivity().getApplicationContext();
        final Analytics analytics = Analytics.getInstance(context);

        if (category == adapter.CATEGORY_TRACK_LIST) {
            if (analytics.isEnabled()) {
                Track track = Track.get(context, id);
                // The analytics dimension records the track's state: cached, imported, or streamed
                // for any other import state.
                switch (track.getImportState(context)) {
                    case CACHED:
                        analytics.setCustomDimension(CustomDimension.TRACK_QUALITY, Analytics.TrackState.CACHED);
                        break;
                    case IMPORTED:
                        analytics.setCustomDimension(CustomDimension.TRACK_QUALITY, Analytics.TrackState.IMPORTED);
                        break;
                    default:
                        analytics.setCustomDimension(CustomDimension.TRACK_QUALITY, Analytics.TrackState.STREAMED);
                        break;
                }
                // Samples and full tracks are also told apart before the play event is sent.
                analytics.setCustomDimension(CustomDimension.TRACK_TYPE, track.isSample(context) ? Analytics.TrackType.SAMPLE : Analytics.TrackType.FULL);
                analytics.sendEvent(Category.ALBUM_DETAILS, Action.PLAY_TRACK, "track", null);
            }
            // The adapter converts the list row position into the track index the player expects,
            // since the list also holds rows that are not tracks.
            int playPosition = adapter.getContextualTrackPosition(position);
            MainActivity.askForReplaceCurrentPlaylistByAlbum(getActivity(),
                    Album.get(context, mAlbumId), playPosition, false, false);
        } else if (!mCommentsLoading && category == adapter.CATEGORY_COMMENTS) {
            // The offset moves forward before the request is built, so the request asks for the
            // next page. Setting the loading flag blocks a second click from requesting the same
            // page twice.
            mCommentsOffset += 4;
            mCommentsLoading = true;
            QobuzUtils.setActivityProgress(getActivity(), true);
            new GetCommentsRequest(context, new QobuzRequestListener<GetCommentsResponse>() {

                @Override
                public void onRequestFailed(QobuzRequest<GetCommentsResponse> request) {
                    QobuzUtils.setActivityProgress(getActivity(), false);
                    // On failure the offset goes back by one page and the flag is cleared, so the
                    // next click retries the same page.
                    mCommentsOffset -= 4;
                    mCommentsLoading = false;

                }

                @Override
                public boolean onRequestNotification(QobuzRequest<GetCommentsResponse> request,
                                                     RequestNotification notification) {
                    return false;
                }

                @Override
                public void onRequestCompleted(QobuzRequest<GetCommentsResponse> request, boolean lastPage) {
                    // Results are applied only while the fragment has an activity and a view.
                    // Otherwise nothing is updated and mCommentsLoading stays true.
                    if (getActivity() != null && getView() != null) {
                        analytics.sendEvent(Category.ALBUM_DETAILS, Action.COMMENTS, "see_more", null);
                        AlbumDetailsAdapter adapter = (AlbumDetailsAdapter) getListAdapter();
                        // The adapter receives the new page of comments; notifyDataSetChanged and
                        // postInvalidate then redraw the list.
                        adapter.setCommentsInfo(request.getResult());
                        adapter.notifyDataSetChanged();
                        if (getListView() != null) {
                            getListView().postInvalidate();
                        }
                        QobuzUtils.setActivityProgress(getActivity(), false);
                        mCommentsLoading = false;
                    }

                }
            }, mAlbumId, "album", 4, mCommentsOffset).execute();
        }
    }

    /**
     * Start additionnal requests
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void startAdditionalRequests() {
        // A new task replaces the field each time. It runs on the executor from Utils when the API
        // level is at least Honeycomb and that executor is not null; otherwise the default execute
        // is used.
        C4MLog.d("ALBUM", "start additional requests");
        mAdditionnalTask = new AlbumRequestTask();
        Executor exec = Utils.getAsyncTaskExecutor();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && exec != null) {

            if (exec != null) {
                mAdditionnalTask.executeOnExecutor(exec, (Void) null);
            }

        } else {
            mAdditionnalTask.execute((Void) null);
        }

    }

    /**
     * Opens the downloaded booklet, or starts its download when it is not available yet.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void requestBooklet() {
        // Looks up the download id stored on the album in DownloadManager. A successful download
        // gives a local URI to open. A pending, running or paused download shows a toast and
        // stops. A failed download, or no matching row at all, leads to a new download when the
        // device is online.
        final Context context = getActivity().getApplicationContext();
        Album album = getAlbum(context);

        final DownloadManager dm = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        Uri localBookletUri = null;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(album.getBookletFileId());

        Cursor result = dm.query(query);
        // An empty cursor, for example for an id never enqueued, skips the status check and leaves
        // localBookletUri null.
        if (result.moveToFirst()) {
            int colIndexStatus = result.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = result.getInt(colIndexStatus);

            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                int colIndexUri = result.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                String uriSring = result.getString(colIndexUri);
                C4MLog.d("ALBUM", "Booklet local uri : " + uriSring);
                localBookletUri = Uri.parse(uriSring);
            } else if (status != DownloadManager.STATUS_FAILED) {
                QobuzUtils.showToast(R.string.album_booklet_download_ongoing,
                        context, Toast.LENGTH_SHORT);
                result.close();
                return;
            }
        }
        result.close();
        if (localBookletUri == null) {
            // A new download starts only when the app is not in offline mode and a network
            // connection exists; otherwise a toast says the download is impossible.
            if (!QobuzState.getInstance().isOffline(context) && ConnectionUtils.isOnline(context)) {
                Uri bookletUri = Uri.parse(album.bookletUrl);
                DownloadManager.Request request = new DownloadManager.Request(bookletUri);
                // The file goes into the app's external "booklets" folder and is named after the
                // album title, with '/' replaced by '_' so the title cannot form a sub-path, plus
                // ".pdf". Example: "Live 1/2" becomes "Live 1_2.pdf". A null title gives
                // "null.pdf" through String.valueOf.
                File destinationFile = new File(context.getExternalFilesDir("booklets"),
                        new StringBuilder(String.valueOf(album.title).replace('/', '_')).append(".pdf").toString());
                request.setDestinationUri(Uri.fromFile(destinationFile));
                // enqueue returns the download id. Storing it on the album lets the next call find
                // this download and check its status.
                album.setBookletFileId(context, dm.enqueue(request));
                QobuzUtils.showToast(R.string.album_booklet_download_started, context,
                        Toast.LENGTH_SHORT);
            } else {
                QobuzUtils.showToast(R.string.album_booklet_download_impossible, context,
                        Toast.LENGTH_SHORT);
            }
        } else {
            // The booklet opens with an app that handles application/pdf. When no such app exists,
            // a dialog offers to open a store page for a PDF reader instead.
            PackageManager packageManager = context.getPackageManager();
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.setDataAndType(localBookletUri, "application/pdf");

            List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(i,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo.size() > 0) {
                startActivity(i);
            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                alertDialogBuilder.setTitle(R.string.album_booklet_no_app_title);
                alertDialogBuilder.setMessage(R.string.album_booklet_no_app_message);

                alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
                alertDialogBuilder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri
                                        .parse("http://play.google.com/store/apps/details?id="
                                                + "com.adobe.reader"));
                                startActivity(marketIntent);

                            }
                        });
                alertDialogBuilder.show();

            }
        }
    }

    /**
     * Handles the action buttons in the adapter rows by view id. It reads the stored album again
     * on every click, so it always acts on the current data.
     */
    private class AlbumDetailsClickListener implements OnClickListener {

        /*
         * (non-Javadoc)
         *
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View v) {
            final Context context = getActivity().getApplicationContext();

            Album album = Album.get(context, mAlbumId);
            final Analytics analytics = Analytics.getInstance(context);
            switch (v.getId()) {
                case R.id.button_play:
                    analytics.sendEvent(Category.ALBUM_DETAILS, Action.PLAY, "album", null);
                    // Playback starts from the first track (position 0) after asking whether the
                    // current play list may be replaced.
                    MainActivity.askForReplaceCurrentPlaylistByAlbum(
                            getActivity(), album, 0, false, false);
                    break;

                case R.id.button_add_to_queue:
                    analytics.sendEvent(Category.ALBUM_DETAILS, Action.ADD_TO_PLAYER, "album", null);
                    QobuzUtils.showToast(getActivity().getApplicationContext()
                                    .getString(R.string.album_enqueued),
                            getActivity().getApplicationContext(), Toast.LENGTH_SHORT);
                    // The toast is shown first, then the whole album is added to the player queue.
                    PlayerService.enqueueAlbum(context, album, false);
                    break;

                case R.id.button_add_to_playlist:
                    analytics.sendEvent(Category.ALBUM_DETAILS, Action.ADD_TO_PLAYLIST, "album", null);
                    album.addToPlaylist(getActivity());
                    break;
                case R.id.button_share:
                    album.share(getActivity());
                    break;
                case R.id.button_add_to_favorite:
                    // The favorite button toggles: a favorite album is removed from favorites, any
                    // other is added, and the matching analytics event is sent first.
                    if (album.isFavorite()) {
                        analytics.sendEvent(Category.ALBUM_DETAILS, Action.REMOVE_FAVORITE, "album", null);
                        album.removeFromFavorites(context);
                    } else {
                        analytics.sendEvent(Category.ALBUM_DETAILS, Action.ADD_FAVORITE, "album", null);
                        album.addToFavorites(context);
                    }
                    break;
                case R.id.button_view_artist:
                    analytics.sendEvent(Category.ALBUM_DETAILS, Action.OPEN, "artist", null);
                    // The artist screen opens only when the album has a stored artist.
                    Artist artist = album.getArtist(context);
                    if (artist != null) {
                        MainActivity.showArtistDetails(getActivity(), artist.getId());
                    }
                    break;
                case R.id.button_booklet:
                    analytics.sendEvent(Category.ALBUM_DETAILS, Action.OPEN, "booklet", null);
                    // Below API level 9, where DownloadManager is not available, the booklet URL
                    // opens in a browser; from level 9 on, requestBooklet downloads or opens the
                    // PDF.
                    if (Build.VERSION.SDK_INT < 9) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(album.bookletUrl));
                        getActivity().startActivity(browserIntent);
                    } else {
                        requestBooklet();
                    }

                    break;

                case R.id.button_view_comments:
                    ListSlidingTabStrip lti = (ListSlidingTabStrip) getView()
                            .findViewById(R.id.listTabIndicator);
                    // Selects the comments tab instead of opening a new screen.
                    lti.setCurrentItem(((AlbumDetailsAdapter) getListAdapter()).CATEGORY_COMMENTS,
                            true, false);
                    break;

                case R.id.button_import:
                    // An imported album is unimported. Any other import state starts a download,
                    // with the quality dimension taken from the download format preference.
                    if (album.getImportState() == QobuzUtils.ImportState.IMPORTED) {
                        if (analytics.isEnabled()) {
                            Boolean isLoseless = album.isLossless();
                            analytics.setCustomDimension(CustomDimension.TRACK_QUALITY, isLoseless ? Analytics.TrackQuality.FLAC : Analytics.TrackQuality.MP3);
                            analytics.sendEvent(Category.ALBUM_DETAILS, Action.UNIMPORT, "album", null);
                        }
                        album.unimport(context);
                    } else {
                        if (analytics.isEnabled()) {
                            Analytics.TrackQuality quality = QobuzPreferences.getInstance(context).getDownloadFileFormat() == FileFormat.FLAC ? TrackQuality.FLAC : TrackQuality.MP3;
                            analytics.setCustomDimension(CustomDimension.TRACK_QUALITY, quality);
                            analytics.sendEvent(Category.ALBUM_DETAILS, Action.IMPORT, "album", null);
                        }
                        album.download(context);
                    }
                    break;

                case R.id.button_comment:
                    // Comments can only be written online, so the dialog opens only outside
                    // offline mode and with a network connection.
                    if (!QobuzState.getInstance().isOffline(context)
                            && ConnectionUtils.isOnline(context)) {
                        createCommentDialog(context);
                    } else {
                        QobuzUtils.showToast(R.string.error_default_offline_mode_error,
                                context, Toast.LENGTH_SHORT);
                    }
                    break;
                default:
                    // Any other clicked view is treated as a similar-album row; when its tag holds
                    // an album id, that album's details are opened.
                    String albumIdtoDisplay = (String) (v
                            .getTag(R.id.tag_context_child_index));
                    if (albumIdtoDisplay != null) {
                        analytics.sendEvent(Category.SIMILAR_ALBUMS, Action.OPEN, "album", null);
                        MainActivity.showAlbumDetails(getActivity(), albumIdtoDisplay);
                    }

                    break;
            }

        }

        /**
         * Shows a dialog with a four-line text field. On OK the text is trimmed. Blank text shows
         * an explanation dialog whose OK opens a new, empty comment dialog. Other text is posted
         * with CreateCommentRequest, and on success the comment is inserted into the list and
         * scrolled into view.
         */
        public void createCommentDialog(final Context context) {
            final Analytics analytics = Analytics.getInstance(context);
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(R.string.album_comment_popup_title);
            String ad_comment_popup_message = getString(R.string.album_comment_popup_message);
            // The whole message is passed as the substring to colour, so the entire text gets the
            // dimmed colour.
            alert.setMessage(Utils.spanSubString(ad_comment_popup_message, ad_comment_popup_message,
                    getResources().getColor(R.color.text_info_dimmed)));
            final EditText input = new EditText(getActivity());
            input.setLines(4);
            input.setGravity(Gravity.TOP);
            alert.setView(input);

            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String value = input.getText().toString().trim();
                    // Whitespace-only input counts as empty because the text is trimmed first.
                    if (value.length() <= 0) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setMessage(R.string.album_comment_empty_message);
                        alert.setTitle(R.string.album_comment_empty_title);
                        alert.setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        createCommentDialog(context);
                                    }
                                });
                        alert.show();
                    } else {
                        new CreateCommentRequest(context,
                                new QobuzRequestListener<CreateCommentResponse>() {

                                    @Override
                                    public void onRequestFailed(
                                            QobuzRequest<CreateCommentResponse> request) {
                                        QobuzUtils.showToast(R.string.album_comment_error_toast,
                                                context, Toast.LENGTH_SHORT);
                                    }

                                    @Override
                                    public boolean onRequestNotification(
                                            QobuzRequest<CreateCommentResponse> request,
                                            RequestNotification notification) {
                                        return false;
                                    }

                                    @Override
                                    public void onRequestCompleted(
                                            QobuzRequest<CreateCommentResponse> request,
                                            boolean lastPage) {
                                        analytics.sendEvent(Category.ALBUM_DETAILS, Action.COMMENTS, "add", null);
                                        QobuzUtils.showToast(R.string.album_comment_success_toast,
                                                context, Toast.LENGTH_SHORT);
                                        AlbumDetailsAdapter adapter = (AlbumDetailsAdapter) getListAdapter();
                                        // insertMyComment returns the row position of the new
                                        // comment, which smoothScrollToPosition then uses.
                                        int position = adapter.insertMyComment(request.getResult());
                                        adapter.notifyDataSetChanged();
                                        if (getListView() != null) {
                                            getListView().postInvalidate();
                                            getListView().smoothScrollToPosition(position);
                                        }
                                    }
                                }, getAlbum(context).getId(), "album", value).execute();

                    }
                }
            });

            // Cancel has no action; the dialog simply closes.
            alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            alert.show();
        }
    }

    /**
     * Shared loader callbacks. The loaded cursor is neither kept nor passed to the adapter: a
     * finished load only makes the adapter re-read its data and redraws the list. A reset has
     * nothing to release.
     */
    private abstract class BaseLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onLoadFinished(Loader<Cursor> cl, Cursor data) {
            C4MLog.d("Album", "Album reloaded");
            AlbumDetailsAdapter adapter = (AlbumDetailsAdapter) getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                if (getListView() != null) {
                    getListView().postInvalidate();
                }
            }
        }
    }

    /**
     * @see LoaderManager.LoaderCallbacks
     */
    private class TrackLoaderCallback extends BaseLoaderCallback {

        /**
         * {@inheritDoc}
         */
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // No selection is set, so the loader watches the whole track table, and a change to
            // any track refreshes this list.
            CursorLoader cl = new CursorLoader(getActivity().getApplicationContext());
            cl.setUri(QobuzContent.Track.CONTENT_URI);
            return cl;
        }

    }

    /**
     * @see LoaderManager.LoaderCallbacks
     */
    private class AlbumLoaderCallback extends BaseLoaderCallback {

        /**
         * {@inheritDoc}
         */
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Same as the track loader, but for the whole album table.
            CursorLoader cl = new CursorLoader(getActivity().getApplicationContext());
            cl.setUri(QobuzContent.Album.CONTENT_URI);
            return cl;
        }

    }

    /**
     * Runs three blocking requests in order on a background thread: the artist with a limit of 5,
     * the best-selling albums of the album's genre (5 results from offset 0), and the first 4
     * comments. Each result that succeeds is published to the UI thread at once, so the sections
     * fill in one by one.
     */
    class AlbumRequestTask extends AsyncTask<Void, QobuzResponse, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            final Context context = getActivity().getApplicationContext();
            Album album = getAlbum(context);
            AlbumDetailsAdapter adapter = (AlbumDetailsAdapter) getListAdapter();
            Artist artist = album.getArtist(context);

            // An artist id of 0 counts as no artist, and a missing adapter skips every request.
            if (adapter != null && artist != null && artist.getId() != 0) {
                GetArtistRequest artistRequest = new GetArtistRequest(context, null, true, false,
                        artist.getId(), 5);
                if (artistRequest.executeBlocking(true)) {
                    publishProgress(artistRequest.getResult());
                }
            }
            Genre genre = album.getGenre(context);
            if (adapter != null && genre != null) {
                GetFeaturedAlbumRequest featuredAlbumRequest = new GetFeaturedAlbumRequest(context, null,
                        "best-sellers", genre.getId(), 5, 0);
                if (featuredAlbumRequest.executeBlocking(true)) {
                    publishProgress(featuredAlbumRequest.getResult());
                }
            }
            GetCommentsRequest commentsRequest = new GetCommentsRequest(context, null, mAlbumId,
                    "album", 4, 0);
            if (adapter != null && commentsRequest.executeBlocking(true)) {
                publishProgress(commentsRequest.getResult());
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(QobuzResponse... values) {
            // When the view is gone, the task cancels itself, so later results are not published.
            if (getView() == null) {
                cancel(true);
            } else {
                AlbumDetailsAdapter adapter = (AlbumDetailsAdapter) getListAdapter();
                if (adapter != null) {
                    // Each publishProgress call passes a single response, so only the first
                    // element is read, and its type chooses the adapter setter.
                    QobuzResponse response = values[0];
                    if (response instanceof GetRatingResponse) {
                        adapter.setRatingInfo((GetRatingResponse) response);
                    } else if (response instanceof GetArtistResponse) {
                        adapter.setArtistInfo((GetArtistResponse) response);
                    } else if (response instanceof GetFeaturedAlbumResponse) {
                        adapter.setFeaturedAlbumsInfo((GetFeaturedAlbumResponse) response);
                    } else if (response instanceof GetCommentsResponse) {
                        adapter.setCommentsInfo((GetCommentsResponse) response);
                    }
                    if (getListView() != null) {
                        getListView().postInvalidate();
                    }
                    ((AlbumDetailsAdapter) getListAdapter()).notifyDataSetChanged();

                }
            }
        }

    }

    @Override
    public String getSubtitle(Context ctx) {
        // Reads the id from the arguments rather than mAlbumId. Returns null while the album is
        // not stored.
        String albumId = getArguments().getString(ARG_ALBUM_ID);
        Album album = Album.get(ctx, albumId);
        return album != null ? album.title : null;
    }


    @Override
    public String getTitle(Context ctx) {
        // The title is always the default album title; the album's own title is given as the
        // subtitle.
        return ctx.getString(R.string.album_default_title);
    }

    @Override
    public void refresh(boolean pForced) {
        // A forced refresh with a view sends a refresh event, drops the adapter and unbinds the
        // tab strip. setAdapter builds both again when onRequestCompleted runs.
        super.refresh(pForced);
        if (pForced && getView() != null) {
            Analytics.getInstance(getActivity().getApplicationContext()).sendEvent(Category.ALBUM_DETAILS,
                    Action.REFRESH, null, null);
            setListAdapter(null);
            ListSlidingTabStrip lti = (ListSlidingTabStrip) getView()
                    .findViewById(R.id.listTabIndicator);
            if (lti != null) {
                lti.setListView(null);
            }
        }
    }

}
