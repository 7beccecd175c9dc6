/*
 * Starts a slowed import, then switches offline mode on; the imports must pause and the
 * notification must say so. It then fires the notification's second action, which must be refused
 * with a toast, leaving the imports paused. Last, it checks that adding a favourite is refused
 * while offline.
 */
package com.zalnorex.qobuz;

import static com.zalnorex.qobuz.Devices.audioRate;
import static com.zalnorex.qobuz.Devices.notification;
import static com.zalnorex.qobuz.Devices.notifications;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnorex.qobuz2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import apphost.AndroidHost;

/** Offline mode pauses the imports, keeps them paused and keeps requests off the network. */
@RunWith(RobolectricTestRunner.class)
public class OfflineModeTest {

	@Test
	public void offlineModePausesImportsAndRequests() throws Exception {
		AndroidHost host = Sessions.demo();
		// Slowed so that the import is still running when offline mode is switched on.
		audioRate(2000);
		host.tap("Live at the Lantern");
		host.tap("#button_import");
		assertEquals("Importing MP3 / null", notifications());

		host.drawer();
		host.tap("Settings");
		host.tap("Offline mode");
		host.waitMs(1500);
		assertTrue(host.texts().contains("29 days left before you must go online"));
		assertEquals("Imports paused / null", notifications());

		// Resuming from the notification is refused while offline.
		notification(R.id.notification_import_service).actions[1].actionIntent.send();
		// The wait lets the pending intent reach the app before the latest toast is read.
		host.waitMs(1500);
		assertEquals("Imports are allowed on Wi-Fi only", ShadowToast.getTextOfLatestToast());
		assertEquals("Imports paused / null", notifications());
		audioRate(0);

		// Back from Settings to the album screen, where a track can be long-pressed.
		host.back();
		host.longPress("Paper Crowns (Live)");
		host.tap("Add to favourites");
		assertEquals("Not available in offline mode", ShadowToast.getTextOfLatestToast());
	}
}
