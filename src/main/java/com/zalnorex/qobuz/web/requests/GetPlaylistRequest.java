/*
 * Fetches one playlist, optionally with its tracks, and brings its local track rows in line with
 * the server's. When tracks are requested and no page is given, the request is auto-paginated in
 * pages of 100 tracks; the page constructor asks for a single slice instead. Each stored track is
 * identified by its playlist-track id through getItemId, and delete removes this playlist's rows
 * whose ids are not among those held in mKeepthisObject.
 */
package com.zalnorex.qobuz.web.requests;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.text.TextUtils;

import com.zalnorex.qobuz.data.entities.EntityCache;
import com.zalnorex.qobuz.data.entities.PlaylistTrack;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.web.QobuzHttpRequestWrapper;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.QobuzRequestDelete;
import com.zalnorex.qobuz.web.QobuzResponseItem;
import com.zalnorex.qobuz.web.WebserviceRequestInterface;
import com.zalnorex.qobuz.web.entities.PaginatedObject;
import com.zalnorex.qobuz.web.entities.Playlist;
import com.zalnorex.qobuz.web.responses.GetPlaylistResponse;
import com.zalnorex.utils.HttpRequestWrapper;

import org.json.JSONException;

public class GetPlaylistRequest extends QobuzRequestDelete<GetPlaylistResponse> implements WebserviceRequestInterface.Playlist.Get {

    /**
     * Follows getTracks in the first constructor and is forced off by the page constructor, so
     * only a full track fetch pages automatically.
     */
    private boolean mAutoPaginated = false;
    private boolean mGetTracks = false;
    public final static int PAGE_SIZE = 100;

    /**
     * Kept so that delete can limit its removal to this playlist's rows.
     */
    private final Long mPlaylistId;

    /**
     * Builds a request to get a playlist's information
     * @param context
     * @param listener a listener that will be called when the request completes
     * @param getTracks true if the reponse should provide the playlist's tracks
     * @param playlistId the playlist's id
     */
    public GetPlaylistRequest(Context context, QobuzRequest.QobuzRequestListener<GetPlaylistResponse> listener, boolean getTracks, long playlistId) {
        super(context, GetPlaylistResponse.class, listener);
        mHttpRequest = new QobuzHttpRequestWrapper(context, _URL, HttpRequestWrapper.HttpMethod.GET, true);
        mHttpRequest.addParam("playlist_id", Long.toString(playlistId));
        if(getTracks) {
            mHttpRequest.addParam("extra", "tracks");
        }
        mPlaylistId = playlistId;
        mGetTracks = getTracks;
        mAutoPaginated = getTracks; 
    }
    
    /**
     * Build a request to get a playlist's information
     * @param context
     * @param listener a listener that will be called when the reques completes
     * @param playlistId the playlist's id
     * @param page The page of results (index 0 based)
     */
    public GetPlaylistRequest(Context context, QobuzRequest.QobuzRequestListener<GetPlaylistResponse> listener, long playlistId, int page) {
        this(context, listener, true, playlistId);
        mAutoPaginated = false;
        // The offset is the page number times the page size: page 0 gives offset 0 and page 2
        // gives offset 200, each with a limit of 100.
        mHttpRequest.addParam("offset", Integer.toString(getPageLimit() * page));
        mHttpRequest.addParam("limit", Integer.toString(getPageLimit()));
    }

    @Override
    protected boolean isAutoPaginated() {
        return mAutoPaginated;
    }
    
    @Override
    protected int getPageLimit() {
        return PAGE_SIZE;
    }

    @Override
    protected PaginatedObject<?> getPage(GetPlaylistResponse result) throws JSONException {
        return (result != null) ? result.tracks : null;
    }
    
    @Override
    protected boolean handleResult(GetPlaylistResponse result) throws JSONException, RemoteException, OperationApplicationException {
        // The parent's handling runs first and its return value is ignored; only the local
        // database write decides success, and a null result reports false.
        super.handleResult(result);
        boolean success = false;
        if(result != null) {
            //we clear the cache to get the playlisttracks
            EntityCache.clearCache(PlaylistTrack.class);
            success = result.putInDatabase(mContext);
        }
        return success;
    }

    @Override
    protected String getName() {
        return "playlistget";
    }

    @Override
    public Long getItemId(QobuzResponseItem item) {
        // Every item passed in must be a Playlist.Track; any other item type fails the cast with a
        // ClassCastException.
        return ((Playlist.Track)item).playlistTrackId;
    }

    @Override
    public void delete() {
        if(mKeepthisObject.size() > 0) {
            // The kept ids become a comma list, so 11 and 15 give "11,15", and rows of this
            // playlist with any other id are deleted.
            String ids = TextUtils.join(",", mKeepthisObject.toArray(new Long[mKeepthisObject.size()]));
            C4MLog.d("delete", "not in "+ ids);
            mContext.getContentResolver().delete(QobuzContent.PlaylistTrack.CONTENT_URI, QobuzContent.PlaylistTrack.Columns.PLAYLIST_ID.getName() + " = "+ mPlaylistId + " AND " + QobuzContent.PlaylistTrack.Columns.ID.getName() + " not in (" + ids + ")", null);
        }
        else {
            C4MLog.d("delete", "tracks in playlist ");
            // With no ids kept, every track row of this playlist is removed.
            mContext.getContentResolver().delete(QobuzContent.PlaylistTrack.CONTENT_URI, QobuzContent.PlaylistTrack.Columns.PLAYLIST_ID.getName() + " = "+ mPlaylistId, null);
        }
    }

}
