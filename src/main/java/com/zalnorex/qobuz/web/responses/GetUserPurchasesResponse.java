/*
 * Stores the user's purchased tracks and albums, flags them, and then flags the artists of those
 * purchases. Each section is collected by id, written through the shared helper, applied as a
 * separate batch and flagged with value 4 using the selection the helper returns. While looping,
 * the artist id of each item that has an artist goes into one set. That set becomes an IN
 * selection for the artist flag update, which runs whether or not either section had items.
 */
package com.zalnorex.qobuz.web.responses;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.text.TextUtils;

import com.zalnorex.qobuz.data.provider.DatabaseOperationsHelper;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.web.QobuzResponse;
import com.zalnorex.qobuz.web.entities.Album;
import com.zalnorex.qobuz.web.entities.PaginatedObject;
import com.zalnorex.qobuz.web.entities.Track;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class GetUserPurchasesResponse implements QobuzResponse {

    @SerializedName("tracks")
    public PaginatedObject<Track> tracks;

    @SerializedName("albums")
    public PaginatedObject<Album> albums;


    /**
     * Returns changes, which becomes true when either the track or album section wrote items.
     */
    @Override
    public boolean putInDatabase(Context ctx) throws RemoteException, OperationApplicationException {
        ContentProviderClient contentProviderClient = ctx.getContentResolver()
                .acquireContentProviderClient("com.zalnorex.qobuz.provider.QobuzProvider");
        try {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        boolean changes = false;

        // A set, so an artist shared by several purchases appears once. For example, two tracks by
        // artist 7 and an album by artist 9 give an IN list holding 7 and 9.
        Set<Long> artistSet = new HashSet<Long>();

        if ((this.tracks != null) && (this.tracks.items != null) && (this.tracks.items.length > 0)) {
            HashMap<Long, Track> trackItems = new HashMap<Long, Track>(this.tracks.items.length);
            for (Track item : this.tracks.items) {
                trackItems.put(item.id, item);
                if (item.artist != null) {
                    artistSet.add(item.artist.id);
                }
            }

            // Insert tracks
            String selection = DatabaseOperationsHelper.putTracksInDatabase(ctx, trackItems, operations);
            contentProviderClient.applyBatch(operations);

            // flag tracks
            DatabaseOperationsHelper.flagTracks(ctx, 4, selection, null, true);
            changes = true;
        }

		if ((this.albums != null) && (this.albums.items != null) && (this.albums.items.length > 0)) {
			// Clears the track operations already applied, so the album batch carries only album
			// operations.
			operations.clear();
			HashMap<String, Album> albumItems = new HashMap<String, Album>(this.albums.items.length);
			for (Album item : this.albums.items) {
				albumItems.put(item.id, item);

                if (item.artist != null) {
                    artistSet.add(item.artist.id);
                }
			}

			// Insert albums
			String selection = DatabaseOperationsHelper.putAlbumsInDatabase(ctx, albumItems, operations);
			contentProviderClient.applyBatch(operations);

			// flag albums
			DatabaseOperationsHelper.flagAlbums(ctx, 4, selection, null, true);

            changes = true;
		}

        // Flag the artists of the purchased tracks and albums
        String selection = QobuzContent.Artist.Columns.ID.getName() + " IN (" + TextUtils.join(",", artistSet.toArray(new Long[artistSet.size()])) + ")";
        // Numeric artist ids are joined with commas and no quotes. This update runs after both
        // batches, outside any batch.
        DatabaseOperationsHelper.flagArtists(ctx, 4, selection, null, true);

        return changes;
        } finally {
            if (contentProviderClient != null) {
                contentProviderClient.release();
            }
        }
    }
}
