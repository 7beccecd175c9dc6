/*
 * Response with no fields of its own, returned after deleting a playlist. putInDatabase touches no
 * local table and returns false.
 */
package com.zalnorex.qobuz.web.responses;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zalnorex.qobuz.web.QobuzResponse;

public class DeletePlaylistResponse implements QobuzResponse {
	@Override
	public boolean putInDatabase(final Context context) throws RemoteException,
			OperationApplicationException {
		return false;
	}
}
