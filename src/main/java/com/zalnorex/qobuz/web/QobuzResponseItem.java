/*
 * Implemented by response items so they can produce ContentValues and ContentProviderOperations
 * for inserting or updating their rows.
 */
package com.zalnorex.qobuz.web;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.os.RemoteException;

public interface QobuzResponseItem {

	public ContentValues getContentValues(boolean includeNonDbItems);
	
	public ContentProviderOperation insertInDatabase() throws RemoteException;

	public ContentProviderOperation updateInDatabase() throws RemoteException;
}
