/*
 * Runs one web-service call as an AsyncTask. doInBackground checks offline state and connectivity,
 * adds common parameters and sends through the HTTP wrapper, then reads notification headers. It
 * parses the JSON with Gson into the response class and hands it to handleResult, which subclasses
 * override. Auto-paginated requests loop over pages by raising an offset, and publish progress so
 * the listener gets onRequestCompleted(false) for each intermediate page and
 * onRequestCompleted(true) at the end. Failures are kept in mException, and a 401 triggers a
 * blocking re-login before the retry. executeBlocking follows the same send-and-parse path on the
 * caller's thread, with one page, no retry and no listener calls; mExecuted turns a second call to
 * either entry point into a no-op.
 */
package com.zalnorex.qobuz.web;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.RemoteException;

import com.zalnorex.qobuz.analytics.Analytics;
import com.zalnorex.qobuz.analytics.IAnalytics;
import com.zalnorex.qobuz.sync.AccountAuthenticator;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz.utils.QobuzState;
import com.zalnorex.qobuz.web.entities.PaginatedObject;
import com.zalnorex.qobuz.web.requests.LoginRequest;
import com.zalnorex.qobuz2.R;
import com.zalnorex.utils.ConnectionUtils;
import com.zalnorex.utils.Utils;
import com.zalnorex.utils.WebServiceErrorException;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.concurrent.Executor;

import org.acra.ACRA;
import org.apache.http.HttpEntity;
import org.json.JSONException;

public abstract class QobuzRequest<ResponseType extends QobuzResponse> extends
		AsyncTask<Void, Void, QobuzResponse> {

	/**
	 * The loop runs while retry <= 1, so failures get at most two attempts. A page that succeeds
	 * leaves through continue, which skips retry++, so paging does not use up attempts. The
	 * counter is not reset between pages, though.
	 */
	private static final int RETRY_LIMIT = 1;


	/**
	 * Static and keyed by notification id, so every request instance shares one entry per id, and
	 * its lastDisplayed time carries over from one request to the next.
	 */
	private static HashMap<String, RequestNotification> mNotifications = new HashMap<String, RequestNotification>();

	/**
	 * Set in doInBackground when offline mode is on, so listeners can tell it apart from a missing
	 * network (ERROR_CODE_DISCONNECTED) and from the generic -1.
	 */
	public final static int ERROR_CODE_OFFLINE = 999548;

	public final static int ERROR_CODE_DISCONNECTED = 289438;


	/**
	 * Set by both execute() and executeBlocking(), even when the run fails, so a failed instance
	 * cannot be resent and a new one is needed.
	 */
	private boolean mExecuted = false;

	/**
	 * Stays true unless handleResult runs and returns true. It stays true after
	 * executeBlocking(false) and after the offline path.
	 */
	private boolean mEmpty = true;

	protected final Context mContext;

	private final Class<ResponseType> mResponseClass;

	/**
	 * Not assigned in this class. Subclasses must set it before either execute path, because
	 * setCommonParameters and sendRequest use it without a null check.
	 */
	protected QobuzHttpRequestWrapper mHttpRequest;

	/**
	 * Cleared after the final callback or on cancel, so each terminal callback reaches the
	 * listener at most once.
	 */
	private QobuzRequestListener<ResponseType> mListener;

	/**
	 * Null means success. doInBackground clears it at the start of each attempt, and onPostExecute
	 * reads it to choose between completed and failed.
	 */
	protected WebServiceErrorException mException;

	private ResponseType mResult;


	protected QobuzRequest(Context context,
			Class<ResponseType> responseClass,
			QobuzRequestListener<ResponseType> listener) {
		if (listener != null) {
			mListener = listener;
		} else {
			mListener = null;
		}
		mContext = context;
		mResponseClass = responseClass;
	}


	/**
	 * Uses the shared executor from Utils on Honeycomb and later when one is available, and
	 * otherwise plain AsyncTask.execute. Returns this so the call can be chained.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public QobuzRequest<ResponseType> execute() {
		if (!mExecuted) {
			Executor executor = Utils.getAsyncTaskExecutor();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
					&& executor != null) {
				if (executor != null) {
					executeOnExecutor(executor, (Void) null);
				}
			} else {
				execute((Void) null);
			}
			mExecuted = true;
		}
		return this;
	}

	/**
	 * Runs on the calling thread with no offline check, no retry, no offset parameter, no header
	 * check and no listener callbacks. Returns true only when no exception was recorded.
	 */
	public boolean executeBlocking(boolean handleResult) {
		HttpEntity result;
		boolean noError = false;
		if (!mExecuted) {
			try {
				setCommonParameters();
				C4MLog.d("WEB", "Send blocking "
						+ this.getClass().getName());
				result = mHttpRequest.sendRequest(getName(), true, isSigned());
				C4MLog.d("WEB", "Result for request "
						+ this.getClass().getName() + " : " + result);
				ResponseType responseObject = parseResult(result);
				// With handleResult false, the parsed object is still stored in mResult, but
				// mEmpty stays true.
				if (handleResult) {
					mEmpty = !handleResult(responseObject);
				}
				mResult = responseObject;

			} catch (JSONException e) {
				e.printStackTrace();
				ACRA.getErrorReporter().handleException(e);
				mException = new WebServiceErrorException(-1);
			} catch (WebServiceErrorException e) {
				mException = e;
				Analytics.getInstance(mContext).sendEvent(
						IAnalytics.Category.ERRORS, IAnalytics.Action.HTTP_,
						e.errorCode, this.getName(), null);

				// Puts a synthetic frame naming the concrete request class in front of the trace,
				// so the printed trace shows which request failed. The same pattern repeats in the
				// other catch blocks.
				StackTraceElement[] stack = e.getStackTrace();

				StackTraceElement elem = new StackTraceElement("QobuzWarning",
						this.getClass().toString(), null, -1);

				StackTraceElement[] newStack = new StackTraceElement[stack.length + 1];
				newStack[0] = elem;
				System.arraycopy(stack, 0, newStack, 1, stack.length);

				WebServiceErrorException cloneException = new WebServiceErrorException(
						e.errorCode);
				cloneException.setStackTrace(newStack);
				cloneException.printStackTrace();
			} catch (Exception e) {
				StackTraceElement[] stack = e.getStackTrace();

				StackTraceElement elem = new StackTraceElement("QobuzWarning",
						this.getClass().toString(), null, -1);

				StackTraceElement[] newStack = new StackTraceElement[stack.length + 1];
				newStack[0] = elem;
				System.arraycopy(stack, 0, newStack, 1, stack.length);

				e.setStackTrace(newStack);

				e.printStackTrace();
				mException = new WebServiceErrorException(-1);
			}
			// Set after both success and failure, so a later call returns false without sending.
			mExecuted = true;
			noError = mException == null;
		}
		return noError;

	}

	public WebServiceErrorException getException() {
		return mException;
	}

	public ResponseType getResult() {
		return mResult;
	}

	/**
	 * Returns the last page's parsed object, or null when offline, disconnected or failed.
	 * onPostExecute relies on that null or on mException to report failure.
	 */
	@Override
	protected ResponseType doInBackground(Void... params) {
		boolean isOfflineMode = false;

		isOfflineMode = QobuzState.getInstance().isOffline(mContext);
		final boolean isConnected = ConnectionUtils.isOnline(mContext, false);

		ResponseType rawResponse = null;

		// The network is used only when offline mode is off and a connection is present. Otherwise
		// the else branch fabricates an error.
		if (!isOfflineMode && isConnected) {

			HttpEntity result;
			int retry = 0;
			int offset = 0;
			// Called once, outside the loop, so the limit parameter is added before the first page
			// only.
			setCommonParameters();

			while (retry <= RETRY_LIMIT && !isCancelled()) {
				try {
					// The offset is re-added on every pass. With a page limit of 50, the offsets
					// go 0, 50, 100 until a page reports isFinalPage.
					if (isAutoPaginated()) {
						mHttpRequest.addParam("offset",
								Integer.toString(offset));
					}

					// Clears the previous attempt's error, so a retry that succeeds ends with
					// mException null.
					mException = null;

					C4MLog.d("WEB", "Send "
							+ this.getClass().getName() + "(page offset "
							+ offset + ")");

					result = mHttpRequest.sendRequest(getName(), false,
							isSigned());

					// Runs before parsing, so a notification header is still handled even if the
					// body then fails to parse.
					checkHeaders();

					ResponseType responseObject = parseResult(result);
					// Called for every page, so subclasses see and accumulate each page and not
					// just the last.
					mEmpty = !handleResult(responseObject);
					if (isAutoPaginated()) {
						final PaginatedObject<?> page = getPage(responseObject);
						if (page != null && !page.isFinalPage()) {
							offset += page.limit;
							// publishProgress leads to onProgressUpdate on the UI thread, which
							// calls notifyCompleted(false) and keeps the listener for later pages.
							publishProgress();
							C4MLog.d("WEB",
									"Loop to next page " + getName());
							continue;
						}
					}

					// Only the final page (or the only page) becomes the task result.
					rawResponse = responseObject;
					break;

				} catch (WebServiceErrorException e) {
					C4MLog.e("WEB",
							"Webservice error " + e.errorCode, e);
					mException = e;

					// For any request other than login, reads the stored account password, logs in
					// again synchronously and saves the new auth token to the account. The code
					// then falls through to analytics and retry++, so the original request is
					// tried once more.
					if (e.errorCode == 401
							&& !(this instanceof LoginRequest)) {
						C4MLog.e("WEB",
								"Authentication error, try to re log in");
						final QobuzPreferences prefs = QobuzPreferences
								.getInstance(mContext);
						Account account = AccountAuthenticator.getQobuzAccount(
								mContext, prefs.getCurrentUserId());
						String password = AccountManager.get(mContext)
								.getPassword(account);
						new LoginRequest(mContext, null, account.name,
								password).executeBlocking(true);

						AccountManager.get(mContext).setAuthToken(account,
								"com.zalnorex.qobuz.qobuzauthentication",
								prefs.getAuthToken());
					}

					else if (e.errorCode == -1009
							|| e.errorCode == -1010) {
						break;
					}
					Analytics.getInstance(mContext).sendEvent(
							IAnalytics.Category.ERRORS, IAnalytics.Action.HTTP_,
							e.errorCode, this.getName(), null);

				} catch (JSONException e) {
					// A parse error is reported to ACRA, turned into code -1 with the parser's
					// message, and retried like any other failure.
					StackTraceElement[] stack = e.getStackTrace();

					StackTraceElement elem = new StackTraceElement(
							"QobuzWarning", this.getClass().toString(), null,
							-1);

					StackTraceElement[] newStack = new StackTraceElement[stack.length + 1];
					newStack[0] = elem;
					System.arraycopy(stack, 0, newStack, 1, stack.length);

					e.setStackTrace(newStack);

					ACRA.getErrorReporter().handleException(e);

					e.printStackTrace();
					mException = new WebServiceErrorException(-1, e.getMessage());
				} catch (Exception e) {
					StackTraceElement[] stack = e.getStackTrace();

					StackTraceElement elem = new StackTraceElement(
							"QobuzWarning", this.getClass().toString(), null,
							-1);

					StackTraceElement[] newStack = new StackTraceElement[stack.length + 1];
					newStack[0] = elem;
					System.arraycopy(stack, 0, newStack, 1, stack.length);

					e.setStackTrace(newStack);

					e.printStackTrace();
					ACRA.getErrorReporter().handleException(e);
					mException = new WebServiceErrorException(-1, e.getMessage());
				}
				retry++;
			}

		} else {
			// Offline mode is checked first, so it wins when the device is also disconnected.
			int errorCode = -1;
			if (isOfflineMode) {
				errorCode = ERROR_CODE_OFFLINE;
			} else if (!isConnected) {
				errorCode = ERROR_CODE_DISCONNECTED;
			}

			mException = new WebServiceErrorException(errorCode,
					mContext.getString(R.string.error_default_offline_mode_error),
					true);

			try {
				// Subclasses get handleResult(null) on this path, so overrides must accept a null
				// response. Their checked exceptions are only printed.
				handleResult(null);
			} catch (RemoteException e) {
				StackTraceElement[] stack = e.getStackTrace();

				StackTraceElement elem = new StackTraceElement(
						"QobuzWarning : " + this.getName(), this.getClass()
								.toString(), null, -1);

				StackTraceElement[] newStack = new StackTraceElement[stack.length + 1];
				newStack[0] = elem;
				System.arraycopy(stack, 0, newStack, 1, stack.length);

				e.setStackTrace(newStack);

				e.printStackTrace();
			} catch (JSONException e) {
				StackTraceElement[] stack = e.getStackTrace();

				StackTraceElement elem = new StackTraceElement(
						"QobuzWarning : " + this.getName(), this.getClass()
								.toString(), null, -1);

				StackTraceElement[] newStack = new StackTraceElement[stack.length + 1];
				newStack[0] = elem;
				System.arraycopy(stack, 0, newStack, 1, stack.length);

				e.setStackTrace(newStack);

				e.printStackTrace();
			} catch (OperationApplicationException e) {
				StackTraceElement[] stack = e.getStackTrace();

				StackTraceElement elem = new StackTraceElement(
						"QobuzWarning : " + this.getName(), this.getClass()
								.toString(), null, -1);

				StackTraceElement[] newStack = new StackTraceElement[stack.length + 1];
				newStack[0] = elem;
				System.arraycopy(stack, 0, newStack, 1, stack.length);

				e.setStackTrace(newStack);

				e.printStackTrace();
			}
		}
		return rawResponse;
	}

	/**
	 * Acts only when the response carries X-Notification-Id. If the lifetime header is then
	 * missing or not numeric, parseInt throws, and in doInBackground the generic catch treats that
	 * as a failed attempt.
	 */
	public void checkHeaders() {
		String notifID = mHttpRequest
				.getResponseHeaderValue("X-Notification-Id");
		RequestNotification notif;
		if (notifID != null) {
			int notifLifetime = Integer.parseInt(mHttpRequest
					.getResponseHeaderValue("X-Notification-Lifetime"));
			String notifContent = mHttpRequest
					.getResponseHeaderValue("X-Notification-Content");
			String notifType = mHttpRequest
					.getResponseHeaderValue("X-Notification-Type");
			// Reuses an existing entry so that its lastDisplayed time survives a header update.
			notif = mNotifications.get(notifID);
			if (notif == null) {
				notif = new RequestNotification(notifID);
				mNotifications.put(notifID, notif);
			}
			notif.life = notifLifetime;
			notif.type = notifType;
			notif.content = notifContent;

			C4MLog.d("NOTIF",
					"Got a notification", "type=" + notifType, "life="
							+ notifLifetime, "content=" + notifContent);

			// lastDisplayed is updated only when the listener reports it showed the notification.
			// A declined notification is offered again on the next response that carries it.
			if (notif.isDisplayable() && mListener != null
					&& mListener.onRequestNotification(this, notif)) {

				notif.lastDisplayed = System.currentTimeMillis();
			}
		}
	}


	/**
	 * Passed to sendRequest on both paths. Subclasses return true for calls that need signing.
	 */
	protected boolean isSigned() {
		return false;
	}

	/**
	 * Overrides that add parameters must call super, or auto-paginated requests lose the limit
	 * parameter.
	 */
	protected void setCommonParameters() {
		if (isAutoPaginated()) {
			mHttpRequest.addParam("limit", Integer.toString(getPageLimit()));
		}
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		if (!isCancelled()) {
			notifyCompleted(false);
		}
	}

	/**
	 * Success needs both a non-null result and no recorded exception. A failure from the last
	 * retry still leaves mException set.
	 */
	@Override
	protected void onPostExecute(QobuzResponse result) {
		if (!isCancelled()) {
			mResult = (ResponseType) result;
			if (result != null && mException == null) {
				notifyCompleted(true);
			} else {
				notifyFailed();
			}
		}
	}

	/**
	 * Dropping the listener makes the later notify methods do nothing, and closing the client
	 * aborts the connection in progress.
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
		C4MLog.e("WEB",
				"Request " + getName() + " has been cancelled");

		mListener = null;

		if (mHttpRequest != null) {
			mHttpRequest.closeHttpClient();
		}
	}

	/**
	 * Reads the whole entity, logs it, parses it with a Gson that has the subclass deserializers,
	 * and caches the re-serialized object. A null entity is parsed from the cached string instead.
	 * The stream and the HTTP client are closed in every case.
	 */
	private ResponseType parseResult(HttpEntity aResultEntity)
			throws IllegalStateException, IOException {
		BufferedReader bReader;
		ResponseType object;
		GsonBuilder gSonBuilder = new GsonBuilder();

		registerCustomDeserializers(gSonBuilder);

		InputStream is = null;
		try {
		if (aResultEntity != null) {
			is = aResultEntity.getContent();
			bReader = new BufferedReader(new InputStreamReader(is));

			// The whole response is read into a string, which is logged and then parsed by Gson.

			StringBuilder total = new StringBuilder();
			String line;
			C4MLog.d("WEB", "response string for request "
					+ getName() + " : ");
			while ((line = bReader.readLine()) != null) {
				total.append(line);
			}

			// Log the raw response in chunks of 1000 characters
			boolean test = true;
			// For a 2500-character body, the chunks are 0–1000, 1000–2000 and 2000–2500. An empty
			// body logs a single empty chunk.
			int deb = 0, fin = 1000;

			while (test == true) {
				fin = deb + 1000;
				if (fin >= total.length()) {
					fin = total.length();
					test = false;
				}

				C4MLog.d("WEB_REQ", total.substring(deb, fin));
				deb = fin;
			}

			object = gSonBuilder.create().fromJson(total.toString(), mResponseClass);

			// The cache holds the object serialized again, not the raw text, so JSON fields the
			// response class does not declare are dropped from it.
			String jsonResponse = gSonBuilder.create().toJson(object);
			C4MLog.d("WEB", "response for request "
					+ getName() + " : " + jsonResponse);
			mHttpRequest.setCache(jsonResponse);

		} else {
			String cache = mHttpRequest.getCache();
			object = gSonBuilder.create().fromJson(cache, mResponseClass);
		}
		} finally {
			// The nested finally closes the HTTP client even when closing the stream throws.
			try {
				if (is != null) {
					is.close();
				}
			} finally {
				mHttpRequest.closeHttpClient();
			}
		}

		return object;
	}

	/**
	 * Hook for subclasses to register type adapters before each parse. The default adds none.
	 */
	protected void registerCustomDeserializers(GsonBuilder aBuilder) {
	}

	/**
	 * Fires at most once, then drops the listener.
	 */
	private void notifyFailed() {
		if (mListener != null) {
			if (!isCancelled()) {
				if (mListener != null) {
					mListener.onRequestFailed(this);
					mListener = null;
				}
			}
		}
	}

	/**
	 * isLast false keeps the listener for further pages, and isLast true drops it after the call.
	 */
	private void notifyCompleted(boolean isLast) {
		if (mListener != null) {
			if (!isCancelled()) {
				if (mListener != null) {
					mListener.onRequestCompleted(this, isLast);
					if (isLast) {
						mListener = null;
					}
				}
			}
		}
	}

	/**
	 * Default stores the object and reports it as non-empty. Overrides return false to mark an
	 * empty result, which sets mEmpty.
	 */
	protected boolean handleResult(ResponseType responseObject)
			throws JSONException, RemoteException, OperationApplicationException {
		mResult = responseObject;
		return true;
	}

	/**
	 * Default null makes the auto-pagination loop stop after the first page.
	 */
	protected PaginatedObject<?> getPage(ResponseType object)
			throws JSONException {
		return null;
	}

	protected boolean isAutoPaginated() {
		return false;
	}

	/**
	 * Sent as the limit parameter of auto-paginated requests.
	 */
	protected int getPageLimit() {
		return 50;
	}

	public boolean isResultEmpty() {
		return mEmpty;
	}

	/**
	 * Closes the HTTP client if one was set. Call it when the request is abandoned without cancel.
	 */
	public void release() {
		if (mHttpRequest != null) {
			mHttpRequest.closeHttpClient();
		}
	}

	/**
	 * Used in logs and analytics and as the name passed to sendRequest.
	 */
	protected abstract String getName();

	/**
	 * life is in seconds, while lastDisplayed is in milliseconds and starts at 0, so a new
	 * notification can be shown at once.
	 */
	public static class RequestNotification {
		public String id;
		public String type;
		public String content;
		public int life;
		public long lastDisplayed;

		public RequestNotification(String id) {
			this.id = id;
			this.life = life;
		}

		/**
		 * With life 60, the notification is shown again only once 60,000 ms have passed since
		 * lastDisplayed.
		 */
		public boolean isDisplayable() {
			return (System.currentTimeMillis() - lastDisplayed >= life * 1000L);
		}

	}

	public static interface QobuzRequestListener<T extends QobuzResponse> {
		public void onRequestCompleted(QobuzRequest<T> request, boolean isLast);

		public void onRequestFailed(QobuzRequest<T> request);

		/**
		 * Returns true when the notification was shown, which records the display time.
		 */
		public boolean onRequestNotification(QobuzRequest<T> request,
				RequestNotification notif);

	}
}
