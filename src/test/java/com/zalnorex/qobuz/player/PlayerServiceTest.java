/*
 * Tests the playback service through AndroidHost and the Playback helpers, which start the Lantern
 * album and read the running player and its current track id. Each test starts from
 * Playback.freshStart. Events are fed in as the system would send them: media key and headset
 * broadcasts, calls on the audio-focus listener the player registered, the notification's views
 * inflated and clicked, and main-looper time passing so the pause alarm falls due. Listening
 * reports are read back from the local server's debug endpoint.
 */
package com.zalnorex.qobuz.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static com.zalnorex.qobuz.Playback.current;
import static com.zalnorex.qobuz.Playback.player;
import static com.zalnorex.qobuz.Playback.playLantern;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalnorex.qobuz.Playback;
import com.zalnorex.qobuz.Sessions;
import com.zalnorex.qobuz.utils.FileFormat;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz2.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import apphost.AndroidHost;

/**
 * The player's service: the file URL and its quality, reports, the notification, media keys,
 * audio focus, the stop after a long pause, and the home-screen widget.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

	private final Application mApp = RuntimeEnvironment.getApplication();

	@Before
	public void freshStart() throws IOException {
		Playback.freshStart();
	}

	// ////////////////////////////// stream URL and quality //////////////////////////////

	@Test
	public void losslessRefusedByTheSubscriptionIsPlayedInMp3() {
		// This account's subscription does not include lossless, as the restriction in
		// WebRequestsTest shows.
		AndroidHost host = Sessions.signIn("newuser", "newuser1234");
		chooseStreamingQuality(host, "FLAC lossless");
		// The preference keeps FLAC even though this account can't stream it; the fall-back to MP3
		// shows only in the format of the file played.
		assertEquals(FileFormat.FLAC, QobuzPreferences.getInstance(mApp).getStreamingFileFormat());
		host.tap("Live at the Lantern");
		host.tap("Play");
		// Two seconds of device time for the file URL request and playback to start, so the
		// position is past 0.
		host.waitMs(2000);
		assertEquals(200017L, current(host));
		assertEquals(FileFormat.MP3, player(host).getCurrentFormat());
		assertTrue(player(host).isPlaying() && player(host).getPosition() > 0);
	}

	/** The server streams no part of Sketch No. 2 (200043), between Sketch No. 1 and No. 3. */
	@Test
	public void trackTheServerWillNotStreamIsToldAndSkipped() {
		AndroidHost host = Sessions.demo();
		// Opens the album through a link, as another app would; sendIntent starts the activity
		// that matches the link with NEW_TASK.
		host.sendIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("qobuzapp://album/ac0002")));
		host.tap("Sketch No. 1");
		host.waitMs(1000);
		// Next from Sketch No. 1 reaches 200043, which the server won't stream, so the player
		// shows a toast and moves on to 200044.
		host.tap("#button_next");
		host.waitMs(1000);
		// screen() lists the toasts shown since its previous call.
		assertTrue(host.screen().contains("toast: This track cannot be streamed"));
		assertEquals(200044L, current(host));
		assertTrue(player(host).isPlaying());
	}

	/** The user picks the streaming quality in the settings and comes back. */
	private static void chooseStreamingQuality(AndroidHost host, String quality) {
		host.drawer();
		host.tap("Settings");
		host.tap("Streaming quality");
		host.tap(quality);
		// Leaves the settings screen and comes back to the app's screen.
		host.back();
	}

	// ////////////////////////////// streaming reports //////////////////////////////

	@Test
	public void startAndEndOfAListeningReachTheServer() throws IOException {
		AndroidHost host = playLantern();
		// Skipping ends 200017 early and starts 200018; 1.5 s lets both reports reach the server.
		host.tap("#button_next");
		host.waitMs(1500);
		String reports = get("/debug/reports");
		// (?s) lets .* cross line breaks, and [^\]]* keeps the match before the first closing
		// bracket after "streaming_start":[, so the track id must be inside that array.
		assertTrue(reports, reports.matches("(?s).*\"streaming_start\":\\[[^\\]]*\"track_id\":200017.*"));
		assertTrue(reports, reports.matches("(?s).*\"streaming_start\":\\[[^\\]]*\"track_id\":200018.*"));
		// The end report for 200017 must also carry a duration field after its track id, within
		// the same array.
		assertTrue(reports, reports.matches("(?s).*\"streaming_end\":\\[[^\\]]*\"track_id\":200017[^\\]]*\"duration\".*"));
	}

	// ////////////////////////////// notification //////////////////////////////

	@Test
	public void notificationShowsTheTrackOnceTheAppIsLeftAndItsButtonsWork() throws Exception {
		AndroidHost host = playLantern();
		// Backs out until no activity is left, as a user leaving the app does.
		while (host.currentActivity() != null) {
			host.back();
		}
		// The notification the service last passed to startForeground, read from Robolectric's
		// service shadow.
		Notification notification = shadowOf(player(host)).getLastForegroundNotification();
		assertNotNull(notification);
		// Inflating the notification's RemoteViews gives real views, whose texts can be read and
		// whose buttons fire the intents the service set on them.
		View shown = notification.contentView.apply(mApp, new FrameLayout(mApp));
		assertEquals("Intro", ((TextView) shown.findViewById(R.id.track_title)).getText().toString());
		assertEquals("The Velvet Foxes", ((TextView) shown.findViewById(R.id.artist_name)).getText().toString());

		shown.findViewById(R.id.imageButton_next).performClick();
		host.settle();
		assertEquals(200018L, current(host));
		shown.findViewById(R.id.imageButton_playpause).performClick();
		host.settle();
		assertFalse(player(host).isPlaying());

		// The content intent reopens the app's player, which shows track 2 of the album's 6.
		notification.contentIntent.send();
		host.settle();
		assertTrue(host.screen(), host.texts().contains("2 / 6"));
	}

	// ////////////////////////////// media keys //////////////////////////////

	@Test
	public void mediaKeysAndAnUnpluggedHeadsetControlThePlayer() {
		AndroidHost host = playLantern();
		// The player acts on key release only: the press leaves the track at 200017, and the
		// release moves it to 200018.
		mediaKey(host, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
		assertEquals(200017L, current(host));
		mediaKey(host, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
		assertEquals(200018L, current(host));
		mediaKey(host, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertEquals(200017L, current(host));
		// The headset hook key pauses the playing track; PLAY then starts it again.
		mediaKey(host, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
		assertFalse(player(host).isPlaying());
		mediaKey(host, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY);
		assertTrue(player(host).isPlaying());

		// Plugging a headset in (state 1) leaves playback going; unplugging it (state 0) pauses.
		headset(host, 1);
		assertTrue(player(host).isPlaying());
		headset(host, 0);
		assertFalse(player(host).isPlaying());
	}

	private void mediaKey(AndroidHost host, int action, int code) {
		// The system sends the keys to the receiver the player registered for them.
		mApp.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(mApp, RemoteControlReceiver.class))
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
		host.settle();
	}

	private void headset(AndroidHost host, int state) {
		// The state and name extras are read from this broadcast, as the system sends them on a
		// headset change.
		mApp.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("name", "Headset"));
		host.settle();
	}

	// ////////////////////////////// audio focus //////////////////////////////

	@Test
	public void audioFocusLossPausesDuckingLowersAndGainResumes() {
		AndroidHost host = playLantern();
		// The listener the player passed with its last audio focus request, so focus changes can
		// be fed to it directly.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE))
				.getLastAudioFocusRequest().listener;
		// A short loss pauses, and the gain resumes because the pause was not the user's.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		host.settle();
		assertFalse(player(host).isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		host.settle();
		assertTrue(player(host).isPlaying());

		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		// Ducking lowers the volume to 0.3 (give or take 0.01) and keeps playing; the volume is
		// read right after the call, with no settle needed.
		assertEquals(0.3, volume(host), 0.01);
		assertTrue(player(host).isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(1.0, volume(host), 0.01);

		// Paused by the user, the music stays paused when the focus comes back.
		host.tap("#toggleButton_playPause");
		// Even a full loss followed by a gain must not resume a pause the user made.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		host.settle();
		assertFalse(player(host).isPlaying());
	}

	private static double volume(AndroidHost host) {
		// The service keeps its QobuzPlayer in the private mPlayer field, read here by reflection.
		QobuzPlayer qobuzPlayer = ReflectionHelpers.getField(player(host), "mPlayer");
		// The volume is that of the first sound in the playing list.
		return qobuzPlayer.cGetVolume(PlayingList.getInstance(host.currentActivity()).mSounds[0].soundId);
	}

	// ////////////////////////////// stop after a long pause //////////////////////////////

	@Test
	public void pausedPlayerStopsAfterTenMinutes() {
		AndroidHost host = playLantern();
		host.tap("#toggleButton_playPause");
		// Pausing schedules an alarm with the AlarmManager.
		assertNotNull(shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());

		// After 9 minutes the player is still paused. One minute more reaches 10 minutes: the
		// alarm falls due, AndroidHost fires it while settling, and the service stops itself and
		// clears its track.
		pass(host, Duration.ofMinutes(9));
		assertTrue(player(host).isPaused());
		pass(host, Duration.ofMinutes(1));
		assertTrue(shadowOf(player(host)).isStoppedBySelf());
		assertFalse(player(host).isPaused());
		assertNull(player(host).getCurrentTrack());
	}

	/** Device time passes while the app is quiet. */
	private static void pass(AndroidHost host, Duration duration) {
		// idleFor moves the main looper's clock on and runs what falls due; settle then lets the
		// host fire alarms due by that time.
		shadowOf(Looper.getMainLooper()).idleFor(duration);
		host.settle();
	}

	// ////////////////////////////// home-screen widget //////////////////////////////

	@Test
	public void homeScreenWidgetShowsThePlayersLayout() throws Exception {
		// The manifest's receivers in this package that handle widget updates, with their
		// meta-data; exactly one is expected, the PlayerWidget.
		List<ResolveInfo> widgets = mApp.getPackageManager().queryBroadcastReceivers(
				new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(mApp.getPackageName()), PackageManager.GET_META_DATA);
		assertEquals(1, widgets.size());
		ActivityInfo widget = widgets.get(0).activityInfo;
		assertEquals(PlayerWidget.class.getName(), widget.name);

		// The launcher reads the provider's description and shows its first layout.
		XmlResourceParser provider = widget.loadXmlMetaData(mApp.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		// Skips past the document start to the provider's root element.
		while (provider.getEventType() != XmlResourceParser.START_TAG) {
			provider.next();
		}
		assertEquals("appwidget-provider", provider.getName());
		// The initialLayout resource id of the widget provider, or 0 if the attribute is missing.
		int layout = provider.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
		AppWidgetManager manager = AppWidgetManager.getInstance(mApp);
		// Robolectric's AppWidgetManager shadow inflates that layout for a new widget and returns
		// the widget's id.
		int id = shadowOf(manager).createWidget(PlayerWidget.class, layout);
		View shown = shadowOf(manager).getViewFor(id);
		// The layout's first child must be a TextView showing the app's name.
		assertEquals(mApp.getString(R.string.app_name), ((TextView) ((ViewGroup) shown).getChildAt(0)).getText().toString());
	}

	private static String get(String path) throws IOException {
		InputStream in = new URL("http://localhost:8089" + path).openStream();
		try {
			// With the \A delimiter the whole stream is one token, so next() returns the full
			// body; finally closes the stream even if reading fails.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		} finally {
			in.close();
		}
	}
}
