/*
 * Answers getAuthTokenByFeatures by binding the app's declared authenticator service and calling
 * it on background threads; a Future collects its response, stores any returned token for a known
 * account, and posts the callback once, on the given handler or else the main looper.
 */
package apphost;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host part of the account manager that Robolectric leaves out: getAuthTokenByFeatures goes to
 * the authenticator that the app's manifest declares (the service with the action
 * android.accounts.AccountAuthenticator), as Android's account manager service does. With no
 * account the authenticator's addAccount runs, then (as Android's AccountManager does) its
 * getAuthToken for the account added; else its getAuthToken at once. An intent it answers with is
 * started from the calling activity, and the result it finally reports is handed to the callback.
 * Accounts, passwords and tokens stay in Robolectric's own store.
 */
@Implements(AccountManager.class)
public class HostAccountManager extends ShadowAccountManager {

	@Implementation
	protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String accountType, String authTokenType,
			String[] features, Activity activity, Bundle addAccountOptions, Bundle getAuthTokenOptions,
			AccountManagerCallback<Bundle> callback, Handler handler) {
		final Bundle tokenOptions = getAuthTokenOptions == null ? new Bundle() : getAuthTokenOptions;
		final Future future = new Future(callback, handler, activity, authTokenType, bindAuthenticator(), tokenOptions);
		final Account[] accounts = getAccountsByType(accountType);
		final String type = accountType;
		final String tokenType = authTokenType;
		final String[] required = features;
		final Bundle addOptions = addAccountOptions == null ? new Bundle() : addAccountOptions;
		// Unlike Android, which picks among accounts having the required features and shows a
		// chooser when several match, this stub takes the first account of the type and never
		// checks the features, which only reach addAccount.
		if (accounts.length > 0) {
			future.getToken(accounts[0]);
			return future;
		}
		future.mAdding = true;
		// Android calls authenticators off the caller's thread.
		new Thread("account-manager") {
			@Override
			public void run() {
				try {
					future.mAuthenticator.addAccount(future.mResponse, type, tokenType, required, addOptions);
				} catch (RemoteException e) {
					future.fail(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, e.toString());
				}
			}
		}.start();
		return future;
	}

	private static IAccountAuthenticator bindAuthenticator() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
		Intent intent = new Intent("android.accounts.AccountAuthenticator").setPackage(app.getPackageName());
		List<ResolveInfo> services = app.getPackageManager().queryIntentServices(intent, 0);
		if (services.isEmpty()) {
			throw new IllegalStateException("the manifest declares no account authenticator");
		}
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(
					services.get(0).serviceInfo.name);
			Service service = Robolectric.buildService(serviceClass, intent).create().get();
			return IAccountAuthenticator.Stub.asInterface(service.onBind(intent));
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The answer of one request: set by the authenticator's response, read by the callback.
	 */
	private class Future implements AccountManagerFuture<Bundle> {
		private final AccountManagerCallback<Bundle> mCallback;
		private final Handler mHandler;
		private final Activity mActivity;
		private final String mAuthTokenType;
		private final IAccountAuthenticator mAuthenticator;
		private final Bundle mTokenOptions;
		/** The authenticator is adding the account; its token is asked for next. */
		private volatile boolean mAdding;
		private Bundle mResult;
		private Exception mError;
		private boolean mDone;
		private boolean mCancelled;

		final IAccountAuthenticatorResponse mResponse = new IAccountAuthenticatorResponse.Stub() {
			@Override
			public void onResult(Bundle result) {
				final Intent intent = result == null ? null : (Intent) result.getParcelable(AccountManager.KEY_INTENT);
				if (intent != null && mActivity != null) {
					// The screen the authenticator asks for answers through the response it carries.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mActivity.startActivity(intent);
						}
					});
				} else if (mAdding && result != null) {
					mAdding = false;
					String name = result.getString(AccountManager.KEY_ACCOUNT_NAME);
					String type = result.getString(AccountManager.KEY_ACCOUNT_TYPE);
					if (name == null || name.isEmpty() || type == null || type.isEmpty()) {
						fail(AccountManager.ERROR_CODE_INVALID_RESPONSE, "account not in result");
					} else {
						getToken(new Account(name, type));
					}
				} else {
					keepToken(result);
					finish(result, null);
				}
			}

			@Override
			public void onRequestContinued() {
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				fail(errorCode, errorMessage);
			}
		};

		Future(AccountManagerCallback<Bundle> callback, Handler handler, Activity activity, String authTokenType,
				IAccountAuthenticator authenticator, Bundle tokenOptions) {
			mCallback = callback;
			mAuthTokenType = authTokenType;
			mAuthenticator = authenticator;
			mTokenOptions = tokenOptions;
			mHandler = handler == null ? new Handler(Looper.getMainLooper()) : handler;
			mActivity = activity;
		}

		/** The account's token: the one kept for it, else the authenticator's answer (off the caller's thread). */
		void getToken(final Account account) {
			String kept = peekAuthToken(account, mAuthTokenType);
			if (kept != null) {
				Bundle result = new Bundle();
				result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
				result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
				result.putString(AccountManager.KEY_AUTHTOKEN, kept);
				finish(result, null);
				return;
			}
			new Thread("account-manager") {
				@Override
				public void run() {
					try {
						mAuthenticator.getAuthToken(mResponse, account, mAuthTokenType, mTokenOptions);
					} catch (RemoteException e) {
						fail(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, e.toString());
					}
				}
			}.start();
		}

		void fail(int errorCode, String message) {
			Exception error;
			if (errorCode == AccountManager.ERROR_CODE_CANCELED) {
				error = new OperationCanceledException(message);
			} else if (errorCode == AccountManager.ERROR_CODE_NETWORK_ERROR) {
				error = new IOException(message);
			} else {
				error = new AuthenticatorException(message);
			}
			finish(null, error);
		}

		/**
		 * Android keeps the token that an authenticator hands out for an account it has.
		 */
		private void keepToken(Bundle result) {
			if (result != null && result.containsKey(AccountManager.KEY_AUTHTOKEN)
					&& result.containsKey(AccountManager.KEY_ACCOUNT_NAME)) {
				Account account = new Account(result.getString(AccountManager.KEY_ACCOUNT_NAME),
						result.getString(AccountManager.KEY_ACCOUNT_TYPE));
				for (Account known : getAccountsByType(account.type)) {
					if (known.equals(account)) {
						setAuthToken(account, mAuthTokenType, result.getString(AccountManager.KEY_AUTHTOKEN));
					}
				}
			}
		}

		private synchronized void finish(Bundle result, Exception error) {
			if (mDone) {
				return;
			}
			mResult = result;
			mError = error;
			mDone = true;
			if (mCallback != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mCallback.run(Future.this);
					}
				});
			}
		}

		@Override
		public synchronized boolean cancel(boolean mayInterruptIfRunning) {
			if (mDone) {
				return false;
			}
			mCancelled = true;
			finish(null, new OperationCanceledException());
			return true;
		}

		@Override
		public synchronized boolean isCancelled() {
			return mCancelled;
		}

		@Override
		public synchronized boolean isDone() {
			return mDone;
		}

		@Override
		public synchronized Bundle getResult()
				throws OperationCanceledException, IOException, AuthenticatorException {
			// Android's getResult blocks until the request completes; this stub never waits, so
			// calling it before the result arrives throws.
			if (!mDone) {
				throw new IllegalStateException("the host answers through the callback only");
			}
			if (mError instanceof OperationCanceledException) {
				throw (OperationCanceledException) mError;
			} else if (mError instanceof IOException) {
				throw (IOException) mError;
			} else if (mError instanceof AuthenticatorException) {
				throw (AuthenticatorException) mError;
			}
			return mResult;
		}

		@Override
		public Bundle getResult(long timeout, TimeUnit unit)
				throws OperationCanceledException, IOException, AuthenticatorException {
			// The timeout is ignored, unlike Android, which waits up to that long before giving
			// up.
			return getResult();
		}
	}
}
