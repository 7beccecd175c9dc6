package com.zalnorex.qobuz;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;

import com.zalnorex.qobuz2.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import apphost.AndroidHost;
import stubserver.StubServer;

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

	/** A POST to the replacement server (started first if need be), which must answer 200. */
	public static void post(String path) throws IOException {
		StubServer.ensureStarted();
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + StubServer.DEFAULT_PORT + path)
				.openConnection();
		connection.setRequestMethod("POST");
		assertEquals(200, connection.getResponseCode());
		connection.disconnect();
	}

	/** The fragment in the main screen's stack container: the screen opened last. */
	public static Fragment screen(AndroidHost host) {
		return ((MainActivity) host.currentActivity()).getSupportFragmentManager()
				.findFragmentById(R.id.fragment_container_stack);
	}

	/** The texts the current screen shows (not the menu nor the player bar). */
	public static List<String> shown(AndroidHost host) {
		List<String> texts = new ArrayList<String>();
		AndroidHost.collectTexts(screen(host).getView(), texts);
		return texts;
	}
}
