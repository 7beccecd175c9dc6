/*
 * Drives the import queue through an AndroidHost. The demo session starts an album import with
 * slowed audio and opens the imported music from the menu. It then pauses, removes one waiting
 * track and cancels the rest. Each step needs the import still running when it happens. The checks
 * read the screen texts, the progress bar and the files left in the import directory.
 */
package com.zalnorex.qobuz;

import static com.zalnorex.qobuz.Devices.audioRate;
import static com.zalnorex.qobuz.Devices.files;
import static com.zalnorex.qobuz.Devices.importDir;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;

import com.zalnorex.qobuz.fragments.LocalFragment;
import com.zalnorex.qobuz2.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apphost.AndroidHost;

/** The current imports, live. */
@RunWith(RobolectricTestRunner.class)
public class ImportQueueTest {

	@Test
	public void currentImportsShowProgressPauseRemoveAndCancel() throws Exception {
		AndroidHost host = Sessions.demo();
		// A slow network: a track takes four times as long to arrive as to play.
		audioRate(2000);
		host.tap("Live at the Lantern");
		host.tap("#button_import");
		// The menu's imported music shows the running imports first.
		host.drawer();
		host.tap("Imported music");
		List<String> texts = host.texts();
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Imports in progress", "0/6", "Importing", "Intro",
				"5 tracks waiting", "Paper Crowns (Live)")));
		assertTrue(((ProgressBar) host.find("#progressBar_import")).getProgress() > 0);

		host.tap("#btn_play_pause");
		host.waitMs(1500);
		assertTrue(host.texts().contains("Imports paused"));
		// Pausing once the first track has started leaves only its partial file, with the ".part"
		// suffix, in the import directory.
		assertEquals(Collections.singletonList("200017_5.part"), files(importDir()));

		host.longPress("Paper Crowns (Live)");
		host.tap("Remove from the queue");
		// No track has finished, so removing one of the six takes the counter from 0/6 to 0/5.
		assertTrue(host.texts().contains("0/5"));
		assertFalse(host.texts().contains("Paper Crowns (Live)"));

		host.tap("Cancel all imports");
		host.tap("Cancel all");
		audioRate(0);
		assertEquals(Collections.emptyList(), files(importDir()));
		MainActivity main = (MainActivity) host.currentActivity();
		// Once every import is cancelled, the stack container shows LocalFragment.
		assertEquals(LocalFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.fragment_container_stack).getClass());
	}
}
