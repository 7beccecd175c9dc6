/*
 * Stores the user's favorite tracks, albums and artists and marks each with a flag. Each non-empty
 * section is collected by id, written through a shared helper and applied as its own batch. The
 * rows matched by the selection the helper returns are then flagged. Flagging runs after the batch
 * is applied, so the rows it selects are already written. One operations list is shared and
 * cleared before the album and artist batches.
 */
package com.zalnorex.qobuz.web.responses;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zalnorex.qobuz.data.provider.DatabaseOperationsHelper;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.web.QobuzResponse;
import com.zalnorex.qobuz.web.WebserviceResponseInterface;
import com.zalnorex.qobuz.web.entities.Album;
import com.zalnorex.qobuz.web.entities.Artist;
import com.zalnorex.qobuz.web.entities.PaginatedObject;
import com.zalnorex.qobuz.web.entities.Track;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

public class GetUserFavoritesResponse implements QobuzResponse, WebserviceResponseInterface.ResponseGetUserFavorites {

    @SerializedName ("tracks")
    public PaginatedObject<Track> tracks;

    @SerializedName ("albums")
    public PaginatedObject<Album> albums;

	@SerializedName("artists")
	public PaginatedObject<Artist> artists;

    /**
     * Sections are independent, so a response holding only albums writes and flags only albums.
     * The result is true when any section had items.
     */
    @Override
    public boolean putInDatabase(Context ctx) throws RemoteException, OperationApplicationException {
        ContentProviderClient contentProviderClient = ctx.getContentResolver()
                .acquireContentProviderClient("com.zalnorex.qobuz.provider.QobuzProvider");
        try {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        if ((this.tracks != null) && (this.tracks.items != null) && (this.tracks.items.length > 0)) {
            HashMap<Long, Track> trackItems = new HashMap<Long, Track>(this.tracks.items.length);
            for (Track item : this.tracks.items) {
                trackItems.put(item.id, item);
            }

            // Insert tracks
            String selection = DatabaseOperationsHelper.putTracksInDatabase(ctx, trackItems, operations);
            // Applied before flagging, so the returned selection matches written rows. Tracks pass
            // flag value 128, albums 16 and artists 2.
            contentProviderClient.applyBatch(operations);

            // flag tracks
            DatabaseOperationsHelper.flagTracks(ctx, 128, selection, null, true);
		}

		if ((this.albums != null) && (this.albums.items != null) && (this.albums.items.length > 0)) {
			// Clears the track operations already applied, so they are not sent again in the album
			// batch.
			operations.clear();
			HashMap<String, Album> albumItems = new HashMap<String, Album>(this.albums.items.length);
			for (Album item : this.albums.items) {
				albumItems.put(item.id, item);
			}

			// Insert albums
			String selection = DatabaseOperationsHelper.putAlbumsInDatabase(ctx, albumItems, operations);
			contentProviderClient.applyBatch(operations);

			// flag albums
			DatabaseOperationsHelper.flagAlbums(ctx, 16, selection, null, true);
		}

		if ((this.artists != null) && (this.artists.items != null) && (this.artists.items.length > 0)) {
            operations.clear();
			HashMap<Long, Artist> artistItems = new HashMap<Long, Artist>(this.artists.items.length);
			for (Artist item : this.artists.items) {
				artistItems.put(item.id, item);
			}

			// Insert artists
			String selection = DatabaseOperationsHelper.putResponseItemsInDatabase(ctx, artistItems, QobuzContent.Artist.CONTENT_URI, operations, true);
			contentProviderClient.applyBatch(operations);

			// flag artists
			DatabaseOperationsHelper.flagArtists(ctx, 2, selection, null, true);
			// A non-empty artist section returns here, which is why the final expression only
			// checks tracks and albums.
			return true;
		}

		// Example: no tracks, three albums and no artists give false || true, so true.
		return ((this.tracks != null) && (this.tracks.items != null) && (this.tracks.items.length > 0))
				|| ((this.albums != null) && (this.albums.items != null) && (this.albums.items.length > 0));
        } finally {
            if (contentProviderClient != null) {
                contentProviderClient.release();
            }
        }
	}
}
