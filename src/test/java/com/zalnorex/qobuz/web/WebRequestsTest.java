/*
 * Tests the app's request classes directly against the local web server, with no activity on
 * screen. The server is started once and not reset between tests, so the signed-in user kept in
 * QobuzPreferences carries from one login to the next. The tests cover the stored user after a
 * login and the error from a wrong password, search results read in pages, and the signed file URL
 * with the quality the subscription allows.
 */
package com.zalnorex.qobuz.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zalnorex.qobuz.utils.FileFormat;
import com.zalnorex.qobuz.utils.QobuzFile;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz.web.requests.GetFileURLRequest;
import com.zalnorex.qobuz.web.requests.LoginRequest;
import com.zalnorex.qobuz.web.requests.SearchRequest;
import com.zalnorex.qobuz.web.responses.GetFileURLResponse;
import com.zalnorex.qobuz.web.responses.SearchResponse;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The app's own request classes against the replacement web server.
 */
@RunWith(RobolectricTestRunner.class)
public class WebRequestsTest {

	private final Application mApp = RuntimeEnvironment.getApplication();
	private final QobuzPreferences mPrefs = QobuzPreferences.getInstance(mApp);

	@Before
	public void startServer() {
		StubServer.ensureStarted();
	}

	@Test
	public void loginStoresTheUserAndAWrongPasswordComesBackAsTheAppsError() {
		// The login accepts the e-mail address here and the login name later in this file.
		assertTrue(new LoginRequest(mApp, null, "demo@example.com", "demo1234").executeBlocking(true));
		assertEquals("demo", mPrefs.getUserLogin());
		assertEquals(4201, mPrefs.getCurrentUserId());
		assertTrue(mPrefs.isLosslessAllowed());
		String token = mPrefs.getAuthToken();
		assertFalse(token.isEmpty());

		LoginRequest wrong = new LoginRequest(mApp, null, "demo", "demo4321");
		assertFalse(wrong.executeBlocking(true));
		// A failed request keeps the server's HTTP status and message in its exception.
		assertEquals(401, wrong.getException().errorCode);
		assertEquals("Invalid username or password", wrong.getException().getMessage());
		// The signed-in user stays.
		assertEquals(token, mPrefs.getAuthToken());
	}

	@Test
	public void searchIsReadPageByPage() {
		SearchRequest first = new SearchRequest(mApp, null, "e");
		assertTrue(first.executeBlocking(true));
		SearchResponse page = first.getResult();
		// The first page holds 48 tracks; getCurrentSize counts the items read so far, and more
		// remain.
		assertEquals(48, page.tracks.items.length);
		assertEquals(48, page.tracks.getCurrentSize());
		assertFalse(page.tracks.isFinalPage());

		// The offset is the number of items read so far (48); the next page brings the count to
		// 56, which equals the total, so the page is the last one.
		SearchRequest next = new SearchRequest(mApp, null, "e", page.tracks.getCurrentSize());
		assertTrue(next.executeBlocking(true));
		page = next.getResult();
		assertEquals(56, page.tracks.getCurrentSize());
		assertEquals(page.tracks.total, page.tracks.getCurrentSize());
		assertTrue(page.tracks.isFinalPage());
	}

	@Test
	public void signedFileUrlGivesTheTrackInTheQualityTheUserMayHave() throws IOException {
		assertTrue(new LoginRequest(mApp, null, "demo", "demo1234").executeBlocking(true));
		// Asks for track 200001 in FLAC; the other fields stay at zero or null.
		QobuzFile file = new QobuzFile(200001, FileFormat.FLAC.value, "cache", null, 0, 0, 0, 0, 0, 0, 0, 0, null, 0);
		GetFileURLRequest request = new GetFileURLRequest(mApp, null, file, "stream");
		assertTrue(request.executeBlocking(true));
		String url = request.getResult().getUrl();
		// The part after # repeats the track id and format code; it is cut off before the file is
		// fetched.
		assertTrue(url, url.endsWith("#_TEID=200001&_FMT=6"));
		assertEquals(FileFormat.FLAC, file.getNewFormat());
		// The served file is the 45 s track: 8000 one-byte samples a second after a 44-byte header.
		HttpURLConnection audio = (HttpURLConnection) new URL(url.substring(0, url.indexOf('#'))).openConnection();
		DataInputStream in = new DataInputStream(audio.getInputStream());
		byte[] riff = new byte[4];
		in.readFully(riff);
		in.close();
		assertEquals("RIFF", new String(riff, "US-ASCII"));
		// 44 header bytes plus 45 s times 8000 bytes a second makes 360044 bytes.
		assertEquals(44 + 45 * 8000, audio.getContentLength());

		// Without lossless in the subscription, the server falls back to MP3 and says why.
		assertTrue(new LoginRequest(mApp, null, "newuser", "newuser1234").executeBlocking(true));
		// A new file object is needed, because the earlier request set the new format on the old
		// one.
		file = new QobuzFile(200001, FileFormat.FLAC.value, "cache", null, 0, 0, 0, 0, 0, 0, 0, 0, null, 0);
		request = new GetFileURLRequest(mApp, null, file, "stream");
		assertTrue(request.executeBlocking(true));
		assertEquals(FileFormat.MP3, file.getNewFormat());
		GetFileURLResponse.Restriction[] restrictions = request.getResult().restrictions;
		// The first restriction names the missing lossless option as the reason for MP3.
		assertEquals("restriction_lossless_not_included", restrictions[0].code);
	}
}
