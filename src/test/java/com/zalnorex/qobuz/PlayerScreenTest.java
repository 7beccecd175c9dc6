/*
 * Checks the player screen opened over the playing "Live at the Lantern": its texts, its cover and
 * its live clock. It also covers the play/pause, next, previous, seek, shuffle and repeat
 * controls, and editing the queue. Each test starts from Playback.freshStart. seek imitates a drag
 * by calling the bar's listener in a touch's order, then lets the app settle. Intro lasts 20 s and
 * Paper Crowns (Live) 75 s, which the expected texts 0:20 and 1:15 show.
 */
package com.zalnorex.qobuz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static com.zalnorex.qobuz.Playback.LANTERN;
import static com.zalnorex.qobuz.Playback.current;
import static com.zalnorex.qobuz.Playback.openPlayer;
import static com.zalnorex.qobuz.Playback.player;
import static com.zalnorex.qobuz.Playback.playLantern;
import static com.zalnorex.qobuz.Playback.queue;

import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalnorex.qobuz.player.PlayerService;
import com.zalnorex.qobuz.player.PlayingList;
import com.zalnorex.qobuz.widget.RepeatToggleButton;
import com.zalnorex.qobuz2.R;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import apphost.AndroidHost;

/**
 * The player screen: what it shows, its controls, and editing the queue.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

	/**
	 * Runs before each test, so no queue or repeat mode from an earlier test survives in memory.
	 */
	@Before
	public void freshStart() throws IOException {
		Playback.freshStart();
	}

	// ////////////////////////////// the player screen //////////////////////////////

	@Test
	public void playerShowsTheTrackItsProgressQualityCoverAndQueueLive() {
		AndroidHost host = playLantern();
		openPlayer(host);
		assertTrue(host.texts().toString(), host.texts().containsAll(Arrays.asList("Intro", "The Velvet Foxes",
				"1 / 6", "MP3", "0:20", "Paper Crowns (Live)", "Running Fox (Live)")));
		ImageView cover = (ImageView) host.find("#iv_album_cover");
		// The cover must come from some drawable other than the empty-cover resource.
		assertNotEquals(R.drawable.cover_album_empty, shadowOf(cover.getDrawable()).getCreatedFromResId());
		String time = text(host, "#textView_current_time");
		host.waitMs(1500);
		// After 1.5 s the current time shown must differ, so the screen updates while it is open.
		assertNotEquals(time, text(host, "#textView_current_time"));

		// The user drags the progress bar near the end: the next track follows on screen.
		seek(host, 19000);
		// Seeking to 19000 ms of the 20 s Intro leaves about one second. Waiting 1.5 s lets Intro
		// end, and the screen must then show track 2 / 6 and 1:15.
		host.waitMs(1500);
		assertEquals(200018L, current(host));
		assertTrue(host.texts().containsAll(Arrays.asList("Paper Crowns (Live)", "2 / 6", "1:15")));
	}

	// ////////////////////////////// controls //////////////////////////////

	@Test
	public void controlsPauseSkipJumpSeekShuffleAndRepeat() {
		AndroidHost host = playLantern();
		openPlayer(host);
		host.tap("#toggleButton_playPause");
		int position = player(host).getPosition();
		host.waitMs(1000);
		// While paused, the position must not move over one second.
		assertEquals(position, player(host).getPosition());
		host.tap("#toggleButton_playPause");
		assertTrue(player(host).isPlaying());

		host.tap("#button_next");
		assertEquals(200018L, current(host));
		host.tap("#button_previous");
		assertEquals(200017L, current(host));
		// Tapping a track in the player's queue jumps to it; Neon Rain (Live) is 200020.
		host.tap("Neon Rain (Live)");
		assertEquals(200020L, current(host));
		seek(host, 30000);
		assertTrue(player(host).getPosition() >= 30000);

		host.tap("#toggleButton_shuffle");
		List<Long> shuffled = queue();
		// With shuffle on, the current track stays first and the set of ids is unchanged. Turning
		// it off restores LANTERN's order and keeps 200020 current.
		assertEquals(200020L, shuffled.get(0).longValue());
		assertEquals(new HashSet<Long>(LANTERN), new HashSet<Long>(shuffled));
		host.tap("#toggleButton_shuffle");
		assertEquals(LANTERN, queue());
		assertEquals(200020L, current(host));

		// The repeat toggle cycles: the first tap gives ALL, the second ONE.
		host.tap("#toggleButton_repeat");
		assertEquals(RepeatToggleButton.Repeat.ALL, PlayingList.getInstance(host.currentActivity()).getRepeatMode());
		host.tap("#toggleButton_repeat");
		assertEquals(RepeatToggleButton.Repeat.ONE, PlayingList.getInstance(host.currentActivity()).getRepeatMode());
	}

	@Test
	public void repeatModesDecideWhatFollowsTheEndOfATrack() {
		AndroidHost host = playLantern();
		openPlayer(host);
		// Two taps select ONE, so the end of Intro restarts Intro: 200017 stays current with a
		// position under 5 s.
		host.tap("#toggleButton_repeat");
		host.tap("#toggleButton_repeat");
		seek(host, 19000);
		host.waitMs(1500);
		assertEquals(200017L, current(host));
		assertTrue(player(host).getPosition() < 5000);
		// Next still moves to the following track under repeat ONE.
		host.tap("#button_next");
		assertEquals(200018L, current(host));

		// A third tap moves on from ONE. Four nexts reach the last track, 200022, and in this mode
		// its end stops playback instead of wrapping.
		host.tap("#toggleButton_repeat");
		for (int i = 0; i < 4; i++) {
			host.tap("#button_next");
		}
		assertEquals(200022L, current(host));
		seek(host, 239000);
		host.waitMs(1500);
		assertEquals(200022L, current(host));
		assertFalse(player(host).isPlaying());

		// A fourth tap selects a mode in which the end of the last track wraps to the first,
		// 200017. Play is tapped because playback had stopped.
		host.tap("#toggleButton_repeat");
		host.tap("#toggleButton_playPause");
		seek(host, 239000);
		host.waitMs(1500);
		assertEquals(200017L, current(host));
		assertTrue(player(host).isPlaying());
	}

	// ////////////////////////////// queue editing //////////////////////////////

	@Test
	public void queueEditedIsKeptWhenTheAppStartsAgain() {
		AndroidHost host = playLantern();
		openPlayer(host);
		host.tap("#button_next");
		host.tap("#button_edit");
		// In edit mode taps select tracks, and Remove drops Neon Rain (Live), 200020, and Encore,
		// 200022.
		host.tap("Neon Rain (Live)");
		host.tap("Encore");
		host.tap("Remove");
		assertEquals(Arrays.asList(200017L, 200018L, 200019L, 200021L), queue());
		// The current track, reached with next, was not removed, so it stays current.
		assertEquals(200018L, current(host));
		host.tap("#toggleButton_repeat");

		// The user stops the music and the app's process ends: its queue is read back from storage.
		PlayerService.stopPlayer(host.currentActivity());
		host.settle();
		// Clearing the PlayingList singleton makes the restarted app read the queue from storage
		// instead of reusing the one in memory.
		ReflectionHelpers.setStaticField(PlayingList.class, "mInstance", null);
		host.restart();
		openPlayer(host);
		// 2 / 4 shows that both the current position and the shortened queue were stored.
		assertTrue(host.texts().containsAll(Arrays.asList("Paper Crowns (Live)", "2 / 4", "Running Fox (Live)")));
		assertFalse(host.texts().contains("Encore"));
		// The repeat mode set by the one tap before stopping is restored as well.
		assertEquals(RepeatToggleButton.Repeat.ALL, PlayingList.getInstance(host.currentActivity()).getRepeatMode());

		host.tap("#toggleButton_playPause");
		assertEquals(200018L, current(host));
		assertTrue(player(host).isPlaying());
	}

	@Test
	public void clearingTheQueueStopsTheMusic() {
		AndroidHost host = playLantern();
		openPlayer(host);
		host.tap("Clear the playing list");
		host.tap("OK");
		// Clearing empties the queue, stops the player and shows 0 / 0.
		assertTrue(queue().isEmpty());
		assertFalse(player(host).isPlaying());
		assertTrue(host.texts().contains("0 / 0"));
	}

	/** The user drags the progress bar to this position (ms). */
	static void seek(AndroidHost host, int position) {
		SeekBar bar = (SeekBar) host.find("#seekBar");
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		// The listener is called as a real drag would call it: start tracking, a progress change
		// flagged as from the user, then stop tracking.
		listener.onStartTrackingTouch(bar);
		bar.setProgress(position);
		listener.onProgressChanged(bar, position, true);
		listener.onStopTrackingTouch(bar);
		// Settling lets the app handle the seek before the caller reads the player's state.
		host.settle();
	}

	/**
	 * Returns the text of the TextView found with the given id selector.
	 */
	static String text(AndroidHost host, String id) {
		return ((TextView) host.find(id)).getText().toString();
	}
}
