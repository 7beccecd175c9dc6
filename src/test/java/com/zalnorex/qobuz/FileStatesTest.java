/*
 * Slows the test server so that a track streams gradually. While the seek bar's secondary progress
 * is between 0 and the maximum, the track row must not be flagged cached yet. The throttle is then
 * lifted, and the test expects a full buffer bar, FLAG_CACHED set and exactly one file in the
 * cache folder.
 */
package com.zalnorex.qobuz;

import static com.zalnorex.qobuz.Devices.audioRate;
import static com.zalnorex.qobuz.Devices.cacheDir;
import static com.zalnorex.qobuz.Devices.files;
import static com.zalnorex.qobuz.Devices.track;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;

import com.zalnorex.qobuz.data.entities.Track;
import com.zalnorex.qobuz2.R;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apphost.AndroidHost;

/** The native side's file states move the buffer bar and, once the file is whole, the cache flag. */
@RunWith(RobolectricTestRunner.class)
public class FileStatesTest {

	@Test
	public void streamedFileMovesBufferBarThenFlagsTrackCached() throws Exception {
		AndroidHost host = Sessions.demo();
		// A slow network: the 20 s track takes 40 s to arrive.
		audioRate(4000);
		host.tap("Live at the Lantern");
		host.tap("Intro");
		host.waitMs(2000);
		SeekBar bar = (SeekBar) host.currentActivity().findViewById(R.id.seekBar);
		// The bar's maximum is the track length in milliseconds: 20 s is 20000.
		assertEquals(20000, bar.getMax());
		// The failure message is the secondary progress value.
		assertTrue(bar.getSecondaryProgress() + "", bar.getSecondaryProgress() > 0 && bar.getSecondaryProgress() < bar.getMax());
		assertEquals(0, track(200017).flag & Track.FLAG_CACHED);

		// 0 makes the server send the rest at once.
		audioRate(0);
		host.waitMs(1000);
		assertEquals(bar.getMax(), bar.getSecondaryProgress());
		assertEquals(Track.FLAG_CACHED, track(200017).flag & Track.FLAG_CACHED);
		// The completed file keeps its track id name with a .wav ending.
		assertEquals(Collections.singletonList("200017_5.wav"), files(cacheDir()));
	}
}
