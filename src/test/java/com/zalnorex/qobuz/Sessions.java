package com.zalnorex.qobuz;

import static org.junit.Assert.assertEquals;

import apphost.AndroidHost;

/**
 * Starts the app as a user does, against the replacement server's users.
 */
public final class Sessions {

	public static final String DEMO = "demo";
	public static final String DEMO_PASSWORD = "demo1234";

	private Sessions() {
	}

	/** A first start, signed in on the log-in screen with e-mail (or login) and password. */
	public static AndroidHost signIn(String login, String password) {
		AndroidHost host = AndroidHost.launch();
		host.tap("Sign in with e-mail");
		host.type("#editText_login", login);
		host.type("#editText_password", password);
		host.tap("Sign in");
		host.waitMs(1500);
		if (host.currentActivity() instanceof TutorialActivity) {
			// The first run's tutorial: the user leaves it.
			host.back();
		}
		assertEquals(MainActivity.class, host.currentActivity().getClass());
		return host;
	}

	/** Signed in as the server's user who has purchases, favourites and playlists. */
	public static AndroidHost demo() {
		return signIn(DEMO, DEMO_PASSWORD);
	}
}
