/*
 * Builds a GET password-reset request that carries a username, an email, both, or neither.
 */
package com.zalnorex.qobuz.web.requests;

import android.content.Context;

import com.zalnorex.qobuz.web.QobuzHttpRequestWrapper;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.WebserviceRequestInterface;
import com.zalnorex.qobuz.web.responses.ResetPasswordResponse;
import com.zalnorex.utils.HttpRequestWrapper;

public class ResetPasswordRequest extends QobuzRequest<ResetPasswordResponse> implements
		WebserviceRequestInterface.User.ResetPassword {

	public ResetPasswordRequest(Context context,
			QobuzRequest.QobuzRequestListener<ResetPasswordResponse> listener, String username, String email) {
		super(context, ResetPasswordResponse.class, listener);
		mHttpRequest = new QobuzHttpRequestWrapper(context, _URL, HttpRequestWrapper.HttpMethod.GET, false);
		
		// A null or empty value is left out rather than sent empty, so passing only an email sends
		// only the email parameter.
		if (username != null && username.length() > 0) {
			mHttpRequest.addParam("username", username);
		}
		if (email != null && email.length() > 0) {
			mHttpRequest.addParam("email", email);
		}
	}

	@Override
	protected String getName() {
		return "userresetPassword";
	}
}
