/*
 * Removes an album, an artist and/or a track from the favorites on the server and clears the
 * matching local state. The constructor sends one id parameter for each non-null argument and
 * stores it. handleResult then evicts each stored entity from EntityCache and clears a flag on its
 * database row. Automatic paging is turned off for this call.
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
import com.zalnorex.qobuz.web.responses.DeleteFavoritesResponse;
import com.zalnorex.utils.HttpRequestWrapper;

import org.json.JSONException;

public class DeleteFavoritesRequest extends
		QobuzRequest<DeleteFavoritesResponse> implements
        WebserviceRequestInterface.Favorite.Delete {

	/**
	 * Each of these fields is null unless the matching constructor argument was non-null, and
	 * handleResult skips the null ones.
	 */
	private Long mArtistId;
	private String mAlbumId;
	private Long mTrackId;

	public DeleteFavoritesRequest(Context context,
			QobuzRequestListener<DeleteFavoritesResponse> listener,
			String albumId, Long artistId, Long trackId) {
		super(context, DeleteFavoritesResponse.class, listener);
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
	 * Disables the base request's automatic paging for this call.
	 */
	@Override
	protected boolean isAutoPaginated() {
	    return false;
	}
	
	@Override
	protected boolean handleResult(DeleteFavoritesResponse result)
			throws JSONException, RemoteException,
			OperationApplicationException {
		// Without a response nothing is unflagged and the result counts as handled
		if (result != null) {
			// Remains false only when all three ids were null, in which case a response is
			// reported as not handled.
			boolean handled = false;
			if (mAlbumId != null) {
				// The album is dropped from EntityCache before the flag on its row is cleared.
				EntityCache.removeFromCache(Album.class, mAlbumId);
				String selection = QobuzContent.Album.Columns.ID.getName() + "=?";
				Object[] selectionArgs = new Object[]{mAlbumId};
				// Clears flag 16 from the album row whose id matches; artists use 2 and tracks
				// 128, the same values CreateFavoritesRequest sets.
				DatabaseOperationsHelper.unFlagAlbums(mContext, 
						16, selection, selectionArgs, true);
				handled = true;
			}
			if (mArtistId != null) {
				EntityCache.removeFromCache(Artist.class, mArtistId);
				String selection = QobuzContent.Album.Columns.ID.getName() + "=?";
				Object[] selectionArgs = new Object[]{mArtistId};
				DatabaseOperationsHelper.unFlagArtists(mContext, 
						2, selection, selectionArgs, true);
				handled = true;
			}
			if (mTrackId != null) {
				EntityCache.removeFromCache(Track.class, mTrackId);
				String selection = QobuzContent.Track.Columns.ID.getName() + "=?";
				Object[] selectionArgs = new Object[]{mTrackId};
				DatabaseOperationsHelper.unFlagTracks(mContext, 
						128, selection, selectionArgs, true);
				handled = true;
			}
			return handled;
		}
		return true;
	}

	@Override
	protected String getName() {
		return "favoritedelete";
	}
}
