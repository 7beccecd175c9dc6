/*
 * Tests the settings that change playback and import: raising the streaming quality switches the
 * playing track from MP3 to FLAC without stopping it. Turning on gapless and then moving the
 * crossfade slider shows that the two cannot be on together. Choosing FLAC lossless for import
 * gives a single imported file with the downloaded and lossless flags set.
 */
package com.zalnorex.qobuz;

import static com.zalnorex.qobuz.Devices.files;
import static com.zalnorex.qobuz.Devices.importDir;
import static com.zalnorex.qobuz.Devices.track;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.SeekBar;

import com.zalnorex.qobuz.data.entities.Track;
import com.zalnorex.qobuz.player.PlayerService;
import com.zalnorex.qobuz.utils.FileFormat;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apphost.AndroidHost;

/**
 * The streaming quality changes the playing track, crossfade and gapless exclude each other,
 * the import quality gives lossless files.
 */
@RunWith(RobolectricTestRunner.class)
public class QualityTest {

	@Test
	public void qualityAndTransitionOptions() {
		AndroidHost host = Sessions.demo();
		host.tap("Live at the Lantern");
		host.tap("Intro");
		host.waitMs(1000);
		// The same player instance is checked after the setting changes, so the format switch must
		// happen on the running player.
		PlayerService player = PlayerService.getInstance();
		assertEquals(FileFormat.MP3, player.getCurrentFormat());

		host.drawer();
		host.tap("Settings");
		host.tap("Streaming quality");
		host.tap("FLAC lossless");
		host.waitMs(1000);
		assertTrue(host.texts().contains("FLAC lossless"));
		assertEquals(FileFormat.FLAC, player.getCurrentFormat());
		assertTrue(player.isPlaying());

		host.tap("Gapless playback");
		assertTrue(PreferenceManager.getDefaultSharedPreferences(Devices.app()).getBoolean("gapless", false));
		SeekBar crossfade = (SeekBar) host.currentActivity().findViewById(android.R.id.progress);
		// A DPAD_RIGHT key press nudges the crossfade slider one step up from zero, and settle
		// lets the UI react before the texts are read.
		crossfade.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		host.settle();
		assertTrue(host.texts().contains("Crossfade on"));
		// The default here is true, so the check fails if the gapless key is missing instead of
		// passing on a default.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(Devices.app()).getBoolean("gapless", true));

		host.tap("Import quality");
		host.tap("FLAC lossless");
		host.back();
		host.longPress("Static Hearts (Live)");
		host.tap("Import");
		host.waitMs(1000);
		// The import directory must hold exactly one file, named from the track id 200019.
		assertEquals(Collections.singletonList("200019_6.wav"), files(importDir()));
		// The mask keeps only the import-state bits and the lossless bit, so other flag bits do
		// not affect the check.
		assertEquals(Track.FLAG_DOWNLOADED | Track.FLAG_QUALITY_LOSSLESS,
				track(200019).flag & (Track.getImportStateMask() | Track.FLAG_QUALITY_LOSSLESS));
	}
}
