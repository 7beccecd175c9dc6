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
import com.zalnorex.qobuz.web.responses.UpdateTracksPositionResponse;
import com.zalnorex.qobuz2.R;
import com.zalnorex.utils.HttpRequestWrapper;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Move tracks of a given playlist to a new position
 * 
 */
public class UpdateTracksPositionRequest extends QobuzRequest<UpdateTracksPositionResponse> implements WebserviceRequestInterface.Playlist.UpdateTracksPosition {

	private Long mPlaylistId;
	
	/**
	 * playingListTrackIds are playlist entry ids. They are moved to sit before the insertBefore
	 * position.
	 */
	public UpdateTracksPositionRequest(Context context, QobuzRequest.QobuzRequestListener<UpdateTracksPositionResponse> listener, Long playlistId, Integer insertBefore, ArrayList<Long> playingListTrackIds) {
		super(context, UpdateTracksPositionResponse.class, listener);
		
		mPlaylistId = playlistId;
		
		mHttpRequest = new QobuzHttpRequestWrapper(context, _URL, HttpRequestWrapper.HttpMethod.GET, true);

		if (playlistId != null) {
			mHttpRequest.addParam("playlist_id", Long.toString(playlistId));
		}

		if (insertBefore != null) {
			mHttpRequest.addParam("insert_before", Integer.toString(insertBefore));
		}

		// A null list leaves out the parameter. An empty list sends an empty value. For example,
		// ids 3 and 7 are sent as "3,7".
		if (playingListTrackIds != null) {
			String trackIds = "";
			if (playingListTrackIds.size() > 0) {
				trackIds = TextUtils.join(",", playingListTrackIds);
			}
			mHttpRequest.addParam("playlist_track_ids", trackIds);
		}

	}
	
	@Override
	protected String getName() {
		return "playlistupdateTracksPosition";
	}
	
	@Override
	protected boolean handleResult(UpdateTracksPositionResponse result) throws JSONException, RemoteException, OperationApplicationException {
		// The toasts need a Looper on this thread. A pool thread that ran one of these requests
		// before keeps its looper, and Looper.prepare would throw on it.
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		
		if (getException() != null) {
			QobuzUtils.showToast(mContext.getString(R.string.playlist_track_reorder_error), mContext, Toast.LENGTH_SHORT);
		} else {
			QobuzUtils.showToast(mContext.getString(R.string.playlist_track_reorder), mContext, Toast.LENGTH_SHORT);
			// Refreshes the playlist with a blocking call, so the local data is updated before
			// this method continues.
			GetPlaylistRequest req = new GetPlaylistRequest(mContext, null, true, mPlaylistId);
			req.executeBlocking(true);
		}
		
		// The looper is quit first, so Looper.loop() returns and the thread goes back to its pool.
		Looper.myLooper().quit();
		Looper.loop();
		
		return super.handleResult(result);
	}
	
}
