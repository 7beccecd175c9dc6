package com.zalnorex.qobuz;

import android.database.Cursor;

import com.zalnorex.qobuz.data.provider.QobuzContent.PlayinglistTrack;
import com.zalnorex.qobuz.player.PlayerService;
import com.zalnorex.qobuz.player.PlayingList;
import com.zalnorex.qobuz.player.PlayingListTrack;
import com.zalnorex.qobuz.reportStreaming.ReportStreaming;
import com.zalnorex.qobuz.utils.QobuzPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import apphost.AndroidHost;

/**
 * What the player tests share: the demo user playing an album, and what the player holds.
 */
public final class Playback {

	/** The tracks of "Live at the Lantern", in order: Intro (20 s), Paper Crowns (Live) (75 s), ... */
	public static final List<Long> LANTERN = Arrays.asList(200017L, 200018L, 200019L, 200020L, 200021L, 200022L);

	private Playback() {
	}

	/**
	 * A pristine server (no reports, the catalogue's users as they were) and no settings, playing
	 * list or listening left in memory by an earlier test of the same process, as for a new start
	 * of the device.
	 */
	public static void freshStart() throws IOException {
		ReflectionHelpers.setStaticField(QobuzPreferences.class, "instance", null);
		ReflectionHelpers.setStaticField(PlayingList.class, "mInstance", null);
		ReflectionHelpers.setStaticField(ReportStreaming.class, "mInstance", null);
		Sessions.post("/debug/reset");
	}

	/** The demo user plays "Live at the Lantern" from its screen. */
	public static AndroidHost playLantern() {
		AndroidHost host = Sessions.demo();
		host.tap("Live at the Lantern");
		host.tap("Play");
		host.waitMs(1000);
		return host;
	}

	/** Opens the player from the menu, over a screen that shows no track. */
	public static void openPlayer(AndroidHost host) {
		host.drawer();
		host.tap("Purchases");
		host.drawer();
		host.tap("Playing list");
	}

	public static PlayerService player(AndroidHost host) {
		return host.getService(PlayerService.class);
	}

	/** The track id of the current track, -1 for none. */
	public static long current(AndroidHost host) {
		PlayingListTrack track = player(host).getCurrentTrack();
		return track == null ? -1 : track.mTrackId;
	}

	/** The track ids of the playing list, in playing order. */
	public static List<Long> queue() {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(PlayinglistTrack.CONTENT_URI,
				PlayinglistTrack.PROJECTION, null, null, PlayinglistTrack.Columns.READ_POSITION.getName() + " ASC");
		List<Long> ids = new ArrayList<Long>();
		while (c.moveToNext()) {
			ids.add(c.getLong(c.getColumnIndex(PlayinglistTrack.Columns.ID_TRACK.getName())));
		}
		c.close();
		return ids;
	}
}
