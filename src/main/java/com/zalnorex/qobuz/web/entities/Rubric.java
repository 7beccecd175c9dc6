/*
 * Holds a rubric parsed from JSON: id, title, description, update time kept as raw text, and url.
 * The three QobuzResponseItem methods return null, so a rubric yields no row or provider
 * operation.
 */
package com.zalnorex.qobuz.web.entities;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.os.RemoteException;

import com.zalnorex.qobuz.web.QobuzResponseItem;
import com.google.gson.annotations.SerializedName;

public class Rubric implements QobuzResponseItem {
    @SerializedName("id")
    public Long id;
    @SerializedName("title")
    public String title;
    @SerializedName("description")
    public String description;
    @SerializedName("updated_at")
    public String updatedAt;
    @SerializedName("url")
    public String url;

    /**
     * Not bound to a JSON key by annotation, and starts at 0.
     */
    public int totalArticles = 0;

    @Override
    public ContentProviderOperation updateInDatabase() throws RemoteException {
        return null;
    }

    @Override
    public ContentProviderOperation insertInDatabase() throws RemoteException {
        return null;
    }

    @Override
    public ContentValues getContentValues(boolean isUpdate) {
        return null;
    }


}
