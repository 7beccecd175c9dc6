/*
 * Runs the player as an Android service that can be both started and bound. It turns action
 * intents into changes to the shared playing list, and keeps the lock-screen remote control and
 * the foreground notification in step with playback. The static helpers near the end build intents
 * and send them with startService. onStartCommand decodes each intent, creates the player lazily
 * and dispatches on the action. Album, artist and playlist actions load their tracks and come back
 * through playTracks or enqueueTracks as new track intents. The static mInstance, set in the
 * constructor, lets static helpers and the native callback reach the live player. Audio focus
 * callbacks pause, duck or resume playback.
 */
package com.zalnorex.qobuz.player;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.zalnorex.qobuz.MainActivity;
import com.zalnorex.qobuz.data.entities.Album;
import com.zalnorex.qobuz.data.entities.Artist;
import com.zalnorex.qobuz.data.entities.Playlist;
import com.zalnorex.qobuz.data.entities.Track;
import com.zalnorex.qobuz.data.provider.DatabaseOperationsHelper;
import com.zalnorex.qobuz.global.QobuzLib;
import com.zalnorex.qobuz.utils.BaseForegroundService;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.utils.FileFormat;
import com.zalnorex.qobuz.utils.PlayingListContext;
import com.zalnorex.qobuz.utils.QobuzFile;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.requests.GetAlbumRequest;
import com.zalnorex.qobuz.web.requests.GetArtistRequest;
import com.zalnorex.qobuz.web.requests.GetPlaylistRequest;
import com.zalnorex.qobuz.web.responses.GetAlbumResponse;
import com.zalnorex.qobuz.web.responses.GetArtistResponse;
import com.zalnorex.qobuz.web.responses.GetPlaylistResponse;
import com.zalnorex.qobuz2.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.fmod.FMODAudioDevice;

/**
 * Implements the audio focus listener so that acquireLocks can pass itself to requestAudioFocus
 * and receive the pause, duck and resume callbacks handled in onAudioFocusChange.
 */
public class PlayerService extends BaseForegroundService implements AudioManager.OnAudioFocusChangeListener {
	/**
	 * Action strings are compared with equals in onStartCommand. The two stop actions are checked
	 * before the player is created, so a stop request never builds a new player.
	 */
	public static final String ACTION_STOP_SERVICE_AND_CLEAN = "com.zalnorex.qobuz.player.stopSelfAndClean";
	public static final String ACTION_STOP_SERVICE = "com.zalnorex.qobuz.player.stopSelf";
	public static final String ACTION_PLAY = "com.zalnorex.qobuz.player.play";
	public static final String ACTION_PAUSE = "com.zalnorex.qobuz.player.pause";
	public static final String ACTION_PLAY_PAUSE = "com.zalnorex.qobuz.player.playPause";
	public static final String ACTION_NEXT = "com.zalnorex.qobuz.player.next";
	public static final String ACTION_PREVIOUS = "com.zalnorex.qobuz.player.previous";
	public static final String ACTION_JUMP = "com.zalnorex.qobuz.player.jump";
	public static final String ACTION_SHOW_PLAYER = "com.zalnorex.qobuz.player.show_player";

	public static final String EXTRA_ALBUM_ID = "album_id";
	public static final String EXTRA_SHUFFLE = "shuffle";
	/**
	 * Holds the start index for the play actions. In ACTION_ADD_TRACKS it is an optional jump
	 * position, and an absent value reads as -1, meaning no jump.
	 */
	public static final String EXTRA_PLAY_INDEX = "startIndex";
	/**
	 * Carries a PlayingListContext ordinal. onStartCommand indexes values() with it and falls back
	 * to MIXTE, so the value must be a valid ordinal of the same enum order on both sides.
	 */
	public static final String EXTRA_CONTEXT = "extraContext";
	public static final String EXTRA_NEED_REQUEST = "extraNeedRequest";
	public static final String EXTRA_PLAYLIST_ID = "playlist_id";
	public static final String EXTRA_PLAY_IMMEDIATLY = "playImmediatly";
	
	/**
	 * Handled only when the player was already playing as the intent arrived. Otherwise the
	 * requested format is dropped.
	 */
	private static final String ACTION_QUALITY_CHANGE = "com.zalnorex.qobuz.player.qualityChange";
	public static final String ACTION_ADD_TRACKS = "com.zalnorex.qobuz.player.addTracks";
	public static final String ACTION_PLAY_PLAYLIST = "com.zalnorex.qobuz.player.playPlaylist";
	public static final String ACTION_PLAY_TRACKS = "com.zalnorex.qobuz.player.playTracks";
	private static final String ACTION_PLAY_ARTIST = "com.zalnorex.qobuz.player.playArtist";
	private static final String ACTION_ADD_ARTIST = "com.zalnorex.qobuz.player.addArtist";
	public static final String ACTION_PLAY_ALBUM = "com.zalnorex.qobuz.player.playAlbum";
	private static final String ACTION_ADD_ALBUM = "com.zalnorex.qobuz.player.addAlbum";
	private static final String EXTRA_ARTIST_ID = "artist_id";
	private static final String ACTION_ADD_PLAYLIST = "com.zalnorex.qobuz.player.addPlaylist";
	private static final String EXTRA_QUALITY = "extraQuality";
	public static final String EXTRA_TRACK_ID = "track_id";
	/**
	 * Its type depends on the context: a String for ALBUM, a long for the other contexts, and
	 * absent for MIXTE. Senders and onStartCommand must agree on this.
	 */
	private static final String EXTRA_CONTEXT_ID = "context_id";
	private static final String EXTRA_ENQUEUE = "enqueue";
	private static final String EXTRA_NEEDS_REQUEST = "needsRequest";
	private static final String EXTRA_TRACK_LIST = "trackList";

	/**
	 * Buffers listeners registered before a player exists. They are handed to each player that
	 * onStartCommand creates, and addPlayerListener bypasses this list once a player is present.
	 */
	ArrayList<PlayerListener> listeners = new ArrayList<PlayerListener>(); 
	/**
	 * An alarm is set when playback is paused through ACTION_PLAY_PAUSE. It is cancelled when a
	 * command arrives while playing, or when a new track list is played.
	 */
	BroadcastStopPlayer stopPlayerBroadcastStopPlayer = new BroadcastStopPlayer();


	// /////////////////////////// //
	//	  Variable for Helper	  //
	// /////////////////////////// //

	private static PlayerService mInstance;
	
	/**
	 * Returns the instance recorded by the constructor, which is null until the system first
	 * creates the service.
	 */
	public static PlayerService getInstance() {
		return mInstance;
	}
	
	/**
	 * The system builds the service, so recording this here is what lets static helpers such as
	 * setShuffleMode, changeOrder and jni_getFileUrl reach the running player.
	 */
	public PlayerService() {
		mInstance = this;
	}

	// /////////////////////////// //
	//	  Variable for Player 	  //
	// /////////////////////////// //

	
	// Remote control
	private RemoteControlClient mRemoteControlClient;
	/**
	 * Names the media-button receiver component. It is built in onCreate and needed both to
	 * register media buttons and to unregister them.
	 */
	private ComponentName mRemoteControlResponder;
	private RemoteControlReceiver mRemoteControlReceiver;

	// Fmod
	private final FMODAudioDevice mFMODAudioDevice = new FMODAudioDevice();

	// Player
	private QobuzPlayer mPlayer;

	// Misc
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Rebuilt on every unbound call to showServiceNotification and passed to startForeground.
	 */
	private Notification mNotification;
	/**
	 * Set on focus loss to whether the player was playing, and read on focus gain to decide on
	 * resuming. While it is true, onUnbind keeps the service alive even when nothing plays.
	 */
	private boolean mNeedPlayOnFocusGain = false;
	/**
	 * True while a client is bound. showServiceNotification then skips the notification and only
	 * updates the remote control client.
	 */
	private boolean mBound;
	
	/**
	 * The responder component must exist before registerRemoteControl, which hands it to the
	 * AudioManager and wraps it in the media-button PendingIntent.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		C4MLog.d("REMOTE CONTROL", "register remote control");
		mRemoteControlResponder = new ComponentName(getPackageName(), RemoteControlReceiver.class.getName());
		registerRemoteControl();
	}
	
	/**
	 * On API 8 and up, registers the media-button receiver. On API 14 and up, it also registers a
	 * RemoteControlClient whose PendingIntent targets the same receiver. Headset plug broadcasts
	 * go to that receiver on every version, and unregisterRemoteControl removes all of these.
	 */
	@TargetApi(14)
	private void registerRemoteControl() {
		C4MLog.d("REMOTE CONTROL", "register media control");

		// This instance is kept in a field because unregisterReceiver needs the same object later.
		mRemoteControlReceiver = new RemoteControlReceiver(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			AudioManager audioManager = ((AudioManager) getSystemService(AUDIO_SERVICE));
			audioManager.registerMediaButtonEventReceiver(mRemoteControlResponder);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// build the PendingIntent for the remote control client
				Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
				mediaButtonIntent.setComponent(mRemoteControlResponder);
				PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this.getApplicationContext(), 0,
						mediaButtonIntent, 0);

				// create the remote control client
				mRemoteControlClient = new RemoteControlClient(mediaPendingIntent);

				// register the remote control client
				audioManager.registerRemoteControlClient(mRemoteControlClient);

				// Only previous, play/pause and next are advertised, which matches the controls
				// the receiver is given.
				mRemoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
						| RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
			}
		}

		
		IntentFilter plugReceiver = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		registerReceiver(mRemoteControlReceiver, plugReceiver);
	}

	/**
	 * Pushes the play state and the current track's metadata to the RemoteControlClient on API 14
	 * and up. editMetadata(changeTrack) starts from empty values when the track changed. In that
	 * case the artwork is decoded from the disc-cached album cover, falling back to a copy of the
	 * empty-cover drawable. With no current track, the metadata is cleared. Any exception inside
	 * is caught and ignored.
	 */
	@TargetApi(14)
	private synchronized void updateRemoteControlClient(boolean playing, Bitmap image, boolean changeTrack) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				C4MLog.d("REMOTE CONTROL", "update remote control (bitmap ? " + (image != null ? "true)" : "false)"));
				mRemoteControlClient.setPlaybackState(playing ? RemoteControlClient.PLAYSTATE_PLAYING
						: RemoteControlClient.PLAYSTATE_PAUSED);
	
				RemoteControlClient.MetadataEditor metadataEditor = mRemoteControlClient.editMetadata(changeTrack);
	
				// Reads the current track from the player, so this is null whenever the player has
				// not been created or has been released.
				PlayingListTrack now = getCurrentTrack();
				if (now != null) {
	
					Track track = now.getTrack(this.getApplicationContext());
					if (track != null) {
						Artist artist = track.getArtist(this.getApplicationContext());
						Album album = track.getAlbum(this.getApplicationContext());
						if (artist != null) {
							metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist.name);
						}
						if (album != null) {
							metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, album.title);
						}
						metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, track.title);
						// The track-number field is filled with the entry's readPosition in the
						// playing list.
						metadataEditor.putLong(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, now.readPosition);
	
						if (changeTrack) {
							// getDiscCache().get(url) yields the cache file for the cover URL. If
							// that file cannot be decoded, or the album is null, the default empty
							// cover is used instead.
							Bitmap bmp = album == null ? null : BitmapFactory.decodeFile(ImageLoader.getInstance().getDiscCache()
									.get(album.coverUrl).getAbsolutePath());
							if (bmp == null) {
								BitmapDrawable defaultImage = (BitmapDrawable) getResources().getDrawable(
										R.drawable.cover_album_empty);
								bmp = Bitmap.createBitmap(defaultImage.getBitmap());
							}
							metadataEditor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bmp);
	
						}
						else if (image != null && !image.isRecycled()) {
							Bitmap bitmap = Bitmap.createBitmap(image);
							metadataEditor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bitmap);
						}
	
						metadataEditor.apply();
					}
				}
				else {
					metadataEditor.clear();
					metadataEditor.apply();
				}
			}
		}
		catch (Exception e) {}
	}

	/**
	 * Reverses registerRemoteControl: the headset receiver first, then the media-button receiver,
	 * then the client, and the client only when it was created on API 14 and up.
	 */
	@TargetApi(14)
	private void unregisterRemoteControl() {
		C4MLog.d("REMOTE CONTROL", "unregister media control");
		// stop listening for headset plug events
		unregisterReceiver(mRemoteControlReceiver);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			// unregister the media button receiver
			AudioManager audioManager = ((AudioManager) getSystemService(AUDIO_SERVICE));
			audioManager.unregisterMediaButtonEventReceiver(mRemoteControlResponder);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && mRemoteControlClient != null) {
				audioManager.unregisterRemoteControlClient(mRemoteControlClient);
			}
		}
	}

	/**
	 * Releases the player with its listeners and drops the reference before unregistering the
	 * remote controls. Wake and audio-focus locks are released last.
	 */
	@Override
	public void onDestroy() {
		C4MLog.d("DEBUG","destroy service");
		
		releasePlayer(true);
		unregisterRemoteControl();
		
		releaseLocks();
		super.onDestroy();
	}

	// //////////////////////////// //
	// Local binder class for this service //
	// //////////////////////////// //
	public class LocalBinder extends Binder {
		public PlayerService getService() {
			// Return this instance so clients can call public methods
			return PlayerService.this;
		}
	}

	/**
	 * Binding removes the foreground notification. While mBound is true, showServiceNotification
	 * returns before building one.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		C4MLog.d("DEBUG","test");
		mBound = true;
		stopForeground(true);
		return mBinder;
	}

	/**
	 * When the last client unbinds and nothing is playing, paused or waiting for focus, the
	 * service sends itself ACTION_STOP_SERVICE, so the stop runs through onStartCommand and
	 * stopPlayerService. Otherwise it posts the foreground notification again. Returning true asks
	 * the system to call onRebind on the next bind.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		mBound = false;	
		
		if( !isPlaying() && !isPaused() && !mNeedPlayOnFocusGain) {
			Intent stopIntent = new Intent(getApplicationContext(), getClass());
			stopIntent.setAction(ACTION_STOP_SERVICE);
			startService(stopIntent);
		} else if( mPlayer != null) {
			showServiceNotification(mPlayer.isPlaying(), true);
		}
		
		return true;
	}

	@Override
	public void onRebind(Intent intent) {
		// Mirrors onBind: the service is bound again, so the notification is dropped once more.
		super.onRebind(intent);
		C4MLog.d("DEBUG","rebind");
		mBound = true;
		stopForeground(true);
	}

	// //////////////////////////// //
	//	  Handle intentExtra 	    //
	// //////////////////////////// //
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// A null intent has no action to act on, so only the base class handles it and no player
		// is created.
		if( intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		
		final String action = intent.getAction();
		C4MLog.d("PLAYER", "service action : " + action);

		if( ACTION_STOP_SERVICE.equals(action) ) {
			return stopPlayerService(false);
		}else if(ACTION_STOP_SERVICE_AND_CLEAN.equals(action) ) {
			return stopPlayerService(true);
		}

		// The player is created on the first non-stop command. Listeners buffered so far are
		// transferred, and a TrackChangeListerner keeps the notification and remote control in
		// step with track and state changes.
		if (mPlayer == null) {
			mPlayer = new QobuzPlayer(getApplicationContext());
			for (PlayerListener listener : listeners) {
				mPlayer.addListener(listener);
			}
			mPlayer.addListener(new TrackChangeListerner());
		}

		// Snapshot taken before any action runs. The toggle, play and pause branches and their
		// notifications use it, so play/pause shows the notification as playing exactly when it
		// was not playing before.
		final boolean isPlaying = mPlayer.isPlaying();

		if(isPlaying()){
			stopPlayerBroadcastStopPlayer.cancelAlarm(this.getApplicationContext());

		}
		// The FMOD device is started on every non-stop command and stopped only in
		// stopPlayerService.
		mFMODAudioDevice.start();

		C4MLog.d("extras",intent.getExtras());
		final int playIndex = intent.getIntExtra(EXTRA_PLAY_INDEX, 0);
		final boolean shuffle = intent.getBooleanExtra(EXTRA_SHUFFLE, false);
		final boolean doRequest = intent.getBooleanExtra(EXTRA_NEEDS_REQUEST, false);
		final PlayingListContext context = PlayingListContext.values()[intent.getIntExtra(EXTRA_CONTEXT,PlayingListContext.MIXTE.ordinal())];
		C4MLog.d(EXTRA_CONTEXT, "" + context);
		if (ACTION_QUALITY_CHANGE.equals(action) && isPlaying) {
			// Defaults to 5 when the extra is absent. The value is passed through to changeQuality
			// as given.
			int format = intent.getIntExtra(EXTRA_QUALITY, 5);
			mPlayer.changeQuality(format);
		}

		// A single playing list shared with the static helpers and the background playlist loader.
		// Every branch below mutates this one object.
		PlayingList playingList = PlayingList.getInstance(this.getApplicationContext());
		// Replaces the whole list. It clears the saved progress and the loaded sounds, and sets
		// shuffle before the new tracks go in, so the list is built in that mode.
		if (ACTION_PLAY_TRACKS.equals(action)) {
			stopPlayerBroadcastStopPlayer.cancelAlarm(this.getApplicationContext());

			acquireLocks();
			QobuzPreferences.getInstance(getApplicationContext()).setCurrentTrackProgress(null);
			ArrayList<PlayingListTrack> trackList = intent.getParcelableArrayListExtra(EXTRA_TRACK_LIST);
			final int startPosition = intent.getIntExtra(EXTRA_PLAY_INDEX, 0);
			mPlayer.cleanSounds();
			playingList.setShuffleMode(shuffle);
			C4MLog.d(EXTRA_CONTEXT, "", context);
			final boolean playImmediatly = intent.getBooleanExtra(EXTRA_PLAY_IMMEDIATLY,
					true);
			// Caps the list at 1000 tracks, counting the tracks already present plus the new ones.
			// Example: with 950 present and 100 sent, total is 1050 and end is 50, so only the
			// first 50 new tracks are kept before replacing. With 1000 or more present, end is
			// zero or less, so the list is left as it was and only the toast appears.
			final int total = playingList.getTrackCount() + trackList.size();
			if (total > 1000) {
				int end = (1000 - playingList.getTrackCount());
				if (end > 0) {
					trackList.subList(end, trackList.size()).clear();
					playingList.replacePlayList(trackList, startPosition);
				}
				// The message is handled on the looper the Handler was built on, which is the main
				// thread for a service field, so the toast is shown there.
				handler.sendEmptyMessage(0);
			} else {
				playingList.replacePlayList(trackList, startPosition);
			}
			// The third argument is true here, whereas the add branch passes !enqueue. The id is
			// decoded by context type to match what playTracks put in the intent.
			playingList.setPlayingListContext(context,
					context == PlayingListContext.MIXTE ? null : context == PlayingListContext.ALBUM ? intent.getStringExtra(EXTRA_CONTEXT_ID)
							: intent.getLongExtra(EXTRA_CONTEXT_ID, 0), true);
			C4MLog.d(EXTRA_CONTEXT, "setPlayingContextfinish", context);
			mPlayer.mReallyPlayingState = false;
			// The flag defaults to true. When it is false, the list is loaded but playback is
			// neither started nor announced. preparePlaylist relies on this when the start index
			// lies past the first page it sends.
			if (playImmediatly) {
				mPlayer.start();
				showServiceNotification(true, true);
			}
		}
		else if (ACTION_ADD_TRACKS.equals(action)) {
			// A value of -1 means the sender gave no start position. It is mapped to null so the
			// jump below is skipped.
			Integer startPosition = intent.getIntExtra(EXTRA_PLAY_INDEX, -1);
			startPosition = startPosition == -1 ? null : startPosition;
			ArrayList<PlayingListTrack> trackList = intent.getParcelableArrayListExtra(EXTRA_TRACK_LIST);
			boolean enqueue = intent.getBooleanExtra(EXTRA_ENQUEUE, false);
			playingList.setPlayingListContext(context,
					context == PlayingListContext.MIXTE ? null : context == PlayingListContext.ALBUM ? intent.getStringExtra(EXTRA_CONTEXT_ID)
							: intent.getLongExtra(EXTRA_CONTEXT_ID, 0), !enqueue);
			final int total = playingList.getTrackCount() + trackList.size();
			if (total > 1000) {
				
				int end = (1000 - playingList.getTrackCount());
				if (end > 0) {
					trackList.subList(end, trackList.size()).clear();
					playingList.addtoPlayList(trackList, enqueue);
				}
				handler.sendEmptyMessage(0);
			} else {
				playingList.addtoPlayList(trackList, enqueue);
			}
			// Adding to an empty list such that it now holds exactly one track starts playback,
			// for example enqueueTrack on an empty list.
			if (playingList.getTrackCount() == 1) {
				mPlayer.start();
			}
			// A start position jumps to that absolute list index and restarts with the locks
			// taken. preparePlaylist uses this to start a playlist whose start index lies in a
			// later page.
			if (startPosition != null) {
				playingList.playAtPosition(startPosition);
				mPlayer.mReallyPlayingState = false;
				acquireLocks();
				mPlayer.start();
			}
			// The notification is always shown as playing after an add, whatever the actual player
			// state.
			showServiceNotification(true, true);
		}
		else if (ACTION_PLAY_PAUSE.equals(action)) {
			// Toggles on the snapshot. A pause arms the stop alarm. A resume first takes the locks
			// and audio focus, and un-ducks in case a duck focus loss left the volume lowered.
			if (isPlaying) {
				C4MLog.d("PLAYER", "Pause playback from start command");
				mPlayer.pause();
				Log.d("BROADCAST","onsetAlarm");

				stopPlayerBroadcastStopPlayer.setAlarm(this.getApplicationContext());
			} else {
				C4MLog.d("PLAYER", "Resume playback from start command");
				acquireLocks();

				mPlayer.duck(false);
				mPlayer.start();
			}
			showServiceNotification(!isPlaying, false);
		}
		
		else if (ACTION_PLAY.equals(action)) {
	
			// Starts only when not already playing, but always refreshes the notification as
			// playing.
			if (!isPlaying) {
				C4MLog.d("PLAYER", "Resume playback from start command");
				acquireLocks();
				mPlayer.duck(false);
				mPlayer.start();
			}
			showServiceNotification(true, false);
		}
		else if (ACTION_PAUSE.equals(action)) {
			if (isPlaying) {
				C4MLog.d("PLAYER", "Pause playback from start command");
				mPlayer.pause();
			}
			showServiceNotification(false, false);
		}

		else if (ACTION_PLAY_PLAYLIST.equals(action)) {
			// The locks are taken at once, while the tracks are loaded asynchronously in
			// preparePlaylist and arrive later as track intents.
			acquireLocks();
			
			final long playlistId = intent.getLongExtra(EXTRA_PLAYLIST_ID, 0);
			Playlist playlist = Playlist.get(getApplicationContext(), playlistId);
			preparePlaylist(playlist, playIndex, shuffle, context, false);

		}
		else if (ACTION_ADD_PLAYLIST.equals(action)) {
			acquireLocks();
			final long playlistId = intent.getLongExtra(EXTRA_PLAYLIST_ID, 0);
			Playlist playlist = Playlist.get(getApplicationContext(), playlistId);
			preparePlaylist(playlist, playIndex, shuffle, context, true);
		}
		else if (ACTION_PLAY_ALBUM.equals(action)) {
			acquireLocks();
			final String albumId = intent.getStringExtra(EXTRA_ALBUM_ID);
			Album album = Album.get(getApplicationContext(), albumId);
			prepareAlbum(album, playIndex , shuffle, false, doRequest);
		}
		else if (ACTION_ADD_ALBUM.equals(action)) {
			acquireLocks();
			final String albumId = intent.getStringExtra(EXTRA_ALBUM_ID);
			Album album = Album.get(getApplicationContext(), albumId);
			prepareAlbum(album, playIndex , shuffle, true, doRequest);
		}
		else if (ACTION_PLAY_ARTIST.equals(action) || ACTION_ADD_ARTIST.equals(action)) {
			acquireLocks();
			final long artistId = intent.getLongExtra(EXTRA_ARTIST_ID, 0);
			Artist artist = Artist.get(getApplicationContext(), artistId);
			prepareArtist(artist, playIndex, shuffle, ACTION_ADD_ARTIST.equals(action), doRequest);
		}
		else if (ACTION_NEXT.equals(action)) {
			// The saved progress is cleared so that the next track starts from zero. The
			// notification keeps the pre-command playing state and marks a track change.
			QobuzPreferences.getInstance(getApplicationContext()).setCurrentTrackProgress(null);
			C4MLog.d("PLAYER", "Next track from start command");
			mPlayer.next(true);
			showServiceNotification(isPlaying, true);
		}
		else if (ACTION_PREVIOUS.equals(action)) {
			QobuzPreferences.getInstance(getApplicationContext()).setCurrentTrackProgress(null);
			C4MLog.d("PLAYER", "Previous track from start command");
			mPlayer.previous(true);
			showServiceNotification(isPlaying, true);
		}
		else if (ACTION_JUMP.equals(action)) {
			acquireLocks();
			C4MLog.d("PLAYER", "jump track from start command");
			// A value of -1 means no id was sent, and nothing happens in that case.
			Long trackId = intent.getLongExtra(EXTRA_TRACK_ID, -1);
			if (trackId != -1) {
				mPlayer.jumpToTrack(trackId);
				showServiceNotification(isPlaying, true);
			}
		}
		// Every action except the two stops returns the base class result. The stops return
		// START_NOT_STICKY from stopPlayerService instead.
		return super.onStartCommand(intent, flags, startId);
	}

	
	/**
	 * Its only message comes from the 1000-track cap in onStartCommand. The message contents are
	 * ignored, and the toast reports the limit.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			QobuzUtils.showToast("La liste de lecture ne peut contenir que 1000 pistes", getApplicationContext(), 0);
		}
	};

	/**
	 * Order matters here. The notification is first shown as paused, which calls startForeground
	 * when unbound. Locks and audio focus are released next, then the player is released and
	 * nulled, and only then is foreground dropped and the service stopped. With clean, the
	 * database flags and the stored playing list are cleared as well. START_NOT_STICKY keeps the
	 * system from recreating the service.
	 */
	public int stopPlayerService(boolean clean) {
		showServiceNotification(false, false);
		releaseLocks();
		releasePlayer(true);
		stopForeground(true);

		stopSelf();
		mFMODAudioDevice.stop();

		if (clean) {
			// The two flag values are passed through to the helper unchanged, one for playlist
			// tracks and one for playlists.
			DatabaseOperationsHelper.unFlagPlaylistTracks(PlayerService.this.getApplicationContext(),
					256, null, null, true);
			DatabaseOperationsHelper.unFlagPlaylists(PlayerService.this.getApplicationContext(),
					64, null, null, true);
			PlayingList playingList = PlayingList.getInstance(PlayerService.this.getApplicationContext());
			playingList.clearDatabase(true, true);
			playingList.changeCurrenTrackFlag();
		}
		return START_NOT_STICKY;
	}

	/**
	 * Helper methods
	 */

	protected void preparePlaylist(final Playlist playlist, final int startIndex, final boolean shuffle,final PlayingListContext context,final boolean enqueue) {
		new AsyncTask<Playlist, Void, Void>() {
			@Override
			protected Void doInBackground(Playlist... params) {
				Playlist playlist = params[0];
				
				if( !playlist.isUpToDate()) {
					int i = 0;
					do {
						QobuzRequest.QobuzRequestListener<GetPlaylistResponse> listener = null;
						// The page index i starts at 0 and increases per request. Each response's
						// offset and limit then select the same slice from the stored playlist.
						GetPlaylistRequest request = new GetPlaylistRequest(getApplicationContext(), listener, playlist.getId(), i++);
						request.executeBlocking(true);
						GetPlaylistResponse response = request.getResult();
						// A response without tracks ends the remote loop. An absent final-page
						// marker keeps it requesting.
						if( response.tracks == null) {
							break;
						}
						ArrayList<PlayingListTrack> trackList = playlist.getPlayingTrackList(getApplicationContext(), response.tracks.offset, response.tracks.limit);
						
						PlayingList playingList = PlayingList.getInstance(getApplicationContext());
						int playingTrackCount = playingList.getTrackCount();
						
						if( trackList != null && trackList.size() > 0) {
							// Only the first page of a play, or of an enqueue into an empty list,
							// goes through playTracks and replaces the list. Every later page is
							// appended with no start position, so startIndex only reaches the
							// service with the first page here.
							if( (enqueue && playingTrackCount != 0) || !response.tracks.isFirstPage()) {
								enqueueTracks(getApplicationContext(), trackList, context, playlist.getId(), enqueue, null);
							}else {
								// Passing !enqueue means that enqueueing into an empty list loads
								// the first page without starting playback.
								playTracks(getApplicationContext(), trackList, startIndex, shuffle, context, playlist.getId(), !enqueue);
							}

						}
						
						if( response.tracks.isFinalPage()) {
							return null;
						}
					}while(true);
				}else {
					// Example with 250 tracks and startIndex 130, not enqueueing. At i=0,
					// playTracks gets 130 with the immediate flag false, since 100 is not greater
					// than 130, so the page loads silently. At i=100, 130 lies in [100, 200), so
					// ADD_TRACKS carries 130 and starts there. At i=200 the page is appended
					// plainly. The loop then stops at i=300.
					int i = 0;
					int increment = 100;
					do {
						ArrayList<PlayingListTrack> trackList = playlist.getPlayingTrackList(getApplicationContext(), i, increment);

						PlayingList playingList = PlayingList.getInstance(getApplicationContext());
						int playingTrackCount = playingList.getTrackCount();
						
						if( trackList != null && trackList.size() > 0) {
							// After the first page, or when enqueueing into a non-empty list,
							// tracks are appended. Only the page that contains the start index,
							// and only when not enqueueing, carries that index.
							if( (enqueue && playingTrackCount != 0) || i != 0) {
								if( !enqueue && startIndex >= i && startIndex < i+ increment) {
									enqueueTracks(getApplicationContext(), trackList, context, playlist.getId(), enqueue, startIndex);
								}else {
									enqueueTracks(getApplicationContext(), trackList, context, playlist.getId(), enqueue, null);
								}
							}else {
								playTracks(getApplicationContext(), trackList, startIndex, shuffle, context, playlist.getId(), !enqueue && increment > startIndex);
							}

						}
						i+=increment;
					}while(i < playlist.trackCount);
				}
				return null;
			};

		}.execute(playlist);
	}

	/**
	 * With doRequest, the album is fetched first and its stored tracks are read in the completion
	 * callback, and only when the response is a track list. A failed request does nothing. Without
	 * a request, the stored tracks are used at once. Tracks are appended only when enqueueing into
	 * a non-empty list. Otherwise the list is replaced, and playback starts only when not
	 * enqueueing.
	 */
	public void prepareAlbum(final Album album, final int startIndex, final boolean shuffle, final boolean enqueue , final boolean doRequest) {

		if (doRequest) {
			QobuzRequest.QobuzRequestListener<GetAlbumResponse> listener = new QobuzRequest.QobuzRequestListener<GetAlbumResponse>() {

				@Override
				public void onRequestFailed(QobuzRequest<GetAlbumResponse> request) {

				}

				@Override
				public boolean onRequestNotification(QobuzRequest<GetAlbumResponse> request, QobuzRequest.RequestNotification notification) {
					return false;
				}

				@Override
				public void onRequestCompleted(QobuzRequest<GetAlbumResponse> request, boolean isTrackList) {
					ArrayList<PlayingListTrack> trackList = album.getPlayingTrackList(getApplicationContext());
					if (isTrackList) {
						PlayingList playingList = PlayingList.getInstance(PlayerService.this.getApplicationContext());
						final int count = playingList.getTrackCount();
						if (enqueue && count > 0) {
							enqueueTracks(getApplicationContext(), trackList, PlayingListContext.ALBUM, album.getId(),
									enqueue, null);
						} else {
							playTracks(getApplicationContext(), trackList, startIndex, shuffle, PlayingListContext.ALBUM,
									album.getId(), !enqueue);
						}
					}

				}
			};
			GetAlbumRequest request = new GetAlbumRequest(this.getApplicationContext(), listener, album.getId());
			request.execute();
		} else {
			ArrayList<PlayingListTrack> trackList = album.getPlayingTrackList(getApplicationContext());
			PlayingList playingList = PlayingList.getInstance(PlayerService.this.getApplicationContext());
			final int count = playingList.getTrackCount();
			if (enqueue && count > 0) {
				enqueueTracks(getApplicationContext(), trackList, PlayingListContext.ALBUM, album.getId(), enqueue, null);
			} else {
				playTracks(getApplicationContext(), trackList, startIndex, shuffle, PlayingListContext.ALBUM,
						album.getId(), !enqueue);
			}
		}
	}

	/**
	 * Follows prepareAlbum, except that enqueueing always appends, even to an empty list. Playing
	 * always starts at once, with the MIXTE context and no context id.
	 */
	public void prepareArtist(final Artist artist, final int playIndex, final boolean shuffle, final boolean enqueue , final boolean doRequest) {
		if (doRequest) {
			QobuzRequest.QobuzRequestListener<GetArtistResponse> listener = new QobuzRequest.QobuzRequestListener<GetArtistResponse>() {

				@Override
				public void onRequestFailed(QobuzRequest<GetArtistResponse> request) {
				}

				@Override
				public boolean onRequestNotification(QobuzRequest<GetArtistResponse> request, QobuzRequest.RequestNotification notification) {
					return false;
				}

				@Override
				public void onRequestCompleted(QobuzRequest<GetArtistResponse> request, boolean isTrackList) {
					ArrayList<PlayingListTrack> trackList = artist.getPlayingTrackList(getApplicationContext());
					if (isTrackList) {
						if (enqueue) {
							enqueueTracks(getApplicationContext(), trackList, PlayingListContext.MIXTE, null, enqueue,
									null);
						} else {
							playTracks(getApplicationContext(), trackList, playIndex, shuffle, PlayingListContext.MIXTE, null, true);
						}
					}
				}
			};

			GetArtistRequest request = new GetArtistRequest(getApplicationContext(), listener, false, true,
					artist.getId());
			request.execute();
		} else {
			ArrayList<PlayingListTrack> trackList = artist.getPlayingTrackList(getApplicationContext());
			if (enqueue) {
				enqueueTracks(getApplicationContext(), trackList, PlayingListContext.MIXTE, null, enqueue, null);
			} else {
				playTracks(getApplicationContext(), trackList, playIndex, shuffle, PlayingListContext.MIXTE, null, true);
			}
		}
	}

	/**
	 * Public methods
	 */

	/* Position management */
	public int getPosition() {
		// Returns 0 when no player exists, for example before the first command or after a stop.
		return mPlayer != null ? mPlayer.getCurrentPosition() : 0;
	}

	public FileFormat getCurrentFormat() {
		return mPlayer != null ? mPlayer.getCurrentFormat() : FileFormat.DEFAULT;
	}

	public void setPosition(int pos) {
		if (mPlayer != null) {
			mPlayer.seekTo(pos);
		}
	}

	/* Track management */
	public PlayingListTrack getCurrentTrack() {
		// Reads the current track from the player, whereas the notification reads it from the
		// playing list.
		return mPlayer != null ? mPlayer.getCurrentTrack() : null;
	}

	/* Service notification */
	@TargetApi(16)
	public void showServiceNotification(boolean playing, boolean changeTrack) {
		updateRemoteControlClient(playing, null, changeTrack);

		if( mBound ) {
			return;
		}

		Context context = getApplicationContext();

		PlayingList playingList = PlayingList.getInstance(context);
		PlayingListTrack playingListTrack = playingList.getCurrentTrack();
		if (playingListTrack == null) {
			return;
		}
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;

		Intent toPlayer = new Intent(context, MainActivity.class);
		toPlayer.setAction("com.zalnorex.qobuz.ACTION_PLAYER");
		// Every PendingIntent here uses request code 0. They remain distinct because their actions
		// differ, and FLAG_UPDATE_CURRENT refreshes an existing one instead of creating a
		// duplicate.
		PendingIntent goToPlayer = PendingIntent.getActivity(this, 0, toPlayer, PendingIntent.FLAG_UPDATE_CURRENT);

		// playpause
		Intent playpause = new Intent(context, getClass());
		playpause.setAction(ACTION_PLAY_PAUSE);
		PendingIntent pendingPlayPause = PendingIntent.getService(context, 0, playpause,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		Intent stop = new Intent(context, getClass());
		stop.setAction(ACTION_STOP_SERVICE);
		PendingIntent pendingStop = PendingIntent.getService(context, 0, stop,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Next
		Intent next = new Intent(context, getClass());
		next.setAction(ACTION_NEXT);
		PendingIntent pendingNext = PendingIntent.getService(context, 0, next,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		
		// Previous
		Intent previous = new Intent(context, getClass());
		previous.setAction(ACTION_PREVIOUS);
		PendingIntent pendingPrevious = PendingIntent.getService(context, 0, previous,
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context)
				.setSmallIcon(playing ? R.drawable.ic_stat_play : R.drawable.ic_stat_pause);

		RemoteViews smallNotif = new RemoteViews(getPackageName(), R.layout.notification_little);
		smallNotif.setOnClickPendingIntent(R.id.imageButton_playpause, pendingPlayPause);
		smallNotif.setOnClickPendingIntent(R.id.imageButton_next, pendingNext);
		smallNotif.setOnClickPendingIntent(R.id.imageButton_stop, pendingStop);

		notifBuilder.setContentIntent(goToPlayer);
		notifBuilder.setContent(smallNotif);
		mNotification = notifBuilder.build();

		RemoteViews bigNotif=null;
		// bigContentView exists only from API 16. bigNotif stays null below that, and each later
		// use repeats this same version check.
		if (currentapiVersion >= 16) {
			bigNotif = new RemoteViews(getPackageName(), R.layout.big_view);

			mNotification.bigContentView = bigNotif;

			bigNotif.setOnClickPendingIntent(R.id.imageButton_playpause, pendingPlayPause);
			bigNotif.setOnClickPendingIntent(R.id.imageButton_next, pendingNext);
			bigNotif.setOnClickPendingIntent(R.id.imageButton_stop, pendingStop);
			bigNotif.setOnClickPendingIntent(R.id.imageButton_previous, pendingPrevious);
		}
		C4MLog.d("PLAYER","show service notification :",playing);

		Track track = playingListTrack.getTrack(this.getApplicationContext());
		if( track != null ) {
			smallNotif.setTextViewText(R.id.track_title, track.title);

			Artist artist = track.getArtist(this.getApplicationContext());
			if( artist != null ) {
				smallNotif.setTextViewText(R.id.artist_name, artist.name);
			}

			smallNotif.setImageViewResource(R.id.imageButton_playpause, playing ? R.drawable.av_pause : R.drawable.av_play);

			if( currentapiVersion >= 16) {
				bigNotif.setTextViewText(R.id.track_title, track.title);

				if( artist != null ) {
					bigNotif.setTextViewText(R.id.artist_name, artist.name);
				}

				Album album = track.getAlbum(this.getApplicationContext());

				if( album != null ) {
					bigNotif.setTextViewText(R.id.album_name, album.title);
				}
				// The big view first gets the empty cover, which is then replaced by the album
				// bitmap when an album exists.
				bigNotif.setImageViewResource(R.id.imageView_cover, R.drawable.cover_album_empty);

				bigNotif.setImageViewResource(R.id.imageButton_playpause, playing ? R.drawable.av_pause :R.drawable.av_play);

			}
			
			Album album = track.getAlbum(this.getApplicationContext());
			if( album != null ) {
				// The notification uses the album thumbnail URL, whereas the remote control uses
				// the full cover URL.
				Bitmap bmp = BitmapFactory.decodeFile(ImageLoader.getInstance().getDiscCache().get(album.thumbnailUrl).getAbsolutePath());
				if( bmp == null) {
					BitmapDrawable defaultImage = ((BitmapDrawable)getResources().getDrawable(R.drawable.cover_album_empty));
					bmp = Bitmap.createBitmap(defaultImage.getBitmap());
				}
				smallNotif.setImageViewBitmap(R.id.imageView_cover, bmp);
				if( currentapiVersion >= 16){
					bigNotif.setImageViewBitmap(R.id.imageView_cover, bmp);
				}
			}
			

			// Posting again under the same id replaces the previous notification rather than
			// adding a new one.
			startForeground(R.id.notification_player_service, mNotification);	
		}
	}



	public boolean isPlaying() {
		return mPlayer != null ? mPlayer.isPlaying() : false;
	}

	/**
	 * Returns false when no player exists. onUnbind relies on this to decide on stopping.
	 */
	public boolean isPaused() {
		return mPlayer != null ? mPlayer.isPaused() : false;
	}

	public boolean isReallyPlaying() {
		return mPlayer != null ? mPlayer.isReallyPlaying() : false;
	}

	/* Listener management */
	public void addPlayerListener(PlayerListener listener) {
		if (mPlayer != null) {
			mPlayer.addListener(listener);
		}
		else {
			listeners.add(listener);
		}
	}
	/**
	 * Mirrors addPlayerListener. The listener is removed from the player when one exists, and
	 * otherwise from the buffer.
	 */
	public void removePlayerListener(PlayerListener listener) {
		if (mPlayer != null) {
			mPlayer.removeListener(listener);
		}
		else {
			listeners.remove(listener);
		}
	}

	/* Player management */
	public void releasePlayer(boolean clearListeners) {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release(clearListeners);
			if (clearListeners) {
				mPlayer = null;
			}
		}
	}

	@Override
	protected void acquireLocks() {
		super.acquireLocks();

		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		int aFoc = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		if (aFoc != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			C4MLog.e("AUDIO FOCUS", "Couldn't get audio focus");
		}else {
			C4MLog.e("AUDIO FOCUS", "Got audio focus");
		}
	}

	@Override
	protected void releaseLocks() {
		super.releaseLocks();
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		am.abandonAudioFocus(this);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			C4MLog.d("AUDIO FOCUS", "Gain focus");
			if (mNeedPlayOnFocusGain) {
				if( mPlayer != null) {
					mPlayer.duck(false);
					mPlayer.start();
					showServiceNotification(true, false);
				}else {
					Intent playpause = new Intent(getApplicationContext(), getClass());
					playpause.setAction(ACTION_PLAY_PAUSE);
					this.startService(playpause);
				}
			}
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			C4MLog.d("AUDIO FOCUS", "Lose focus transient");
			if (mPlayer != null) {
				mNeedPlayOnFocusGain = mPlayer.isPlaying();
				mPlayer.pause();
				showServiceNotification(false, false);
			}
			break;

		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			C4MLog.d("AUDIO FOCUS", "Lose focus transient duck");
			if (mPlayer != null) {
				mNeedPlayOnFocusGain = mPlayer.isPlaying();
				mPlayer.duck(true);
			}
			break;

		default:
			C4MLog.d("AUDIO FOCUS", "Unknown audio focus change");
		}
	}

	/**
	 * Forwards buffer progress to the player, but only for files whose track exists in the local
	 * store. With no player, the list is ignored.
	 */
	public void onFileProgressesChanged(final List<QobuzFile> importFiles) {
		if (mPlayer != null) {
			for (final QobuzFile qobuzFile : importFiles) {
				Track track = Track.get(this.getApplicationContext(), qobuzFile.trackId);
				if( track != null ) {
					mPlayer.onBufferChanged(qobuzFile);
				}
			}
		}
	}

	/**
	 * Returns the same value as getPosition.
	 */
	public int getProgress() {
		return mPlayer != null ? mPlayer.getCurrentPosition() : 0;
	}

	// /////////////////////////////////// //
	// 			Intent methods	 	  //
	// /////////////////////////////////// //

	public static synchronized void playAlbum(final Context ctx, Album album, int startIndex, boolean shuffle, boolean doRequest) {
		if (album != null) {
			Intent intent = new Intent(ctx, PlayerService.class);
			intent.setAction(PlayerService.ACTION_PLAY_ALBUM);
			intent.putExtra(EXTRA_ALBUM_ID, album.getId());
			intent.putExtra(EXTRA_SHUFFLE, shuffle);
			intent.putExtra(EXTRA_PLAY_INDEX, startIndex);
			intent.putExtra(EXTRA_NEEDS_REQUEST, doRequest);
			intent.putExtra(EXTRA_CONTEXT, PlayingListContext.ALBUM.ordinal());
			ctx.startService(intent);
		}
	}

	/**
	 * No shuffle or index extras are sent, so the service reads false and 0.
	 */
	public static synchronized void enqueueAlbum(final Context ctx, Album album, boolean doRequest) {
		if (album != null) {
			Intent intent = new Intent(ctx, PlayerService.class);
			intent.setAction(PlayerService.ACTION_ADD_ALBUM);
			intent.putExtra(EXTRA_ALBUM_ID, album.getId());
			intent.putExtra(EXTRA_NEEDS_REQUEST, doRequest);
			intent.putExtra(EXTRA_CONTEXT, PlayingListContext.MIXTE.ordinal());
			ctx.startService(intent);
		}
	}

	/**
	 * When the list already has tracks, a confirmation dialog must be accepted before the artist
	 * replaces them. AlertDialog needs an Activity context, so ctx must be one in that case. An
	 * empty list skips the dialog and sends the same intent directly.
	 */
	public static synchronized void playArtist(final Context ctx, final Artist artist, int startIndex, boolean shuffle, final boolean doRequest) {
		if (artist != null) {

			PlayingList playingList = PlayingList.getInstance(ctx);
			if (playingList.getTrackCount() > 0) {
				new AlertDialog.Builder(ctx).setTitle(R.string.player_replace_playlist)
						.setMessage(R.string.player_overwirte_current_playlist)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(ctx, PlayerService.class);
								intent.setAction(PlayerService.ACTION_PLAY_ARTIST);
								intent.putExtra(EXTRA_ARTIST_ID, artist.getId());
								intent.putExtra(EXTRA_SHUFFLE, shuffle);
								intent.putExtra(EXTRA_PLAY_INDEX, startIndex);
								intent.putExtra(EXTRA_NEEDS_REQUEST, doRequest);
								intent.putExtra(EXTRA_CONTEXT, PlayingListContext.MIXTE.ordinal());
								ctx.startService(intent);
							}
						})
						.setNegativeButton(android.R.string.cancel, null)
						.show();
			}
			else {
				Intent intent = new Intent(ctx, PlayerService.class);
				intent.setAction(PlayerService.ACTION_PLAY_ARTIST);
				intent.putExtra(EXTRA_ARTIST_ID, artist.getId());
				intent.putExtra(EXTRA_SHUFFLE, shuffle);
				intent.putExtra(EXTRA_PLAY_INDEX, startIndex);
				intent.putExtra(EXTRA_NEEDS_REQUEST, doRequest);
				intent.putExtra(EXTRA_CONTEXT, PlayingListContext.MIXTE.ordinal());
				ctx.startService(intent);
			}
		}
	}

	public static synchronized void enqueueArtist(final Context ctx, Artist artist, boolean doRequest) {
		if (artist != null) {
			Intent intent = new Intent(ctx, PlayerService.class);
			intent.setAction(PlayerService.ACTION_ADD_ARTIST);
			intent.putExtra(EXTRA_ARTIST_ID, artist.getId());
			intent.putExtra(EXTRA_NEEDS_REQUEST, doRequest);
			intent.putExtra(EXTRA_CONTEXT, PlayingListContext.MIXTE.ordinal());
			ctx.startService(intent);
		}
	}

	/**
	 * No request flag is sent, because preparePlaylist decides between remote and local loading by
	 * the playlist's up-to-date state.
	 */
	public static synchronized void playPlaylist(final Context ctx, Playlist playlist, int playIndex, boolean shuffle) {
		if (playlist != null) {
			Intent intent = new Intent(ctx, PlayerService.class);
			intent.setAction(PlayerService.ACTION_PLAY_PLAYLIST);
			intent.putExtra(PlayerService.EXTRA_PLAYLIST_ID, playlist.getId());
			intent.putExtra(PlayerService.EXTRA_SHUFFLE, shuffle);
			intent.putExtra(PlayerService.EXTRA_PLAY_INDEX, playIndex);
			intent.putExtra(PlayerService.EXTRA_CONTEXT, PlayingListContext.PLAYLIST.ordinal());
			C4MLog.d(PlayerService.EXTRA_CONTEXT, "" + PlayingListContext.PLAYLIST);
			ctx.startService(intent);
		}

	}

	public static synchronized void enqueuePlaylist(final Context ctx, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent(ctx, PlayerService.class);
			intent.setAction(PlayerService.ACTION_ADD_PLAYLIST);
			intent.putExtra(PlayerService.EXTRA_PLAYLIST_ID, playlist.getId());
			intent.putExtra(PlayerService.EXTRA_CONTEXT, PlayingListContext.PLAYLIST.ordinal());
			C4MLog.d(PlayerService.EXTRA_CONTEXT, "" + PlayingListContext.PLAYLIST);
			ctx.startService(intent);
		}
	}


	/**
	 * Holds the last playIndex given to playTracks, shared across instances because it is static.
	 * getIndexToPlay reads it.
	 */
	private static int mPlayIndex;

	public int getIndexToPlay() {		return mPlayIndex;	}
	public int resetIndexToPlay() { return 0; }

	
	/**
	 * The index is recorded before the null check, so it is stored even when the list is null and
	 * nothing is sent. contextId must be a String for ALBUM and a Long for the other contexts, or
	 * the casts below throw.
	 */
	public static synchronized void playTracks(final Context ctx, ArrayList<PlayingListTrack> trackList, int playIndex,
			boolean shuffle, PlayingListContext context, Object contextId, boolean immediatly) {
		mPlayIndex = playIndex;
		if (trackList != null) {

			Intent intent = new Intent(ctx, PlayerService.class);
			intent.setAction(PlayerService.ACTION_PLAY_TRACKS);
			intent.putParcelableArrayListExtra(PlayerService.EXTRA_TRACK_LIST, trackList);
			intent.putExtra(PlayerService.EXTRA_SHUFFLE, shuffle);
			intent.putExtra(PlayerService.EXTRA_PLAY_INDEX, playIndex);
			intent.putExtra(PlayerService.EXTRA_CONTEXT, context.ordinal());
			intent.putExtra(EXTRA_PLAY_IMMEDIATLY, immediatly);
			if (context == PlayingListContext.ALBUM) {
				intent.putExtra(PlayerService.EXTRA_CONTEXT_ID, (String) contextId);
			}
			else if (contextId != null) {
				intent.putExtra(PlayerService.EXTRA_CONTEXT_ID, (Long) contextId);
			}
			ctx.startService(intent);
		}
	}

	/**
	 * A null startPos leaves the index extra out. The service then reads -1 and does not jump.
	 */
	public static synchronized void enqueueTracks(final Context ctx, ArrayList<PlayingListTrack> trackList,
			PlayingListContext context, Object contextId, boolean enqueue, Integer startPos) {
		if (trackList != null) {
			Intent intent = new Intent(ctx, PlayerService.class);
			intent.setAction(PlayerService.ACTION_ADD_TRACKS);
			intent.putParcelableArrayListExtra(PlayerService.EXTRA_TRACK_LIST, trackList);
			intent.putExtra(PlayerService.EXTRA_ENQUEUE, enqueue);
			intent.putExtra(PlayerService.EXTRA_CONTEXT, context.ordinal());
			if (context == PlayingListContext.ALBUM) {
				intent.putExtra(PlayerService.EXTRA_CONTEXT_ID, (String) contextId);
			}
			else if (contextId != null) {
				intent.putExtra(PlayerService.EXTRA_CONTEXT_ID, (Long) contextId);
			}
			if (startPos != null) {
				intent.putExtra(PlayerService.EXTRA_PLAY_INDEX, startPos);
			}
			ctx.startService(intent);
		}
	}

	
	/**
	 * The stop runs through onStartCommand, so a service that is not yet running is created just
	 * to be stopped.
	 */
	public static synchronized void stopPlayer(Context ctx) {
		Intent intent = new Intent(ctx, PlayerService.class);
		intent.setAction(PlayerService.ACTION_STOP_SERVICE);
		ctx.startService(intent);
	}

	public static synchronized void stopPlayerAndClean(Context ctx) {
		Intent intent = new Intent(ctx, PlayerService.class);
		intent.setAction(PlayerService.ACTION_STOP_SERVICE_AND_CLEAN);
		ctx.startService(intent);
	}

	/**
	 * Each track entry carries its own context: PLAYLIST with the playlist id when the id is
	 * positive, otherwise TRACK. The list as a whole is MIXTE and starts at index 0.
	 */
	public static synchronized void playTrack(final Context ctx, Long trackId, Long playlistId) {
		PlayingList playingList = PlayingList.getInstance(ctx);
		ArrayList<PlayingListTrack> trackList = new ArrayList<PlayingListTrack>(1);
		if( playlistId != null && playlistId > 0)  {
			trackList.add(new PlayingListTrack(trackId, PlayingListContext.PLAYLIST));
			trackList.get(0).setContextId(playlistId);
		}
		else {
			trackList.add(new PlayingListTrack(trackId, PlayingListContext.TRACK));
		}
		PlayerService.playTracks(ctx, trackList, 0, false, PlayingListContext.MIXTE, null, true);
	}

	/**
	 * Same entry rule as playTrack, but the track is appended rather than replacing the list.
	 */
	public static synchronized void enqueueTrack(final Context ctx, Track track, Long playlistId) {
		ArrayList<PlayingListTrack> trackList = new ArrayList<PlayingListTrack>(1);
		if( playlistId != null && playlistId > 0)  {
			trackList.add(new PlayingListTrack(track.getId(), PlayingListContext.PLAYLIST));
			trackList.get(0).setContextId(playlistId);
		}
		else {
			trackList.add(new PlayingListTrack(track.getId(), PlayingListContext.TRACK));
		}
		PlayerService.enqueueTracks(ctx, trackList, PlayingListContext.MIXTE, null, true, null);
	}

	/**
	 * The service applies this only while something is playing.
	 */
	public static synchronized void qualityChange(final Context ctx, int format) {
		Intent intent = new Intent(ctx, PlayerService.class);
		intent.setAction(PlayerService.ACTION_QUALITY_CHANGE);
		intent.putExtra(PlayerService.EXTRA_QUALITY, format);
		ctx.startService(intent);
	}

	/**
	 * Unlike the intent helpers, these run directly on the caller's thread. They do nothing when
	 * no service or player exists.
	 */
	public static synchronized void setShuffleMode(boolean shuffleMode) {
		if (mInstance != null && mInstance.mPlayer != null) {
			mInstance.mPlayer.setShuffleMode(shuffleMode);
		}
	}

	public static synchronized void changeOrder(int from, int to) {
		if (mInstance != null && mInstance.mPlayer != null) {
			mInstance.mPlayer.changeOrder(from, to);
		}

	}

	public static synchronized void removeTrackFromPlayinglist(Long trackId) {
		if (mInstance != null && mInstance.mPlayer != null) {
			mInstance.mPlayer.removeTrackFromPlayinglist(trackId);
		}
	}

	/**
	 * Offline mode is applied only while the library's retain count is above zero.
	 */
	public static synchronized void setOfflineMode(Context ctx, Boolean offlineMode) {
		C4MLog.d("DEBUG", "offline", offlineMode);
		QobuzLib lib = QobuzLib.getInstance(ctx);
		if( lib.getRetainCount() > 0 ) {
			lib.setOfflineMode(offlineMode);
		}
	}

	/**
	 * A static entry point for native code. It forwards the file to the player's URL request, and
	 * the request is dropped when no service or player is live.
	 */
	public static void jni_getFileUrl(QobuzFile file) {
		C4MLog.d("JNI CALLBACK","request file url for track " + file.trackId + " and format " + file.getFormat());
		if( mInstance != null && mInstance.mPlayer != null) {
			mInstance.mPlayer.launchUrlRequest(file);
		}
	}
	
	/**
	 * Delegates straight to the player, so a player must exist when this is called.
	 */
	public boolean trackIsInCache(Long trackId, int format_id) {
		return this.mPlayer.cGetCacheState(trackId, format_id);
	}

	/**
	 * Added to every newly created player so that track and state changes refresh the notification
	 * and remote control. A track change to null is shown as paused, and most other callbacks are
	 * ignored.
	 */
	private class TrackChangeListerner implements PlayerListener {

		@Override
		public void onTrackChange(Track newTrack, boolean isCurrentTrack) {
			showServiceNotification(newTrack != null ? true : false, true);
		}

		@Override
		public void onProgressUpdate(int currentProgress, int buffer, FileFormat currentFormat) {
		}

		@Override
		public void onQualityFallback(PlayingListTrack currentTrack, ArrayList<String> fallbackReasons) {
		}

		@Override
		public void onPlayError() {
			C4MLog.e("PLAYER", "Timeout on play !");
		}

		@Override
		public void onError(PlayingListTrack failedTrack, ArrayList<String> errors) {
		}

		@Override
		public void onPlayStateChange(boolean isPlaying) {
			showServiceNotification(isPlaying, true);
		}

		@Override
		public void onServiceStop() {
			showServiceNotification(false, false);
		}

		@Override
		public void onBufferChange(int newProgress, boolean isLocalCopy) {
		}
	}
}
