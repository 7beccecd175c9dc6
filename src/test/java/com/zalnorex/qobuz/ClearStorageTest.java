/*
 * Fills both storage areas and then empties them through Settings. One played track goes into the
 * cache, and the whole album goes into the import folder. The test then checks the "MB used"
 * summaries and deletes the cache first, then all files. After each step it checks the folders and
 * the track row's cache or import bits. summary reads the text shown right after a preference's
 * title.
 */
package com.zalnorex.qobuz;

import static com.zalnorex.qobuz.Devices.cacheDir;
import static com.zalnorex.qobuz.Devices.files;
import static com.zalnorex.qobuz.Devices.importDir;
import static com.zalnorex.qobuz.Devices.track;
import static org.junit.Assert.assertEquals;

import com.zalnorex.qobuz.data.entities.Track;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apphost.AndroidHost;

/** The settings show what the cache and the imports take, and empty them. */
@RunWith(RobolectricTestRunner.class)
public class ClearStorageTest {

	@Test
	public void clearCacheThenAllFiles() {
		AndroidHost host = Sessions.demo();
		host.tap("Live at the Lantern");
		// Played, so cached: a 240 s track, 1.9 MB.
		host.tap("Encore");
		// Gives playback time to write the whole track into the cache before the folder is read.
		host.waitMs(1000);
		host.find("1 disc, 6 tracks");
		host.tap("#button_import");
		// Only the played track is cached, named by its track id followed by _5.wav.
		assertEquals(Collections.singletonList("200022_5.wav"), files(cacheDir()));
		assertEquals(6, files(importDir()).size());

		host.drawer();
		host.tap("Settings");
		host.find("Delete all files");
		assertEquals("4 MB used", summary(host, "Delete imported music"));
		// The 1.9 MB cache shows as "1 MB used", so the size is cut down to whole megabytes rather
		// than rounded.
		assertEquals("1 MB used", summary(host, "Delete the cache"));

		host.tap("Delete the cache");
		host.tap("OK");
		assertEquals("0 MB used", summary(host, "Delete the cache"));
		assertEquals("4 MB used", summary(host, "Delete imported music"));
		assertEquals(Collections.emptyList(), files(cacheDir()));
		// Deleting the cache also clears FLAG_CACHED on the track row.
		assertEquals(0, track(200022).flag & Track.FLAG_CACHED);
		// Imports are left alone by the cache deletion.
		assertEquals(6, files(importDir()).size());

		host.tap("Delete all files");
		host.tap("OK");
		assertEquals("0 MB used", summary(host, "Delete imported music"));
		assertEquals(Collections.emptyList(), files(importDir()));
		// The import mask covers every import-state bit, so all of them must be cleared.
		assertEquals(0, track(200022).flag & Track.getImportStateMask());
	}

	/** The text shown under a preference's title. */
	private static String summary(AndroidHost host, String title) {
		List<String> texts = host.texts();
		// The summary is assumed to follow its title directly; a missing title gives index -1, and
		// so reads the first text on screen.
		return texts.get(texts.indexOf(title) + 1);
	}
}
