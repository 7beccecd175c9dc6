/*
 * Stores the albums attached to an article. The albums are keyed by id, turned into provider
 * operations by DatabaseOperationsHelper.putAlbumsInDatabase, and applied in one batch. It returns
 * true when at least one album was given, and false for a null or empty array.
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
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

public class GetArticleRelatedContentResponse implements QobuzResponse {

    /**
     * Gson leaves this null when the reply has no "albums" key.
     */
    @SerializedName("albums")
    public Album[] albums;

    @Override
    public boolean putInDatabase(final Context context) throws RemoteException,
            OperationApplicationException {
        ContentResolver contentResolver = context.getContentResolver();
        ContentProviderClient contentProviderClient = contentResolver
                .acquireContentProviderClient("com.zalnorex.qobuz.provider.QobuzProvider");
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        try {

        if (albums != null) {
            if (albums != null && albums.length > 0) {
                operations.clear();
                HashMap<String, Album> albumHash = new HashMap<String, Album>(
                        albums.length);

                // Albums sharing an id collapse into one map entry, and the last one is kept.
                for (Album album : albums) {
                    albumHash.put(album.id, album);
                }

                DatabaseOperationsHelper.putAlbumsInDatabase(context, albumHash,
                        operations);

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
