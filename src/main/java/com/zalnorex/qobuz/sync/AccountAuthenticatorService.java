/*
 * Builds one authenticator when the service is created and returns its binder on every bind, so
 * all bound callers share that instance.
 */
package com.zalnorex.qobuz.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the AccountManager the app's AccountAuthenticator.
 */
public class AccountAuthenticatorService extends Service {

	private AccountAuthenticator mAuthenticator;

	@Override
	public void onCreate() {
		super.onCreate();
		// The framework runs onCreate before onBind, so mAuthenticator is set by the time onBind
		// reads it.
		mAuthenticator = new AccountAuthenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mAuthenticator.getIBinder();
	}
}
