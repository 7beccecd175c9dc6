/*
 * Implemented by parsed web-service responses so they can write themselves to the database through
 * a Context.
 */
package com.zalnorex.qobuz.web;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;


public interface QobuzResponse {

	boolean putInDatabase(Context context) throws RemoteException, OperationApplicationException;

}
