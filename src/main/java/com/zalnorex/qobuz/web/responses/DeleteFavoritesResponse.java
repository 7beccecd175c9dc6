/*
 * Response with no fields of its own, returned after deleting favorites. It only satisfies both
 * response interfaces; putInDatabase writes nothing and returns true.
 */
package com.zalnorex.qobuz.web.responses;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zalnorex.qobuz.web.QobuzResponse;
import com.zalnorex.qobuz.web.WebserviceResponseInterface;

public class DeleteFavoritesResponse implements QobuzResponse, WebserviceResponseInterface.ResponseDeleteFavorite {

	@Override
	public boolean putInDatabase(final Context context) throws RemoteException,
			OperationApplicationException {
		return true;
	}
}
