/*
 * Imports an album while the device is not on Wi-Fi and follows the import through its
 * notification. The setting is changed first so that imports wait for Wi-Fi. The notification's
 * content intent opens the imports in progress, and its second action pauses the import. Joining
 * Wi-Fi leaves a paused import paused; the Resume action then lets all six files finish, and the
 * notification reports the result.
 */
package com.zalnorex.qobuz;

import static com.zalnorex.qobuz.Devices.awaitFiles;
import static com.zalnorex.qobuz.Devices.files;
import static com.zalnorex.qobuz.Devices.importDir;
import static com.zalnorex.qobuz.Devices.network;
import static com.zalnorex.qobuz.Devices.notification;
import static com.zalnorex.qobuz.Devices.notifications;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.net.ConnectivityManager;

import com.zalnorex.qobuz2.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apphost.AndroidHost;

/**
 * Imports follow the Wi-Fi-only setting, the network and the notification's buttons; the
 * notification opens the current imports.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportControlTest {

	@Test
	public void importsWaitForWifiAndFollowTheNotification() throws Exception {
		AndroidHost host = Sessions.demo();
		host.drawer();
		host.tap("Settings");
		// The test then expects the import to wait on mobile data, so this tap leaves importing
		// over mobile data switched off.
		host.tap("Import over mobile data");
		host.back();
		// On mobile data: the import waits.
		host.tap("Live at the Lantern");
		host.tap("#button_import");
		host.waitMs(1000);
		// notifications() prints "title / text"; "null" means the notification has no text.
		assertEquals("Importing MP3 / null", notifications());
		// The first track has only begun, as a .part file that does not grow while the import
		// waits.
		assertEquals(Collections.singletonList("200017_5.part"), files(importDir()));

		Notification importing = notification(R.id.notification_import_service);
		// Sending the notification's saved intent to the host opens the list of imports in
		// progress.
		host.sendIntent(shadowOf(importing.contentIntent).getSavedIntent());
		assertTrue(host.texts().containsAll(Arrays.asList("Imports in progress", "0/6", "6 tracks waiting")));
		assertEquals(Arrays.asList("Cancel", "Pause"), Arrays.asList(importing.actions[0].title.toString(),
				importing.actions[1].title.toString()));
		// The second action is Pause; send() fires its pending intent.
		importing.actions[1].actionIntent.send();
		host.waitMs(1500);
		assertEquals("Imports paused / null", notifications());

		// On Wi-Fi the paused import stays paused until the user resumes it.
		network(ConnectivityManager.TYPE_WIFI);
		host.waitMs(1000);
		// The file list is unchanged on Wi-Fi while the import is paused.
		assertEquals(Collections.singletonList("200017_5.part"), files(importDir()));
		Notification paused = notification(R.id.notification_import_service);
		assertEquals("Resume", paused.actions[1].title.toString());
		paused.actions[1].actionIntent.send();
		List<String> album = Arrays.asList("200017_5.wav", "200018_5.wav", "200019_5.wav", "200020_5.wav",
				"200021_5.wav", "200022_5.wav");
		// awaitFiles polls for at most 15 s until all six .wav files are present.
		assertEquals(album, awaitFiles(host, importDir(), album));
		assertEquals("Import finished / 6 tracks imported", notifications());
	}
}
