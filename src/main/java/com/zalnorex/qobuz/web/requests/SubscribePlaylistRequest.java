/*
 * Sends a GET playlist subscribe call with the playlist id. When the server answers without an
 * exception, it sets flag 2 on the matching local playlist row through
 * DatabaseOperationsHelper.flagPlaylists. The result is true only in that case, and the base
 * handleResult is not called.
 */
package com.zalnorex.qobuz.web.requests;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zalnorex.qobuz.data.provider.DatabaseOperationsHelper;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.web.QobuzHttpRequestWrapper;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.WebserviceRequestInterface;
import com.zalnorex.qobuz.web.responses.SubscribePlaylistResponse;
import com.zalnorex.utils.HttpRequestWrapper;

import org.json.JSONException;

/**
 * Subscribe to a given playlist
 * 
 */
public class SubscribePlaylistRequest extends QobuzRequest<SubscribePlaylistResponse> implements WebserviceRequestInterface.Playlist.Subscribe {

	/**
	 * Kept even when null, since handleResult uses it as the argument of the ID=? selection.
	 */
	private final Long mPlaylistId;

	public SubscribePlaylistRequest(Context context, QobuzRequest.QobuzRequestListener<SubscribePlaylistResponse> listener, Long playlistId) {
		super(context, SubscribePlaylistResponse.class, listener);
		mHttpRequest = new QobuzHttpRequestWrapper(context, _URL, HttpRequestWrapper.HttpMethod.GET, true);
		mPlaylistId = playlistId;
		
		// A null id omits the playlist_id parameter instead of sending it.
		if (playlistId != null) {
			mHttpRequest.addParam("playlist_id", Long.toString(playlistId));
		}
	}

	@Override
	protected boolean handleResult(SubscribePlaylistResponse result) throws JSONException, RemoteException, OperationApplicationException {
		// Sets flag 2 on the local playlist only when the server reported no exception.
		if (getException() != null) {
			return false;
		}
		// The ID=? selection with mPlaylistId restricts the flag change to the subscribed
		// playlist.
		DatabaseOperationsHelper.flagPlaylists(mContext, 2, QobuzContent.Playlist.Columns.ID.getName() + "=?", new Object[]{mPlaylistId}, true);
		return true;
	}
	
	@Override
	protected String getName() {
		return "playlistsubscribe";
	}

}
