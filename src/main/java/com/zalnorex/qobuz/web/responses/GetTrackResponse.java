/*
 * Stores a single track response, which is itself a Track entity, along with its artist and album.
 * The track row is updated or inserted depending on whether its id already exists. The artist and
 * album are added through the shared helpers, and all operations go to the provider in one batch.
 * The provider client is acquired only right before that batch and released in finally.
 */
package com.zalnorex.qobuz.web.responses;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.zalnorex.qobuz.data.provider.DatabaseOperationsHelper;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.web.entities.Album;
import com.zalnorex.qobuz.web.entities.Artist;
import com.zalnorex.qobuz.web.entities.Track;

import java.util.ArrayList;
import java.util.HashMap;

public class GetTrackResponse extends Track {

    /**
     * Returns true once the batch applies; a failure surfaces as the declared RemoteException or
     * OperationApplicationException.
     */
    @Override
    public boolean putInDatabase(Context ctx) throws RemoteException, OperationApplicationException {
        ContentResolver contentResolver = ctx.getContentResolver();
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // First, if track already exists, only update it. If it doesn't, insert it.
        String selection = QobuzContent.Track.Columns.ID.getName() + "=?";
        String[] selectionArgs = {Long.toString(this.id)};
        // Only the id column is projected, since the cursor serves just to count matching rows.
        Cursor cursor = contentResolver.query(QobuzContent.Track.CONTENT_URI, new String[]{QobuzContent.Track.Columns.ID.getName()}, selection, selectionArgs, null);

        ContentProviderOperation operation;
        if (cursor.getCount() > 0) {
            operation = this.updateInDatabase();
        }
        else {
            operation = this.insertInDatabase();
        }

        operations.add(operation);
        cursor.close();

        // Put artist
        HashMap<Long, Artist> artistItems = new HashMap<Long, Artist>(1);
        if (this.artist != null) {
            artistItems.put(this.artist.id, this.artist);
        }
        DatabaseOperationsHelper.putResponseItemsInDatabase(ctx, artistItems, QobuzContent.Artist.CONTENT_URI, operations, true);

        // Put album
        HashMap<String, Album> albumItems = new HashMap<String, Album>(1);
        if (this.album != null) {
            albumItems.put(this.album.id, this.album);
        }
        DatabaseOperationsHelper.putAlbumsInDatabase(ctx, albumItems, operations);

        // Apply batch
        ContentProviderClient contentProviderClient = contentResolver.acquireContentProviderClient("com.zalnorex.qobuz.provider.QobuzProvider");
        try {
            contentProviderClient.applyBatch(operations);
        } finally {
            contentProviderClient.release();
        }
        return true;
    }
}
