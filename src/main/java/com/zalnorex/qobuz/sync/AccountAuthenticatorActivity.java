package com.zalnorex.qobuz.sync;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Base of an activity that the AccountAuthenticator starts to ask the user for credentials
 * (the framework's AccountAuthenticatorActivity, on a support fragment activity). The
 * AccountAuthenticatorResponse comes in the Intent; when the activity finishes it receives the
 * result set with setAccountAuthenticatorResult, or a cancel when none was set.
 */
public class AccountAuthenticatorActivity extends SherlockFragmentActivity {

	private AccountAuthenticatorResponse mAccountAuthenticatorResponse;

	private Bundle mResultBundle;

	/**
	 * The bundle returned to the authenticator's caller when the activity finishes.
	 */
	public final void setAccountAuthenticatorResult(Bundle result) {
		mResultBundle = result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAccountAuthenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
		if (mAccountAuthenticatorResponse != null) {
			mAccountAuthenticatorResponse.onRequestContinued();
		}
	}

	@Override
	public void finish() {
		if (mAccountAuthenticatorResponse != null) {
			if (mResultBundle != null) {
				mAccountAuthenticatorResponse.onResult(mResultBundle);
			} else {
				mAccountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
			}
			// Answered once only.
			mAccountAuthenticatorResponse = null;
		}
		super.finish();
	}
}
