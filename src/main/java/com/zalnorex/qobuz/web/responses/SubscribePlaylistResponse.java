/*
 * Response to a playlist subscribe call. It carries no data, so putInDatabase writes nothing and
 * reports false.
 */
package com.zalnorex.qobuz.web.responses;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zalnorex.qobuz.web.QobuzResponse;

public class SubscribePlaylistResponse implements QobuzResponse {

	@Override
	public boolean putInDatabase(Context ctx) throws RemoteException, OperationApplicationException {
        // nothing to put in db
        return false;
	}

}
