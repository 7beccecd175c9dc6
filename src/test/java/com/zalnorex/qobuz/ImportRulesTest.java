package com.zalnorex.qobuz;

import static com.zalnorex.qobuz.Devices.files;
import static com.zalnorex.qobuz.Devices.importDir;
import static com.zalnorex.qobuz.Devices.notifications;
import static com.zalnorex.qobuz.Devices.track;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.zalnorex.qobuz.data.entities.Track;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apphost.AndroidHost;

/**
 * Rules imports rest on: a link imports a track the app has not stored yet (fetched first); a
 * lossless import for a subscription without lossless gets the server's MP3, flagged as such.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportRulesTest {

	@Test
	public void linkedTrackImportFallsBackToTheQualityTheServerGives() {
		AndroidHost host = Sessions.signIn("newuser", "newuser1234");
		host.drawer();
		host.tap("Settings");
		host.tap("Import quality");
		host.tap("FLAC lossless");
		host.back();
		assertEquals(null, track(200019));

		host.sendIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("qobuzapp://track?dt=200019")));
		host.waitMs(1000);
		assertEquals(Collections.singletonList("200019_5.wav"), files(importDir()));
		assertEquals(Track.FLAG_DOWNLOADED,
				track(200019).flag & (Track.getImportStateMask() | Track.FLAG_QUALITY_LOSSLESS));
		assertEquals("Import finished / 1 track imported", notifications());
	}
}
