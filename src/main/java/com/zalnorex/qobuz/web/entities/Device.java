/*
 * Device record holding only an id parsed by Gson. It implements the response item methods but
 * produces no database operations, as each one returns null.
 */
package com.zalnorex.qobuz.web.entities;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.os.RemoteException;

import com.zalnorex.qobuz.web.QobuzResponseItem;
import com.google.gson.annotations.SerializedName;

public class Device implements QobuzResponseItem {

    @SerializedName("id")
    public String id;

    @Override
    public ContentProviderOperation updateInDatabase() throws RemoteException {
        return null;
    }

    @Override
    public ContentProviderOperation insertInDatabase() throws RemoteException {
        return null;
    }

    @Override
    public ContentValues getContentValues(boolean userInsert) {
        return null;
    }

}
