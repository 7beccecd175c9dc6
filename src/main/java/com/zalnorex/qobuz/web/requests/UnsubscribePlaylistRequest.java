/*
 * Mirrors the subscribe request: a GET playlist unsubscribe call with the playlist id. On a reply
 * without an exception, it clears flag 2 on the local playlist row via
 * DatabaseOperationsHelper.unFlagPlaylists. The base handleResult is not called, so the return
 * value alone tells success.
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
import com.zalnorex.qobuz.web.responses.UnsubscribePlaylistResponse;
import com.zalnorex.utils.HttpRequestWrapper;

import org.json.JSONException;

/**
 * Unsubscribe from a given playlist
 * 
 */
public class UnsubscribePlaylistRequest extends QobuzRequest<UnsubscribePlaylistResponse> implements WebserviceRequestInterface.Playlist.Unsubscribe {

	/**
	 * Stored for the ID=? selection in handleResult; it may be null, in which case no playlist_id
	 * parameter is sent.
	 */
	private final Long mPlaylistId;

	public UnsubscribePlaylistRequest(Context context, QobuzRequest.QobuzRequestListener<UnsubscribePlaylistResponse> listener, Long playlistId) {
		super(context, UnsubscribePlaylistResponse.class, listener);
		mHttpRequest = new QobuzHttpRequestWrapper(context, _URL, HttpRequestWrapper.HttpMethod.GET, true);
		mPlaylistId = playlistId;
		
		if (playlistId != null) {
			mHttpRequest.addParam("playlist_id", Long.toString(playlistId));
		}
	}

	@Override
	protected boolean handleResult(UnsubscribePlaylistResponse result) throws JSONException, RemoteException, OperationApplicationException {
		// Clears flag 2, the same flag SubscribePlaylistRequest sets, only when
		// getException() reports no error. Otherwise it reports failure.
		if (getException() != null) {
			return false;
		}
		// Only the row whose ID equals mPlaylistId is touched.
		DatabaseOperationsHelper.unFlagPlaylists(mContext, 2, QobuzContent.Playlist.Columns.ID.getName() + "=?", new Object[]{mPlaylistId}, true);
		return true;
	}
	
	@Override
	protected String getName() {
		return "playlistunsubscribe";
	}
}
