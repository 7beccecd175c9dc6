/*
 * Sends the new order of playlists as a GET request with one playlist_ids parameter per id.
 */
package com.zalnorex.qobuz.web.requests;

import android.content.Context;

import com.zalnorex.qobuz.web.QobuzHttpRequestWrapper;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.WebserviceRequestInterface;
import com.zalnorex.qobuz.web.responses.UpdatePlaylistsPositionResponse;
import com.zalnorex.utils.HttpRequestWrapper;

/**
 * Send the new order of the given playlists.
 * 
 */
public class UpdatePlaylistsPositionRequest extends QobuzRequest<UpdatePlaylistsPositionResponse> implements WebserviceRequestInterface.Playlist.UpdatePlaylistsPosition {

	public UpdatePlaylistsPositionRequest(Context context, QobuzRequest.QobuzRequestListener<UpdatePlaylistsPositionResponse> listener, Long ... playlistIds) {
		super(context, UpdatePlaylistsPositionResponse.class, listener);
		mHttpRequest = new QobuzHttpRequestWrapper(context, _URL, HttpRequestWrapper.HttpMethod.GET, true);

		// Ids are added in argument order, which is the order sent; calling with no ids or a null
		// array adds no parameter.
		if (playlistIds != null) {
			for (Long id : playlistIds) {
				mHttpRequest.addParam("playlist_ids", Long.toString(id));
			}
		}
	}

	@Override
	protected String getName() {
		return "playlistupdatePlaylistsPosition";
	}
}
