/*
 * Imports all six tracks of an album from its page with the import button. It checks the six
 * files, each track's import-state bits and the notification text. The same button is then tapped
 * again, and the files must be gone and the bits cleared. The button toggles, so the order of the
 * two taps decides what is expected.
 */
package com.zalnorex.qobuz;

import static com.zalnorex.qobuz.Devices.app;
import static com.zalnorex.qobuz.Devices.files;
import static com.zalnorex.qobuz.Devices.importDir;
import static com.zalnorex.qobuz.Devices.notifications;
import static com.zalnorex.qobuz.Devices.track;
import static org.junit.Assert.assertEquals;

import com.zalnorex.qobuz.data.entities.Album;
import com.zalnorex.qobuz.data.entities.Track;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apphost.AndroidHost;

/** An album imported from its page, then removed with the same button. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

	@Test
	public void importAlbumThenRemoveIt() {
		AndroidHost host = Sessions.demo();
		host.tap("Live at the Lantern");
		host.tap("#button_import");

		assertEquals(Arrays.asList("200017_5.wav", "200018_5.wav", "200019_5.wav", "200020_5.wav", "200021_5.wav",
				"200022_5.wav"), files(importDir()));
		List<Long> tracks = Album.get(app(), "vf0005").getTrackIdList(app());
		for (long id : tracks) {
			// Only the bits selected by getImportStateMask are compared, so other bits of flag do
			// not affect the check.
			assertEquals(Track.FLAG_DOWNLOADED, track(id).flag & Track.getImportStateMask());
		}
		assertEquals("Import finished / 6 tracks imported", notifications());

		host.tap("#button_import");
		// The second tap removes the import, so the directory must be empty again.
		assertEquals(Collections.emptyList(), files(importDir()));
		for (long id : tracks) {
			assertEquals(0, track(id).flag & Track.getImportStateMask());
		}
	}
}
