/*
 * Drives audio playback of a shared playing list through a native sound engine that addresses
 * sounds by integer handles. Slot 0 of the list's mSounds array holds the loaded current sound and
 * slot 1 a prefetched next one. start() loads slot 0 from the list's current track, and a Handler
 * ticking every 200 ms notices when slot 0 and the list's current track differ; next(), previous()
 * and jumpToTrack() therefore mostly just move the list and restart the ticker, leaving the tick
 * to call start(). Each tick also sends progress to listeners, reacts to engine error and
 * format-fallback states, ends or repeats finished tracks, prefetches the next track and drives
 * gapless play and crossfade volumes. Stream URLs arrive through the request listener callbacks
 * and reach the engine through setFileUrl, while a ten-second MSG_ERROR_TIMEOUT reports stalls.
 */
package com.zalnorex.qobuz.player;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.zalnorex.qobuz.data.entities.Track;
import com.zalnorex.qobuz.data.provider.DatabaseOperationsHelper;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.download.ImportStateManager;
import com.zalnorex.qobuz.global.QobuzLib;
import com.zalnorex.qobuz.reportStreaming.ReportStreaming;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.utils.FileFormat;
import com.zalnorex.qobuz.utils.QobuzFile;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz.utils.QobuzState;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.requests.GetFileURLRequest;
import com.zalnorex.qobuz.web.responses.GetFileURLResponse;
import com.zalnorex.qobuz.widget.RepeatToggleButton;
import com.zalnorex.qobuz2.R;
import com.zalnorex.utils.ExternalStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Playing task that plays Qobuz sounds.
 */
public class QobuzPlayer
        implements
        PlayerInterface,
        QobuzRequest.QobuzRequestListener<GetFileURLResponse> {
    /**
     * Handler message codes for the Ticker: MSG_TICK runs one playback step and queues the next,
     * MSG_ERROR_TIMEOUT reports a stall, and any other code, MSG_PAUSE included, falls to the
     * default branch that cancels queued ticks.
     */
    public static final int MSG_TICK = 0;
    public static final int MSG_ERROR_TIMEOUT = 1;

    public static final int MSG_PAUSE = 2;

    /**
     * Fraction of the duration after which the next track is prefetched; on a 200000 ms track
     * prefetch starts once position passes 180000 ms.
     */
    private static final double TIME_TO_CACHE = 0.9;

    /**
     * Milliseconds before a queued MSG_ERROR_TIMEOUT fires; progress, buffer and URL updates
     * remove queued timeouts before that.
     */
    private static final long ERROR_TIMEOUT = 10000;

    Long beginDate;

    /**
     * Receivers of every notify callback; the list is iterated directly, so adding or removing a
     * listener from inside a callback would throw ConcurrentModificationException.
     */
    List<PlayerListener> mListeners = new ArrayList<PlayerListener>();

    /**
     * Built with the no-argument Handler constructor, so messages run on the looper of the thread
     * that creates the player; release() sets it to null and startTicker() builds a new one.
     */
    private Ticker mTicker = new Ticker(this);
    boolean mShuffle = false;
    /**
     * Shared singleton list; mSounds[0] is the loaded current sound and mSounds[1] the prefetched
     * next one, and most methods read these two slots rather than the list's current track.
     */
    PlayingList mPlayingList;

    /**
     * Set once the next track was prefetched for the current one, so notifyProgressChange does not
     * prefetch again each tick; cleared when a tick switches tracks.
     */
    private boolean initNext = false;

    /**
     * Engine pending data of the current sound as a JSON string; empty means not fetched yet, and
     * start() resets it to empty. A null from getPendingData skips fallback detection on later
     * ticks until the next start().
     */
    private String mCurrentPendingData = new String();

    /**
     * Requested play state: true from start() until pause(), the end of the list or a repeat-one
     * error; unlike isPlaying() it does not ask the engine.
     */
    Boolean isPLaying = false;

	/**
	 * Last isPLaying value sent through onPlayStateChange; each tick compares with it so listeners
	 * hear only changes.
	 */
	boolean mReallyPlayingState = false;

	
    /**
     * Initializes the playing task.
     *
     * @param ctx the context.
     */
    public QobuzPlayer(Context ctx) {
        // The first tick is queued at the end and runs 200 ms later even if start() is never
        // called, giving listeners an initial progress update.
        mContext = ctx;
        // Completed URL responses keyed by track id; cleared by cleanSounds().
        mUrls = new HashMap<Long, GetFileURLResponse>();
        mPlayingList = PlayingList.getInstance(mContext);

        // init stream engine
        QobuzLib.getInstance(mContext).initLibrary(
                this.getClass().getName() + ".QobuzPlayer");

        //started ticker for first time (we want message 0 sent)
        mTicker.sendEmptyMessageDelayed(MSG_TICK, 200);
    }

    /**
     * Runs the playback loop: each MSG_TICK performs one step and queues the next 200 ms later, so
     * the player's state is polled rather than pushed.
     */
    private static class Ticker extends Handler {

        QobuzPlayer mPlayer;
            boolean mPlayingState = false;
        public Ticker(QobuzPlayer player) {
            mPlayer = player;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TICK:
                	boolean playingState = mPlayer.isPlaying();
                	boolean reallyplayingState = mPlayer.isReallyPlaying();
                    // update progress
                    mPlayer.notifyProgressChange();
                	mPlayingState = playingState;

					// notify change in isReallyPlaying for the android METAS
					if (mPlayer.mReallyPlayingState != reallyplayingState) {
						// Listeners are told about changes of isPLaying, not of the engine's own
						// playing flag, so an engine stall does not toggle the reported state.
						mPlayer.notifyPlayingStateChange(reallyplayingState);
						mPlayer.mReallyPlayingState = reallyplayingState;
					}

                    // mPlayingSound follows slot 0 on every tick, so its handle is the one rewound
                    // and paused by the repeat and error paths below.
                    mPlayer.mPlayingSound = mPlayer.mPlayingList.mSounds[0];
                    PlayingListTrack currentPlayingTrack = mPlayer.mPlayingList.mSounds[0];
                    PlayingListTrack nextTrack = mPlayer.mPlayingList.mSounds[1];
                    // The list's current track differs from slot 0 after next(), previous() or
                    // jumpToTrack() moved the list; that difference triggers loading the new
                    // track.
                    PlayingListTrack currentTrack = PlayingList.getInstance(mPlayer.mContext).getCurrentTrack();

                    // Entries are compared by readPosition, their place in the list, not by track
                    // id, so the same track queued twice still counts as a switch.
                    if (currentPlayingTrack != null && currentTrack != null &&
                            // if playing track is different than current display track
                            (currentTrack.readPosition.longValue() != currentPlayingTrack.readPosition.longValue())
                            ) {
                        // time to switch to next track
                        // release current sound fmod obj
                        C4MLog.d("PLAYER", "time to auto next");

                        //we want to keep the next sound only if it is the one we are starting to play
                        //a way to say "we are going forward on the playing list"
                        if (nextTrack != null && nextTrack.getTrack(mPlayer.mContext).getId() !=
                                currentTrack.getTrack(mPlayer.mContext).getId()) {
                            //is not next track
                            mPlayer.deleteSound(nextTrack);
                            // Reached only when slot 1 does not hold the track being switched to,
                            // as after a jump or a step back; with both flags false, start() seeks
                            // and plays the new sound itself.
                            mPlayer.mGaplessLoaded = false;
                            mPlayer.mCrossfadeStarted = false;
                        }

                        // The outgoing sound is paused and reported with action 2 when it had
                        // played past zero; start() frees it once the new slot 0 differs.
                        if (currentPlayingTrack.soundId >= 0) {
                        	mPlayer.cPause(currentPlayingTrack.soundId);
							if (mPlayer.getCurrentPosition() > 0) {
								mPlayer.reportStreaming(currentPlayingTrack, 2);
							}
                        }

                        // Direction for listeners: moving to a lower readPosition counts as
                        // backward. Example: slot 0 at readPosition 4 and the list at 3 gives
                        // isForward false.
                        boolean isForward = true;
                        if (currentPlayingTrack.readPosition > currentTrack.readPosition) {
                            isForward = false;
                        }
                        // After start() reloads slot 0 the readPositions match again, so later
                        // ticks take the else branch.
                        mPlayer.start();

                        mPlayer.notifyTrackChange(isForward);
                        mPlayer.initNext = false;
                    } else if (currentPlayingTrack != null) {
                        // getState returns 0 for a negative handle, so an unloaded sound is
                        // compared with the engine states as 0.
                        int state = mPlayer.getState(currentPlayingTrack.soundId);

                        // test error
                        if (state == mPlayer.cGetFmodStateError()) {
							//flush
                            C4MLog.e("DEBUG", "state : "+state);

                            ArrayList<String> reasons = mPlayer
                                    .getTrackFailureReasonsFromPendingData();

                            // With no restriction code the reason comes from storage: if no
                            // location is named externalSdCard and the download location differs
                            // from the internal Qobuz folder, sdcard_not_available is sent;
                            // otherwise the localized generic engine error.
                            if (reasons.size() == 0) {
                                //no reason => the error may be due to unavailable external Storage
                                //send back the custom reason
                                Map<String, File> externalLocations = ExternalStorage
                                        .getAllStorageLocations();

                                CharSequence path = QobuzPreferences.getInstance(mPlayer.mContext)
                                        .getDownloadLocation();

                                File internalDir = new File(
                                        Environment.getExternalStorageDirectory(),
                                        "Qobuz/"
                                );

                                if(externalLocations.get("externalSdCard") == null
                                        && !internalDir.getAbsolutePath().equals(path)){
                                    reasons.add("sdcard_not_available");
                                } else {
                                    reasons.add(mPlayer.mContext.getString(R.string.player_fmod_error));
                                }
                            }
                            mPlayer.notifyError(currentPlayingTrack, reasons);
                            // The failed handle is freed; deleteSound leaves the entry with
                            // soundId -1 and no format.
                            if (currentPlayingTrack.soundId >= 0) {
                                mPlayer.deleteSound(currentPlayingTrack);
                            }

                            PlayingList playingList = PlayingList.getInstance(mPlayer.mContext);
                            boolean repeatOne = (playingList.getRepeatMode() == RepeatToggleButton.Repeat.ONE) || // testing repeat one
                                    (playingList.getRepeatMode() == RepeatToggleButton.Repeat.ALL &&
                                            playingList.getTrackCount() == 1);

                            // Repeat one here also covers repeat all with a single-track list. The
                            // sound is rewound and paused, and the pending ticks are removed, so
                            // progress stops instead of looping on a failing track.
                            if (repeatOne) {
                                mPlayer.setPosition(mPlayer.mPlayingSound.soundId, 0);
                                mPlayer.cPause(mPlayer.mPlayingSound.soundId);
                                mPlayer.isPLaying = false;
                                removeMessages(MSG_TICK);
                            } else {
                                // Repeat one was ruled out above, so next(false) returns true only
                                // when a following track exists; at the end of the list it has
                                // already rewound and paused the sound.
                                if (mPlayer.next(false)) {
                                    // keep ticking on the next track
                                    removeMessages(MSG_TICK);
                                    sendEmptyMessageDelayed(MSG_TICK, 200);
                                } else {
									// push false PAUSE to stop progress bar
									sendEmptyMessageDelayed(MSG_PAUSE, 200);
                                }
                            }
                            // an error ends this tick
                            break;
                        } else if (mPlayer.mCurrentPendingData != null) {
                            // Pending data is fetched once per started sound and reused; while the
                            // engine returns an empty string the fetch repeats each tick.
                            if (mPlayer.mCurrentPendingData.length() == 0) {
                                mPlayer.mCurrentPendingData = mPlayer
                                        .getPendingData(currentPlayingTrack.soundId);
                            }

                            // detect quality fallback
                            if (state == mPlayer.cGetFmodStateForceInt()) {
                                // In this engine state the pending JSON's format_id names the
                                // served format; optInt gives 0 when it is missing, which is
                                // ignored. A different value switches the entry to that format and
                                // recreates the sound.
                                if (mPlayer.mCurrentPendingData.length() > 0) {
                                    //flush
                                    C4MLog.e("DEBUG", "state : "+state);

                                    try {
                                        JSONObject jPendingData = new JSONObject(
                                                mPlayer.mCurrentPendingData);

                                        Integer format = jPendingData.optInt("format_id");

                                        if (format != 0 && format != currentPlayingTrack.format.value) {
                                            C4MLog.d("fallback", "QUALITY FALLBACK with current file ", currentPlayingTrack.getTrack(mPlayer.mContext).getId());
                                            // mark resource as fallback for current sound
                                            currentPlayingTrack.format = FileFormat
                                                    .fromValue(format);
                                            // The engine addresses sounds by this synthetic string
                                            // of track id and format value, not by a network
                                            // address; the same shape is built wherever a sound is
                                            // created or reset.
                                            String fakeUrl = "#_TEID="
                                                    + currentPlayingTrack.getTrack(mPlayer.mContext).getId()
                                                    + "&_FMT=" + currentPlayingTrack.format.value;

                                            // The handle returned by cResetSound replaces the
                                            // entry's soundId.
                                            currentPlayingTrack.soundId = mPlayer.cResetSound(
                                                    currentPlayingTrack.soundId, fakeUrl);
                                        }
                                    } catch (JSONException e) {
                                        // A malformed pending string is reported and otherwise
                                        // ignored; playback goes on with the current sound.
                                        ACRA.getErrorReporter().handleException(e);
                                        e.printStackTrace();
                                    }

                                }
                            }

                        }
                    }

                    // The end check uses metadata duration, so a sample capped at 59000 ms stops
                    // there even if the stream is longer; a zero duration skips the check.
                    if (mPlayer.getDuration() != 0
                            && mPlayer.getDuration() <= mPlayer.getCurrentPosition()
                            && mPlayer.isPlaying()
                            ) {

                        PlayingList playingList = mPlayer.mPlayingList;
                        boolean repeatOne = (playingList.getRepeatMode() == RepeatToggleButton.Repeat.ONE) || // testing repeat one
                                (playingList.getRepeatMode() == RepeatToggleButton.Repeat.ALL && playingList.getTrackCount() == 1);

                        // Without repeat one, next(false) moves the list and the following tick
                        // switches sounds; with repeat one the sound is rewound and keeps playing.
                        if (!repeatOne) {
                            mPlayer.next(false);
                        } else {
                            mPlayer.setPosition(currentPlayingTrack.soundId, 0);
                        }
                    }

                    QobuzPreferences pref = QobuzPreferences.getInstance(mPlayer.mContext);

                    // Also runs while a fade is in progress after the preference was turned off,
                    // so that fade still completes or is undone.
                    if (pref.isCrossfadeEnabled() ||
                            mPlayer.mCrossfadeStarted) {
                        mPlayer.configureCrossfade();
                    }

                    // start timer again
                    removeMessages(MSG_TICK);
                    sendEmptyMessageDelayed(MSG_TICK, 200);

                    // set min pause

                    if (mPlayer.isPaused() || mPlayer.getDuration() == 0) {
                        // With the tick queued at +200 ms and MSG_PAUSE at +300 ms, the next tick
                        // still runs and queues a tick at +400, which the first MSG_PAUSE then
                        // removes; a paused or zero-duration sound gets one more progress update
                        // before ticking stops.
                        sendEmptyMessageDelayed(MSG_PAUSE, 300);
                    }

                    break;
                case MSG_ERROR_TIMEOUT:
                    // A stall counts as an error only while playback is requested; after pause()
                    // the timeout does nothing.
                    if(mPlayer.isReallyPlaying()) {
                        mPlayer.notifyPlayError();
                    }

                    break;
                default:// MSG_PAUSE
					C4MLog.d("QOBUZ_PLAYER", "MSG_PAUSE");
					// Ticking resumes only through startTicker(), which start(), next(),
					// previous() and jumpToTrack() call.
					removeMessages(MSG_TICK);
					break;
            }
        }
    }

    	
	/**
	 * Sets the fade between slot 0 and slot 1 from the time left in the current track; the
	 * preference gives seconds. Example: 5 s gives 5000 ms, and at position 197000 of 200000 ms
	 * the remaining 3000 ms gives current volume 0.6 and next 0.4.
	 */
	private void configureCrossfade() {

		QobuzPreferences pref = QobuzPreferences.getInstance(mContext);

		float crossfadeTimeMilis = (float) (pref.getCrossfadeDuration() * 1000);
		float position = (float) getCurrentPosition();
		float duration = (float) getDuration();
		PlayingListTrack nextSound = mPlayingList.mSounds[1];

		// No fade without a prefetched next sound or while playback is not requested.
		if (nextSound == null || !isPLaying) {
			return;
		}

		PlayingListTrack currentSound = mPlayingList.mSounds[0];

		// Inside the fade window the next sound is started once, with the current handle as
		// parent, and both volumes are set on every tick.
		if (duration - position <= crossfadeTimeMilis) {
			//crossfade has normally already started
			if (!mCrossfadeStarted) {
				//necessary start next
				//the parent is only important to be able to switch from one format to another;)
				cPlay(nextSound.soundId, false,
						(mPlayingSound == null ? 0 : mPlayingSound.soundId));
				mCrossfadeStarted = true;				
			}

			// The current volume falls linearly from 1 at the window start to 0 at the track end,
			// and the two volumes always add up to 1.
			float volume = (float) (duration - position)
					/ (float) crossfadeTimeMilis;
			cSetVolume(currentSound.soundId, volume);
			float nextSoundVolume = 1 - volume;
			cSetVolume(nextSound.soundId, nextSoundVolume);
		} else {
			// Outside the window a running fade is undone: full volume for the current sound and
			// the next one paused, as after seeking back out of the window.
			if (mCrossfadeStarted) {
				cSetVolume(currentSound.soundId, 1.0f);
				cPause(nextSound.soundId);
				mCrossfadeStarted = false;
			}
		}

	}

    // report streaming
	public void reportStreaming(PlayingListTrack pTrack,
								final int pActionIndex) {
		// Action index 1 is sent from each progress tick while playing, 2 when a track is left or
		// the list ends, each with the given entry.
		ReportStreaming.getInstance().addReport(mContext, pTrack,
				pActionIndex);
	}
	
	//reasons
    public ArrayList<String> getTrackFailureReasonsFromPendingData() {
        // Collects the code of each item of the restrictions array in the current sound's pending
        // JSON, fetching and caching the pending data first if empty. Returns an empty list when
        // there is no slot 0, no pending data or no restrictions key; after a parse error it
        // returns the codes read before it.
        ArrayList<String> reasons = new ArrayList<String>();
        PlayingListTrack currentSound = PlayingList.getInstance(mContext).mSounds[0];

        if (currentSound != null) {
            if (mCurrentPendingData.length() == 0) {
                mCurrentPendingData = cGetPendingData(currentSound.soundId);
            }
            if (mCurrentPendingData.length() > 0) {
                try {
                    JSONObject jPendingData = new JSONObject(mCurrentPendingData);

                    if (jPendingData.has("restrictions")) {
                        JSONArray jreasons = jPendingData.getJSONArray("restrictions");
                        JSONObject restriction;
                        String code;

                        for (int i = 0; i < jreasons.length(); i++) {
                            restriction = jreasons.getJSONObject(i);
                            code = restriction.getString("code");

                            reasons.add(code);
                        }
                        return reasons;
                    }

                } catch (JSONException e) {
                    ACRA.getErrorReporter().handleException(e);
                    e.printStackTrace();
                }
            }
        }
        return reasons;
    }

    /**
     * Notify listeners track has changed
     */
    private void notifyTrackChange(boolean pIsNextTrack) {
        // Listeners get the list's current track, not slot 0; with no current track they get null
        // and false.
        PlayingListTrack track = getCurrentTrack();

        if (track != null) {
            for (PlayerListener listener : mListeners) {
                listener.onTrackChange(track.getTrack(mContext),pIsNextTrack);
            }
        } else {
            for (PlayerListener listener : mListeners) {
                listener.onTrackChange(null,false);
            }
        }

    }

    /**
     * Negative handles have no engine data and give null.
     */
    public String getPendingData(int soundId) {
        if (soundId >= 0) {
            return cGetPendingData(soundId);
        }
        return null;
    }

    /**
     * Notify listeners an error accured
     */
    private void notifyError(PlayingListTrack playingListTrack, ArrayList<String> reasons) {
        // A null entry notifies nobody.
        if (playingListTrack != null) {
            for (PlayerListener listener : mListeners) {
                listener.onError(playingListTrack, reasons);
            }
        }
    }

    private void notifyPlayError() {
        for (PlayerListener listener : mListeners) {
            listener.onPlayError();
        }
    }

    /**
     * Notify listeners a quality fallback occured
     */
    private void notifyQualityFallback(PlayingListTrack playingListTrack, ArrayList<String> reasons) {
        if (playingListTrack != null) {
            for (PlayerListener listener : mListeners) {
                listener.onQualityFallback(playingListTrack, reasons);
            }
        }
    }

    private void notifyPlayingStateChange(boolean playing) {
        for (PlayerListener listener : mListeners) {
            listener.onPlayStateChange(playing);
        }
    }

    /**
     * Last position seen by notifyProgressChange; advancing past it cancels queued stall timeouts.
     */
    private int mPreviousPosition = 0;

    /**
     * Notify listeners progress change
     */
    private void notifyProgressChange() {
        // Reported only while the engine is audibly playing and past position zero.
        if(isPlaying() && getCurrentPosition()>0) {
        	reportStreaming(getCurrentTrack(), 1);
        }
        int position = getCurrentPosition();
        int duration = getDuration();
        // Only an advancing, non-zero position counts as progress. Example: 5000 then 5000 again
        // leaves the timeouts queued; 5200 cancels them.
        if (position > 0 && position != mPreviousPosition) {
            mPreviousPosition = position;
            mTicker.removeMessages(MSG_ERROR_TIMEOUT);
        }

        FileFormat format = getCurrentFormat();
        for (PlayerListener listener : mListeners) {
            // Listeners get position and duration in milliseconds and slot 0's format,
            // FileFormat.DEFAULT when it has none.
            listener.onProgressUpdate(position, getDuration(), format);
        }

        // prefetch next sound if time is getting close
        PlayingListTrack currentSound = mPlayingList.mSounds[0];
        PlayingList playingList = PlayingList.getInstance(mContext);

        boolean repeatOne = playingList.getRepeatMode() == RepeatToggleButton.Repeat.ONE ||
                (playingList.getRepeatMode() == RepeatToggleButton.Repeat.ALL &&
                        playingList.getTrackCount()== 1);

        // the following test avoids caching the next sound when it's equal to the current one
        // and repeat mode is set to ALL
        if (!repeatOne &&
                position > (duration * TIME_TO_CACHE)
                && currentSound != null
                && currentSound.state == State.DOWNLOADED
                && !initNext) {

            // Prefetch also needs slot 0 fully downloaded. The next track is loaded into slot 1
            // only if it has no sound yet (soundId -1) or is still in state NONE.
            PlayingListTrack nextTrack = playingList.getNextTrack();
            if (nextTrack != null
                    && (nextTrack.soundId == -1 ||
                    (nextTrack.state == State.NONE))) {

                initTrack(nextTrack, 1);

                // Set even if initTrack marked the track ERROR, so prefetch is not retried for
                // this current track.
                initNext = true;

                // In gapless mode the next sound is started at once with the gapless flag and the
                // current handle as parent; mGaplessLoaded then keeps start() from playing it
                // again.
                if (QobuzPreferences.getInstance(mContext).isGaplessEnabled()) {
                    C4MLog.d("PLAYER", "play next sound in gapless mode",
                            nextTrack.soundId);
					cPlay(nextTrack.soundId, true,
							(mPlayingSound == null ? 0 : mPlayingSound.soundId));
                    mGaplessLoaded = true;
                }
            }
        }

        // update timeout reference
		if (isPlaying()) {
			// Each playing tick queues another timeout; as they are removed only on progress, a
			// position frozen for ERROR_TIMEOUT ms lets the oldest fire.
			mTicker.sendEmptyMessageDelayed(MSG_ERROR_TIMEOUT,
					ERROR_TIMEOUT);
		}
    }

    /**
     * Launches an asynctask to get the file URL for a requested file
     *
     * @param file the file we want to get the URL for.
     */
    protected void launchUrlRequest(QobuzFile file) {

        // Nothing is requested when the track id has no stored Track.
        final Track track = Track.get(mContext, file.trackId);

        if (track != null) {
            C4MLog.d("BUG_PLAYER", "Launch get file url request for track " + track.getId());
            PlayingListTrack currentSound = PlayingList.getInstance(mContext).mSounds[0];
            PlayingListTrack nextTrack = PlayingList.getInstance(mContext).mSounds[1];

            // mark the current sound as requested, or the next one if the
            // current one does not match or is already requested
            if (currentSound == null || currentSound.getTrack(mContext).getId() != file.trackId
                    || currentSound.state == State.URL_REQUESTED) {
                currentSound = nextTrack;
            }

            // With neither slot present the request still runs, but no entry is marked.
            if (currentSound != null) {
                currentSound.state = State.URL_REQUESTED;
            }

            // The player is the listener, so the result comes back through onRequestCompleted or
            // onRequestFailed; this field keeps only the newest request.
            mCurrentFileRequest = new GetFileURLRequest(mContext, this,
                    file, "stream");

            mCurrentFileRequest.execute();
        }

    }

    private GetFileURLRequest mCurrentFileRequest;

    @Override
    public void onRequestCompleted(
            QobuzRequest<GetFileURLResponse> request,
            boolean lastPage) {
        // A completed request cancels queued stall timeouts and arms a new one at the end, giving
        // the engine a fresh ten seconds.
        if (request != null) {

            if(mTicker != null) {
                mTicker.removeMessages(MSG_ERROR_TIMEOUT);
            }

            GetFileURLResponse result = request.getResult();

            // A later response for the same track replaces the earlier one.
            mUrls.put(result.trackId, result);

            QobuzFile file = ((GetFileURLRequest) request).getFile();

            PlayingListTrack currentSound = PlayingList
                    .getInstance(mContext).mSounds[0];

            Track currentTrack = null;
            if(currentSound != null) {
                currentTrack = currentSound.getTrack(mContext);
            }

            StringBuilder restrictionsString = new StringBuilder();

            GetFileURLResponse.Restriction[] restrictions = result.restrictions;
            String code = null;
            GetFileURLResponse.Restriction restriction = null;
            int ressource;

            if (restrictions != null) {
                for (int i = 0; i < restrictions.length; i++) {
                    restriction = restrictions[i];
                    code = restriction.code;
                    if (code != null) {
                        // Each restriction code, lower-cased with Locale.US so the device language
                        // cannot change it, is looked up as a string resource name; codes without
                        // such a resource are skipped and found messages are joined with a comma
                        // and newline.
                        ressource = mContext.getResources().getIdentifier(
                                code.toLowerCase(Locale.US), "string",
                                mContext.getPackageName());
                        if (ressource != 0) {
                            if (restrictionsString.length() > 0) {
                                restrictionsString.append(",\n");
                            }
                            restrictionsString
                                    .append(mContext.getString(ressource));
                        }
                    }
                }
            }

            String url = result.getUrl();

            // Only a response for slot 0's track changes that entry's state and format; any other
            // response, such as for a prefetched track, just gives the engine its URL, or an empty
            // one when missing.
            if (currentTrack != null && currentTrack.getId() == result.trackId) {
                // Leaving URL_REQUESTED lets a later request mark this entry again.
                currentSound.state = State.NONE;

                if (url != null) {

                    setFileUrl(file.repositoryName, result.trackId,
                            file.getFormat().value,
                            file.getNewFormat().value,
                            url,
                            result.toString());

                    // detect an alternative format

                    if (result.format != currentSound.format ) {

                        // update playing list content

                        currentSound.format = result.format;
                        // When the server serves a different format than the entry asked for, the
                        // entry adopts it, the sound is recreated under the matching synthetic
                        // URL, and listeners get onQualityFallback with the raw restriction codes.
                        String fakeUrl = "#_TEID=" + result.trackId + "&_FMT="
                                + currentSound.format.value;

                        currentSound.soundId = cResetSound(
                                currentSound.soundId, fakeUrl);

                        ArrayList<String> reasons = new ArrayList<String>();
                        if (restrictions != null) {
                            for (int i = 0; i < restrictions.length; i++) {
                                restriction = restrictions[i];
                                code = restriction.code;
                                if (code != null) {
                                    reasons.add(code);
                                }
                            }
                        }
                        notifyQualityFallback(currentSound, reasons);
                    }
                } else {
                    // Without a URL the engine still gets the response JSON with an empty URL, and
                    // the entry becomes ERROR.
                    setFileUrl(file.repositoryName, result.trackId, file
                            .getFormat().value,
                            file.getNewFormat().value, "", result.toString());
                    currentSound.state = State.ERROR;
                }

            } else {

                setFileUrl(file.repositoryName, result.trackId, file
                        .getFormat().value,
                        file.getNewFormat().value, (url == null ? "" : url),
                        result.toString());

            }

            if (mTicker != null) {
                mTicker.sendEmptyMessageDelayed(MSG_ERROR_TIMEOUT,
                        ERROR_TIMEOUT);
            }
        }
    }

    @Override
    public void onRequestFailed(QobuzRequest<GetFileURLResponse> request) {
        C4MLog.e("PLAYER", "GetFileUrl failed");

        // signal error
        GetFileURLRequest castedRequest = (GetFileURLRequest) request;

        // The engine is told of the failure with an empty URL and empty JSON for this file's
        // format pair.
        int format = castedRequest.getFile().getFormat().value;
        int formatId = castedRequest.getFile().getNewFormat().value;

        setFileUrl(
                castedRequest.getFile().repositoryName, castedRequest
                        .getFile().trackId, format, formatId, "", "");
        int errorCode = request.getException().errorCode;
        String localizedMessage = null;

        // Codes -1010 and -1009 show the login timeout message; any other code shows the
        // exception's own localized message.
        switch (errorCode) {
            case -1010:
            case -1009:
                localizedMessage = mContext
                        .getString(R.string.login_timeout_error_message);
                break;
            default :
                localizedMessage = ( request.getException().getLocalizedMessage());
                break;
        }


        QobuzUtils.showToast(localizedMessage, mContext,
                0);

        // Skips as a user request, so repeat one does not just rewind the failed track; at the end
        // of the list playback stops.
        next(true);
    }

    @Override
    public boolean onRequestNotification(
            QobuzRequest<GetFileURLResponse> request,
            QobuzRequest.RequestNotification notification) {
        // Returning false ignores every intermediate notification.
        return false;
    }

    /**
     * Provides the file URL/repository <-> URL map to the engine.
     *
     * @param repositoryName the name of the repository where the file is saved.
     * @param trackId        the ID of the track.
     * @param formatId       the expected format.
     * @param newFormatId    the format which is available
     * @param url            the url provided by the get file request.
     * @param urlJson        the get file response as a string.
     */
    public void setFileUrl(String repositoryName, Long trackId, int formatId,
                           int newFormatId, String url, String urlJson) {

        C4MLog.e("BUG_PLAYER", "trackId " + trackId + " fromatId "
                + formatId);

        cSetFileUrl(repositoryName, trackId, formatId, newFormatId, url,
                urlJson);
    }

    // CALLBACKS
    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        // Engine sounds have no platform audio session, so 0 is reported here and for buffer
        // percentage; buffering is reported through onBufferChange.
        return 0;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        // Engine position of slot 0 in milliseconds, 0 with nothing loaded.
        PlayingListTrack currentSound = mPlayingList.mSounds[0];
        if (currentSound != null && currentSound.soundId >= 0)
            return cGetPosition(currentSound.soundId);
        else
            return 0;
    }

    public FileFormat getCurrentFormat() {
        PlayingListTrack currentSound = mPlayingList.mSounds[0];
        if (currentSound != null && currentSound.format != null)
            return currentSound.format;
        return FileFormat.DEFAULT;
    }

    @Override
    public int getDuration() {
        PlayingListTrack currentSound = mPlayingList.mSounds[0];

        if (currentSound != null) {
            // current track exists ?
            Track track = currentSound.getTrack(mContext);

            if (track != null) {
                // Metadata seconds become milliseconds, with samples over 59 s capped at 59000 ms.
                // Examples: a 240 s full track gives 240000, a 240 s sample 59000, a 40 s sample
                // 40000. The engine length is used only when the entry has no Track.
                return track.isSample(mContext) && track.duration.intValue() > 59 ?
                        59000 :
                        track.duration.intValue() * 1000; // in milliseconds
            }
        }
        return currentSound != null && currentSound.soundId >= 0 ? cGetLength(currentSound.soundId):0;
    }

    @Override
    public void seekTo(int i) {
        // Seeks slot 0 only; with no loaded sound the seek is ignored.
        PlayingListTrack currentSound = mPlayingList.mSounds[0];
        if (currentSound != null && currentSound.soundId >= 0) {
            setPosition(currentSound.soundId, i);
        }
    }

    /**
     * Load state of a list entry: URL_REQUESTED while a stream URL is fetched, DOWNLOADING and
     * DOWNLOADED from buffer updates or cache checks, NONE once a URL arrived, ERROR when no
     * source exists.
     */
    public static enum State {
        NONE, URL_REQUESTED, DOWNLOADING, DOWNLOADED, ERROR, SAMPLE
    }

    /**
     * The sound that was in slot 0 before start() reloaded it; used to stop the outgoing sound and
     * as cPlay's parent handle.
     */
    private PlayingListTrack mPlayingSound;

    private final Context mContext;
    private final HashMap<Long, GetFileURLResponse> mUrls;

    /**
     * True once a next sound was started in gapless mode; start() then skips seeking and playing
     * slot 0 and only clears the flag.
     */
    private boolean mGaplessLoaded;
    /**
     * True while slot 1 fades in; set by configureCrossfade and cleared when the fade is undone,
     * on pause(), start(), track switches and cleanSounds().
     */
    public boolean mCrossfadeStarted;

    /**
     * Gives a list entry a sound handle and stores it in slot index, 0 for current and 1 for next.
     * An entry with a positive soundId keeps its handle and state.
     */
    private PlayingListTrack initTrack(PlayingListTrack playingTrack, int index) {

        C4MLog.d("PLAYER", "init track", playingTrack.mTrackId, "for index", index ==0 ? "CURRENT":"NEXT", index);
        FileFormat streamFileFormat = QobuzPreferences.getInstance(mContext)
                .getStreamingFileFormat();
        long trackId = playingTrack.getTrack(mContext).getId();

        if (playingTrack.soundId <= 0) {
            // A missing or DEFAULT format becomes the streaming format from preferences before the
            // cache check.
            if (playingTrack.format == null || playingTrack.format == FileFormat.DEFAULT) {

                playingTrack.format = streamFileFormat;
            }

            boolean isIncache = cGetCacheState(trackId, playingTrack.format.value);

            C4MLog.d("PLAYER", "CACHE STATE cGetCacheState:"+ isIncache + " format:" + playingTrack.format.value);

            // In local-only mode a sound is created only from cache; otherwise a sound is always
            // created and the engine streams what is not cached.
            if (QobuzState.getInstance().isLocaleOnly(mContext)) {

                //check if track is in cache
                if (isIncache
                        && (playingTrack.getTrack(mContext).getImportStateFlag() & 0x20) == 0) {
                    //track is in cache and up to date
                    // create sound
                    String fakeUrl = "#_TEID=" + trackId + "&_FMT="
                            + playingTrack.format.value;
                    // Reached when the requested format is cached and bit 0x20 of the import state
                    // flag is clear.
                    playingTrack.soundId = cCreateSound(fakeUrl);

                    C4MLog.d("PLAYER", "-- create cached sound : id "
                            + playingTrack.soundId);
                    if (isIncache) {
                        playingTrack.state = State.DOWNLOADED;
                    }
                } else {
                    //track is not in cache or not up to date


                    FileFormat availableFormat;
                    // If the requested format is not cached, the other of MP3 and FLAC is checked:
                    // MP3 falls back to FLAC, any other format to MP3. If it is cached but bit
                    // 0x20 is set, the format is kept and, as isIncache stays true, a sound is
                    // still created from it.
                    if (!isIncache) {
                        availableFormat = (playingTrack.format == FileFormat.MP3 ?
                                FileFormat.FLAC
                                : FileFormat.MP3);
                        //check second version
                        isIncache = cGetCacheState(trackId, availableFormat.value);
                    } else {
                        availableFormat = playingTrack.format;
                    }

                    // If either format is cached the entry switches to it and is DOWNLOADED;
                    // otherwise it becomes ERROR, value 64 is cleared from the track's flags in
                    // the database and the import manager flags the track again, told whether the
                    // alternative tried was FLAC.
                    if (isIncache) {
                        playingTrack.format = availableFormat;

                        // create sound
                        String fakeUrl = "#_TEID=" + trackId + "&_FMT="
                                + availableFormat.value;
                        playingTrack.soundId = cCreateSound(fakeUrl);
                        C4MLog.d("PLAYER",
                                "-- create cached sound in alternative format : id "
                                + playingTrack.soundId);
                        playingTrack.state = State.DOWNLOADED;
                    } else {
                        //file is not available in cache
                        playingTrack.state = State.ERROR;

                        // unflag such track to download
                        DatabaseOperationsHelper
                                .unFlagTracks(
                                        mContext,
                                        64,
                                        QobuzContent.Track.Columns.ID.getName()
                                                + "=?", new String[]{
                                                Long.toString(trackId)}, true);
                        // flag the track again in the import state manager
                        ImportStateManager.getInstance(mContext).
                                flagTrack(trackId, 0, availableFormat == FileFormat.FLAC);
                    }
                }
            } else {
                // create sound
                String fakeUrl = "#_TEID=" + trackId + "&_FMT="
                        + playingTrack.format.value;
                // Outside local-only mode the entry is DOWNLOADED only when cached; otherwise its
                // state is left for buffer updates to set.
                playingTrack.soundId = cCreateSound(fakeUrl);

                if (isIncache) {
                    playingTrack.state = State.DOWNLOADED;
                }
            }
        }

        // The entry is stored even when it failed; an ERROR entry then loses its handle and format
        // through deleteSound.
        mPlayingList.mSounds[index] = playingTrack;

        // erronous playing track are deleted
        if (playingTrack.state == State.ERROR) {
            deleteSound(playingTrack);
        }
        return playingTrack;
    }


    @Override
    public void start() {
        // Order matters: isPLaying, the cleared pending data and the restarted ticker come first,
        // the old slot 0 is captured before iniTrackToPlay overwrites it, and the outgoing sound
        // is stopped only after the new one was started with the outgoing handle as parent.
        C4MLog.d("PLAYER", "start");
        isPLaying = true;
        mCurrentPendingData = "";
        startTicker();

        mPlayingSound = mPlayingList.mSounds[0];
        iniTrackToPlay();
        PlayingListTrack currentSound = mPlayingList.mSounds[0];

        if (currentSound != null) {

            mPlayingList.changeCurrenTrackFlag();


            // Skipped when the engine already plays this very handle, as when previous() at the
            // list start calls start() on a playing sound.
            if (!(isPlaying() && mPlayingSound != null
                    && currentSound.soundId == mPlayingSound.soundId)
                    ) {
                //proceed only if sound is not already playing
                if (currentSound.soundId >= 0
                        && !mGaplessLoaded && !mCrossfadeStarted) {

                    C4MLog.d("PLAYER", "-- play track");
                    // seek if necessary
                    setPosition(currentSound.soundId,
                            QobuzPreferences.getInstance(mContext)
                                    .getCurrentTrackProgress());

                    cPlay(currentSound.soundId, false,
                            (mPlayingSound == null ? 0 : mPlayingSound.soundId));

                    // Saved progress applies to one start only; clearing it makes later starts
                    // begin at 0 unless pause() saves a position again.
                    QobuzPreferences.getInstance(mContext)
                            .setCurrentTrackProgress(null);
                } else {
                    // A sound already started by gapless prefetch or crossfade is not sought or
                    // played again; only the flags are reset.
                    mGaplessLoaded = false;
                    mCrossfadeStarted = false;
                }

                // Full volume undoes any fade or ducking level left on the sound.
                cSetVolume(currentSound.soundId, 1.0f);

            }

            if (mPlayingSound != null
                    && mPlayingSound.soundId != currentSound.soundId) {
                if (mPlayingSound.soundId >= 0) {
                    C4MLog.d("debug", "pause sound", mPlayingSound.getTrack(mContext).getId());
                    cPause(mPlayingSound.soundId);
                    deleteSound(mPlayingSound);
                    setPosition(mPlayingSound.soundId, 0);
                }
            }

            mPlayingSound = currentSound;
            // Arms the stall timeout for the new sound.
            mTicker.sendEmptyMessageDelayed(MSG_ERROR_TIMEOUT, ERROR_TIMEOUT);
        }
    }

    protected int getState(int sound) {

        int state = 0;
        if (sound >= 0) {
            state = cGetState(sound);
        }

        return state;
    }

    /**
     * Recreates slot 0 in a new format and plays it from the same position; quality -1 means the
     * streaming format from preferences. Slot 1, if its handle is positive, is recreated in that
     * format but not played.
     */
    public void changeQuality(int quality) {
        PlayingList playingList = PlayingList.getInstance(mContext);
        C4MLog.d("PLAYER", "changeQuality");

        PlayingListTrack currentSound = playingList.mSounds[0];
        PlayingListTrack nextSound = playingList.mSounds[1];

        int position = getCurrentPosition();

        if (quality == -1) {
            quality = QobuzPreferences.getInstance(mContext)
                    .getStreamingFileFormat().value;
        }

        if (currentSound != null) {
            if (currentSound.format.value != quality) {

                // update playing list content
                currentSound.format = FileFormat.fromValue(quality);
                String fakeUrl = "#_TEID=" + currentSound.getTrack(mContext).getId()
                        + "&_FMT=" + currentSound.format.value;
                currentSound.soundId = cResetSound(currentSound.soundId,
                        fakeUrl);

                setPosition(currentSound.soundId, position);

                cPlay(currentSound.soundId, false,
                        (mPlayingSound == null ? 0 : mPlayingSound.soundId));
            }
        }

        if (nextSound != null && nextSound.soundId > 0) {
            if (nextSound.format.value != quality) {

                // update playing list content
                nextSound.format = FileFormat.fromValue(quality);
                String fakeUrl = "#_TEID=" + nextSound.getTrack(mContext).getId()
                        + "&_FMT=" + nextSound.format.value;
                nextSound.soundId = cResetSound(nextSound.soundId, fakeUrl);
            }
        }

    }

    /**
     * Restarts the loop from a clean queue: queued ticks and stall timeouts are dropped and one
     * tick is queued 200 ms ahead, which is what loads a newly selected track.
     */
    public void startTicker() {
        if (mTicker == null) {
            mTicker = new Ticker(this);
        }
        mTicker.removeMessages(MSG_TICK);
        mTicker.removeMessages(MSG_ERROR_TIMEOUT);
        mTicker.sendEmptyMessageDelayed(MSG_TICK, 200);
    }

    /**
     * Loads the list's current track into slot 0, or pauses when the list has none.
     */
    public void iniTrackToPlay() {
        PlayingList playingList = PlayingList.getInstance(mContext);

        PlayingListTrack currentTrack = playingList.getCurrentTrack();

        if (currentTrack != null) {
            C4MLog.d("PLAYER", "init track to play", currentTrack.mTrackId, currentTrack.soundId);
            initTrack(currentTrack, 0);
        } else {
            pause();
        }
    }

    /**
     * Frees the engine handle if any and resets the entry to soundId -1 and no format, so
     * initTrack loads it again later; entries whose Track cannot be read are left untouched.
     */
    public void deleteSound(PlayingListTrack playingTrack) {
        if (playingTrack != null) {

            Track track = playingTrack.getTrack(mContext);
            if (track != null) {
                long currentTrackId = track.getId();
                C4MLog.e("BUG_PLAYER", "deletSound " + currentTrackId);
                if (playingTrack.soundId >= 0) {
                    cDeleteSound(playingTrack.soundId);
                }
                playingTrack.soundId = -1;
                playingTrack.format = null;
            }
        }
    }

    /**
     * Returns true while playback continues: a non-user call under repeat one rewinds the sound,
     * and an existing next track becomes current for the next tick to load. At the end of the list
     * the sound is reported if it had played, rewound and paused, isPLaying goes false and false
     * is returned.
     */
    public boolean next(boolean pUserRequest) {

        PlayingList playingList = PlayingList.getInstance(mContext);

        boolean repeatOne = playingList.getRepeatMode() == RepeatToggleButton.Repeat.ONE ||
                (playingList.getRepeatMode() == RepeatToggleButton.Repeat.ALL && playingList.getTrackCount() == 1);

        C4MLog.d("RepeatOne value", repeatOne);

        if(pUserRequest == false && repeatOne) {
            setPosition(mPlayingSound.soundId,0);
            return true;
        }

        PlayingListTrack nextTrack = playingList.getNextTrack();

        if (nextTrack != null) {
            playingList.next();
            startTicker();
            return true;
        } else {
            if (mPlayingSound != null) {
                if (getCurrentPosition() > 0) {
                    reportStreaming(mPlayingSound, 2);
                }

                setPosition(mPlayingSound.soundId, 0);
                cPause(mPlayingSound.soundId);

				isPLaying = false;
			}
        }

        return false;
    }

    /**
     * Negative handles are ignored.
     */
    protected void setPosition(int sound, int milliseconds) {
        if (sound >= 0) {
            cSetPosition(sound, milliseconds);
        }
    }

    /**
     * With no previous track, slot 0's sound is rewound and start() is called directly; it plays
     * the sound only if the engine was not already playing it.
     */
    public void previous(boolean pUserRequest) {
        PlayingList playingList = PlayingList.getInstance(mContext);
        PlayingListTrack previousTrack = playingList.getPreviousTrack();

        if (previousTrack != null) {
            playingList.previous();
            startTicker();
        } else {
            if (mPlayingSound != null) {
                setPosition(mPlayingSound.soundId, 0);
            }
            // current Track
            start();
        }
    }

    /**
     * pause() saves progress first, which is then cleared so the chosen track starts at 0; the
     * tick queued at the end loads it.
     */
    public void jumpToTrack(Long playingListTrackId) {

        pause();
        C4MLog.d("DEBUG", "jumpToTrack");
        QobuzPreferences.getInstance(mContext).setCurrentTrackProgress(null);
        PlayingList playingList = PlayingList.getInstance(mContext);
        playingList.setCurrentTrack(playingListTrackId);
        startTicker();
    }

    /**
     * Saves the current position as progress before pausing, so the next start() seeks there. A
     * fading slot-1 sound is paused too and the fade flag cleared.
     */
    @Override
    public void pause() {
        C4MLog.d("PLAYER", "Pause");
        mTicker.removeMessages(MSG_ERROR_TIMEOUT);
        PlayingListTrack currentSound = mPlayingList.mSounds[0];
        QobuzPreferences.getInstance(mContext).setCurrentTrackProgress(
                getCurrentPosition());
        if (currentSound != null && currentSound.soundId >= 0) {
            C4MLog.d("PLAYER", "-- pause current sound");
            cPause(currentSound.soundId);
            isPLaying = false;
            ReportStreaming.getInstance().pause(currentSound);
        }
        if (mCrossfadeStarted) {
            PlayingListTrack nextSound = mPlayingList.mSounds[1];

            if (nextSound != null && nextSound.soundId >= 0) {
                C4MLog.d("PLAYER", "-- pause next sound crossfade");
                cPause(nextSound.soundId);

            }
            mCrossfadeStarted = false;
        }
    }

    /**
     * Notifies the listeners that the service should stop.
     */
    public void stop() {
        notifyServiceStop();
    }

    private void notifyServiceStop() {
        C4MLog.d("TEST", "notify service stop");
        for (PlayerListener listener : mListeners) {
            C4MLog.d("TEST", "--");
            listener.onServiceStop();
    	}
    }

    // FMOD interface
    public boolean isPaused() {
        PlayingListTrack currentSound = mPlayingList.mSounds[0];
        if (currentSound != null && currentSound.soundId >= 0) {
            return cGetPaused(currentSound.soundId);
        } else {
            return false;
        }
    }

    /**
     * True only if the engine reports slot 0 as playing and not paused; false with no loaded
     * sound. isReallyPlaying() reports the requested state instead.
     */
    @Override
    public boolean isPlaying() {

        PlayingListTrack currentSound = mPlayingList.mSounds[0];
        if (currentSound != null && currentSound.soundId >= 0) {

            boolean playing = cGetPlaying(currentSound.soundId);
            boolean paused = cGetPaused(currentSound.soundId);

            return playing && !paused;
        } else {
            return false;
        }
    }

	public boolean isReallyPlaying() {
		return isPLaying;
	}

    public PlayingListTrack getCurrentTrack() {
        PlayingList playingList = PlayingList.getInstance(mContext);
        return playingList.getCurrentTrack();
    }

    /**
     * Engine entry points in native code; sound calls take the handle returned by cCreateSound or
     * cResetSound, and the Java side treats negative handles as unloaded.
     */
    public native void cPlay(int soundId, boolean gapless, int parent_Id);

    public native void cPause(int soundId);

    public native void cDeleteSound(int soundId);

    public native int cCreateSound(String url);

    public native int cResetSound(int sound, String url);

    public native int cGetLength(int soundId);

    public native int cGetPosition(int soundId);

    public native boolean cGetPaused(int soundId);

    public native void cSetPosition(int soundId, int millis);

    public native boolean cGetStarving(int soundId);

    public native boolean cGetPlaying(int soundId);

    public native double cGetVolume(int soundId);

    public native void cSetVolume(int soundId, float volume);

    public native float[] cGetRanges(int soundId);

    public native void cSetMuted(int soundId, boolean muted);

    public native boolean cGetMuted(int soundId);

    public native int cGetState(int soundId);

    public native void cSetFileUrl(String repositoryName, long trackId,
                                   int formatId, int newFormatId, String httpUrl, String urlJson);

    public native String cGetPendingData(int soundId);

    public native boolean cGetCacheState(long trackId, int formatId);

    /**
     * Engine state codes come from native code rather than constants; the tick compares getState
     * results with them.
     */
    public native int cGetFmodStateError();

    public native int cGetFmodStateMax();

    public native int cGetFmodStateForceInt();

    /**
     * Releases all the resources used by the task. Should be called whenever
     * the activity is destroyed.
     *
     * @param isDestroy true to also remove all the listeners.
     */
    public void release(boolean isDestroy) {
        // pause and stop sound
        pause();

        // close timer
        mTicker.removeMessages(MSG_TICK);
        // start() rebuilds the ticker through startTicker() when it is next called.
        mTicker = null;

        if (isDestroy) {
            mListeners.clear();
        }

        // reset loaded sounds and clean arrays
        cleanSounds();

        // Pairs with initLibrary in the constructor, both tagged with the class name.
        QobuzLib.getInstance(mContext).releaseLibrary(
                this.getClass().getName() + ".release");

    }

    /**
     * Stop and deletes all the loaded sounds.
     */
    protected void cleanSounds() {
        // Frees and empties both slots, so the next start() loads the current track from scratch.
        mUrls.clear();

        PlayingListTrack currentSound = mPlayingList.mSounds[0];

        if (currentSound != null) {
            C4MLog.d("pause sound ", currentSound.soundId);
            cPause(currentSound.soundId);
            deleteSound(currentSound);
        }

        currentSound = mPlayingList.mSounds[1];

        if (currentSound != null) {
            C4MLog.d("pause sound ", currentSound.soundId);
            cPause(currentSound.soundId);
            deleteSound(currentSound);
        } else {
            C4MLog.d("pause sound ", "sound null");
        }

        mPlayingList.mSounds[0] = null;
        mPlayingList.mSounds[1] = null;
        mGaplessLoaded = false;
        mCrossfadeStarted = false;
    }

    /**
     * Applies a download progress update to the slot whose track id and format match the file,
     * slot 0 before slot 1; updates for other files are ignored.
     */
    protected void onBufferChanged(QobuzFile file) {

        PlayingList playingList = PlayingList.getInstance(mContext);

        PlayingListTrack currentSound = playingList.mSounds[0];
        PlayingListTrack nextSound = PlayingList.getInstance(mContext).mSounds[1];

        Track track = null;
        if (currentSound != null) {
            track = currentSound.getTrack(mContext);
        }

        PlayingListTrack playingTrack = null;

        if (currentSound != null && track != null && track.getId() == file.trackId
                && file.getFormat() == currentSound.format) {
            playingTrack = currentSound;
        } else {
            playingTrack = nextSound;
            if (playingTrack != null) {
                track = playingTrack.getTrack(mContext);
            }

            if ((playingTrack == null) || (track == null)
                    || track.getId() != file.trackId
                    || file.getFormat() != playingTrack.format) {
                playingTrack = null;
            }
        }

        if (playingTrack != null) {
            // Equal byte counts mark the entry DOWNLOADED, otherwise DOWNLOADING.
            if (file.totalBytes == file.loadedBytes) {

                playingTrack.state = State.DOWNLOADED;
            } else {
                playingTrack.state = State.DOWNLOADING;
            }

            // notify view for track buffering
            PlayingListTrack currentTrack = playingList.getCurrentTrack();
            if (currentTrack != null
                    && currentTrack.getTrack(mContext).getId() == file.trackId) {

                // Buffered length in milliseconds as the loaded share of the matched track's
                // duration. Example: 3000000 of 6000000 bytes on a 200 s track gives 0.5 * 200000
                // = 100000. With both counts 0 the float ratio is NaN, which casts to 0, and the
                // update counts as finished.
                float ratio = (float) file.loadedBytes / (float) file.totalBytes;
                int buffer = (int) (ratio * (track.duration.intValue() * 1000));
                boolean isFinished = (file.loadedBytes == file.totalBytes) ? true
                        : false;
                notifyBufferChange(buffer, isFinished);
            }

        }

    }

    /**
     * Any buffered amount cancels queued stall timeouts; while loading goes on a new one is armed,
     * so buffering that halts for ERROR_TIMEOUT ms can raise onPlayError.
     */
    private void notifyBufferChange(int buffer, boolean isFinished) {
        if (buffer > 0) {
            mTicker.removeMessages(MSG_ERROR_TIMEOUT);
        }

        for (PlayerListener listener : mListeners) {
            listener.onBufferChange(buffer, isFinished);
        }
        if (!isFinished) {
            mTicker.sendEmptyMessageDelayed(MSG_ERROR_TIMEOUT, ERROR_TIMEOUT);
        }
    }

    public void addListener(PlayerListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(PlayerListener listener) {
        mListeners.remove(listener);
    }

    public void setShuffleMode(boolean shuffle) {
        mShuffle = shuffle;
        PlayingList playingList = PlayingList.getInstance(mContext);
        playingList.setShuffleMode(shuffle);
    }

    @Deprecated
    public void changeOrder(int from, int to) {
    }

    @Deprecated
    public void removeTrackFromPlayinglist(Long playingListTrackId) {
    }

    /**
     * Slot 0 drops to 0.3 volume or returns to 1.0; the next start() also restores full volume.
     */
    public void duck(boolean b) {
        PlayingListTrack currentSound = mPlayingList.mSounds[0];
        if (currentSound != null) {
            cSetVolume(currentSound.soundId, b ? 0.3f : 1.0f);
        }
    }

}
