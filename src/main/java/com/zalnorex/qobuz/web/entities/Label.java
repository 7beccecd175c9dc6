/*
 * Record label parsed by Gson and written to the label table of the QobuzContent provider. An
 * update addresses the row by the id appended to the URI, and an insert uses the table URI.
 * getContentValues writes the same columns in both modes, so isUpdate changes nothing here.
 */
package com.zalnorex.qobuz.web.entities;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.os.RemoteException;

import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.web.QobuzResponseItem;
import com.google.gson.annotations.SerializedName;

public class Label implements QobuzResponseItem {
    @SerializedName("id")
    public long id;

    @SerializedName("name")
    public String name;

    /**
     * Boxed so that a missing supplier can be told apart from 0; a null value is stored as -1.
     */
    @SerializedName("supplier_id")
    public Long supplierId;

    @Override
    public ContentProviderOperation updateInDatabase() throws RemoteException {
        ContentProviderOperation op = null;
        ContentValues cv = getContentValues(true);

        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContentUris
                .withAppendedId(QobuzContent.Label.CONTENT_URI, this.id));
        builder.withValues(cv);
        op = builder.build();

        return op;
    }

    @Override
    public ContentProviderOperation insertInDatabase() throws RemoteException {
        ContentProviderOperation op = null;
        ContentValues cv = getContentValues(false);
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(QobuzContent.Label.CONTENT_URI);
        builder.withValues(cv);
        op = builder.build();

        return op;
    }

    public ContentValues getContentValues(boolean isUpdate) {
        ContentValues values = new ContentValues();

        // Id and name are always written, so an update with a null name clears the stored name.
        values.put(QobuzContent.Label.Columns.ID.getName(), id);
        values.put(QobuzContent.Label.Columns.NAME.getName(), name);
        if (supplierId != null) {
            values.put(QobuzContent.Label.Columns.SUPPLIER_ID.getName(), supplierId);
        } else {
            values.put(QobuzContent.Label.Columns.SUPPLIER_ID.getName(), -1);
        }

        return values;
    }
}
