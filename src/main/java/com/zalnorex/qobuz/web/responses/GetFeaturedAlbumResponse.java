/*
 * Stores a page of featured albums. The items are keyed by album id, turned into provider
 * operations by DatabaseOperationsHelper.putAlbumsInDatabase, and applied in one batch. The
 * provider client is released on every exit. It returns true after a non-empty page is written,
 * and false when albums or its items is null or the items array is empty.
 */
package com.zalnorex.qobuz.web.responses;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zalnorex.qobuz.data.provider.DatabaseOperationsHelper;
import com.zalnorex.qobuz.web.QobuzResponse;
import com.zalnorex.qobuz.web.entities.Album;
import com.zalnorex.qobuz.web.entities.PaginatedObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

public class GetFeaturedAlbumResponse implements QobuzResponse {

    /**
     * Only the items array of this page is used here, not its paging fields.
     */
    @SerializedName("albums")
    public PaginatedObject<Album> albums;

    @Override
    public boolean putInDatabase(final Context context) throws RemoteException,
            OperationApplicationException {
        ContentResolver contentResolver = context.getContentResolver();
        ContentProviderClient contentProviderClient = contentResolver
                .acquireContentProviderClient("com.zalnorex.qobuz.provider.QobuzProvider");
        try {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        if (albums != null && albums.items != null) {
            if (albums.items.length > 0) {
                operations.clear();
                HashMap<String, Album> albumHash = new HashMap<String, Album>(
                        albums.items.length);

                // If two albums share an id, only the later one is stored.
                for (Album album : albums.items) {
                    albumHash.put(album.id, album);
                }

                DatabaseOperationsHelper.putAlbumsInDatabase(context, albumHash,
                        operations);

                // A RemoteException or OperationApplicationException from the batch propagates to
                // the caller after the finally releases the client.
                contentProviderClient.applyBatch(operations);

                return true;
            }
        }

        return false;
        } finally {
            if (contentProviderClient != null) {
                contentProviderClient.release();
            }
        }
    }
}
