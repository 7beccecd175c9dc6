/*
 * Comment on an item, parsed by Gson together with its author. It is only read and never stored,
 * since its database methods return null or false. getPublishDate converts the creation timestamp
 * from seconds to a Date.
 */
package com.zalnorex.qobuz.web.entities;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zalnorex.qobuz.web.QobuzResponse;
import com.zalnorex.qobuz.web.QobuzResponseItem;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Comment implements QobuzResponseItem, QobuzResponse {

    @SerializedName("created_at")
    public Long createdAt;
    @SerializedName("id")
    public Long id;
    @SerializedName("content")
    public String content;
    @SerializedName("flag")
    public String flag;
    /**
     * Primitive int, so a response without user_rating leaves the value at 0.
     */
    @SerializedName("user_rating")
    public int rating;
    @SerializedName("author")
    public Author author;

    /**
     * Non-static inner class, so each Author instance belongs to an enclosing Comment;
     * commentsCount is parsed as a String.
     */
    public class Author {
        @SerializedName("name")
        public String name;
        @SerializedName("avatar")
        public String avatar;
        @SerializedName("id")
        public Long id;
        @SerializedName("comments_count")
        public String commentsCount;
    }

    @Override
    public ContentProviderOperation updateInDatabase() throws RemoteException {
        return null;
    }

    @Override
    public ContentProviderOperation insertInDatabase() throws RemoteException {
        return null;
    }

    @Override
    public boolean putInDatabase(Context context) throws RemoteException,
            OperationApplicationException {
        return false;
    }

    public Date getPublishDate() {
        // Seconds times 1000 gives milliseconds, computed in long after unboxing; a null createdAt
        // gives null.
        return (createdAt != null ? new Date(createdAt * 1000) : null);
    }

    @Override
    public ContentValues getContentValues(boolean isUpdate) {
        return null;
    }
}
