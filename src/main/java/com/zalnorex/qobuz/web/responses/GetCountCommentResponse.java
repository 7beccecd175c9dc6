/*
 * Holds only the comment count from the "total" key, which is 0 when the key is absent.
 * putInDatabase stores nothing and returns false.
 */
package com.zalnorex.qobuz.web.responses;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zalnorex.qobuz.web.QobuzResponse;
import com.google.gson.annotations.SerializedName;

public class GetCountCommentResponse implements QobuzResponse {

	@SerializedName("total")
	public int total;

	@Override
	public boolean putInDatabase(final Context context) throws RemoteException,
			OperationApplicationException {
		return false;
	}
}
