/*
 * Plays music from several screens and checks the queue and the player that result. Each test
 * starts from Playback.freshStart, which clears settings, the playing list and streaming reports
 * from memory and resets the server. The tests then drive the demo session by tapping texts. The
 * queue is read from the playing-list provider, sorted by read position. The current track and
 * position come from PlayerService. The expected ids are fixed catalogue ids.
 */
package com.zalnorex.qobuz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static com.zalnorex.qobuz.Playback.LANTERN;
import static com.zalnorex.qobuz.Playback.current;
import static com.zalnorex.qobuz.Playback.player;
import static com.zalnorex.qobuz.Playback.queue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apphost.AndroidHost;

/**
 * Playing music: an album, an artist, a playlist or chosen tracks, and adding them to the queue.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {

	/** Circuit Dreams: Boot Sequence, Circuit Dreams, Low Voltage, Analog Love, Shutdown. */
	static final List<Long> CIRCUIT_DREAMS = Arrays.asList(200045L, 200046L, 200047L, 200048L, 200049L);
	/** Every track of the artist Pulse Theory. */
	static final List<Long> PULSE_THEORY = Arrays.asList(200045L, 200046L, 200047L, 200048L, 200049L, 200050L,
			200051L, 200052L);

	/**
	 * Runs before each test, so no queue, setting or server state left by an earlier test in the
	 * same process changes what plays.
	 */
	@Before
	public void freshStart() throws IOException {
		Playback.freshStart();
	}

	// ////////////////////////////// play //////////////////////////////

	@Test
	public void albumPlaysFromItsScreenAndMovesOnAtTheEndOfATrack() {
		AndroidHost host = Sessions.demo();
		host.tap("Live at the Lantern");
		host.tap("Play");
		// The two-second wait lets playback start, so the position is above zero.
		host.waitMs(2000);
		assertEquals(LANTERN, queue());
		assertEquals(200017L, current(host));
		int position = player(host).getPosition();
		assertTrue(player(host).isPlaying() && position > 0);
		host.waitMs(1000);
		// One second later the position must have grown by at least 1000 ms, which shows the
		// player advances with the clock.
		assertTrue(player(host).getPosition() >= position + 1000);

		// Intro lasts 20 s. After 2 + 1 + 18 = 21 s the player must have moved on to 200018 by
		// itself.
		host.waitMs(18000);
		assertEquals(200018L, current(host));
		assertTrue(player(host).isPlaying());
	}

	@Test
	public void anotherAlbumReplacesTheQueueOnceTheUserAgreesFromTheTappedTrack() {
		AndroidHost host = Sessions.demo();
		host.tap("Live at the Lantern");
		host.tap("Play");
		host.back();
		host.tap("Circuit Dreams");
		host.tap("Low Voltage");
		// Playing a second album asks before replacing the queue; Cancel must leave LANTERN as it
		// was.
		assertTrue(host.texts().contains("The current playing list will be replaced."));
		host.tap("Cancel");
		assertEquals(LANTERN, queue());

		host.tap("Low Voltage");
		host.tap("OK");
		host.waitMs(2000);
		assertEquals(CIRCUIT_DREAMS, queue());
		// The queue holds the whole album, but playback starts at the tapped track: Low Voltage,
		// 200047, third in CIRCUIT_DREAMS.
		assertEquals(200047L, current(host));
		assertTrue(player(host).isPlaying());
	}

	@Test
	public void artistPlaysShuffledFromItsMenu() {
		AndroidHost host = Sessions.demo();
		host.drawer();
		host.tap("Purchases");
		host.longPress("Pulse Theory");
		host.tap("Play shuffled");
		host.waitMs(2000);
		List<Long> queue = queue();
		// A shuffled order is random, so only the set of ids is compared. The current track must
		// be whichever came first.
		assertEquals(new HashSet<Long>(PULSE_THEORY), new HashSet<Long>(queue));
		assertEquals(queue.get(0).longValue(), current(host));
		assertTrue(player(host).isPlaying());
	}

	@Test
	public void playlistPlaysFromTheTappedTrack() {
		AndroidHost host = Sessions.demo();
		host.drawer();
		host.tap("Playlists");
		host.tap("Road Trip");
		host.tap("Low Tide");
		host.waitMs(2000);
		// The queue keeps the playlist's order; only the start moves to the tapped Low Tide,
		// 200053.
		assertEquals(Arrays.asList(200008L, 200002L, 200053L, 200046L, 200016L), queue());
		assertEquals(200053L, current(host));
		assertTrue(player(host).isPlaying());
	}

	@Test
	public void purchasedTrackPlaysFollowedByTheOthersOfItsList() {
		AndroidHost host = Sessions.demo();
		host.drawer();
		host.tap("Purchases");
		host.tap("TRACKS");
		host.tap("Aurora");
		host.waitMs(2000);
		// Only membership of two of the purchased tracks is checked, not the full list or its
		// order.
		assertTrue(queue().containsAll(Arrays.asList(200033L, 200050L)));
		assertEquals(200033L, current(host));
		assertTrue(player(host).isPlaying());
	}

	// ////////////////////////////// add to the queue //////////////////////////////

	@Test
	public void albumArtistPlaylistAndTrackAreAddedToTheQueueAndAnArtistPlayedReplacesIt() {
		AndroidHost host = Sessions.demo();
		host.tap("Live at the Lantern");
		host.tap("Play");
		host.tap("Queue");
		host.waitMs(1000);
		List<Long> expected = new ArrayList<Long>(LANTERN);
		expected.addAll(LANTERN);
		// Tapping Queue while the album plays appends it again, giving 6 + 6 = 12 entries.
		assertEquals(expected, queue());

		host.drawer();
		host.tap("Purchases");
		host.longPress("Pulse Theory");
		host.tap("Add to the playing list");
		host.waitMs(1000);
		// The artist's 8 tracks fill positions 12 to 19 in an order left unchecked, so they are
		// compared as a set.
		assertEquals(new HashSet<Long>(PULSE_THEORY), new HashSet<Long>(queue().subList(12, 20)));

		host.tap("TRACKS");
		host.longPress("Aurora");
		host.tap("Add to the playing list");
		host.drawer();
		host.tap("Playlists");
		host.longPress("Late Night");
		host.tap("Add to the playing list");
		host.waitMs(1000);
		// Aurora, 200033, lands at position 20, followed by the four Late Night tracks at 21 to
		// 24.
		assertEquals(Arrays.asList(200033L, 200023L, 200030L, 200031L, 200043L), queue().subList(20, 25));
		// Adding to the queue leaves the current track unchanged.
		assertEquals(200017L, current(host));

		host.drawer();
		host.tap("Purchases");
		host.longPress("Pulse Theory");
		host.tap("Play");
		host.tap("OK");
		host.waitMs(1000);
		assertEquals(new HashSet<Long>(PULSE_THEORY), new HashSet<Long>(queue()));
		// Playing the artist, once OK is tapped, replaces the 25-entry queue. The size check
		// catches duplicates a set comparison would hide.
		assertEquals(8, queue().size());
	}
}
