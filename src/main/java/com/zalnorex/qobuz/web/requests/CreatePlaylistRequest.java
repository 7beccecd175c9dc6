package com.zalnorex.qobuz.web.requests;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.text.TextUtils;

import com.zalnorex.qobuz.web.QobuzHttpRequestWrapper;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.WebserviceRequestInterface;
import com.zalnorex.qobuz.web.responses.CreatePlaylistResponse;
import com.zalnorex.utils.HttpRequestWrapper;

import java.util.ArrayList;

import org.json.JSONException;

public class CreatePlaylistRequest extends
		QobuzRequest<CreatePlaylistResponse> implements
        WebserviceRequestInterface.Playlist.Create {

	/**
	 * Constructor of the request.
	 * 
	 * @param context
	 *            Current context.
	 * @param listener
	 *            Webservice response listener
	 * @param playlistName
	 *            Name of the playlist
	 * @param description
	 *            Description of the playlist
	 * @param isPublic
	 *            flags the playlist as public
	 * @param collaborative
	 *            flags the playlist as collaborative
	 * @param albumId
	 *            Album id that can optionally be saved as a playlist
	 * @param trackIds
	 */
	public CreatePlaylistRequest(Context context,
			QobuzRequestListener<CreatePlaylistResponse> listener,
			String playlistName, String description, Boolean isPublic,
			Boolean collaborative, Long albumId,
			ArrayList<Long> trackIds) {
		super(context, CreatePlaylistResponse.class, listener);
		mHttpRequest = new QobuzHttpRequestWrapper(context, _URL,
				HttpRequestWrapper.HttpMethod.GET, true);
		if (playlistName != null)
			mHttpRequest.addParam("name", playlistName);
		if (description != null)
			mHttpRequest.addParam("description", description);
		if (isPublic != null)
			mHttpRequest.addParam("is_public", isPublic ? Integer.toString(1)
					: Integer.toString(0));
		if (collaborative != null)
			mHttpRequest.addParam("is_collaborative", collaborative ? Integer
					.toString(1) : Integer.toString(0));
		if (albumId != null)
			mHttpRequest.addParam("album_id", Long.toString(albumId));
		if (trackIds != null) {
			String trackids = TextUtils.join(",", trackIds);
			mHttpRequest.addParam("track_ids", trackids);
		}
	}

	@Override
	protected String getName() {
		return "playlistcreate";
	}

	@Override
	protected boolean handleResult(CreatePlaylistResponse result)
			throws JSONException, RemoteException,
			OperationApplicationException {
		return result != null ? result.putInDatabase(mContext) : false;
	}
}
