/*
 * Drives the app's account flows end to end under Robolectric and checks what they leave behind in
 * AccountManager, QobuzPreferences, the album provider and the latest toast. Each test starts
 * after a debug reset request to the server. It then either launches the app fresh with
 * AndroidHost.launch or starts from the demo session given by Sessions.demo. From there it taps
 * and types by visible text or by "#id" and asserts on the activity shown. The waitMs pauses give
 * the app's background work time to finish before the checks run. demoAccount and albums read back
 * the stored account and album ids for those checks.
 */
package com.zalnorex.qobuz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz2.R;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import apphost.AndroidHost;
import apphost.HostEnvironment;

/**
 * The account jobs: splash and log-in state, log-in by e-mail or nickname and through Facebook,
 * sign-up, password reset, silent re-login and the tutorial.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * These strings must match the types the app stores its account and token under; otherwise
	 * getAccountsByType finds nothing and demoAccount fails.
	 */
	private static final String ACCOUNT_TYPE = "com.zalnorex.qobuz.qobuzuseraccount";
	private static final String TOKEN_TYPE = "com.zalnorex.qobuz.qobuzauthentication";

	/**
	 * The test reads AccountManager, preferences and the content resolver through the same
	 * application the app runs in, so it sees what the app wrote.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();

	@Before
	public void resetServer() throws IOException {
		// Runs before every test, so server-side changes made through debug requests, such as
		// expired tokens, don't carry into the next test.
		Sessions.post("/debug/reset");
	}

	// ////////////////////////////// splash and log-in state //////////////////////////////

	@Test
	public void nextStartRestoresTheSessionAndFetchesPurchasesAndFavourites() {
		AndroidHost host = Sessions.demo();
		// Deleting every stored album before the restart means any album found afterwards was
		// fetched by this start, not left over from setting up the session.
		mApp.getContentResolver().delete(QobuzContent.Album.CONTENT_URI, null, null);

		host.restart();
		assertEquals(MainActivity.class, host.currentActivity().getClass());
		// The token in preferences must equal the one AccountManager holds for the demo account,
		// which shows the session came back from the stored account.
		assertEquals(AccountManager.get(mApp).peekAuthToken(demoAccount(), TOKEN_TYPE),
				QobuzPreferences.getInstance(mApp).getAuthToken());
		// albums returns ids sorted, so the expected lists are in id order; each flag argument
		// selects a different set of albums.
		assertEquals(Arrays.asList("ac0001", "vf0005"), albums(4));
		assertEquals(Arrays.asList("mc0001", "vf0003"), albums(16));
	}

	@Test
	public void missingStorageIsShownAndClosesTheApp() {
		// With external storage reported as unmounted, launching shows the storage error popup,
		// and its OK button ends the app with no activity left.
		HostEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		AndroidHost host = AndroidHost.launch();
		assertTrue(host.texts().contains(mApp.getString(R.string.sdcard_error_popup_message)));

		host.tap("OK");
		assertNull(host.currentActivity());
	}

	@Test
	public void leavingTheLogInScreenClosesTheApp() {
		AndroidHost host = AndroidHost.launch();
		// Back on the log-in screen, the first screen of a fresh launch, must leave no current
		// activity.
		host.back();
		assertNull(host.currentActivity());
	}

	@Test
	public void expiredSessionInOfflineModeAsksToLogInAgain() {
		AndroidHost host = Sessions.demo();
		QobuzPreferences prefs = QobuzPreferences.getInstance(mApp);
		// An expiration one second in the past together with offline mode makes the restart ask
		// for a new log-in. Its OK must log in again, turn offline mode off and set an expiration
		// in the future.
		prefs.setExpirationDate(System.currentTimeMillis() - 1000);
		prefs.setOfflineMode(true);

		host.restart();
		assertTrue(host.texts().containsAll(Arrays.asList(
				"Votre session a expir\u00e9, vous devez vous connecter pour la renouveler", "Quitter", "OK")));
		host.tap("OK");
		host.waitMs(1500);
		assertEquals(MainActivity.class, host.currentActivity().getClass());
		assertFalse(prefs.isOfflineMode());
		assertTrue(prefs.getExpirationDate() > System.currentTimeMillis());
	}

	// ////////////////////////////// log-in by e-mail or nickname //////////////////////////////

	@Test
	public void logInByEmailStoresTheAccountWithItsToken() {
		AndroidHost host = AndroidHost.launch();
		host.tap("Sign in with e-mail");
		host.type("#editText_login", "demo@example.com");
		host.tap("Sign in");
		// Only the login was typed, so the first Sign in must be refused with the all-fields
		// toast.
		assertEquals(mApp.getString(R.string.all_fields_must_be_fill), ShadowToast.getTextOfLatestToast());

		host.type("#editText_password", Sessions.DEMO_PASSWORD);
		host.tap("Sign in");
		host.waitMs(1500);
		AccountManager accounts = AccountManager.get(mApp);
		Account account = demoAccount();
		// A log-in by e-mail stores the password on the account and the server's user id as the
		// "userId" user data. It also turns on automatic sync for the provider authority.
		assertEquals(Sessions.DEMO_PASSWORD, accounts.getPassword(account));
		assertEquals("4201", accounts.getUserData(account, "userId"));
		assertEquals(QobuzPreferences.getInstance(mApp).getAuthToken(), accounts.peekAuthToken(account, TOKEN_TYPE));
		assertTrue(ContentResolver.getSyncAutomatically(account, "com.zalnorex.qobuz.provider.QobuzProvider"));
	}

	// ////////////////////////////// log-in through Facebook //////////////////////////////

	@Test
	public void facebookLogInSignsInAsTheLinkedUser() {
		AndroidHost host = AndroidHost.launch();
		// The finally block clears the property even if the tap throws, so the empty id reaches
		// only the first tap and never the second tap or later tests.
		System.setProperty("facebook.id", "");
		try {
			host.tap("Sign in with Facebook");
		} finally {
			System.clearProperty("facebook.id");
		}
		// The user cancelled: back on the log-in screen, nothing said.
		assertEquals(LoginActivity.class, host.currentActivity().getClass());
		assertNull(ShadowToast.getLatestToast());
		assertTrue(host.texts().contains("Sign in with Facebook"));

		host.tap("Sign in with Facebook");
		host.waitMs(1500);
		host.back();
		assertEquals(MainActivity.class, host.currentActivity().getClass());
		// A social log-in leaves no password on the account and stores only the linked user id in
		// preferences.
		assertNull(AccountManager.get(mApp).getPassword(demoAccount()));
		assertEquals(Long.valueOf(100001), QobuzPreferences.getInstance(mApp).getFacebookUserID());
	}

	// ////////////////////////////// sign-up //////////////////////////////

	@Test
	public void signUpOpensTheRegistrationPage() {
		AndroidHost host = AndroidHost.launch();
		host.tap("Create an account");

		WebViewActivity page = (WebViewActivity) host.currentActivity();
		WebView webView = (WebView) page.findViewById(R.id.webview);
		// The registration page opens in WebViewActivity with a fixed user agent and JavaScript
		// turned on, and the progress container is still visible right after the tap.
		assertEquals("http://www.qobuz.com/authentification", shadowOf(webView).getLastLoadedUrl());
		assertEquals("QobuzMobile", webView.getSettings().getUserAgentString());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertEquals(View.VISIBLE, page.findViewById(R.id.progress_container).getVisibility());
	}

	// ////////////////////////////// password reset //////////////////////////////

	@Test
	public void passwordResetForAnUnknownThenAKnownUser() {
		AndroidHost host = AndroidHost.launch();
		host.tap("Sign in with e-mail");
		host.tap("Forgot your password?");
		host.tap("Send");
		// Send with an empty field gives a toast. An unknown name gives a dialog that OK closes. A
		// known name gives the confirmation, and the Send button is no longer on screen.
		assertEquals(mApp.getString(R.string.reset_password_empty_field), ShadowToast.getTextOfLatestToast());

		host.type("#editText_reset_username", "nobody");
		host.tap("Send");
		assertTrue(host.texts().contains(mApp.getString(R.string.reset_password_no_user)));
		host.tap("OK");

		host.type("#editText_reset_username", Sessions.DEMO);
		host.tap("Send");
		assertTrue(host.texts().contains(mApp.getString(R.string.reset_password_dialog_message)));
		assertFalse(host.texts().contains("Send"));
	}

	// ////////////////////////////// silent re-login //////////////////////////////

	@Test
	public void staleTokenIsRenewedUnseen() throws IOException {
		AndroidHost host = Sessions.demo();
		String staleToken = QobuzPreferences.getInstance(mApp).getAuthToken();
		// After this debug request, opening Magazine must still show its articles with no toast.
		// The renewed token must differ from the stale one and be saved in both preferences and
		// AccountManager.
		Sessions.post("/debug/expireTokens");

		host.drawer();
		host.tap("Magazine");
		assertNotNull(host.find("The Velvet Foxes announce a tour"));
		assertNull(ShadowToast.getLatestToast());
		String token = QobuzPreferences.getInstance(mApp).getAuthToken();
		assertNotEquals(staleToken, token);
		assertEquals(token, AccountManager.get(mApp).peekAuthToken(demoAccount(), TOKEN_TYPE));
	}

	// ////////////////////////////// the tutorial //////////////////////////////

	@Test
	public void tutorialIsShownOnceAndPagedToItsEnd() {
		AndroidHost host = AndroidHost.launch();
		host.tap("Sign in with e-mail");
		host.type("#editText_login", Sessions.DEMO);
		host.type("#editText_password", Sessions.DEMO_PASSWORD);
		host.tap("Sign in");
		host.waitMs(1500);

		ViewPager pager = (ViewPager) host.currentActivity().findViewById(R.id.pagerTutorial);
		// The pager has three pages and the finish button is absent on the first one, so two
		// swipes to the left are needed before it can be tapped.
		assertEquals(3, pager.getAdapter().getCount());
		assertNull(host.find("#button_finish"));
		host.swipe("left", "#pagerTutorial");
		host.swipe("left", "#pagerTutorial");
		host.tap("#button_finish");
		assertEquals(MainActivity.class, host.currentActivity().getClass());
		// The test checks that the "isFirst" flag is false after the tutorial, and after the
		// restart it expects MainActivity, so the tutorial is not shown again.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("isFirst", true));

		host.restart();
		assertEquals(MainActivity.class, host.currentActivity().getClass());
	}

	// ////////////////////////////// helpers //////////////////////////////

	private Account demoAccount() {
		Account[] accounts = AccountManager.get(mApp).getAccountsByType(ACCOUNT_TYPE);
		// Fails unless exactly one account of the type exists and it belongs to the demo user, so
		// callers can use the result directly.
		assertEquals(1, accounts.length);
		assertEquals(Sessions.DEMO, accounts[0].name);
		return accounts[0];
	}

	/** Ids of the stored albums with this flag, sorted. */
	private java.util.List<String> albums(int flag) {
		java.util.List<String> ids = new java.util.ArrayList<String>();
		// Selects the ids whose FLAGS column shares any bit with flag, sorted by id. The flag is
		// passed as a string argument to a bitwise AND. For example, flag 4 matches FLAGS 4, 5 or
		// 12 but not 8.
		Cursor cursor = mApp.getContentResolver().query(QobuzContent.Album.CONTENT_URI,
				new String[] { QobuzContent.Album.Columns.ID.getName() },
				"(" + QobuzContent.Album.Columns.FLAGS.getName() + " & ?) != 0", new String[] { Integer.toString(flag) },
				QobuzContent.Album.Columns.ID.getName());
		while (cursor.moveToNext()) {
			ids.add(cursor.getString(0));
		}
		// The cursor is closed once every id has been read.
		cursor.close();
		return ids;
	}
}
