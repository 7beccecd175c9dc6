/*
 * Imports an album, then deletes one of its files straight from the disk. It checks that the
 * imported music lists only what is still on disk, by artist, by album and by track. It then takes
 * the network away in Robolectric and plays a remaining track. The player service must be playing
 * that track and be past one second.
 */
package com.zalnorex.qobuz;

import static com.zalnorex.qobuz.Devices.app;
import static com.zalnorex.qobuz.Devices.importDir;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.zalnorex.qobuz.player.PlayerService;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apphost.AndroidHost;

/** The imported music, read from the disk, by artist, album and track, played without network. */
@RunWith(RobolectricTestRunner.class)
public class ImportedMusicTest {

	@Test
	public void importedMusicListsFilesOnDiskAndPlaysOffline() {
		AndroidHost host = Sessions.demo();
		host.tap("Live at the Lantern");
		host.tap("#button_import");
		// A file that went away behind the app's back: the scan of the disk drops its track.
		assertTrue(new File(importDir(), "200022_5.wav").delete());

		host.drawer();
		host.tap("Imported music");
		assertTrue(host.texts().contains("The Velvet Foxes"));
		host.tap("ALBUMS");
		// The wait lets the tab load its list before the texts are read.
		host.waitMs(1000);
		assertTrue(host.texts().contains("Live at the Lantern"));
		host.tap("TRACKS");
		host.waitMs(1000);
		assertTrue(host.texts().containsAll(Arrays.asList("Intro", "Paper Crowns (Live)", "Static Hearts (Live)")));
		// Encore is track 200022, whose file was deleted above, so it must not be listed.
		assertFalse(host.texts().contains("Encore"));

		// A null active network plus the CONNECTIVITY_ACTION broadcast makes the app see no
		// connection, so the playback below can only use the imported file.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.tap("Paper Crowns (Live)");
		host.waitMs(2000);
		PlayerService player = PlayerService.getInstance();
		assertTrue(player.isPlaying());
		assertEquals(200018L, player.getCurrentTrack().getTrack(app()).getId());
		// After the 2000 ms wait, a position of at least 1000 ms shows that playback really
		// advanced.
		assertTrue(player.getPosition() >= 1000);
	}
}
