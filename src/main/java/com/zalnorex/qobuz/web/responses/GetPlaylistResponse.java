/*
 * Writes a playlist response, which is itself a Playlist entity, into the content provider.
 * putInDatabase checks whether a row with this playlist id exists and picks an update or an
 * insert. It then adds track and playlist-entry operations for the current page of tracks and
 * applies them all in one batch. After the final page it evicts the cached playlist and stamps the
 * refresh date. The client acquired first is released in finally.
 */
package com.zalnorex.qobuz.web.responses;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.zalnorex.qobuz.data.entities.EntityCache;
import com.zalnorex.qobuz.data.provider.DatabaseOperationsHelper;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.web.entities.Playlist;

import java.util.ArrayList;
import java.util.HashMap;

public class GetPlaylistResponse extends Playlist {

    /**
     * Returns true only when a tracks page is present with a positive total. A response without
     * tracks still writes the playlist row but returns false.
     */
    @Override
    public boolean putInDatabase(Context ctx) throws RemoteException, OperationApplicationException {
        ContentProviderClient contentProviderClient = ctx.getContentResolver()
                .acquireContentProviderClient("com.zalnorex.qobuz.provider.QobuzProvider");
        try {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // First, if playlist already exists, only update it. If it doesn't, insert it.
        ContentResolver contentResolver = ctx.getContentResolver();
        String selection = QobuzContent.Playlist.Columns.ID.getName() + "=?";
        String[] selectionArgs = {Long.toString(this.id)};
        // Only the id column is projected, because the cursor is used only for its row count to
        // choose update or insert.
        Cursor cursor = contentResolver.query(QobuzContent.Playlist.CONTENT_URI, new String[] { QobuzContent.Playlist.Columns.ID.getName() }, selection, selectionArgs, null);

        ContentProviderOperation operation;
        if (cursor.getCount() > 0) {
            operation = this.updateInDatabase();
        } else {
            operation = this.insertInDatabase();
        }
        operations.add(operation);
        cursor.close();

        if (this.tracks != null) {
            // Both maps hold the same track objects. One is keyed by track id and feeds the track
            // table; the other is keyed by playlist-track id and feeds the playlist entries. So a
            // track listed twice in the playlist is kept once as a track but twice as an entry.
            HashMap<Long, Track> playlistTrackItems = new HashMap<Long, Track>(this.tracks.items.length);
            HashMap<Long, Track> trackItems = new HashMap<Long, Track>(this.tracks.items.length);
            for (Playlist.Track item : this.tracks.items) {
                trackItems.put(item.id, item);
                playlistTrackItems.put(item.playlistTrackId, item);
            }

            // Insert tracks
            DatabaseOperationsHelper.putTracksInDatabase(ctx, trackItems, operations);

            // Insert playlist items
            DatabaseOperationsHelper.putPlaylistTracksInDatabase(ctx, playlistTrackItems, this.id, operations);
        }
        contentProviderClient.applyBatch(operations);

		// Only the final tracks page triggers this step, so a playlist fetched over several pages
		// gets its refresh date once its last page is stored. The cached entity for this id is
		// evicted first.
		if ((this.tracks != null) && this.tracks.isFinalPage()) {
			Long timestamp = System.currentTimeMillis();
			EntityCache.removeFromCache(com.zalnorex.qobuz.data.entities.Playlist.class, this.id);
            C4MLog.d("timestamp", " " + timestamp);
			ContentValues values = new ContentValues();
            values.put(QobuzContent.Playlist.Columns.REFRESH_DATE.getName(), timestamp);
			// Reuses the id selection from the existence query and runs outside the batch, as a
			// separate update.
			contentResolver.update(QobuzContent.Playlist.CONTENT_URI, values, selection, selectionArgs);
		}

        return (this.tracks != null) && (this.tracks.total > 0);
        } finally {
            contentProviderClient.release();
        }
    }
}
