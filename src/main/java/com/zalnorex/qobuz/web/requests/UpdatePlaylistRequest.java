/*
 * Builds a GET playlist update that sends only the fields given as non-null: id, name,
 * description, the public and collaborative flags, and the track list. Track ids are resolved
 * locally from playlist-track row ids before sending. On success handleResult starts a
 * GetPlaylistRequest for the same playlist; on error it shows a toast and returns false.
 */
package com.zalnorex.qobuz.web.requests;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalnorex.qobuz.data.entities.PlaylistTrack;
import com.zalnorex.qobuz.data.entities.Track;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz.web.QobuzHttpRequestWrapper;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.WebserviceRequestInterface;
import com.zalnorex.qobuz.web.responses.UpdatePlaylistResponse;
import com.zalnorex.qobuz2.R;
import com.zalnorex.utils.HttpRequestWrapper;

import java.util.ArrayList;

import org.json.JSONException;

public class UpdatePlaylistRequest extends QobuzRequest<UpdatePlaylistResponse>
		implements WebserviceRequestInterface.Playlist.Update {

	Long mPlaylistId;
	/**
	 * Ids of playlist-track rows as given by the caller; mTrackIds holds the track ids derived
	 * from them, in the same order.
	 */
	ArrayList<Long> mPlaylistTrackIds;
	ArrayList<Long> mTrackIds;
	
	public UpdatePlaylistRequest(
			Context context,
			QobuzRequest.QobuzRequestListener<UpdatePlaylistResponse> listener,
			Long playlistId, String name, String description, Boolean isPublic,
			Boolean isCollaborative, ArrayList<Long> playlistTrackIds) {
		super(context, UpdatePlaylistResponse.class, listener);
		mPlaylistId = playlistId;
		mPlaylistTrackIds = playlistTrackIds;
		mTrackIds = new ArrayList<Long>();

		mHttpRequest = new QobuzHttpRequestWrapper(context, _URL,
				HttpRequestWrapper.HttpMethod.GET, true);

		if (playlistId != null) {
			mHttpRequest.addParam("playlist_id", Long.toString(playlistId));
		}
		if (name != null) {
			mHttpRequest.addParam("name", name);
		}
		if (description != null) {
			mHttpRequest.addParam("description", description);
		}
		// Booleans go out as 1 or 0, so Boolean.TRUE sends is_public=1.
		if (isPublic != null) {
			mHttpRequest
					.addParam("is_public", (isPublic ? Integer.toString(1)
							: Integer.toString(0)));
		}
		if (isCollaborative != null) {
			mHttpRequest.addParam("is_collaborative",
					(isCollaborative ? Integer.toString(1) : Integer.toString(0)));
		}
		if (playlistTrackIds != null) {
			if (playlistTrackIds.size() != 0) {
				// Each playlist-track id is loaded with PlaylistTrack.get, its Track is looked up,
				// and the track id is collected, so the server gets track ids rather than row ids.
				for (Long id : playlistTrackIds) {
					PlaylistTrack playlistTrack = PlaylistTrack.get(mContext, id);
					Track track = playlistTrack.getTrack(mContext);
					mTrackIds.add(track.getId());
				}
				// For track ids 12 and 40 this yields the string 12,40.
				String trackids = TextUtils.join(",", mTrackIds.toArray());
				mHttpRequest.addParam("track_ids", trackids);
			} else {
				// An empty list still sends track_ids as an empty string, while a null list sends
				// no track_ids at all.
				mHttpRequest.addParam("track_ids", "");
			}
		}
	}

	@Override
	protected String getName() {
		return "playlistupdate";
	}
	
	@Override
	protected boolean handleResult(UpdatePlaylistResponse result)
			throws JSONException, RemoteException, OperationApplicationException {
		boolean res = false;
		if(getException() != null) {
			QobuzUtils.showToast(R.string.playlist_delete, mContext, Toast.LENGTH_SHORT);
		} else {
			// The refresh runs with a null listener and is not awaited; res becomes true once it
			// is started.
			GetPlaylistRequest req = new GetPlaylistRequest(mContext, null, true, mPlaylistId);
			req.execute();
			res = true;
		}
		return res;
	}

}
