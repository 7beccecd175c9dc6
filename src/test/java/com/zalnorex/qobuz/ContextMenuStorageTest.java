/*
 * Covers two separate things. A long press on a Discover album ends the screen's texts with the
 * album title and its seven actions, and Share reaches a chooser that carries the album's subject
 * and text. A favourite album offers removal instead of adding. On storage, ExternalStorage
 * reports the external storage directory as "sdCard" while it is mounted, and none once it is
 * unmounted. jni_getStorageDirectory returns the chosen download folder, or the app's external
 * files folder when none is set.
 */
package com.zalnorex.qobuz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.utils.ExternalStorage;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apphost.AndroidHost;
import apphost.HostEnvironment;

/**
 * The long-press menu (IconContextMenu filled by the entity) and the storage locations that the
 * import and the cache use.
 */
@RunWith(RobolectricTestRunner.class)
public class ContextMenuStorageTest {

	@Test
	public void longPressOnDiscoverListsTheAlbumsItemsAndHandsTheChosenOneToIt() {
		AndroidHost host = Sessions.demo();

		host.longPress("Live at the Lantern");
		List<String> menu = host.texts();
		// The menu is the last eight texts on screen: its title followed by its seven items.
		assertEquals(Arrays.asList("Live at the Lantern", "Play", "Play shuffled", "Add to the playing list",
				"Add to a playlist", "Add to favourites", "Import", "Share"), menu.subList(menu.size() - 8, menu.size()));
		host.tap("Share");
		host.tap("Other applications");
		// No app handles the chooser, so the host prints the intent with its type and extras,
		// showing the subject and text the entity built.
		assertTrue(host.screen().contains("no app on this device handles a chooser for android.intent.action.SEND"
				+ " (text/plain) android.intent.extra.SUBJECT=Listen to Live at the Lantern"
				+ " android.intent.extra.TEXT=Listen to Live at the Lantern by The Velvet Foxes:"
				+ " http://www.musicstore.example/#!/album/vf0005"));

		// A favourite offers its removal instead.
		host.longPress("Blue Hour");
		assertTrue(host.texts().contains("Remove from favourites"));
		assertFalse(host.texts().contains("Add to favourites"));
	}

	@Test
	public void storageIsTheMountedVolumeAndTheChosenFolderElseTheAppsOwn() {
		Application app = RuntimeEnvironment.getApplication();
		QobuzPreferences prefs = QobuzPreferences.getInstance(app);
		assertEquals(Environment.getExternalStorageDirectory(), ExternalStorage.getAllStorageLocations().get("sdCard"));
		// With no download location chosen, the app's own external files folder is used.
		assertEquals(app.getExternalFilesDir(null).getAbsolutePath(), QobuzPreferences.jni_getStorageDirectory());

		File card = new File(app.getFilesDir(), "card/Qobuz");
		prefs.setDownloadLocation(card.getPath());
		assertEquals(card.getPath(), QobuzPreferences.jni_getStorageDirectory());
		// An empty location counts as no choice, and the folder falls back again.
		prefs.setDownloadLocation("");
		assertEquals(app.getExternalFilesDir(null).getAbsolutePath(), QobuzPreferences.jni_getStorageDirectory());

		HostEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Once the volume is unmounted, no storage location is reported.
		assertTrue(ExternalStorage.getAllStorageLocations().isEmpty());
	}
}
