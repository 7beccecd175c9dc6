package com.zalnorex.qobuz;

import static com.zalnorex.qobuz.Devices.audioRate;
import static com.zalnorex.qobuz.Devices.files;
import static com.zalnorex.qobuz.Devices.importDir;
import static com.zalnorex.qobuz.Devices.notifications;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnorex.qobuz.global.QobuzLib;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apphost.AndroidHost;

/** When the native library finds the volume full, the user is warned and the imports stop. */
@RunWith(RobolectricTestRunner.class)
public class LowStorageTest {

	private static final String WARNING = "There is not enough free space: pending imports will be cancelled.";

	@Test
	public void fullVolumeWarnsThenCancelsImports() throws Exception {
		AndroidHost host = Sessions.demo();
		audioRate(2000);
		host.tap("Live at the Lantern");
		host.tap("#button_import");
		assertEquals("Importing MP3 / null", notifications());

		// What the native library calls when a download finds too little room.
		QobuzLib.jni_onVolumeFull("import");
		host.settle();
		assertEquals(PreferencesActivity.class, host.currentActivity().getClass());
		assertTrue(host.texts().contains(WARNING));
		host.back();
		assertTrue(host.texts().contains(WARNING));

		host.tap("OK");
		audioRate(0);
		assertEquals(Collections.emptyList(), files(importDir()));
		assertEquals("", notifications());
	}
}
