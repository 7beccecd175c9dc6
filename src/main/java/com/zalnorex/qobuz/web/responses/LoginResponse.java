/*
 * Carries the login result parsed from JSON: the user auth token, the user and device entities,
 * and the delay from "expires_in" as a long. putInDatabase writes nothing and always returns
 * false, so none of these values reach the database here.
 */
package com.zalnorex.qobuz.web.responses;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zalnorex.qobuz.web.QobuzResponse;
import com.zalnorex.qobuz.web.entities.Device;
import com.zalnorex.qobuz.web.entities.User;
import com.google.gson.annotations.SerializedName;

public class LoginResponse implements QobuzResponse {

	@SerializedName ("user_auth_token")
	public String authToken;

	@SerializedName ("user")
	public User user;

	@SerializedName ("device")
	public Device device;

	@SerializedName ("expires_in")
	public long expirationDelay;


	@Override
	public boolean putInDatabase(Context ctx) throws RemoteException, OperationApplicationException {
		return false;
	}
}
