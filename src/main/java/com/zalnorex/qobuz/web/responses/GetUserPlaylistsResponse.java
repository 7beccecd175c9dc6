/*
 * Stores the user's playlists page in the content provider and flags the stored rows. Playlists
 * are collected by id, turned into operations by the shared helper and applied in one batch. The
 * client is released before the flag update, which uses the selection the helper returned.
 */
package com.zalnorex.qobuz.web.responses;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zalnorex.qobuz.data.provider.DatabaseOperationsHelper;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.web.QobuzResponse;
import com.zalnorex.qobuz.web.entities.PaginatedObject;
import com.zalnorex.qobuz.web.entities.Playlist;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

public class GetUserPlaylistsResponse implements QobuzResponse {

    @SerializedName("playlists")
    public PaginatedObject<Playlist> playlists;

    /**
     * The two debug lines log the total and whether items is null, the same values the check below
     * tests.
     */
    @Override
    public boolean putInDatabase(Context ctx) throws RemoteException, OperationApplicationException {
        C4MLog.d("playlist", "total", this.playlists.total);
        C4MLog.d("playlist", "items", this.playlists.items == null ? "null" : "not null");
        // A total of zero skips the write even when items exist. A non-zero total with a
        // zero-length items array still passes an empty map to the helper.
        if ((this.playlists.total != 0) && (this.playlists.items != null)) {
            ContentProviderClient contentProviderClient = ctx.getContentResolver()
                    .acquireContentProviderClient("com.zalnorex.qobuz.provider.QobuzProvider");
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

            HashMap<Long, Playlist> items = new HashMap<Long, Playlist>(this.playlists.items.length);
            for (Playlist item : this.playlists.items) {
                items.put(item.id, item);
            }

            // Insert playlists
            String selection = DatabaseOperationsHelper.putPlaylistsInDatabase(ctx, items, operations);

            try {
                contentProviderClient.applyBatch(operations);
            } finally {
                contentProviderClient.release();
            }

            // Flag playlists
            DatabaseOperationsHelper.flagPlaylists(ctx, 2, selection, null, true);

            // True means a write was attempted; false means the page reported no playlists or
            // carried no items array.
            return true;
        }

        return false;
    }
}
