package com.zalnorex.qobuz;

import static com.zalnorex.qobuz.Devices.app;
import static com.zalnorex.qobuz.Devices.files;
import static com.zalnorex.qobuz.Devices.importDir;
import static com.zalnorex.qobuz.Devices.track;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.zalnorex.qobuz.data.entities.Track;
import com.zalnorex.qobuz.utils.QobuzPreferences;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apphost.AndroidHost;

/**
 * The storage location. This device has its internal storage only, so the setting offers
 * nothing to move to; a location on a card that was taken out is reset to the internal storage.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageLocationTest {

	private static final List<String> ALBUM = Arrays.asList("200017_5.wav", "200018_5.wav", "200019_5.wav",
			"200020_5.wav", "200021_5.wav", "200022_5.wav");

	@Test
	public void locationOnARemovedCardGoesBackToInternalStorage() {
		// The user had chosen a card, as the setting offers while one is in the device.
		File card = new File(app().getCacheDir().getParentFile(), "card/Qobuz");
		assertTrue(card.mkdirs());
		QobuzPreferences.getInstance(app()).setDownloadLocation(card.getPath());
		AndroidHost host = Sessions.demo();
		host.tap("Live at the Lantern");
		host.tap("#button_import");
		assertEquals(ALBUM, files(new File(card, "app/import")));

		// The card is taken out.
		delete(card.getParentFile());
		host.drawer();
		host.tap("Settings");
		assertTrue(host.texts().contains("The storage location saved in the settings is not available."));
		host.tap("Change");
		host.tap("Confirm");
		String internal = app().getExternalFilesDir(null).getAbsolutePath();
		assertEquals(internal, QobuzPreferences.getInstance(app()).getDownloadLocation());
		assertEquals(0, track(200017).flag & Track.getImportStateMask());
		Preference location = ((PreferenceActivity) host.currentActivity()).findPreference("download_location");
		assertEquals("Internal storage", location.getSummary().toString());
		assertFalse(location.isEnabled());

		host.back();
		host.tap("#button_import");
		assertEquals(new File(internal, "app/import"), importDir());
		assertEquals(ALBUM, files(importDir()));
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
