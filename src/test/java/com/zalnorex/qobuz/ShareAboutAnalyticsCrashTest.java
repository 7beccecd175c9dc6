/*
 * Tests that drive the app through AndroidHost and check what it leaves behind: the Facebook story
 * and analytics hits in Robolectric's captured log, the settings screen's texts and the addresses
 * its pages load in the web view, and crash reports that reach the local web server. Before each
 * test the server is reset, so reports from earlier tests are gone. The helper logs filters
 * captured messages by tag and text. The helper page opens a page and comes back to settings. The
 * helper server reads one of the server's debug endpoints as a JSON object.
 */
package com.zalnorex.qobuz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalnorex.qobuz.analytics.Analytics;
import com.zalnorex.qobuz2.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import apphost.AndroidHost;

/**
 * Sharing, the about pages, analytics and crash reports.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareAboutAnalyticsCrashTest {

	private final Application mApp = RuntimeEnvironment.getApplication();

	@Before
	public void resetServer() throws IOException {
		// Clears what earlier tests left on the server, so the crash report looked for below can
		// only come from this test.
		Sessions.post("/debug/reset");
	}

	@Test
	public void albumSharedOnFacebookPostsItsStory() {
		AndroidHost host = Sessions.demo();
		host.tap("Live at the Lantern");
		host.tap("#button_share");
		host.tap("Facebook");

		// Exactly one story is expected, so one tap on Facebook must post once.
		List<String> stories = logs("Facebook", "Story posted");
		assertEquals(1, stories.size());
		String story = stories.get(0);
		assertTrue(story, story.startsWith("Story posted by 100001:"));
		assertTrue(story, story.contains(" name=Live at the Lantern"));
		assertTrue(story, story.contains(" link=http://www.musicstore.example/#!/album/vf0005"));
		assertTrue(story, story.contains(" message=Listen to Live at the Lantern by The Velvet Foxes: "
				+ "http://www.musicstore.example/#!/album/vf0005"));
	}

	@Test
	public void aboutShowsTheAccountAndVersionsAndOpensEachPage() {
		AndroidHost host = Sessions.demo();
		host.drawer();
		host.tap("Settings");
		assertTrue(host.texts().contains("demo"));
		assertTrue(host.texts().contains("Lossless streaming on all your devices"));
		// find scrolls the settings list until this row is on screen, so the version texts under
		// it count for texts(), which keeps seen views only.
		host.find("Library version");
		assertTrue(host.texts().contains("1.0 (1)"));
		assertTrue(host.texts().contains("1.0-standin"));

		host.tap("Recommend the application");
		// No app here handles the send intent, so AndroidHost records the intent as an event, and
		// screen() prints it and clears it.
		String shown = host.screen();
		assertTrue(shown, shown.contains("no app on this device handles android.intent.action.SEND (message/rfc822)"
				+ " android.intent.extra.SUBJECT=Try this music app android.intent.extra.TEXT=Hello,"));
		// Each page() call goes back to settings afterwards, so the four titles are tapped from
		// the same screen one after another.
		assertEquals("file:///android_res/raw/thanks.html", page(host, "Thanks"));
		assertEquals("file:///android_res/raw/cgu.html", page(host, "Terms of use"));
		assertEquals("http://www.musicstore.example/store-router/help/contact", page(host, "Contact us"));
		assertEquals("https://twitter.com/musicstore", page(host, "Follow us on Twitter"));
	}

	@Test
	public void screensReportViewsAndEventsUnlessAnalyticsIsOff() {
		// Analytics is off before the session starts, so opening the demo's first screen must log
		// no hit.
		Analytics.getInstance(mApp).setEnabled(false);
		AndroidHost host = Sessions.demo();
		// The comparison is with an empty list rather than a size, so a failure prints the stray
		// hits.
		assertEquals(new ArrayList<String>(), logs("Analytics", " send"));

		Analytics.getInstance(mApp).setEnabled(true);
		host.tap("Live at the Lantern");
		// The log holds every message since the test began; none was logged while analytics was
		// off, so index 0 is the first hit after it was turned on: the event for opening the
		// album, then the album's view.
		List<String> hits = logs("Analytics", " send");
		assertTrue(hits.toString(), hits.get(0).endsWith(" sendEvent discover open_album new-releases null"));
		assertTrue(hits.toString(), hits.get(1).endsWith(" sendView album/vf0005"));
	}

	@Test
	public void failedSignInIsReportedToTheServer() throws IOException {
		AndroidHost host = AndroidHost.launch();
		host.tap("Sign in with e-mail");
		host.type("#editText_login", Sessions.DEMO);
		host.type("#editText_password", "demo4321");
		host.tap("Sign in");

		JsonObject report = null;
		// The report is sent in the background, so this polls up to 20 times at 500 ms, 10 s of
		// device time in all, and stops once a matching report is found.
		for (int i = 0; i < 20 && report == null; i++) {
			host.waitMs(500);
			// Each poll fetches the whole report list again; if several reports match, the last
			// match in the list is kept.
			for (JsonElement e : server("GET", "/debug/reports").getAsJsonArray("crash_reports")) {
				if (e.getAsJsonObject().get("stack_trace").getAsString().contains("Invalid username or password")) {
					report = e.getAsJsonObject();
				}
			}
		}
		assertEquals(mApp.getPackageName(), report.get("package_name").getAsString());
		// The raw body must contain a REPORT_ID line with the same id as the parsed report_id
		// field.
		assertTrue(report.get("raw").getAsString().contains("REPORT_ID=" + report.get("report_id").getAsString()));
	}

	/** The app's pages open in its web view: the address it loads. */
	private static String page(AndroidHost host, String title) {
		host.tap(title);
		// Fails early if the title opened anything other than the app's web view.
		assertEquals(WebViewActivity.class, host.currentActivity().getClass());
		// Robolectric's WebView shadow keeps the last address passed to loadUrl; nothing is
		// fetched.
		String url = shadowOf((WebView) host.currentActivity().findViewById(R.id.webview)).getLastLoadedUrl();
		host.back();
		return url;
	}

	/** The messages of this log tag that contain this text. */
	private static List<String> logs(String tag, String text) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			// Matching is by substring, so " send" catches both sendEvent and sendView lines.
			if (item.msg.contains(text)) {
				messages.add(item.msg);
			}
		}
		return messages;
	}

	private static JsonObject server(String method, String path) throws IOException {
		// The app's web server listens on localhost port 8089.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8089" + path).openConnection();
		connection.setRequestMethod(method);
		// getInputStream throws IOException on an error status; the body is read as UTF-8 and must
		// be a JSON object at the top.
		return JsonParser.parseReader(new InputStreamReader(connection.getInputStream(), "UTF-8")).getAsJsonObject();
	}
}
