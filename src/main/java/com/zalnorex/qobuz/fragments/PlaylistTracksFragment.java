/*
 * Shows the tracks of one playlist, chosen by an id read from the fragment arguments, in a list
 * backed by a cursor over the local playlist-track table sorted by position. A second loader
 * watches the playlist table. On each change, and whenever the track cursor reloads, it re-runs
 * the rules that enable and show the header's play, queue, import, share, delete and subscription
 * buttons from the stored playlist's state. A network fetch happens only when getRequest finds the
 * stored playlist missing or stale, or the refresh is forced. Once local data is complete, an
 * optional track named in the arguments is played once. Row taps, context menu items and header
 * buttons send analytics events and pass work to the player, the import service or web requests.
 */
package com.zalnorex.qobuz.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.zalnorex.qobuz.AbstractBaseActivity;
import com.zalnorex.qobuz.MainActivity;
import com.zalnorex.qobuz.adapters.AbstractCursorAdapter;
import com.zalnorex.qobuz.analytics.Analytics;
import com.zalnorex.qobuz.analytics.IAnalytics;
import com.zalnorex.qobuz.data.entities.Album;
import com.zalnorex.qobuz.data.entities.Artist;
import com.zalnorex.qobuz.data.entities.Playlist;
import com.zalnorex.qobuz.data.entities.PlaylistTrack;
import com.zalnorex.qobuz.data.entities.Track;
import com.zalnorex.qobuz.data.provider.DatabaseOperationsHelper;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.download.ImportService;
import com.zalnorex.qobuz.interfaces.HasSpecificMenu;
import com.zalnorex.qobuz.player.PlayerService;
import com.zalnorex.qobuz.player.PlayingList;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.utils.FileFormat;
import com.zalnorex.qobuz.utils.PlayingListContext;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz.utils.QobuzState;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.requests.DeletePlaylistRequest;
import com.zalnorex.qobuz.web.requests.GetPlaylistRequest;
import com.zalnorex.qobuz.web.responses.DeletePlaylistResponse;
import com.zalnorex.qobuz.web.responses.GetPlaylistResponse;
import com.zalnorex.qobuz.widget.IndicatorCorner;
import com.zalnorex.qobuz2.R;
import com.zalnorex.utils.ConnectionUtils;
import com.zalnorex.widget.iconcontextmenu.IconContextMenu;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Its overrides of getRequest, onRequestCompleted and onRequestFailed plug into the request cycle
 * of the generic base class, which is typed to GetPlaylistResponse. HasSpecificMenu and
 * RefreshTitle supply the menu and title hooks further down.
 */
public class PlaylistTracksFragment extends AbstractRequestCursorBasedListFragment<GetPlaylistResponse> implements HasSpecificMenu, RefreshTitle {

    /**
     * Argument key for the playlist id, stored as a long. getLong returns 0 when the key is
     * absent.
     */
    public static final String ARG_PLAYLIST_ID = "playlistId";
    /**
     * Optional argument key for a track id to start playing once the playlist data is complete.
     * checkForAutoPlay removes it after use, so the request fires at most once per arguments
     * bundle.
     */
    public static final String ARG_TRACK_ID_TO_PLAY = "trackIdToPlay";

    /**
     * Playlist id copied from the arguments in both onAttach and onCreate, so it is set before the
     * loaders, requests and listeners below read it.
     */
    private Long mPlaylistId;

    /**
     * The Jelly Bean target covers the NFC push call, which only runs behind the SDK check below.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before the analytics call, so the screen view carries the playlist id as a decimal
        // string.
        mPlaylistId = getArguments().getLong(ARG_PLAYLIST_ID);

        Analytics.getInstance(getActivity().getApplicationContext()).sendView(IAnalytics.Screen.PLAYLIST, Long.toString(mPlaylistId));

        super.onCreate(savedInstanceState);

        // The stored playlist is null when it is not cached locally yet. In that case no NFC
        // message is set up.
        Playlist p = Playlist.get(getActivity().getApplicationContext(), mPlaylistId);

        // share public playlists over NFC
        if (p != null && p.isPublic && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            NdefRecord rec = new NdefRecord(NdefRecord.TNF_ABSOLUTE_URI, getString(R.string.share_playlist_url, mPlaylistId).getBytes(Charset.forName("US-ASCII")), new byte[0], new byte[0]);

            // The share URL is built from the share_playlist_url format and the playlist id, then
            // wrapped as a URI record. This single record makes up the whole NDEF message pushed
            // to other devices.
            NdefRecord rec2 = NdefRecord.createUri(getString(R.string.share_playlist_url, mPlaylistId));
            NdefMessage msg = new NdefMessage(new NdefRecord[] { rec2 });
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity().getApplicationContext());
            // Devices without NFC return a null adapter, so the push message is registered only
            // when the hardware exists.
            if (nfcAdapter != null)
                nfcAdapter.setNdefPushMessage(msg, getActivity());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Read here as well as in onCreate, so the id is available to any code that runs between
        // attach and create.
        super.onAttach(activity);
        mPlaylistId = getArguments().getLong(ARG_PLAYLIST_ID);
    }

    /**
     * Returns the boxed id. It stays null until onAttach has run.
     */
    public Long getPlaylistId() {
        return this.mPlaylistId;
    }

    /**
     * Plays the requested track once. Any value of 0 or less, including the 0 returned when the
     * key is absent, means there is nothing to do. The track is found by its index in the
     * playlist's track-id list: for ids [11, 42, 7] and a requested 42, playback starts at index
     * 1. It is called from getRequest when no fetch is needed and after the last page of a fetch,
     * so it only runs on complete data.
     */
    private void checkForAutoPlay() {
        long autoplayTrackId = getArguments().getLong(ARG_TRACK_ID_TO_PLAY);
        C4MLog.d("PLAYLIST", "check for autoplay : " + autoplayTrackId);

        if (autoplayTrackId > 0) {
            Context context = getActivity().getApplicationContext();
            Playlist playlist = Playlist.get(context, mPlaylistId);
            ArrayList<Long> trackIds = playlist.getPlaylistTrackIdList(context);

            // The long is boxed to a Long for indexOf, so equals compares values. A result of -1
            // means the track is not in this playlist, and nothing is played.
            int indexToPlay = trackIds.indexOf(autoplayTrackId);
            if (indexToPlay >= 0) {
                PlayerService.playPlaylist(context, playlist, indexToPlay, false);
            }
            // The key is removed whether or not the track was found. This way a later refresh or
            // request does not start playback again.
            getArguments().remove(ARG_TRACK_ID_TO_PLAY);
        }
    }

    @Override
    void initDefaultEmptyView() {
        configureEmptyView(R.drawable.icon_empty_playlist, R.string.empty_title_playlist, R.string.empty_subtitle_astuce, R.string.empty_description_playlist);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Create an empty adapter we will use to display the loaded data.
        SimpleCursorAdapter adapter = new PlaylistTrackAdapter(getActivity());

        setListAdapter(adapter);
        initLoader(R.id.loader_playlist_tracks);
        registerForContextMenu(getListView());

        configureHeader();

        // A second loader runs over the whole playlist table. Its callback never swaps the list
        // cursor; it treats each reload as a signal to redraw rows and re-run the header rules.
        getLoaderManager().initLoader(R.id.loader_playlist_tracks_playlist, null, new PlaylistLoaderCallback());
    }

    /**
     * Sends all eight header buttons to one listener that switches on the view id, then sets their
     * first state from the stored playlist.
     */
    private void configureHeader() {
        View header = getView().findViewById(R.id.layout_playlist_header);

        PlaylistHeaderClickListener listener = new PlaylistHeaderClickListener();
        header.findViewById(R.id.button_play).setOnClickListener(listener);
        header.findViewById(R.id.button_add_to_queue).setOnClickListener(listener);
        header.findViewById(R.id.button_delete).setOnClickListener(listener);
        header.findViewById(R.id.button_share).setOnClickListener(listener);
        header.findViewById(R.id.button_import).setOnClickListener(listener);
        header.findViewById(R.id.button_unimport).setOnClickListener(listener);
        header.findViewById(R.id.button_subscribe).setOnClickListener(listener);
        header.findViewById(R.id.button_unsubscribe).setOnClickListener(listener);
        configureHeaderButtonVisibility();
    }

    /**
     * Recomputes the header from the stored playlist. It runs from configureHeader, after every
     * track cursor load and after every playlist table change, so it has to give the same result
     * when repeated. It also has to cope with a detached fragment, which is why it checks for the
     * activity first.
     */
    private void configureHeaderButtonVisibility() {
        if (getActivity() != null) {
            Context context = getActivity().getApplicationContext();
            Playlist playlist = Playlist.get(context, mPlaylistId);

            View header = getView().findViewById(R.id.layout_playlist_header);
            ImageButton importButton = (ImageButton) header.findViewById(R.id.button_import);
            ImageButton playBtn = (ImageButton) header.findViewById(R.id.button_play);
            ImageButton enqueueBtn = (ImageButton) header.findViewById(R.id.button_add_to_queue);
            View shareButton = header.findViewById(R.id.button_share);
            View deleteButton = header.findViewById(R.id.button_delete);

            // With no stored playlist, play, enqueue, import, share and delete are disabled. The
            // unimport and subscription buttons keep whatever visibility the layout gave them.
            if (playlist == null) {
                playBtn.setEnabled(false);
                enqueueBtn.setEnabled(false);
                importButton.setEnabled(false);

                shareButton.setEnabled(false);
                deleteButton.setEnabled(false);
            } else {
                int importState = playlist.getImportStateFlag();

                View unimportBtn = header.findViewById(R.id.button_unimport);
                View subscribeBtn = header.findViewById(R.id.button_subscribe);
                View unsubscribeBtn = header.findViewById(R.id.button_unsubscribe);

                shareButton.setEnabled(true);
                // A flag of 0 shows only the import button. A flag with bit 8 set shows only
                // unimport. Any other non-zero flag shows both. For example, 8 or 12 hides import,
                // while 4 shows import and unimport together.
                if (importState == 0) {
                    unimportBtn.setVisibility(View.GONE);
                    importButton.setVisibility(View.VISIBLE);
                } else if ((importState & 8) != 0) {
                    unimportBtn.setVisibility(View.VISIBLE);
                    importButton.setVisibility(View.GONE);
                } else {
                    importButton.setVisibility(View.VISIBLE);
                    unimportBtn.setVisibility(View.VISIBLE);
                }

                // Play, enqueue and import are usable only when all three hold: the playlist is up
                // to date, it has at least one track, and either it is not in the NOT_IMPORTED
                // state or the app is not limited to local content.
                boolean uptodate = playlist.isUpToDate() &&
                        playlist.trackCount > 0 &&
                        (playlist.getImportState() != QobuzUtils.ImportState.NOT_IMPORTED || !QobuzState.getInstance().isLocaleOnly(context));

                // The drawable alpha follows the enabled state: 0xFF when the buttons are usable,
                // 0x80 (about half) when they are not.
                int alpha =  uptodate ? 0xFF : 0x80;
                playBtn.setEnabled(uptodate);
                playBtn.getDrawable().setAlpha(alpha);
                enqueueBtn.setEnabled(uptodate);
                enqueueBtn.getDrawable().setAlpha(alpha);
                importButton.setEnabled(uptodate);
                importButton.getDrawable().setAlpha(alpha);

                boolean isSubscribed = playlist.isSubscribed();
                // The owner, compared by user id with the current user, can delete but never sees
                // the subscription buttons. Any other user cannot delete and sees exactly one of
                // subscribe or unsubscribe, depending on the current subscription.
                if (playlist.getOwnerId() == QobuzPreferences.getInstance(getActivity()).getCurrentUserId()) {
                    deleteButton.setVisibility(View.VISIBLE);
                    deleteButton.setEnabled(true);

                    subscribeBtn.setVisibility(View.GONE);
                    unsubscribeBtn.setVisibility(View.GONE);
                } else {
                    deleteButton.setVisibility(View.GONE);

                    subscribeBtn.setVisibility(isSubscribed ? View.GONE : View.VISIBLE);
                    unsubscribeBtn.setVisibility(isSubscribed ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_playlist_details;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cl = new CursorLoader(getActivity().getApplicationContext());

        cl.setUri(QobuzContent.PlaylistTrack.CONTENT_URI);
        cl.setProjection(QobuzContent.PlaylistTrack.PROJECTION);
        cl.setSelection(QobuzContent.PlaylistTrack.Columns.PLAYLIST_ID.getName() + "=?");
        cl.setSelectionArgs(new String[] { Long.toString(mPlaylistId) });
        cl.setSortOrder(QobuzContent.PlaylistTrack.Columns.POSITION.getName() + " ASC");
        return cl;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);

        configureHeaderButtonVisibility();
    }

    @Override
    public QobuzRequest<GetPlaylistResponse> getRequest(boolean forceRequest) {
        Context context = getActivity().getApplicationContext();
        Playlist playlist = Playlist.get(context, mPlaylistId);
        if (forceRequest || playlist == null || !playlist.isUpToDate()) {
            return new GetPlaylistRequest(context, this, true, mPlaylistId);
        }

        setProgress(false);

        checkForAutoPlay();

        return null;
    }

    @Override
    public void onRequestCompleted(QobuzRequest<GetPlaylistResponse> request, boolean lastPage) {
        super.onRequestCompleted(request, lastPage);

        // A response can arrive after the fragment is detached, so all UI work is skipped when
        // there is no activity.
        if (getActivity() != null) {
            getActivity().setTitle(request.getResult().name);

            if (lastPage) {
                QobuzUtils.showToast(getSherlockActivity().getString(R.string.playlist_request_finished), getActivity().getApplicationContext(), 0);
                checkForAutoPlay();
            } else {
                QobuzUtils.showToast(getSherlockActivity().getString(R.string.playlist_request,
                        request.getResult().tracks.getCurrentSize(),
                        request.getResult().tracks.total),
                        getActivity().getApplicationContext(), 0);
            }
        }
    }

    @Override
    public void onRequestFailed(QobuzRequest<GetPlaylistResponse> request) {
        super.onRequestFailed(request);
        // Declared final so the offline button listener below can capture it.
        final Context context = getActivity().getApplicationContext();
        C4MLog.d("DEBUG", "connection failed : " + request.getException().errorCode);

        switch (request.getException().errorCode) {
        case 404 :
            // Playlist not found, probably deleted, remove playlist and tracks
            context.getContentResolver().delete(
                    QobuzContent.PlaylistTrack.CONTENT_URI,
                    QobuzContent.PlaylistTrack.Columns.PLAYLIST_ID.getName() + "=?",
                    new String[] { Long.toString(mPlaylistId) });

            // The playlist row is deleted after its tracks, by the same bound playlist id.
            context.getContentResolver().delete(
                    QobuzContent.Playlist.CONTENT_URI,
                    QobuzContent.Playlist.Columns.ID.getName() + "=?",
                    new String[] { Long.toString(mPlaylistId) });

            break;
        // In this case the empty view gets a button. Pressing it turns offline mode off in the
        // preferences and lets the hosting activity reconfigure itself for the new mode.
        case 999548 :
            // offline mode
            configureEmptyView(
                    R.drawable.icon_empty_playlist,
                    R.string.empty_title_offline,
                    R.string.empty_subtitle_astuce,
                    R.string.empty_description_offline,
                    R.string.empty_button_offline,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            QobuzPreferences.getInstance(context).setOfflineMode(false);
                            // The activity is read when the button is pressed, not when the
                            // listener is built. The instanceof test is also false when no
                            // activity is attached, so nothing runs then.
                            FragmentActivity parentActivity = getActivity();
                            if (parentActivity instanceof AbstractBaseActivity) {
                                ((AbstractBaseActivity) parentActivity).configureOfflineMode(context);
                            }
                        }
                    });
            break;
        }
    }

    @Override
    public void onListItemClick(AbsListView l, View v, int position, long id) {
        Context context = getActivity().getApplicationContext();

        final Analytics a = Analytics.getInstance(context);
        Track track = a.isEnabled() ? PlaylistTrack.get(context, id).getTrack(context) : null;
        if (track != null) {

            // Maps the import state to the quality dimension: IMPORTED and CACHED keep their own
            // values, and any other state counts as streamed.
            switch (track.getImportState(context)) {
            case IMPORTED :
                a.setCustomDimension(Analytics.CustomDimension.TRACK_QUALITY, Analytics.TrackState.IMPORTED);
                break;
            case CACHED :
                a.setCustomDimension(Analytics.CustomDimension.TRACK_QUALITY, Analytics.TrackState.CACHED);
                break;
            default :
                a.setCustomDimension(Analytics.CustomDimension.TRACK_QUALITY, Analytics.TrackState.STREAMED);
                break;
            }

            a.setCustomDimension(Analytics.CustomDimension.TRACK_TYPE, track.isSample(context) ? Analytics.TrackType.SAMPLE
                    : Analytics.TrackType.FULL);
            a.sendEvent(IAnalytics.Category.PLAYLIST_DETAILS, IAnalytics.Action.PLAY, "track", null);
        }

        final Playlist slectedPlaylist = Playlist.get(context, mPlaylistId);

        PlayingList playList = PlayingList.getInstance(context);

        // The current playing context is only logged here. Whether to replace the playing list is
        // left to askForReplaceCurrentPlaylist.
        PlayingListContext playingContext = playList.getPlayingListContext();
        C4MLog.d("PLAYLIST", "Current playing list context", playingContext, ":", playList.getContextId());

        MainActivity.askForReplaceCurrentPlaylist(context, slectedPlaylist, position, false);
    }

    @Override
    public void onCreateContextMenu(IconContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        Cursor c = (Cursor) getListView().getAdapter().getItem(position);
        PlaylistTrack trackCellHolder = PlaylistTrack.get(c, info.id);

        Context context = getActivity().getApplicationContext();
        trackCellHolder.buildContextMenu(context, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item, Object playlistTrack) {
        if (item.getGroupId() != R.id.menu_group_track) {
            return false;
        }

        Context context = getActivity().getApplicationContext();
        PlaylistTrack trackCellHolder = (PlaylistTrack) playlistTrack;

        final Analytics a = Analytics.getInstance(context);
        boolean handled = trackCellHolder.executeContextMenuAction(context, item);

        switch (item.getItemId()) {
        case R.id.menu_import :
            if (a.isEnabled()) {
                FileFormat format = QobuzPreferences.getInstance(context).getDownloadFileFormat();
                // The import quality comes from the download format preference: FLAC maps to FLAC,
                // and any other format maps to MP3.
                Analytics.TrackQuality quality = format == FileFormat.FLAC ? Analytics.TrackQuality.FLAC : Analytics.TrackQuality.MP3;

                a.setCustomDimension(Analytics.CustomDimension.TRACK_QUALITY, quality);
                a.sendEvent(IAnalytics.Category.PLAYLIST_DETAILS, IAnalytics.Action.IMPORT, "track", null);
            }
            break;
        case R.id.menu_unimport :
            if (a.isEnabled()) {
                Track t = ((PlaylistTrack) playlistTrack).getTrack(context);
                // The unimport quality comes from the track's own lossless flag instead of the
                // preference: true gives FLAC, false gives MP3.
                boolean isLossless =  t.isLossless();

                a.setCustomDimension(Analytics.CustomDimension.TRACK_QUALITY, isLossless ? Analytics.TrackQuality.FLAC : Analytics.TrackQuality.MP3);
                a.sendEvent(IAnalytics.Category.PLAYLIST_DETAILS, IAnalytics.Action.UNIMPORT, "track", null);
            }
            break;
        case R.id.menu_enqueue :
            a.sendEvent(IAnalytics.Category.PLAYLIST_DETAILS, IAnalytics.Action.ADD_TO_PLAYER, "track", null);
            break;
        case R.id.menu_share :
            // The share action is handled in this fragment, so the result is true even when the
            // entity did not handle the item.
            Track track = trackCellHolder.getTrack(context);

            // health check
            if (getActivity() != null) {
                track.share(getActivity());
            }

            handled = true;
            break;
        case R.id.menu_add_to_favorite :
            a.sendEvent(IAnalytics.Category.PLAYLIST_DETAILS, IAnalytics.Action.ADD_FAVORITE, "track", null);
            break;
        case R.id.menu_remove_from_favorite :
            a.sendEvent(IAnalytics.Category.PLAYLIST_DETAILS, IAnalytics.Action.REMOVE_FAVORITE, "track", null);
            break;
        case R.id.menu_add_to_playlist :
            a.sendEvent(IAnalytics.Category.PLAYLIST_DETAILS, IAnalytics.Action.ADD_TO_PLAYLIST, "track", null);

            Track t = trackCellHolder.getTrack(context);
            t.addToPlaylist(getActivity());
            handled = true;
            break;
        case R.id.menu_more_information :
            Track t2 = trackCellHolder.getTrack(context);
            if (t2 != null) {
                // The row's position in the playlist is passed along with the activity.
                t2.moreInformation(getActivity(), trackCellHolder.position);
            }
            handled = true;
            break;
        }

        return handled;
    }

    @Override
    public void configureMenu(Context context, MenuInflater inflater, Menu menu) {
        Bundle bundle = getArguments();
        long playlistId = bundle.getLong(ARG_PLAYLIST_ID);

        if (!QobuzState.getInstance().isOffline(context) && ConnectionUtils.isOnline(context, false)) {
            Playlist playlist = Playlist.get(getActivity(), playlistId);

            if (playlist != null && (playlist.isCollaborative || playlist.getOwnerId() == QobuzPreferences.getInstance(getActivity()).getCurrentUserId())) {
                inflater.inflate(R.menu.fragment_playlist_tracks, menu);
            }
        }
    }

    @Override
    public boolean doMenuAction(int itemId) {
        boolean handled = false;
        switch (itemId) {
        case R.id.menu_edit_playlist:
            MainActivity.showEditPlaylistDetails(getActivity(), mPlaylistId, false);
            handled = true;
            break;
        }
        return handled;
    }

    @Override
    public String getSubtitle(Context ctx) {
        Bundle bundle = getArguments();
        long playlistId = bundle.getLong(ARG_PLAYLIST_ID);
        Playlist playlist = Playlist.get(ctx, playlistId);
        return playlist != null ? playlist.name : null;
    }

    @Override
    public String getTitle(Context ctx) {
        return ctx.getString(R.string.playlist_default_title);
    }

    @Override
    public void refresh(boolean userAction) {
        if (userAction && getActivity() != null) {
            Analytics.getInstance(getActivity().getApplicationContext()).sendEvent(IAnalytics.Category.PLAYLIST_DETAILS, IAnalytics.Action.REFRESH, null, null);
        }

        super.refresh(userAction);
    }

    /**
     * Callbacks for the loader on the playlist table. The cursor it delivers is never read. Its
     * arrival only signals a change, so the list is redrawn (favorite, playing and import marks
     * come from lookups in getView) and the header rules are run again.
     */
    private class PlaylistLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            C4MLog.d("Playlist", "Playlist reloaded");

            ((PlaylistTrackAdapter)getListAdapter()).notifyDataSetChanged();
            if (getListView() != null) {
                getListView().postInvalidate();
            }

            configureHeaderButtonVisibility();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) { }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // There is no selection, so a change to any playlist row reloads this cursor. That is
            // enough to catch changes to the shown playlist.
            CursorLoader cl = new CursorLoader(getActivity().getApplicationContext());
            cl.setUri(QobuzContent.Playlist.CONTENT_URI);
            return cl;
        }

    }

    /**
     * A cursor adapter whose rows are filled by hand in getView. The EMPTY_FROM and EMPTY_TO
     * mappings are passed to the base class, and the cursor stays null until the track loader
     * supplies one.
     */
    private class PlaylistTrackAdapter extends AbstractCursorAdapter {

        public PlaylistTrackAdapter(Context context) {
            super(context, R.layout.cell_playlist_track, null,
                    EMPTY_FROM, EMPTY_TO, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            PlaylistTrackCellViewHolder h = (PlaylistTrackCellViewHolder) v.getTag(R.id.tag_holder);
            if (h == null) {
                h = new PlaylistTrackCellViewHolder(v);
            }

            // Builds the entity from the cursor row at this position and its row id.
            PlaylistTrack t = PlaylistTrack.get((Cursor) getItem(position), getItemId(position));
            C4MLog.i("PLAYLIST", "playlist track id : " + t.getId());

            Track track = t.getTrack(mContext);
            if (track != null) {
                h.title.setText(track.title);
                h.favorite.setVisibility(track.isFavorite() ? View.VISIBLE : View.INVISIBLE);

                Album album = track.getAlbum(mContext);
                Artist artist = track.getArtist(mContext);
                h.subtitle.setVisibility(View.VISIBLE);
                // The subtitle falls back in steps: album and artist together through the full
                // format string, then whichever of the two exists, and it is hidden when neither
                // is stored.
                if (album != null && artist != null) {
                    h.subtitle.setText(mContext.getString(R.string.playlist_track_subtitle_full, album.title, artist.name));
                } else if (album != null) {
                    h.subtitle.setText(album.title);
                } else if (artist != null) {
                    h.subtitle.setText(artist.name);
                } else {
                    h.subtitle.setVisibility(View.GONE);
                }

                // if offline and locale only
                Boolean isEnabled = !QobuzState.getInstance().isLocaleOnly(mContext) ||
                        (track.flag & 0x60) != 0;

                // A track counts as usable unless the app is limited to local content and neither
                // bit of 0x60 is set in the track flag. Unusable rows show the disabled overlay.
                h.disabled.setVisibility(isEnabled ? View.INVISIBLE : View.VISIBLE);

                h.play.setVisibility(t.isPlaying() ? View.VISIBLE : View.INVISIBLE);

                if (album != null) {
                    // The image loader fills the cover from the album's thumbnail URL. Without an
                    // album, the placeholder cover is shown instead.
                    ImageLoader.getInstance().displayImage(album.thumbnailUrl, h.cover);
                } else {
                    h.cover.setImageResource(R.drawable.cover_album_empty);
                }

                h.importIndicator.setState(track.getImportState(getActivity().getApplicationContext()), track.isLossless());
                h.sample.setVisibility(track.isSample(getActivity().getApplicationContext()) ? View.VISIBLE : View.GONE);
            } else {
                // No stored track: every view is reset to its neutral state, including the
                // NOT_IMPORTED indicator.
                h.title.setText(null);
                h.subtitle.setText(null);
                h.subtitle.setVisibility(View.VISIBLE);
                h.disabled.setVisibility(View.INVISIBLE);
                h.play.setVisibility(View.INVISIBLE);
                h.sample.setVisibility(View.GONE);
                h.favorite.setVisibility(View.INVISIBLE);
                h.cover.setImageResource(R.drawable.cover_album_empty);
                h.importIndicator.setState(QobuzUtils.ImportState.NOT_IMPORTED, false);
            }

            return v;
        }

        @Override
        public boolean isEnabled(int position) {
            Playlist playlist = Playlist.get(mContext, mPlaylistId);
            return playlist.isUpToDate() || mRequest == null;
        }
    }

    /**
     * Holds a row's child views so getView avoids looking them up again. The constructor stores
     * itself on the cell under tag_holder, which is how getView finds it later.
     */
    static class PlaylistTrackCellViewHolder {
        TextView title;
        TextView subtitle;
        ImageView favorite;
        ImageView cover;
        ImageView play;
        IndicatorCorner importIndicator;
        View sample;
        View disabled;

        public PlaylistTrackCellViewHolder(final View cell) {
            title = (TextView) cell.findViewById(R.id.textView_track_title);
            subtitle = (TextView) cell.findViewById(R.id.textView_track_subtitle);
            favorite = (ImageView) cell.findViewById(R.id.imageView_favorite);
            cover = (ImageView) cell.findViewById(R.id.imageView_cover);
            play = (ImageView) cell.findViewById(R.id.imageView_play);
            importIndicator = (IndicatorCorner) cell.findViewById(R.id.imageView_import_indicator);
            sample = cell.findViewById(R.id.view_sample);
            disabled = cell.findViewById(R.id.view_disabled);

            // The row's overflow button opens the same context menu as a long press on the cell.
            View contextMenuButton = cell.findViewById(R.id.button_context);
            contextMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cell.showContextMenu();
                }
            });

            // Kept unfocusable so this button inside the row does not take focus away from the
            // list's item clicks.
            contextMenuButton.setFocusable(false);

            cell.setTag(R.id.tag_holder, this);
        }
    }

    /**
     * One handler for all header buttons. Each click looks up the stored playlist again, so it
     * acts on current data. configureHeaderButtonVisibility disables play, enqueue, import, share
     * and delete while the playlist is missing.
     */
    private class PlaylistHeaderClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Context context = getActivity().getApplicationContext();
            Playlist playlist = Playlist.get(context, mPlaylistId);
            Analytics a = Analytics.getInstance(context);

            switch (v.getId()) {
            case R.id.button_play :
                if (a.isEnabled()) {
                    switch (playlist.getImportState()) {
                    case IMPORTED :
                        a.setCustomDimension(Analytics.CustomDimension.TRACK_QUALITY, Analytics.TrackState.IMPORTED);
                        break;
                    case CACHED :
                        a.setCustomDimension(Analytics.CustomDimension.TRACK_QUALITY, Analytics.TrackState.CACHED);
                        break;
                    default :
                        a.setCustomDimension(Analytics.CustomDimension.TRACK_QUALITY, Analytics.TrackState.STREAMED);
                        break;
                    }

                    a.sendEvent(IAnalytics.Category.PLAYLIST_DETAILS, IAnalytics.Action.PLAY_TRACK, null, null);
                }

                // Play always starts from the first track, at index 0.
                MainActivity.askForReplaceCurrentPlaylist(context, playlist, 0, false);
                break;
            case R.id.button_add_to_queue :
                a.sendEvent(IAnalytics.Category.PLAYLIST_DETAILS, IAnalytics.Action.ADD_TO_PLAYER, "playlist", null);

                // show playlist tracks added to next play
                QobuzUtils.showToast(context.getString(R.string.playlist_tracks_added), context, 0);
                // The toast is shown before the call that appends the whole playlist to the player
                // queue.
                PlayerService.enqueuePlaylist(getActivity(), playlist);
                break;
            case R.id.button_share :
                // health check
                if (getActivity() != null) {
                    playlist.share(getActivity());
                }
                break;
            case R.id.button_import :
                if (a.isEnabled()) {
                    FileFormat format = QobuzPreferences.getInstance(context).getDownloadFileFormat();
                    Analytics.TrackQuality quality = format == FileFormat.FLAC ? Analytics.TrackQuality.FLAC : Analytics.TrackQuality.MP3;

                    a.setCustomDimension(Analytics.CustomDimension.TRACK_QUALITY, quality);
                    a.sendEvent(IAnalytics.Category.PLAYLIST_DETAILS, IAnalytics.Action.IMPORT, "playlist", null);
                }

                // The import is handed to the import service. The toast confirms only that the
                // import was requested.
                ImportService.importPlaylist(getActivity(), playlist);
                QobuzUtils.showToast(getString(R.string.playlist_import, playlist.name), getActivity(), 0);
                break;
            case R.id.button_delete :
                // A playlist with tracks asks for confirmation first, and an empty one is deleted
                // at once. The cancel button does nothing.
                if (playlist.trackCount > 0) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(playlist.name)
                            .setMessage(R.string.playlist_delete)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                 public void onClick(DialogInterface dialog, int whichButton) {
                                     deletePlaylist();
                                 }
                             })
                             .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                 public void onClick(DialogInterface dialog, int whichButton) {  }
                             })
                             .show();
                } else {
                    deletePlaylist();
                }
                break;
            case R.id.button_subscribe :
                a.sendEvent(IAnalytics.Category.PLAYLIST_DETAILS, IAnalytics.Action.SUBSCRIBE, null, null);
                playlist.subscribe(context);
                break;
            case R.id.button_unsubscribe :
                a.sendEvent(IAnalytics.Category.PLAYLIST_DETAILS, IAnalytics.Action.UNSUBSCRIBE, null, null);
                playlist.unsubscribe(context);
                break;
            case R.id.button_unimport :
                if (a.isEnabled()) {
                    boolean isLossless =  playlist.isLossless();

                    a.setCustomDimension(Analytics.CustomDimension.TRACK_QUALITY, isLossless ? Analytics.TrackQuality.FLAC : Analytics.TrackQuality.MP3);
                    a.sendEvent(IAnalytics.Category.PLAYLIST_DETAILS, IAnalytics.Action.UNIMPORT, "playlist", null);
                }

                // Removing the imported files is handed to the import service, with a toast naming
                // the playlist.
                ImportService.removePlaylist(getActivity(), playlist);
                QobuzUtils.showToast(getString(R.string.playlist_unimport, playlist.name), getActivity(), 0);
                break;
            }
        }

        /**
         * Deletes in two steps. The local row is first flagged with FLAG_DELETE, then a
         * DeletePlaylistRequest is sent for the same id. On success the app shows a toast, sends
         * an analytics event and, if the fragment is still attached, returns to the playlists menu
         * with the back stack cleared. On failure it shows an error toast.
         */
        protected void deletePlaylist() {
            final Context appContext = getActivity().getApplicationContext();
            Playlist playlist = Playlist.get(appContext, mPlaylistId);

            // flag the playlist as deleted locally before the request
            DatabaseOperationsHelper.flagPlaylists(getActivity(), Playlist.FLAG_DELETE,
                    QobuzContent.Playlist.Columns.ID.getName() + "=?",
                    new String[] { Long.toString(playlist.getId()) }, true);

            DeletePlaylistRequest deleteRequest = new DeletePlaylistRequest(getSherlockActivity(),
                    new QobuzRequest.QobuzRequestListener<DeletePlaylistResponse>() {
                        @Override
                        public boolean onRequestNotification(QobuzRequest<DeletePlaylistResponse> request, QobuzRequest.RequestNotification notification) {
                            return false;
                        }

                        @Override
                        public void onRequestFailed(
                                QobuzRequest<DeletePlaylistResponse> request) {
                            QobuzUtils.showToast(appContext.getString(R.string.playlist_error_delete), appContext, 0);
                        }

                        @Override
                        public void onRequestCompleted(
                                QobuzRequest<DeletePlaylistResponse> request, boolean lastPage) {
                            // Uses the application context captured before the request, since the
                            // fragment may be detached by the time the response arrives.
                            Context c = appContext;
                            Analytics.getInstance(c).sendEvent(IAnalytics.Category.PLAYLIST_DETAILS, IAnalytics.Action.DELETE, "playlist", null);
                            QobuzUtils.showToast(c.getString(R.string.playlist_is_deleted), c, 0);

                            // health check
                            if (getActivity() != null) {
                                Bundle args = new Bundle();
                                // clear stack
                                args.putBoolean("clearStack", true);

                                MainActivity.selectMenuEntry(getActivity(), MenuFragment.PLAYLISTS, args);
                            }
                        }
                    }, playlist.getId());
            // Starts the request. The listener callbacks above run when it finishes.
            deleteRequest.execute();
        }
    }
}
