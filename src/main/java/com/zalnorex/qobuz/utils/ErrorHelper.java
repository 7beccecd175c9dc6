package com.zalnorex.qobuz.utils;

import android.content.Context;
import android.widget.Toast;

import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz2.R;
import com.zalnorex.utils.WebServiceErrorException;

/**
 * Tells the user why a web request failed.
 */
public class ErrorHelper {

	/**
	 * Shows the failure of request as a toast.
	 *
	 * @param offlineShownByCaller true when the caller is a screen that shows the offline and
	 *            no-connection states itself (its empty view), so those two errors get no toast.
	 *            False for actions with no screen of their own, such as adding a favorite, where
	 *            the toast is the only feedback.
	 */
	public static void handleHttpError(QobuzRequest<?> request, Context appContext,
			boolean offlineShownByCaller) {
		WebServiceErrorException exception = request.getException();
		String message;
		int duration = Toast.LENGTH_SHORT;

		switch (exception.errorCode) {
		case QobuzRequest.ERROR_CODE_OFFLINE:
		case QobuzRequest.ERROR_CODE_DISCONNECTED:
			if (offlineShownByCaller) {
				return;
			}
			// The request stored the offline mode message.
			message = exception.getLocalizedMessage();
			break;
		// timeout error codes
		case -1010:
		case -1009:
			message = appContext.getString(R.string.login_timeout_error_message);
			break;
		// QobuzRequest has already logged in again and retried, so the stored credentials are
		// refused.
		case 401:
			message = appContext.getString(R.string.login_error_connection_email_pass);
			break;
		// The server's message tells the user to update the app; it stays longer on screen.
		case WebServiceErrorException.ERROR_OBSOLETE_VERSION:
			message = exception.getLocalizedMessage();
			duration = Toast.LENGTH_LONG;
			break;
		default:
			message = exception.getLocalizedMessage();
			break;
		}

		QobuzUtils.showToast(message, appContext, duration);
	}
}
