/*
 * Shows a splash screen while it checks storage, fetches an auth token through the Android
 * AccountManager, starts background purchase and favorites syncs, and may log in before it opens
 * MainActivity. onCreate calls init, which queues a one-second timer message and asks for the
 * token. The AccountManager then calls run on the main thread. run and the login callbacks post a
 * second STOPSPLASH message, and the handler moves on only after it has seen two of them, so the
 * screen stays up until both the timer and the account or login path have reported.
 */
package com.zalnorex.qobuz;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz.utils.QobuzState;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.requests.GetUserFavoritesRequest;
import com.zalnorex.qobuz.web.requests.GetUserPurchasesRequest;
import com.zalnorex.qobuz.web.requests.LoginRequest;
import com.zalnorex.qobuz.web.responses.LoginResponse;
import com.zalnorex.qobuz2.R;
import com.zalnorex.utils.ConnectionUtils;
import com.zalnorex.utils.Utils;

import java.io.IOException;
import java.util.Date;

import org.acra.ACRA;

public class SplashActivity extends Activity implements AccountManagerCallback<Bundle>{
	
	// Splash screen timer
	private static final long SPLASHTIME = 1000; 
	/**
	 * Holds the handle returned by getAuthTokenByFeatures, so run can recognise its own future by
	 * identity.
	 */
	private Object mAccountFuture;
	
	private static final int STOPSPLASH = 0;
	/**
	 * The first STOPSPLASH message sets this flag, and the second one sees it set and leaves. For
	 * example, if login completes after 400 ms, its message only sets the flag and the timer
	 * message at 1000 ms opens MainActivity; in the reverse order the login message opens it.
	 */
	private boolean readyToStop = false;
	/**
	 * Cleared in onPause, so once the splash has been paused at least once, for instance behind an
	 * account screen, run skips the network login and goes straight to the sync branch.
	 */
	private boolean needsLogin = true;

	//time passed for splash screen
	private transient Handler splashHandler = new Handler() {
		/*
		 * handlemessage() defines the operations to perform when the Handler receives a new Message to process.
		 */
		@Override
		public void handleMessage(Message msg) {
			// Check for results.
			if (msg.what == STOPSPLASH) {
				if(readyToStop) {
					// removeMessages(0) clears any queued STOPSPLASH, since its what value is 0,
					// before the activity finishes.
					Intent intent2 = new Intent(SplashActivity.this, MainActivity.class);
					SplashActivity.this.startActivity(intent2);
					//remove messages pending in queue.
					splashHandler.removeMessages(0);
					splashHandler = null;
					
					finish();
				} else {
					readyToStop = true;
				}
			}

			super.handleMessage(msg);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splashscreen);
		
		// The timer starts only when the storage check succeeds; otherwise the error dialog ends
		// the activity when it is dismissed and no message is queued.
		if(init()){
			Message msg = new Message();
			msg.what = STOPSPLASH;
			splashHandler.sendMessageDelayed(msg, SPLASHTIME);
		}
	}
	
	private boolean init(){
		boolean sdOk = Utils.hasStorage(true);
		
		if(!sdOk) {
			AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.error_popup_title).setMessage(R.string.sdcard_error_popup_message).setPositiveButton(android.R.string.ok, null).create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
			dialog.show();
			return false;
		}else{
			Log.e("[DEBUG]", "SplashActivity init");
			AccountManager am = AccountManager.get(getApplicationContext());
			// Passing this activity lets the AccountManager show its own account screens when they
			// are needed. The result comes back through run on the Handler created here, which
			// belongs to the main thread because init runs from onCreate.
			mAccountFuture = am.getAuthTokenByFeatures("com.zalnorex.qobuz.qobuzuseraccount", "com.zalnorex.qobuz.qobuzauthentication", null, this, null, null,
					this, new Handler());
			
			return true;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		needsLogin = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void run(AccountManagerFuture<Bundle> future) {
		Log.e("[DEBUG]", "SplashActivity run");
		// Ignores callbacks for any other future.
		if (future == mAccountFuture) {
			if(future.isDone()){
				try {
					String authToken = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
					
					final QobuzPreferences pref = QobuzPreferences.getInstance(getApplicationContext());
					pref.setAuthToken(authToken);
					
					Log.e("[DEBUG]", "startActivity(new Intent(getApplicationContext(), MainActivity.class))");
					
					// requestSync always returns true, so the later else-if branch runs whenever
					// the login condition is false.
					boolean sync = requestSync();
					final boolean offlineMode = QobuzState.getInstance().isOffline(getApplicationContext());
					final Date expired = new Date(pref.getExpirationDate());
					C4MLog.d("LOGIN", "Expiration date : " + expired.toString());
					C4MLog.d("LOGIN", "Today : " + new Date());
					
					C4MLog.d("LOGIN", "offline mode : "+offlineMode);
					// When the session has expired in offline mode, the user can quit. Only when a
					// connection exists can they also press OK, which turns offline mode off and
					// forces a login whose failure is shown rather than ignored. No STOPSPLASH is
					// sent here, so the splash waits on that forced login.
					if(expired.compareTo(new Date()) < 0 && offlineMode){
						AlertDialog.Builder expiredDialog = new AlertDialog.Builder(this);
						expiredDialog.setMessage("Votre session a expir\u00e9, vous devez vous connecter pour la renouveler");
						expiredDialog.setNegativeButton("Quitter", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
						
						if(ConnectionUtils.isOnline(getApplicationContext())){
							expiredDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									pref.setOfflineMode(false);
									executeLoginRequest(true);
								}
							});
						}
						
						expiredDialog.show();
						
					}else {
						// When online and not in offline mode, this logs in and lets the login
						// callback post the second STOPSPLASH; otherwise it posts the message now.
						if(needsLogin && !offlineMode && ConnectionUtils.isOnline(getApplicationContext())){
							executeLoginRequest(false);
						}else if(sync) {
							Message msg = new Message();
							msg.what = STOPSPLASH;
							splashHandler.sendMessage(msg);
						}
					}
				} catch (OperationCanceledException e1) {
					// Any account failure or cancellation ends the splash without opening
					// MainActivity; authenticator and I/O errors are also sent to ACRA.
					Log.e("[DEBUG]", "SplashActivity OperationCanceledException");
					e1.printStackTrace();
					finish();
				} catch (AuthenticatorException e1) {
					Log.e("[DEBUG]", "SplashActivity AuthenticatorException");
					ACRA.getErrorReporter().handleException(e1);
					e1.printStackTrace();
					finish();
				} catch (IOException e1) {
					Log.e("[DEBUG]", "SplashActivity IOException");
					ACRA.getErrorReporter().handleException(e1);
					e1.printStackTrace();
					finish();
				}
			}
		}	
	}
	
	/**
	 * With force true, a failed login shows the error and closes the splash. Without it, a failure
	 * is tolerated and the splash continues as it would after a success. Both non-forced outcomes,
	 * and a forced success, post STOPSPLASH.
	 */
	public void executeLoginRequest(final boolean force){
		new LoginRequest(getApplicationContext(), new QobuzRequest.QobuzRequestListener<LoginResponse>() {
			
			@Override
			public void onRequestFailed(QobuzRequest<LoginResponse> request) {
				
				//if forced by user, show dialog 
				if(force){
					AlertDialog dialog = new AlertDialog.Builder(SplashActivity.this)
					.setTitle(R.string.error_popup_title)
					.setMessage(request.getException().getLocalizedMessage())
					.setPositiveButton(android.R.string.ok, null)
					.setCancelable(false).create();
		
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							finish();
						}
					});
		
					dialog.show();
				}else {
					Message msg = new Message();
					msg.what = STOPSPLASH;
					splashHandler.sendMessage(msg);
				}
			}

			@Override
			public void onRequestCompleted(QobuzRequest<LoginResponse> request,
					boolean cached) {
				Message msg = new Message();
				msg.what = STOPSPLASH;
				splashHandler.sendMessage(msg);
			}
			@Override
			public boolean onRequestNotification(
					QobuzRequest<LoginResponse> request,
					QobuzRequest.RequestNotification notification) {
				return false;
			}
		}).execute();
	}
	
	/**
	 * Starts the purchases and favorites requests for the stored user id without waiting for them,
	 * so their results never delay the splash.
	 */
	private boolean requestSync(){
		long userId = QobuzPreferences.getInstance(getApplicationContext()).getCurrentUserId();
		
		new GetUserPurchasesRequest(getApplicationContext(),
				null,
				false).execute();
		new GetUserFavoritesRequest(getApplicationContext(),
				null, userId).execute();
		
		return true;
	}
}
