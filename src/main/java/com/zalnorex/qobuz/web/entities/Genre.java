/*
 * Genre parsed by Gson and written to the genre table of the QobuzContent provider. Updates
 * address the row by the id appended to the URI, and inserts use the table URI. Both rely on
 * getContentValues, whose isUpdate flag adds the FILTERED and FLAGS defaults only for inserts.
 */
package com.zalnorex.qobuz.web.entities;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.os.RemoteException;

import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.web.QobuzResponseItem;
import com.google.gson.annotations.SerializedName;

public class Genre implements QobuzResponseItem {
    @SerializedName("id")
    public long id;

    @SerializedName("name")
    public String name;

    /**
     * Genre ancestry read by Album, which stores path[0] as its master genre; this class does not
     * store the path.
     */
    @SerializedName("path")
    public Long[] path;

    /**
     * Not filled from JSON; it stays -1 unless a caller sets it before the values are built.
     */
    public int position = -1;

    @Override
    public ContentProviderOperation updateInDatabase() throws RemoteException {
        ContentProviderOperation op = null;
        ContentValues cv = getContentValues(true);

        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContentUris
                .withAppendedId(QobuzContent.Genre.CONTENT_URI, this.id));
        builder.withValues(cv);
        op = builder.build();

        return op;
    }

    @Override
    public ContentProviderOperation insertInDatabase() throws RemoteException {
        ContentProviderOperation op = null;
        ContentValues cv = getContentValues(false);
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(QobuzContent.Genre.CONTENT_URI);
        builder.withValues(cv);
        op = builder.build();

        return op;
    }

    public ContentValues getContentValues(boolean isUpdate) {
        ContentValues values = new ContentValues();

        values.put(QobuzContent.Genre.Columns.ID.getName(), this.id);
        values.put(QobuzContent.Genre.Columns.NAME.getName(), this.name);
        // Only positive positions are stored as given. Example: position 3 stores 3, while 0 or
        // the default -1 store -1.
        if (position > 0) {
            values.put(QobuzContent.Genre.Columns.POSITION.getName(), position);
        } else {
            values.put(QobuzContent.Genre.Columns.POSITION.getName(), -1);
        }
        if (path != null) {
            int length = path.length;
        }

        // Inserts start with FILTERED and FLAGS at 0; updates leave these columns unchanged.
        if (!isUpdate) {
            values.put(QobuzContent.Genre.Columns.FILTERED.getName(), 0);
            values.put(QobuzContent.Genre.Columns.FLAGS.getName(), 0);
        }

        return values;
    }
}
