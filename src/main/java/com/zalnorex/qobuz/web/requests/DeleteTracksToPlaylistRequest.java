package com.zalnorex.qobuz.web.requests;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz.web.QobuzHttpRequestWrapper;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.WebserviceRequestInterface;
import com.zalnorex.qobuz.web.responses.DeleteTracksToPlaylistResponse;
import com.zalnorex.qobuz2.R;
import com.zalnorex.utils.HttpRequestWrapper;

import java.util.ArrayList;

import org.json.JSONException;

public class DeleteTracksToPlaylistRequest extends
		QobuzRequest<DeleteTracksToPlaylistResponse> implements WebserviceRequestInterface.Playlist.DeleteTracks {
	Long mPlaylistId;


	/**
	 * Constructor of the request.
	 * 
	 * @param context
	 *            Current context.
	 * @param listener
	 *            Webservice response listener
	 * @param playlistId
	 *            The playlist ID containing the tracks
	 * @param trackIds
	 *            The tracks ID to be removed.
	 */
	public DeleteTracksToPlaylistRequest(Context context,
			QobuzRequestListener<DeleteTracksToPlaylistResponse> listener,
			Long playlistId, ArrayList<Long> trackIds) {
		// The playlist id is kept so that handleResult can reload the playlist once the tracks are
		// removed.
		super(context, DeleteTracksToPlaylistResponse.class, listener);
		mPlaylistId = playlistId;
		mHttpRequest = new QobuzHttpRequestWrapper(context, _URL,
				HttpRequestWrapper.HttpMethod.GET, true);
		if (playlistId != null)
			mHttpRequest.addParam("playlist_id", Long.toString(playlistId));
		if (trackIds != null) {
			// Ids are joined with commas under playlist_track_ids, so [7, 9] gives "7,9".
			String tracksToRemove = TextUtils.join(",", trackIds);
			mHttpRequest.addParam("playlist_track_ids", tracksToRemove);
		}
	}

	@Override
	protected String getName() {
		return "playlistdeleteTracks";
	}

    @Override
    protected boolean handleResult(DeleteTracksToPlaylistResponse result) throws JSONException, RemoteException, OperationApplicationException {
        // Gives this thread a looper so the toasts can be shown. A pool thread that ran one of
        // these requests before keeps its looper, and Looper.prepare would throw on it.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        if (getException()!= null){
            QobuzUtils.showToast(mContext.getString(R.string.playlist_track_delete_error), mContext, Toast.LENGTH_SHORT);
        } else {
            QobuzUtils.showToast(mContext.getString(R.string.playlist_track_delete), mContext, Toast.LENGTH_SHORT);

            GetPlaylistRequest req = new GetPlaylistRequest(mContext, null, true, mPlaylistId);
            // The reload runs blocking, so the local playlist is refreshed before the loop below
            // starts.
            req.executeBlocking(true);
        }
        // The looper is quit first, so Looper.loop() returns and the thread goes back to its pool.
        Looper.myLooper().quit();
        Looper.loop();
        // The base class handling decides the return value.
        return super.handleResult(result);
    }
}
