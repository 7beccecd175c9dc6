package com.zalnorex.qobuz.player;

import com.zalnorex.qobuz.data.entities.Track;
import com.zalnorex.qobuz.utils.FileFormat;

import java.util.ArrayList;

/**
 * Callbacks the player side reports to; every method must be implemented, even if left empty.
 */
public interface PlayerListener {

    /**
     * Listener called when the track changed
     *
     * @param track          The new track
     * @param setFocusOnItem is the event "new track" we need to set the focus effectively on the item in the common list on UI side
     */
    public void onTrackChange(Track track, boolean setFocusOnItem);

    /**
     * Listener called when the playback state changed
     *
     * @param isPlaying Is playing
     */
    public void onPlayStateChange(boolean isPlaying);

    /**
     * Listener called when the progress of the playback changed
     *
     * @param currentPlayPosition Current play position
     * @param trackDuration       Current track duration
     * @param fileformat          Fileformat of the track
     */
    public void onProgressUpdate(int currentPlayPosition, int trackDuration, FileFormat fileformat);

    /**
     * Listener called when the buffering state of the player changed
     *
     * @param bufferProgress Buffering progression
     * @param isBuffering    Is buffering
     */
    public void onBufferChange(int bufferProgress, boolean isBuffering);

    /**
     * Listener called when an error occured during the playback
     */

    public void onPlayError();


    /**
     * Listener called when the service completely stop playback
     */
    public void onServiceStop();

    /**
     * Receives the playing-list entry rather than a Track, together with the file paths that
     * failed for it.
     */
    public void onError(PlayingListTrack track, ArrayList<String> failedFilePaths);

    /**
     * Takes the same arguments as onError, for the quality fallback case.
     */
    public void onQualityFallback(PlayingListTrack playingListTrack, ArrayList<String> failedFilePaths);
}
