/*
 * Stores a page of similar artists in the artist table of the content provider. Items are
 * collected by artist id into a map, turned into operations by the shared helper and applied as
 * one batch. The client acquired for the provider authority is released in finally, with a null
 * check.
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
import com.zalnorex.qobuz.web.entities.Artist;
import com.zalnorex.qobuz.web.entities.PaginatedObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

public class GetSimilarArtistsResponse implements QobuzResponse {

    @SerializedName("artists")
    public PaginatedObject<Artist> artists;

    /**
     * Returns true only when a non-empty artist page was written. A null page, null items or an
     * empty array leave the database untouched and return false.
     */
    @Override
    public boolean putInDatabase(Context ctx) throws RemoteException, OperationApplicationException {
        ContentProviderClient contentProviderClient = ctx.getContentResolver()
                .acquireContentProviderClient("com.zalnorex.qobuz.provider.QobuzProvider");
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        try {

        if ((this.artists != null) && (this.artists.items != null) && (this.artists.items.length > 0)) {
            operations.clear();
            // Keying by id means a repeated artist id keeps the last item seen, so each id reaches
            // the helper once.
            HashMap<Long, Artist> artistItems = new HashMap<Long, Artist>(this.artists.items.length);
            for (Artist item : this.artists.items) {
                artistItems.put(item.id, item);
            }

            // Insert artists.
            DatabaseOperationsHelper.putResponseItemsInDatabase(ctx, artistItems, QobuzContent.Artist.CONTENT_URI, operations, true);
            contentProviderClient.applyBatch(operations);
            return true;
        }
        return false;
        } finally {
            if (contentProviderClient != null) {
                contentProviderClient.release();
            }
        }
    }
}
