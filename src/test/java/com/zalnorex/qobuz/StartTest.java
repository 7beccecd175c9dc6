/*
 * Tests the first run of a new user. A sign-in leads through the tutorial to the main screen. A
 * restart in the same process then goes straight to the main screen. A wrong password shows the
 * app's error toast, stays on the login screen and adds no account.
 */
package com.zalnorex.qobuz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Application;

import com.zalnorex.qobuz2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import apphost.AndroidHost;

/**
 * The start: splash, log-in and the main screen, as a new user meets them.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * The account type the app stores its user under with AccountManager; counting its accounts
	 * shows whether a sign-in was kept.
	 */
	private static final String ACCOUNT_TYPE = "com.zalnorex.qobuz.qobuzuseraccount";

	@Test
	public void firstStartLogsInAndTheNextGoesStraightToTheMainScreen() {
		AndroidHost host = AndroidHost.launch();
		assertEquals(LoginActivity.class, host.currentActivity().getClass());

		host.tap("Sign in with e-mail");
		host.type("#editText_login", Sessions.DEMO);
		host.type("#editText_password", Sessions.DEMO_PASSWORD);
		host.tap("Sign in");
		// 1.5 s of device time lets the login request finish and the next activity start.
		host.waitMs(1500);
		// The first run's tutorial comes first.
		assertEquals(TutorialActivity.class, host.currentActivity().getClass());
		host.back();
		assertEquals(MainActivity.class, host.currentActivity().getClass());
		assertTrue(host.texts().contains("Live at the Lantern"));

		// restart destroys every activity and starts the launcher activity again; landing on
		// MainActivity shows the sign-in survived.
		host.restart();
		assertEquals(MainActivity.class, host.currentActivity().getClass());
		assertTrue(host.texts().contains("Live at the Lantern"));
	}

	@Test
	public void wrongPasswordIsShownToTheUser() {
		Application app = RuntimeEnvironment.getApplication();
		AndroidHost host = AndroidHost.launch();
		host.tap("Sign in with e-mail");
		host.type("#editText_login", Sessions.DEMO);
		host.type("#editText_password", "demo4321");
		host.tap("Sign in");

		// The expected message comes from the app's own string resource, so the check follows the
		// resource's text.
		assertEquals(app.getString(R.string.login_error_connection_email_pass), ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class, host.currentActivity().getClass());
		// Zero accounts of this type means the failed login left nothing behind.
		assertEquals(0, AccountManager.get(app).getAccountsByType(ACCOUNT_TYPE).length);
	}
}
