package com.zalnorex.qobuz.web.requests;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.text.TextUtils;

import com.zalnorex.qobuz.web.QobuzHttpRequestWrapper;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.WebserviceRequestInterface;
import com.zalnorex.qobuz.web.responses.AddTracksToPlaylistResponse;
import com.zalnorex.utils.HttpRequestWrapper;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Provides a way to add tracks to a playlist. The tracks ids are added to the track_ids parameter as a string of values separated by a comma.
 * 
 */
public class AddTracksToPlaylistRequest extends
		QobuzRequest<AddTracksToPlaylistResponse> implements
        WebserviceRequestInterface.Playlist.AddTracks{

    /**
     * The playlist id is kept so that handleResult can reload that playlist after the call.
     */
    ArrayList<Long> mTrackIds;
    Long mPlaylistId;
	/**
	 * Constructor of the request.
	 * 
	 * @param context
	 *            Current context.
	 * @param listener
	 *            Webservice response listener
	 * @param playlistId
	 *            Playlist Id to add the tracks
	 * @param trackIds
	 */
	public AddTracksToPlaylistRequest(Context context,
			QobuzRequestListener<AddTracksToPlaylistResponse> listener,
			Long playlistId,
            ArrayList<Long> trackIds) {
		super(context, AddTracksToPlaylistResponse.class, listener);
		mHttpRequest = new QobuzHttpRequestWrapper(context, _URL,
				HttpRequestWrapper.HttpMethod.GET, true);
		// A null argument leaves its parameter out entirely, rather than sending an empty value.
		if (playlistId != null)
			mHttpRequest.addParam("playlist_id", Long.toString(playlistId));
		if (trackIds != null) {
            // Ids are joined with commas, so [12, 34, 56] gives "12,34,56". An empty list gives ""
            // and the parameter is still sent.
            String ids = TextUtils.join(",", trackIds);
			mHttpRequest.addParam("track_ids", ids);
        }

        mTrackIds = trackIds;
        mPlaylistId = playlistId;
	}

	@Override
	protected String getName() {
		return "playlistaddTracks";
	}

    @Override
    protected boolean handleResult(AddTracksToPlaylistResponse result) throws JSONException, RemoteException, OperationApplicationException {
        // On success the playlist is fetched again with no listener, so the local copy picks up
        // the new tracks. The method returns true even when the call failed.
        if (getException()==null) {
            GetPlaylistRequest req = new GetPlaylistRequest(mContext, null, true, mPlaylistId);
            req.execute();
        }
        return true;
    }

}
