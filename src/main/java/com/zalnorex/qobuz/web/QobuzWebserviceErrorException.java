/*
 * Treats errorMessage as a JSON error body. getMessage returns its message field, returns "no
 * message" when the text is null or empty, and returns the raw text when it is not valid JSON or
 * has no message field, after reporting that parse failure to ACRA.
 */
package com.zalnorex.qobuz.web;

import com.zalnorex.utils.WebServiceErrorException;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;

public class QobuzWebserviceErrorException extends WebServiceErrorException
		implements WebserviceResponseInterface.Error {
	private static final long serialVersionUID = 5572622055924119973L;

	public QobuzWebserviceErrorException(int errorCode, String errorMessage) {
		super(errorCode, errorMessage, true);
	}

	@Override
	public String getMessage() {
		String message;
		try {
			// For a body {"message":"x"}, the result is x.
			message = (errorMessage != null && errorMessage.length() > 0) ? new JSONObject(
					errorMessage).getString("message") : "no message";
		} catch (JSONException e) {
			ACRA.getErrorReporter().handleException(e);
			e.printStackTrace();
			message = errorMessage;
		}

		return message;
	}

}
