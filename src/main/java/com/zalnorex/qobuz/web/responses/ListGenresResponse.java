/*
 * Replaces stored genres with those in this response, keeping their order. Each genre gets its
 * array index as its position. Existing rows with the same ids are deleted directly through the
 * client, then the helper builds operations that are applied as one batch. The flag is set only
 * when the list has no parent or a parent at level 0. The nested Genres and Parent types carry
 * that parent and its level alongside the page of items.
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
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.web.QobuzResponse;
import com.zalnorex.qobuz.web.entities.Genre;
import com.zalnorex.qobuz.web.entities.PaginatedObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

public class ListGenresResponse implements QobuzResponse {

    @SerializedName ("genres")
    public Genres genres;

    @Override
    public boolean putInDatabase(Context ctx) throws RemoteException, OperationApplicationException {
        ContentProviderClient contentProviderClient = ctx.getContentResolver()
                .acquireContentProviderClient("com.zalnorex.qobuz.provider.QobuzProvider");
        try {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // Returns true when a non-null genre list had at least one item; otherwise nothing is
        // written.
        if ((this.genres != null) && (this.genres.items.length > 0)) {
            HashMap<Long, Genre> items = new HashMap<Long, Genre>(this.genres.items.length);
            // Positions start at 0 in array order, so the third genre gets position 2. If an id
            // repeats, the later item replaces the earlier one in the map and keeps its own higher
            // position.
            int position = 0;
            for (Genre item : this.genres.items) {
                item.position = position;
                items.put(item.id, item);
                position++;
                C4MLog.d("GENRE", "genre id=" + item.id + " position=" + item.position + " name=" + item.name);
            }

            // Delete existing genres
            String selection = QobuzContent.Genre.Columns.ID.getName() + " IN ('" + TextUtils.join("','", items.keySet()) + "')";
            // Ids are quoted in the IN list, so ids 10 and 64 give IN ('10','64'). The delete runs
            // before the batch, so the inserts start without the old rows for these ids.
            contentProviderClient.delete(QobuzContent.Genre.CONTENT_URI, selection, null);

            // Insert genres
            String genreFlagsSelection = DatabaseOperationsHelper.putResponseItemsInDatabase(ctx, items, QobuzContent.Genre.CONTENT_URI, operations, true);

            contentProviderClient.applyBatch(operations);
            // Level is boxed, so it is null-checked before comparing with 0. A list whose parent
            // has level 1 is stored but not flagged.
            if ((this.genres.parent == null) || ((this.genres.parent.level != null) && (this.genres.parent.level == 0))) {
                DatabaseOperationsHelper.flagGenres(ctx, 1, genreFlagsSelection, null, true);
            }

            return true;
        }
        return false;
        } finally {
            if (contentProviderClient != null) {
                contentProviderClient.release();
            }
        }
    }


    /**
     * Genre page with the parent genre it belongs to. Gson leaves parent null when the JSON has no
     * "parent" field.
     */
    public class Genres extends PaginatedObject<Genre> {
        @SerializedName ("parent")
        public Parent parent;


        public class Parent extends Genre {
            @SerializedName ("level")
            public Integer level;
        }
    }
}
