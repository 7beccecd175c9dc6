package com.zalnorex.qobuz.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalnorex.qobuz.LoginActivity;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz.web.requests.LoginRequest;
import com.zalnorex.qobuz2.R;

/**
 * Authenticator of the app's accounts (type "com.zalnorex.qobuz.qobuzuseraccount", one per
 * user, whose user data "userId" holds the user id). Tokens of type
 * "com.zalnorex.qobuz.qobuzauthentication" are the web service's auth tokens. Whenever the user
 * must type credentials, the answer is an Intent for LoginActivity, which returns its result
 * through the AccountAuthenticatorResponse it is given.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {

	private static final String ACCOUNT_TYPE = "com.zalnorex.qobuz.qobuzuseraccount";

	private static final String AUTHTOKEN_TYPE = "com.zalnorex.qobuz.qobuzauthentication";

	private final Context mContext;

	public AccountAuthenticator(Context context) {
		super(context);
		mContext = context;
	}

	/**
	 * The account of the user with this id, or null when there is none on the device.
	 */
	public static Account getQobuzAccount(Context context, long userId) {
		AccountManager accountManager = AccountManager.get(context);
		String id = Long.toString(userId);
		for (Account account : accountManager.getAccountsByType(ACCOUNT_TYPE)) {
			if (id.equals(accountManager.getUserData(account, "userId"))) {
				return account;
			}
		}
		return null;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options) {
		return loginIntentBundle(response, authTokenType, null);
	}

	/**
	 * The stored token if the account has one; else a new one from a login with the stored
	 * password; else the token of the session that the app holds for this user (a Facebook
	 * account has no password), as just after its login; else the login screen.
	 */
	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		AccountManager accountManager = AccountManager.get(mContext);
		String authToken = accountManager.peekAuthToken(account, authTokenType);

		if (TextUtils.isEmpty(authToken)) {
			String password = accountManager.getPassword(account);
			if (password != null) {
				// Runs on the caller's thread, as the framework calls authenticators off the main
				// thread. handleResult stores the session in the preferences like any login.
				LoginRequest request = new LoginRequest(mContext, null, account.name, password);
				if (request.executeBlocking(true)) {
					authToken = request.getResult().authToken;
				} else {
					C4MLog.e("ACCOUNT", "Login with the stored password failed: " + request.getException());
				}
			}
		}

		if (TextUtils.isEmpty(authToken)) {
			QobuzPreferences prefs = QobuzPreferences.getInstance(mContext);
			if (Long.toString(prefs.getCurrentUserId()).equals(accountManager.getUserData(account, "userId"))) {
				authToken = prefs.getAuthToken();
			}
		}

		if (TextUtils.isEmpty(authToken)) {
			return loginIntentBundle(response, authTokenType, account.name);
		}
		Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
		return result;
	}

	/**
	 * The user confirms the credentials by logging in again.
	 */
	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		return loginIntentBundle(response, AUTHTOKEN_TYPE, account.name);
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		return loginIntentBundle(response, authTokenType, account.name);
	}

	/**
	 * The accounts have no optional features: only a request for none is satisfied.
	 */
	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		Bundle result = new Bundle();
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, features == null || features.length == 0);
		return result;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		if (AUTHTOKEN_TYPE.equals(authTokenType)) {
			return mContext.getString(R.string.app_name);
		}
		return null;
	}

	/**
	 * There are no account properties to edit.
	 */
	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	private Bundle loginIntentBundle(AccountAuthenticatorResponse response, String authTokenType, String username) {
		Intent intent = new Intent(mContext, LoginActivity.class);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		intent.putExtra(LoginActivity.EXTRA_AUTHTOKEN_TYPE, authTokenType);
		if (username != null) {
			intent.putExtra(LoginActivity.EXTRA_USERNAME, username);
		}
		Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}
}
