/*
 * Marks an album, an artist and/or a track as a favorite on the server and then mirrors that
 * locally. The constructor adds one id parameter for each non-null argument and keeps the same id
 * in a field. After the response arrives, handleResult uses those fields to drop each entity from
 * EntityCache and set a flag on its database row. Automatic paging is turned off for this call.
 */
package com.zalnorex.qobuz.web.requests;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zalnorex.qobuz.data.entities.Album;
import com.zalnorex.qobuz.data.entities.Artist;
import com.zalnorex.qobuz.data.entities.EntityCache;
import com.zalnorex.qobuz.data.entities.Track;
import com.zalnorex.qobuz.data.provider.DatabaseOperationsHelper;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.web.QobuzHttpRequestWrapper;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.WebserviceRequestInterface;
import com.zalnorex.qobuz.web.responses.CreateFavoritesResponse;
import com.zalnorex.utils.HttpRequestWrapper;

import org.json.JSONException;

public class CreateFavoritesRequest extends
		QobuzRequest<CreateFavoritesResponse> implements
        WebserviceRequestInterface.Favorite.Create {

	/**
	 * Each of these three fields stays null unless the matching constructor argument was given,
	 * and handleResult acts only on the non-null ones.
	 */
	private Long mArtistId;
	private String mAlbumId;
	private Long mTrackId;

	public CreateFavoritesRequest(Context context,
			QobuzRequestListener<CreateFavoritesResponse> listener,
			String albumId, Long artistId, Long trackId) {
		super(context, CreateFavoritesResponse.class, listener);
		mHttpRequest = new QobuzHttpRequestWrapper(context, _URL,
				HttpRequestWrapper.HttpMethod.GET, true);
		if (albumId != null) {
			mHttpRequest.addParam("album_ids", albumId);
			mAlbumId = albumId;
		}
		if (artistId != null) {
			mHttpRequest.addParam("artist_ids", artistId.toString());
			mArtistId = artistId;
		}
		if (trackId != null) {
			mHttpRequest.addParam("track_ids", trackId.toString());
			mTrackId = trackId;
		}
	}
	
	/**
	 * Turns off the base request's automatic paging for this call.
	 */
	@Override
	protected boolean isAutoPaginated() {
	    return false;
	}
	
	@Override
	protected boolean handleResult(CreateFavoritesResponse result)
			throws JSONException, RemoteException,
			OperationApplicationException {
		// Without a response nothing is flagged and the result counts as handled
		if (result != null) {
			// Stays false only when the request was built with all three ids null, so a response
			// then counts as not handled.
			boolean handled = false;
			if (mAlbumId != null) {
				// The album is dropped from EntityCache before its database row is flagged.
				EntityCache.removeFromCache(Album.class, mAlbumId);
				String selection = QobuzContent.Album.Columns.ID.getName() + "=?";
				Object[] selectionArgs = new Object[]{mAlbumId};
				DatabaseOperationsHelper.flagAlbums(mContext, 
						16, selection, selectionArgs, true);
				handled = true;
			}
			if (mArtistId != null) {
				EntityCache.removeFromCache(Artist.class, mArtistId);
				String selection = QobuzContent.Album.Columns.ID.getName() + "=?";
				Object[] selectionArgs = new Object[]{mArtistId};
				// Flag value 2 is set on the matched artist row, 16 on albums above and 128 on
				// tracks below; each selection matches a single id.
				DatabaseOperationsHelper.flagArtists(mContext, 
						2, selection, selectionArgs, true);
				handled = true;
			}
			if (mTrackId != null) {
				EntityCache.removeFromCache(Track.class, mTrackId);
				String selection = QobuzContent.Track.Columns.ID.getName() + "=?";
				Object[] selectionArgs = new Object[]{mTrackId};
				DatabaseOperationsHelper.flagTracks(mContext, 
						128, selection, selectionArgs, true);
				handled = true;
			}
			return handled;
		}
		return true;
	}

	@Override
	protected String getName() {
		return "favoritecreate";
	}
}
