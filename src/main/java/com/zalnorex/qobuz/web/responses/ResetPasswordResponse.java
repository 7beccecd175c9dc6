/*
 * Holds the public status string from the JSON field "status". putInDatabase stores nothing and
 * always returns false.
 */
package com.zalnorex.qobuz.web.responses;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zalnorex.qobuz.web.QobuzResponse;
import com.google.gson.annotations.SerializedName;

public class ResetPasswordResponse implements QobuzResponse {

	@SerializedName ("status")
	public String status;


	@Override
	public boolean putInDatabase(Context ctx) throws RemoteException, OperationApplicationException {
		return false;
	}
}
