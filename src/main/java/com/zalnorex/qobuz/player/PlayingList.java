/*
 * Keeps the app's play queue as rows of a content-provider table, where POSITION records the order
 * in which rows were inserted and READ_POSITION records play order. READ_POSITION equals POSITION
 * in normal mode and is reshuffled in shuffle mode. A single shared instance holds a cursor over
 * those rows sorted by READ_POSITION, along with the current row's read position and id, the
 * shuffle and repeat modes, and the queue's context (for example PLAYLIST or MIXTE), and it writes
 * these to preferences so the constructor can restore them. Navigation queries neighbouring read
 * positions, and mSounds holds the current and next sound objects that lookups reuse when ids
 * match. In PLAYLIST context an inner content observer reloads that playlist, from the database or
 * through a network request, rebuilds the queue around the playing track and tells listeners.
 */
package com.zalnorex.qobuz.player;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;

import com.zalnorex.qobuz.Constant;
import com.zalnorex.qobuz.data.entities.EntityCache;
import com.zalnorex.qobuz.data.entities.Playlist;
import com.zalnorex.qobuz.data.entities.PlaylistTrack;
import com.zalnorex.qobuz.data.entities.Track;
import com.zalnorex.qobuz.data.provider.DatabaseOperationsHelper;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.utils.PlayingListContext;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz.utils.QobuzState;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.requests.GetPlaylistRequest;
import com.zalnorex.qobuz.web.responses.GetPlaylistResponse;
import com.zalnorex.qobuz.widget.RepeatToggleButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Manage current playing list in memory and database.
 */
public class PlayingList implements Constant {
    /**
     * The context object used.
     */
    protected Context mContext;

    /**
     * Known listeners.
     */
    private final List<PlayingListListener> mListeners;

    /**
     * Current playing list track id
     */
    public Long currentPlayingListTrackId;

    /**
     * Shuffle mode
     */
    private boolean mShuffle = false;

    /**
     * Repeat mode
     */
    private RepeatToggleButton.Repeat mRepeatMode = RepeatToggleButton.Repeat.NONE;

    /**
     * PlayingList context
     */
    private PlayingListContext mPlayingListContext;

    /**
     * id of the object that constitute the playlist context
     */
    private Object mContextId;

    /**
     * Playing list cursor
     */
    protected Cursor mPlayingListCursor;

    /**
     * the play list observer that notifies us when a list is loaded or changed
     */
    protected PlaylistChangeObserver mPlayListChangeObserver;

    /**
     * Store last index filled of database for fast insertions.
     */
    private int mLastIndexPlayingListOrder;

    /**
     * Store last index filled of database for fast insertions.
     */
    private Long mLastIndexReadOrder;

    /**
     * The sounds in the queue, sounds[0] is the currently played sound sounds[1]
     * is the next sound in the list
     */
    protected final PlayingListTrack[] mSounds = new PlayingListTrack[2];

    /**
     * Pending network fetch for the followed playlist; onChange cancels it before starting a new
     * one, and clear cancels it before emptying the table.
     */
    private GetPlaylistRequest mPlaylistRequest = null;

    /**
     * Read position (a READ_POSITION value) of the current row, not an index into the cursor; it
     * is saved to preferences as the current playing index and can be as low as Long.MIN_VALUE in
     * shuffle mode.
     */
    public Long currentPlayingPosition;

    /**
     * Shared instance created lazily by getInstance.
     */
    private static PlayingList mInstance;

    /**
     * Row found by the last database lookup in getCurrentTrack, reused until a method that moves
     * the current track or rewrites read positions sets it back to null.
     */
    PlayingListTrack getCurrentTrackCache;

    /**
     * Index of the current row inside mPlayingListCursor, recomputed by refreshCurrentIndex;
     * unlike currentPlayingPosition it counts cursor rows rather than holding a column value.
     */
    private int currentIndexInCursor;

    /**
     * Update the playing list for playlist
     *
     * @param tracks
     */
    private void updatePlayingList(ArrayList<PlayingListTrack> tracks) {
        // Rebuilds the queue from a fresh playlist track list; an empty list or a null context id
        // leaves the old rows untouched.
        if (tracks.size() != 0) {
            // The current track must be read before the table is emptied, because clearDatabase
            // deletes every row and drops the caches this lookup relies on.
            PlayingListTrack current = getCurrentTrack();
            if (mContextId != null) {
                // Neither notifies nor resets the context, but it does reset the insertion counter
                // to 0, so re-inserted rows get POSITION 1, 2, 3 and currentPlayingPosition is set
                // to 1 until a match is found below.
                clearDatabase(false, false);
                // isEnqueue is false, so in shuffle mode the re-inserted rows are randomized
                // again here.
                addtoPlayingListDatabase(tracks, false, Long.MIN_VALUE);
                // Searches for the new row holding the same playlist track as the one that was
                // playing; without a playlist track id it searches for -1, the value
                // addtoPlayingListDatabase stores for rows that have none.
                String[] selectionArgs = null;
                if (current != null && current.playlistTrackId != null) {
                    selectionArgs = new String[]{Long.toString(current.playlistTrackId)};
                } else {
                    selectionArgs = new String[]{"-1"};
                }
                Cursor c = mContext.getContentResolver().query(
                        QobuzContent.PlayinglistTrack.CONTENT_URI, QobuzContent.PlayinglistTrack.PROJECTION,
                        QobuzContent.PlayinglistTrack.Columns.PLAYLIST_TRACK_ID.getName() + "=?", selectionArgs,
                        null
                );
                Long position = -1L;
                long newId = -1L;
                // On a match, the row's read position and row id become the new current values;
                // without one, position stays -1 and newId is not used.
                if (c.moveToFirst()) {
                    position = c.getLong(
                            c.getColumnIndex(QobuzContent.PlayinglistTrack.Columns.READ_POSITION.getName())
                    );
                    newId = c.getLong(c.getColumnIndex(QobuzContent.PlayinglistTrack.Columns.ID.getName()));
                }
                c.close();
                C4MLog.w("DEBUG", "position update " + position);
                // The sound object in mSounds[0] is updated in place with the new row id and read
                // position, so getCurrentTrack keeps returning it; the values are also persisted
                // and the lookup cache is dropped.
                PlayingListTrack currentPlayingListTrack = mSounds[0];
                if (currentPlayingListTrack != null) {
                    C4MLog.e("DEBUG", "change position value");
                    if (position != -1) {
                        currentPlayingListTrack.readPosition = position;
                        currentPlayingListTrack.setId(newId);
                        currentPlayingPosition = position;
                        currentPlayingListTrackId = newId;
                        QobuzPreferences.getInstance(mContext).setCurrentPlayingIndex(
                                currentPlayingPosition
                        );
                        QobuzPreferences.getInstance(mContext).setCurrentPlayingListTrackId(
                                currentPlayingListTrackId
                        );
                        getCurrentTrackCache = null;
                    } else {
                        // The playing track is absent from the new list, so its read position
                        // becomes -1 and no longer matches currentPlayingPosition, which
                        // clearDatabase set to 1.
                        currentPlayingListTrack.readPosition = -1L;
                    }
                }
                // Reloads the cursor over the rebuilt rows and notifies listeners with reset
                // false.
                getPlayingListfromDatabase(mContext);
                notifyPlayListChange(false);
            }
        }
    }

    /**
     * Constructor.
     *
     * @param context The context object used.
     */
    private PlayingList(Context context) {
        // mContext must be set before the restore, because getLastSaveState also reads preferences
        // through it.
        mContext = context;
        mListeners = new ArrayList<PlayingListListener>();
        getLastSaveState(context);
    }

    public static PlayingList getInstance(Context context) {
        // Lazily creates the single instance; every call swaps in the caller's context, so all
        // later queries and preference writes use the most recent one.
        if (mInstance == null) {
            mInstance = new PlayingList(context);
        }
        mInstance.mContext = context;
        return mInstance;
    }

    /**
     * Look in database to restore the last playing list
     *
     * @param context
     */
    public void getLastSaveState(Context context) {
        getPlayingListfromDatabase(context);
        // With an empty table nothing is restored, so fields keep their defaults: shuffle off,
        // repeat NONE, a null context and a null currentPlayingPosition.
        if (mPlayingListCursor.getCount() != 0) {
            // Two one-row queries fetch the highest READ_POSITION and the highest POSITION; the
            // highest POSITION seeds the insertion counter so that later appends continue after
            // the existing rows.
            Cursor cursorReadOrder = context.getContentResolver().query(
                    QobuzContent.PlayinglistTrack.CONTENT_URI,
                    QobuzContent.PlayinglistTrack.PROJECTION, null,
                    null, QobuzContent.PlayinglistTrack.Columns.READ_POSITION.getName()
                            + " DESC LIMIT 0,1"
            );
            Cursor cursorNormalOrder = context.getContentResolver().query(
                    QobuzContent.PlayinglistTrack.CONTENT_URI,
                    QobuzContent.PlayinglistTrack.PROJECTION, null,
                    null, QobuzContent.PlayinglistTrack.Columns.POSITION.getName()
                            + " DESC LIMIT 0,1"
            );
            if (cursorReadOrder.moveToFirst()) {
                mLastIndexReadOrder = cursorReadOrder.getLong(
                    cursorReadOrder.getColumnIndex(QobuzContent.PlayinglistTrack.Columns.READ_POSITION.getName())
                );
            } else {
                mLastIndexReadOrder = 0L;
            }
            cursorReadOrder.close();
            if (cursorNormalOrder.moveToFirst()) {
                mLastIndexPlayingListOrder = cursorNormalOrder.getInt(
                    cursorNormalOrder.getColumnIndex(QobuzContent.PlayinglistTrack.Columns.POSITION.getName())
                );
            }
            cursorNormalOrder.close();
            //restore last state
            mPlayingListContext = QobuzPreferences.getInstance(context).getPlayingListContext();
            currentPlayingPosition = QobuzPreferences.getInstance(context).getCurrentPlayingIndex();
            currentPlayingListTrackId = QobuzPreferences.getInstance(context).getCurrentPlayingListTrackId();
            mShuffle = QobuzPreferences.getInstance(context).getShuffleMode();
            mRepeatMode = QobuzPreferences.getInstance(context).getRepeatMode();
            mContextId = QobuzPreferences.getInstance(mContext).getPlayingListContextId();
            // Context ids are saved as strings, so a playlist id is parsed back to Long, as
            // setPlayingListContext, changeCurrenTrackFlag and the observer cast it to Long.
            if (mPlayingListContext == PlayingListContext.PLAYLIST) {
                mContextId = Long.parseLong((String) mContextId);
            }
            // Searches for the saved row id; when found, setCurrentTrack re-reads the row,
            // persists its values again and seeds mSounds[0]; when missing, the read position
            // restored from preferences is kept as is.
            Cursor cursor = context.getContentResolver().query(
                    QobuzContent.PlayinglistTrack.CONTENT_URI,
                    QobuzContent.PlayinglistTrack.PROJECTION,
                    QobuzContent.PlayinglistTrack.Columns.ID.getName() + " = ?",
                    new String[]{Long.toString(currentPlayingListTrackId)},
                    null
            );
            if (cursor.moveToFirst()) {
                PlayingListTrack track = PlayingListTrack.get(cursor, currentPlayingPosition.longValue());
                setCurrentTrack(track.getId());
            }
            cursor.close();
        }
    }

    /**
     * get the playing list database from the database
     *
     * @param context
     */
    public void getPlayingListfromDatabase(Context context) {
        // Closes the previous cursor before replacing it, so a reference to the old cursor is
        // unusable afterwards; sorting by READ_POSITION makes every cursor index in this class,
        // such as startPosition and currentIndexInCursor, an index in play order.
        if (mPlayingListCursor != null) {
            mPlayingListCursor.close();
        }
        mPlayingListCursor = context.getContentResolver().query(
                QobuzContent.PlayinglistTrack.CONTENT_URI,
                QobuzContent.PlayinglistTrack.PROJECTION, null,
                null,
                QobuzContent.PlayinglistTrack.Columns.READ_POSITION.getName()
                        + " ASC"
        );
    }

    /**
     * Add an array of sound to the end of the list
     *
     * @param trackList
     * @param isEnqueue True if we must be able to replay the current file after changing the playlist
     */
    protected void addtoPlayList(ArrayList<PlayingListTrack> trackList,
            final boolean isEnqueue) {
        // The current track is read before inserting, since its read position is the base for new
        // rows in shuffle mode.
        PlayingListTrack playingListTrack = getCurrentTrack();
        //if we add this track after the current playing track
        Long readPosition = Long.MAX_VALUE;
        // With no current track the base stays Long.MAX_VALUE, and in shuffle mode
        // addtoPlayingListDatabase writes base + 1, which as a long wraps to Long.MIN_VALUE.
        if (playingListTrack != null) {
            readPosition = playingListTrack.readPosition;
        }
        addtoPlayingListDatabase(trackList, isEnqueue, readPosition);
        // Reloads before counting, because getTrackCount and getCurrentIndex read this cursor.
        getPlayingListfromDatabase(mContext);
        // if mShuffle is enabled we must randomize the file added to inverse the
        // way thing have been saved in the database
        if (mShuffle) {
            // position is the current row's insertion order (POSITION), not its read position, and
            // is 0 when there is no current track.
            int position = 0;
            if (playingListTrack != null) {
                position = playingListTrack.position;
            }
            //renumber the tracks already read from the lowest read position
            int nbUnread = getTrackCount() - getCurrentIndex();
            // Example: 10 rows with the current at cursor index 3 gives nbUnread 7; the
            // renumbering runs when Long.MAX_VALUE minus position is greater than that count.
            if ((Long.MAX_VALUE - position) > nbUnread) {
                // Selects rows at or below the base read position, which is every row when the
                // base is Long.MAX_VALUE, and rewrites their read positions consecutively from
                // Long.MIN_VALUE in their present order.
                Cursor c = mContext.getContentResolver().query(QobuzContent.PlayinglistTrack.CONTENT_URI,
                        QobuzContent.PlayinglistTrack.PROJECTION,
                        QobuzContent.PlayinglistTrack.Columns.READ_POSITION.getName() + "<=?",
                        new String[]{Long.toString(readPosition)},
                        QobuzContent.PlayinglistTrack.Columns.READ_POSITION.getName()
                                + " ASC"
                );
                if (c.moveToFirst()) {
                    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                    Long pos = Long.MIN_VALUE;
                    while (true) {
                        PlayingListTrack t = PlayingListTrack.get(c);
                        ContentProviderOperation.Builder cv = ContentProviderOperation.newUpdate(
                                QobuzContent.PlayinglistTrack.CONTENT_URI
                        );
                        cv.withSelection(
                                QobuzContent.PlayinglistTrack.Columns.ID.getName()
                                        + " =?", new String[]{Long.toString(t.getId())}
                        );
                        cv.withValue(QobuzContent.PlayinglistTrack.Columns.READ_POSITION.getName(), pos++);
                        operations.add(cv.build());
                        if (!c.moveToNext()) {
                            break;
                        }
                    }
                    // readPosition becomes the first value after the renumbered block; for
                    // example, three rows get MIN, MIN+1 and MIN+2, and readPosition becomes
                    // MIN+3.
                    readPosition = pos;
                    try {
                        // Batch errors are only printed, and the method goes on to the shuffle and
                        // the notification.
                        mContext.getContentResolver().applyBatch(
                                "com.zalnorex.qobuz.provider.QobuzProvider", operations
                        );
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (OperationApplicationException e) {
                        e.printStackTrace();
                    }
                }
                c.close();
            }
            //we recover the tracks that come after
            Cursor c = mContext.getContentResolver().query(QobuzContent.PlayinglistTrack.CONTENT_URI,
                    QobuzContent.PlayinglistTrack.PROJECTION,
                    QobuzContent.PlayinglistTrack.Columns.READ_POSITION.getName() + ">?",
                    new String[]{Long.toString(readPosition)},
                    QobuzContent.PlayinglistTrack.Columns.READ_POSITION.getName()
                            + " ASC"
            );
            //if there are some after
            if (c.moveToFirst()) {
                //so we can shuffle the array
                ArrayList<Long> playinglistTrackIds = new ArrayList<Long>();
                // Collects the ids of the rows whose read position is above readPosition, in
                // ascending read order.
                do {
                    Long id = c.getLong(c.getColumnIndex(QobuzContent.PlayinglistTrack.Columns.ID.getName()));
                    playinglistTrackIds.add(id);
                } while (c.moveToNext());
                C4MLog.d("nbTrack", playinglistTrackIds.size());
                //on shuffle
                long seed = System.nanoTime();
                // The ids are shuffled twice, first by Collections.shuffle with a nanoTime seed
                // and then by shuffleArray, and are written back as consecutive read positions
                // starting at readPosition.
                Collections.shuffle(playinglistTrackIds, new Random(seed));

                //get it back as an array
                Long[] shuffle = playinglistTrackIds.toArray(
                        new Long[playinglistTrackIds.size()]
                );
                shuffleArray(shuffle);

                // One update per id, sent together in a single batch; for example, ids [7, 4, 9]
                // with readPosition MIN+3 receive MIN+3, MIN+4 and MIN+5.
                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                //we write the new order for these track ids
                for (int i = 0; i < shuffle.length; i++) {
                    ContentProviderOperation.Builder cv = ContentProviderOperation.newUpdate(
                            QobuzContent.PlayinglistTrack.CONTENT_URI
                    );
                    cv.withSelection(
                            QobuzContent.PlayinglistTrack.Columns.ID.getName()
                                    + " =?", new String[]{Long.toString(shuffle[i])}
                    );
                    cv.withValue(QobuzContent.PlayinglistTrack.Columns.READ_POSITION.getName(), readPosition++);
                    operations.add(cv.build());
                }

                try {
                    //a single batch to minimize DB operations
                    mContext.getContentResolver().applyBatch(
                            "com.zalnorex.qobuz.provider.QobuzProvider", operations
                    );
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }
        C4MLog.d("PLAYINGLIST", "notify add to playlist");
        // Listeners hear of the append with reset false, whether or not the shuffle ran.
        notifyPlayListChange(false);
    }

    /**
     * In-place Fisher–Yates shuffle: from the last index down, each slot swaps with a random index
     * between 0 and itself; for length 3 it draws nextInt(3), nextInt(2) and then nextInt(1),
     * which is always 0. An empty array skips the loop.
     */
    static void shuffleArray(Long[] ar) {
        Random rnd = new Random();
        for (int i = ar.length - 1; i >= 0; i--) {
            int index = rnd.nextInt(i + 1);
            // Simple swap
            Long a = ar[index];
            ar[index] = ar[i];
            ar[i] = a;
        }
    }

    /**
     * Replace the list by the given tracks and start at the given position
     *
     * @param tracks
     * @param startPosition index in the playing list cursor
     */
    protected void replacePlayList(ArrayList<PlayingListTrack> tracks, int startPosition) {
        // clear empties the table, resets the counters and context, and notifies with reset;
        // addtoPlayList then inserts the tracks as a non-enqueue add, so in shuffle mode they are
        // randomized.
        clear();
        addtoPlayList(tracks, false);
        // Drops whatever addtoPlayList's lookups cached, so the start row chosen below or a fresh
        // query decides the current track.
        getCurrentTrackCache = null;
        // startPosition is a cursor index. Indexes past the end keep read position 1, the value
        // set by clear; index 0 and negatives start at the first read position: 1, or
        // Long.MIN_VALUE, from which addtoPlayList renumbers a shuffled list.
        if (startPosition > 0
                && mPlayingListCursor.getCount() > startPosition) {
            // Only currentPlayingPosition and the lookup cache change here;
            // currentPlayingListTrackId and the saved preferences stay as clear left them.
            mPlayingListCursor.moveToPosition(startPosition);
            PlayingListTrack track = PlayingListTrack.get(mPlayingListCursor);
            if (track.readPosition != null) {
                getCurrentTrackCache = track;
                currentPlayingPosition = track.readPosition;
            }
        }
        if (startPosition <= 0) {
            if (mShuffle) {
                currentPlayingPosition = Long.MIN_VALUE;
            } else {
                currentPlayingPosition = 1L;
            }
        }

        C4MLog.d("PLAYINGLIST", "notify replace playlist");
        // reset true tells listeners the whole queue was replaced.
        notifyPlayListChange(true);
    }

    /**
     * Get the current playing sound if the list is not empty.
     *
     * @return A sound if the list is not empty, null otherwise.
     */
    public PlayingListTrack getCurrentTrack() {
        // Three cases decide the result. If mSounds[0] sits at the current read position, it is
        // returned. If mSounds[0] is empty, the cache or a query by read position supplies the
        // row. Otherwise the row is found the same way, and mSounds[1] is returned instead when
        // its id matches.
        PlayingListTrack playingListTrack = mSounds[0];
        PlayingListTrack track = null;
        // This first test unboxes currentPlayingPosition, so that value must be set whenever
        // mSounds[0] is.
        if (playingListTrack != null
                && playingListTrack.readPosition.longValue() == currentPlayingPosition.longValue()) {
            //the current sound is the playing one
            getCurrentTrackCache = null;
            track = playingListTrack;
        } else if (playingListTrack == null) {
            // With no sound loaded, a cached row is reused; otherwise the row at
            // currentPlayingPosition is queried and cached, and a null position or a missing row
            // gives null.
            if (getCurrentTrackCache == null) {
                // we do a query
                if (currentPlayingPosition != null) {
                    Cursor c = mContext.getContentResolver().query(
                            QobuzContent.PlayinglistTrack.CONTENT_URI,
                            QobuzContent.PlayinglistTrack.PROJECTION,
                            QobuzContent.PlayinglistTrack.Columns.READ_POSITION.getName() + "=? LIMIT 1",
                            new String[]{Long.toString(currentPlayingPosition)}, null
                    );
                    if (c.moveToFirst()) {
                        playingListTrack = PlayingListTrack.get(c);
                        getCurrentTrackCache = playingListTrack;
                    }
                    c.close();
                }
            } else {
                playingListTrack = getCurrentTrackCache;
            }
            track = playingListTrack;
        } else {
            if (playingListTrack.readPosition.longValue() == currentPlayingPosition.longValue()) {
                track = playingListTrack;
            } else {
                if (getCurrentTrackCache == null) {
                    // we do a query
                    if (currentPlayingPosition != null) {
                        Cursor c = mContext.getContentResolver().query(
                                QobuzContent.PlayinglistTrack.CONTENT_URI,
                                QobuzContent.PlayinglistTrack.PROJECTION,
                                QobuzContent.PlayinglistTrack.Columns.READ_POSITION.getName() + "=? LIMIT 1",
                                new String[]{Long.toString(currentPlayingPosition)}, null
                        );
                        if (c.moveToFirst()) {
                            playingListTrack = PlayingListTrack.get(c);
                            getCurrentTrackCache = playingListTrack;
                        }
                        c.close();
                    }
                } else {
                    playingListTrack = getCurrentTrackCache;
                }
                // When the row now current is the one already prepared in mSounds[1], that object
                // is returned and cached, so callers get the preloaded sound rather than a fresh
                // copy.
                PlayingListTrack tmp = mSounds[1];
                if (tmp!= null && tmp.getId() == playingListTrack.getId()) {
                    getCurrentTrackCache = tmp;
                    track = tmp;
                } else {
                    track = playingListTrack;
                }
            }
        }
        return track;
    }

    /**
     * Get the number of track read in current playlist, always 0
     */
    public int nbAlreadyRead() {
        int nbAlreadyRead = 0;
        return nbAlreadyRead;
    }

    /**
     * Return the size of the list.
     */
    public int size() {
        // Counts the rows of the cursor loaded at construction or by the last reload; unlike
        // getTrackCount it does not check the cursor for null.
        return mPlayingListCursor.getCount();
    }

    /**
     * Prepare the next sound to play. Must be called when a sound is finished
     * and the next one must start.
     */
    public PlayingListTrack getNextTrack() {
        // Finds the row with the smallest read position above the current one; when QobuzState
        // reports isLocaleOnly, only rows whose FLAGS share a bit with the mask 96 are considered.
        PlayingListTrack currentTrack = getCurrentTrack();
        PlayingListTrack nextTrack = null;
        if (currentTrack != null) {
            String extraFilter = "";
            if (QobuzState.getInstance().isLocaleOnly(mContext)) {
                C4MLog.d("ISOFFLINE", "trop cool");
                extraFilter = " AND (" + QobuzContent.PlayinglistTrack.Columns.FLAGS
                        + " & 96)!=0";
            }
            Cursor c = mContext.getContentResolver().query(
                    QobuzContent.PlayinglistTrack.CONTENT_URI,
                    QobuzContent.PlayinglistTrack.PROJECTION,
                    QobuzContent.PlayinglistTrack.Columns.READ_POSITION.getName() + ">?" + extraFilter,
                    new String[]{Long.toString(currentTrack.readPosition)},
                    QobuzContent.PlayinglistTrack.Columns.READ_POSITION.getName() + " ASC LIMIT 0,1"
            );
            if (c.moveToFirst()) {
                nextTrack = PlayingListTrack.get(c);
            }
            c.close();

            //if the the next track is null it's because we end or the list or we want to start again
            //we have to get the first track in the list
            if (QobuzState.getInstance().isLocaleOnly(mContext)) {
                // The wrap-around query uses the same filter as its whole selection, so the " AND
                // " prefix is dropped.
                extraFilter = "(" + QobuzContent.PlayinglistTrack.Columns.FLAGS
                        + " & 96)!=0";
            }
            if (nextTrack == null) {
                // At the end of the list only Repeat.ALL wraps to the lowest read position; any
                // other mode returns null.
                if (mRepeatMode == RepeatToggleButton.Repeat.ALL) {
                    c = mContext.getContentResolver().query(
                            QobuzContent.PlayinglistTrack.CONTENT_URI,
                            QobuzContent.PlayinglistTrack.PROJECTION,
                            extraFilter,
                            null, QobuzContent.PlayinglistTrack.Columns.READ_POSITION.getName()
                                    + " ASC LIMIT 0,1"
                    );
                    if (c.moveToFirst()) {
                        nextTrack = PlayingListTrack.get(c);
                    }
                    c.close();
                }
            } else {
                C4MLog.d("NEXT_TRACK", "next", nextTrack.getTrack(mContext).title);
            }

        }
        //nextSound est la track qui va etre jouée.
        PlayingListTrack tmp = mSounds[1];
        // Reuses the already prepared next sound object when it is the same row, so the caller
        // does not build a second one.
        if (tmp != null && nextTrack != null) {
            if (tmp.getId() == nextTrack.getId()) {
                C4MLog.d("PLAYER", "next track sound exists", tmp.soundId);
                nextTrack = tmp;
            }
        }
        return nextTrack;
    }

    /**
     * Prepare the very previous sound that was addded.
     */
    public PlayingListTrack getPreviousTrack() {
        // Mirror of getNextTrack: returns the nearest lower read position under the same
        // isLocaleOnly filter, with no wrap-around in any repeat mode, and null with no current
        // track or at the first row.
        PlayingListTrack currentTrack = getCurrentTrack();
        PlayingListTrack previousTrack = null;
        if (currentTrack == null) return null;

        String extraFilter = "";
        if (QobuzState.getInstance().isLocaleOnly(mContext)) {
            extraFilter = " AND (" + QobuzContent.PlayinglistTrack.Columns.FLAGS
                    + " & 96)!=0";
        }
        Cursor c = mContext.getContentResolver().query(
                QobuzContent.PlayinglistTrack.CONTENT_URI,
                QobuzContent.PlayinglistTrack.PROJECTION,
                QobuzContent.PlayinglistTrack.Columns.READ_POSITION.getName() + "<?" + extraFilter,
                new String[]{Long.toString(currentTrack.readPosition)},
                QobuzContent.PlayinglistTrack.Columns.READ_POSITION.getName() + " DESC LIMIT 0,1"
        );
        if (c.moveToFirst()) {
            previousTrack = PlayingListTrack.get(c);
        }
        c.close();
        return previousTrack;
    }


    public PlayingListTrack getTrack(long playingListTrackId) {
        // Loads a row by its table id; setCurrentTrack relies on this and checks the result for
        // null.
        return PlayingListTrack.get(mContext, playingListTrackId);
    }

    /**
     * Clear the current playing list.
     */
    protected void clear() {
        // Cancels a pending playlist fetch before the rows and context are cleared, then refreshes
        // the playing flags for whatever getCurrentTrack returns afterwards.
        if (mPlaylistRequest != null) {
            mPlaylistRequest.cancel(true);
        }
        clearDatabase(true, true);
        changeCurrenTrackFlag();
    }

    /**
     * Jump to the next one.
     */
    protected void next() {
        // When getNextTrack returns null (end of list without Repeat.ALL), state is left
        // unchanged; mSounds is not touched, and getCurrentTrack later compares mSounds[0] with
        // the new read position.
        PlayingListTrack nextTrack = getNextTrack();
        if (nextTrack != null) {
            C4MLog.e(
                    "BUG_PLAYER",
                    nextTrack.getTrack(mContext).title + " " + nextTrack.getId()
            );
            currentPlayingPosition = nextTrack.readPosition;
            currentPlayingListTrackId = nextTrack.getId();
            getCurrentTrackCache= null;
            QobuzPreferences.getInstance(mContext).setCurrentPlayingIndex(currentPlayingPosition);
            QobuzPreferences.getInstance(mContext).setCurrentPlayingListTrackId(currentPlayingListTrackId);
        }
    }

    /**
     * Go back to the previous sound in history. This method SHOULD NOT be call
     * while the current sound is playing.
     */
    protected void previous() {
        // Assumes an earlier row exists in read order, as the result of getPreviousTrack is read
        // directly.
        PlayingListTrack previousTrack = getPreviousTrack();
        currentPlayingPosition = previousTrack.readPosition;
        currentPlayingListTrackId = previousTrack.getId();
        getCurrentTrackCache= null;
        QobuzPreferences.getInstance(mContext).setCurrentPlayingListTrackId(currentPlayingListTrackId);
        QobuzPreferences.getInstance(mContext).setCurrentPlayingIndex(currentPlayingPosition);
    }

    /**
     * Jump to the given playing list track, if it exists.
     *
     * @param playingListTrackId The playing list track id.
     */
    protected void setCurrentTrack(Long playingListTrackId) {
        // A row whose Track entity cannot be loaded is treated as missing and nothing changes;
        // mSounds[0] is only seeded when empty, and an existing sound whose read position differs
        // makes getCurrentTrack fall back to lookups.
        PlayingListTrack track = getTrack(playingListTrackId);
        if (track != null && track.getTrack(mContext) != null) {
            C4MLog.d("jump to track", "title", track.getTrack(mContext).title);
            currentPlayingPosition = track.readPosition;
            currentPlayingListTrackId = track.getId();
            QobuzPreferences.getInstance(mContext).setCurrentPlayingListTrackId(currentPlayingListTrackId);
            QobuzPreferences.getInstance(mContext).setCurrentPlayingIndex(currentPlayingPosition);
            getCurrentTrackCache = null;
            if (mSounds[0] == null) {
                mSounds[0] = track;
            }
        } else {
            C4MLog.d("debuG", "TRACK IS NULL");
        }
    }

    /**
     * Add a listener for playing list event.
     *
     * @param listener The listener to add.
     */
    public void addListener(PlayingListListener listener) {
        mListeners.add(listener);
    }

    /**
     * Remove a listener.
     *
     * @param listener The listener to remove.
     */
    public void removeListener(PlayingListListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Notify changes.
     */
    private void notifyPlayListChange(boolean reset) {
        // Listeners are called on the caller's thread in the order they were added; reset is true
        // for clear, replace and playAtPosition, and false for appends and playlist rebuilds.
        for (PlayingListListener listener : mListeners) {
            listener.onFileListChange(reset);
        }
    }

    /**
     * Switching modes rewrites READ_POSITION through DatabaseOperationsHelper, then reloads the
     * cursor, drops the PlayingListTrack entity cache and the lookup cache, and recomputes the
     * cursor index; the mode is persisted first.
     */
    protected void setShuffleMode(boolean shuffle) {
        mShuffle = shuffle;
        QobuzPreferences.getInstance(mContext).setShuffleMode(mShuffle);

        // mSounds[0] is captured before the rewrite because its read position is patched below to
        // follow the new numbering.
        PlayingListTrack playingListTrack = mSounds[0];

        if (mShuffle) {
            // On enable, the current row is found under the old numbering and its id is passed to
            // the randomizer; the playing sound's read position is then set to Long.MIN_VALUE,
            // while currentPlayingPosition is left as it was.
            PlayingListTrack plt = getCurrentTrack();
            DatabaseOperationsHelper.randomizePlayingList(
                    mContext, null, null, plt == null ? null : plt.getId()
            );
            getPlayingListfromDatabase(mContext);
            EntityCache.clearCache(PlayingListTrack.class);
            if (plt != null && playingListTrack != null) {
                playingListTrack.readPosition = Long.MIN_VALUE;
            }
            getCurrentTrackCache = null;
            refreshCurrentIndex();
        } else {
            DatabaseOperationsHelper.unrandomizePlayingList(mContext, null, null);
            getPlayingListfromDatabase(mContext);
            EntityCache.clearCache(PlayingListTrack.class);
            getCurrentTrackCache = null;
            // On disable, the current row is looked up after the rewrite with caches cleared, and
            // the playing sound takes that row's POSITION as its read position.
            PlayingListTrack plt = getCurrentTrack();
            if (plt != null && playingListTrack != null) {
                playingListTrack.readPosition = (long) plt.position;
            }
            refreshCurrentIndex();
        }
    }

    /**
     * Persisted immediately; getNextTrack reads the mode on each call.
     */
    public void setRepeatMode(RepeatToggleButton.Repeat repeatState) {
        mRepeatMode = repeatState;
        QobuzPreferences.getInstance(mContext).setRepeatMode(mRepeatMode);
    }

    public RepeatToggleButton.Repeat getRepeatMode() {
        return mRepeatMode;
    }

    /**
     * force applies the given context and id unchanged. Without force, only a null context is
     * applied as given, and any other context becomes MIXTE with no id, so PLAYLIST can be set
     * only with force.
     */
    protected void setPlayingListContext(
            PlayingListContext playingListContext,
            Object playingListContextId, boolean force
    ) {
        C4MLog.d("SETCONTEXT", "id", playingListContextId, playingListContext);
        if (force) {
            C4MLog.d("SETCONTEXT", "forced ", playingListContextId);
            mPlayingListContext = playingListContext;
            mContextId = playingListContextId;
        } else {
            if (playingListContext == null) {
                mPlayingListContext = playingListContext;
                mContextId = playingListContextId;
            } else {
                mPlayingListContext = PlayingListContext.MIXTE;
                mContextId = null;
            }
        }
        // The previous observer is removed and FLAG_IS_PLAYING is cleared through unFlagPlaylists
        // with no selection before the new context is applied.
        unregisterContentObserverForPlayList();
        EntityCache.clearCache(Playlist.class);

        //unflag all playlists to re flag the right one
        DatabaseOperationsHelper.unFlagPlaylists(
                mContext, Playlist.FLAG_IS_PLAYING, null,
                null, true
        );
        // For PLAYLIST the id must be a Long; that playlist is flagged, and an observer is
        // registered on its URI without descendants, bound to a Handler on the calling thread's
        // looper.
        if (mPlayingListContext == PlayingListContext.PLAYLIST) {
            DatabaseOperationsHelper.flagPlaylists(
                    mContext, Playlist.FLAG_IS_PLAYING,
                    QobuzContent.Playlist.Columns.ID.getName() + "=?",
                    new String[]{Long.toString((Long) playingListContextId)}, true
            );
            Uri uri = Uri.withAppendedPath(
                    QobuzContent.Playlist.CONTENT_URI, Long.toString((Long) mContextId)
            );
            C4MLog.d("playlist", "id", mContextId);
            mPlayListChangeObserver = new PlaylistChangeObserver(new Handler());
            mContext.getContentResolver().registerContentObserver(uri, false, mPlayListChangeObserver);
        }
        // The id is saved as a string, or null; getLastSaveState parses it back to Long for
        // playlists.
        QobuzPreferences.getInstance(mContext).setPlayingListContext(mPlayingListContext);
        QobuzPreferences.getInstance(mContext).setPlayingListContextId(
                mContextId == null ? null : mContextId.toString()
        );
    }

    public void unregisterContentObserverForPlayList() {
        // Does nothing when no observer is registered, and nulling the field makes a second call
        // do nothing as well.
        if (mPlayListChangeObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mPlayListChangeObserver);
            mPlayListChangeObserver = null;
        }
    }

    public PlayingListContext getPlayingListContext() {
        return mPlayingListContext;
    }

    public Object getContextId() {
        return mContextId;
    }


    /**
     * Clear the playing list database
     *
     * @param notify notify listeners if true
     * @param clearContext clear context if true
     */
    protected void clearDatabase(boolean notify, boolean clearContext) {
        // Deletes rows with a null selection, then reloads the cursor over what remains.
        mContext.getContentResolver().delete(QobuzContent.PlayinglistTrack.CONTENT_URI, null, null);
        C4MLog.d("DEBUGPLAY", "clear database");
        getPlayingListfromDatabase(mContext);
        QobuzPreferences qobuzPref = QobuzPreferences.getInstance(mContext);
        // With clearContext the field becomes MIXTE with no id; without it, the context is kept,
        // as updatePlayingList needs.
        if (clearContext) {
            qobuzPref.setPlayingListContext(null);
            mPlayingListContext = PlayingListContext.MIXTE;
            mContextId = null;
        }
        // Current-track state returns to read position 1, cursor index 0 and no row id, with the
        // saved values cleared; both insertion counters restart at 0, so the next insert gets
        // POSITION 1.
        qobuzPref.setCurrentPlayingIndex(null);
        currentPlayingPosition = 1l;
        currentIndexInCursor = 0;
        qobuzPref.setCurrentPlayingListTrackId(null);
        currentPlayingListTrackId = null;
        EntityCache.clearCache(PlayingListTrack.class);
        mLastIndexPlayingListOrder = 0;
        mLastIndexReadOrder = 0L;
        getCurrentTrackCache = null;

        if (notify) {
            C4MLog.d("PLAYINGLIST", "notify clear playlist");
            notifyPlayListChange(true);
        }
    }

    /**
     * Insert the tracks in the playing list database
     *
     * @param isEnqueue true if we only enqueue, the new entries are then not reshuffled
     */
    protected void addtoPlayingListDatabase(ArrayList<PlayingListTrack> trackList, boolean isEnqueue,
            Long currentTrackPosition) {
        // index keeps the counter value from before this batch, so the randomizing step touches
        // only rows above it; for example, a counter of 5 and three tracks give POSITION 6, 7 and
        // 8, and a randomize over POSITION > 5.
        ArrayList<ContentValues> values = new ArrayList<ContentValues>(trackList.size());
        int index = mLastIndexPlayingListOrder;
        EntityCache.clearCache(Track.class);
        for (PlayingListTrack track : trackList) {
            ContentValues cv = new ContentValues();
            // POSITION continues the shared insertion counter, one step per track, across calls.
            cv.put(
                    QobuzContent.PlayinglistTrack.Columns.POSITION.getName(),
                    Integer.toString(++mLastIndexPlayingListOrder)
            );
            cv.put(
                    QobuzContent.PlayinglistTrack.Columns.ID_TRACK.getName(),
                    Long.toString(track.getTrack(mContext).getId())
            );
            PlayingListContext trackContext = track.getTrackContext();
            cv.put(
                    QobuzContent.PlayinglistTrack.Columns.CONTEXT.getName(),
                    Integer.toString(trackContext.ordinal())
            );
            // Album context ids are already strings, other contexts convert theirs with
            // String.valueOf, and TRACK-context rows store -1.
            if (trackContext != PlayingListContext.TRACK) {
                String contextId;
                if (trackContext == PlayingListContext.ALBUM) {
                    contextId = (String) track.getContextId();
                } else {
                    contextId = String.valueOf(track.getContextId());
                }
                cv.put(QobuzContent.PlayinglistTrack.Columns.CONTEXT_ID.getName(), contextId);
            } else {
                cv.put(QobuzContent.PlayinglistTrack.Columns.CONTEXT_ID.getName(), -1);
            }
            if (track.playlistTrackId != null) {
                cv.put(
                        QobuzContent.PlayinglistTrack.Columns.PLAYLIST_TRACK_ID.getName(),
                        Long.toString(track.playlistTrackId)
                );
            } else {
                cv.put(QobuzContent.PlayinglistTrack.Columns.PLAYLIST_TRACK_ID.getName(), -1);
            }
            cv.put(
                    QobuzContent.PlayinglistTrack.Columns.QUALITY.getName(),
                    Integer.toString(track.format.value)
            );
            // Normal mode makes READ_POSITION equal POSITION; shuffle mode gives every new row the
            // same value, one above the base read position, until randomizePlayingList or
            // addtoPlayList assigns distinct values.
            if (!mShuffle) {
                cv.put(QobuzContent.PlayinglistTrack.Columns.READ_POSITION.getName(), mLastIndexPlayingListOrder);
            } else {
                cv.put(
                        QobuzContent.PlayinglistTrack.Columns.READ_POSITION.getName(),
                        currentTrackPosition + 1
                );
            }
            int flag = track.getTrack(mContext).flag;
            C4MLog.d("flag", "flag " + flag);
            cv.put(QobuzContent.PlayinglistTrack.Columns.FLAGS.getName(), flag);
            values.add(cv);
        }
        ContentValues valuesTab[] = values.toArray(new ContentValues[0]);

        mContext.getContentResolver().bulkInsert(QobuzContent.PlayinglistTrack.CONTENT_URI, valuesTab);
        if (mShuffle && !isEnqueue) {
            PlayingListTrack plt = getCurrentTrack();
            //if we are not in the enqueue case we want to reshuffle only new entries beens added from that point on
            DatabaseOperationsHelper.randomizePlayingList(
                    mContext, QobuzContent.PlayinglistTrack.Columns.POSITION.getName()
                            + ">?", new String[]{
                            Integer.toString(index)
                    }, plt == null ? null : plt.getId()
            );
        }

    }

    /**
     * Return the number of tracks in the playing list
     *
     * @return the number of tracks, 0 if there is no cursor
     */
    public int getTrackCount() {
        if (mPlayingListCursor != null) {
            return mPlayingListCursor.getCount();
        }
        return 0;
    }

    /**
     * Refresh the index of the current playing track in the playing list cursor.
     */
    public void refreshCurrentIndex() {
        // Reloads the cursor and scans it from the top for the row whose READ_POSITION equals
        // currentPlayingPosition; for example, positions [MIN, MIN+1, MIN+2] with current MIN+1
        // give index 1. Without a current track or a match, the old index is kept, and the cursor
        // ends on the match or past the last row.
        getPlayingListfromDatabase(mContext);
        if (mPlayingListCursor != null) {
            PlayingListTrack currentTrack = getCurrentTrack();
            if (currentTrack != null && currentPlayingPosition != null) {
                if (mPlayingListCursor.moveToFirst()) {
                    do {
                        Long position = mPlayingListCursor.getLong(
                                mPlayingListCursor
                                        .getColumnIndex(QobuzContent.PlayinglistTrack.Columns.READ_POSITION.getName())
                        );
                        C4MLog.d("DEBUG", "boucle",position);
                        if (position.longValue() == currentPlayingPosition.longValue()) {
                            currentIndexInCursor = mPlayingListCursor.getPosition();
                            C4MLog.d("DEBUG", "currentIndex", currentIndexInCursor, "position", position);
                            break;
                        }
                    } while (mPlayingListCursor.moveToNext());
                }
            } else {
                C4MLog.d("DEBUG", "currentTrack", "null");
            }
        }
    }

    /**
     * Each call reloads the cursor and rescans it before returning the index.
     */
    public int getCurrentIndex() {
        refreshCurrentIndex();
        return currentIndexInCursor;
    }

    /**
     * deleteTracks
     *
     * @param toDelete
     * ids
     */
    public void deleteTracks(List<Long> toDelete) {
        // Ids are joined into an IN list such as "3,8,12"; an empty list skips the delete but
        // still reloads the cursor, and forcing MIXTE also removes the playlist observer and
        // unflags playlists.
        Object checked[] = toDelete.toArray();
        if (checked.length > 0) {
            String in = TextUtils.join(",", checked);
            mContext.getContentResolver().delete(
                    QobuzContent.PlayinglistTrack.CONTENT_URI, QobuzContent.PlayinglistTrack.Columns.ID.getName()
                            + " IN (" + in + ")", null
            );
        }
        getPlayingListfromDatabase(mContext);
        //the last saved of the playlist is not good anymore so we set it to MIXTE
        setPlayingListContext(PlayingListContext.MIXTE, null, true);
    }

    /**
     * Change the current read track
     */
    public void changeCurrenTrackFlag() {
        // Flags follow getCurrentTrack. In PLAYLIST context the value 256 is cleared on playlist
        // tracks and set on the current playlistTrackId row, and Track.FLAG_PLAYING is cleared and
        // set on the current Track id. Entity caches are then dropped, and observers of the Track
        // and PlaylistTrack URIs, plus Playlist for playlists, are notified.
        PlayingListTrack track = getCurrentTrack();

        if (mPlayingListContext == PlayingListContext.PLAYLIST && track != null) {
            Long mContextId = (Long) this.mContextId;
            C4MLog.d("DEBUGPLAY", "flag playlist track playing " + track.getTrack(mContext).title);
            DatabaseOperationsHelper.unFlagPlaylistTracks(
                    mContext, 256, null, null, false
            );
            DatabaseOperationsHelper.flagPlaylistTracks(
                    mContext, 256,
                    QobuzContent.PlaylistTrack.Columns.ID.getName() + "=?",
                    new String[]{Long.toString(track.playlistTrackId)}, false
            );
        }
        DatabaseOperationsHelper.unFlagTracks(
                mContext, Track.FLAG_PLAYING, null, null, false
        );
        if (track != null) {
            DatabaseOperationsHelper.flagTracks(
                    mContext, Track.FLAG_PLAYING,
                    QobuzContent.Track.Columns.ID.getName() + "=?",
                    new String[]{Long.toString(track.mTrackId)}, false
            );
        }
        EntityCache.clearCache(Track.class);
        EntityCache.clearCache(PlaylistTrack.class);
        mContext.getContentResolver().notifyChange(QobuzContent.Track.CONTENT_URI, null);
        mContext.getContentResolver().notifyChange(QobuzContent.PlaylistTrack.CONTENT_URI, null);
        if (mPlayingListContext == PlayingListContext.PLAYLIST) {
            mContext.getContentResolver().notifyChange(QobuzContent.Playlist.CONTENT_URI, null);
        }
    }

    /**
     * Play the track at the given index of the playing list cursor
     */
    public void playAtPosition(Integer startPosition) {
        // Moves within the existing queue without rebuilding it, and changeCurrenTrackFlag runs
        // before the current track changes. An index of 0 or below only sets the read position to
        // 1 in either mode, and an index at or past the end changes nothing but still notifies
        // with reset.
        if (startPosition > 0
                && mPlayingListCursor.getCount() > startPosition) {
            changeCurrenTrackFlag();
            getCurrentTrackCache = null;
            mPlayingListCursor.moveToPosition(startPosition);
            PlayingListTrack track = PlayingListTrack.get(mPlayingListCursor);
            // setCurrentTrack persists the row id and read position and seeds mSounds[0] when it
            // is empty.
            if (track.readPosition != null) {
                getCurrentTrackCache = track;
                currentPlayingPosition = track.readPosition;
                setCurrentTrack(track.getId());
            }
        }
        if (startPosition <= 0) {
            if (mShuffle) {
                currentPlayingPosition = 1L;
            } else {
                currentPlayingPosition = 1L;
            }
        }

        C4MLog.d("PLAYINGLIST", "notify replace playlist");
        notifyPlayListChange(true);
    }


    /**
     * Observe changes for the playList representation
     */
    private class PlaylistChangeObserver extends ContentObserver implements
            QobuzRequest.QobuzRequestListener<GetPlaylistResponse> {

        public PlaylistChangeObserver(Handler handler) {
            super(handler);
        }

        /**
         * Acts only while the context is still PLAYLIST. An up-to-date local playlist is read
         * straight from the database; otherwise any pending request is cancelled and a new
         * GetPlaylistRequest is started with this observer as listener, and onRequestCompleted
         * finishes the rebuild.
         */
        @Override
        public void onChange(boolean selfChange) {
            if (mPlayingListContext == PlayingListContext.PLAYLIST) {
                C4MLog.d("test", "onChange");
                Long contextId = (Long) mContextId;
                Playlist playlist = Playlist.get(mContext, contextId);
                if (playlist != null && playlist.isUpToDate()) {
                    Uri uri = Uri.withAppendedPath(
                            QobuzContent.Playlist.CONTENT_URI, Long.toString(contextId)
                    );
                    Cursor c = mContext.getContentResolver().query(
                            uri, QobuzContent.Playlist.PROJECTION, null, null, null
                    );
                    ArrayList<PlayingListTrack> tracks;
                    // A missing playlist row yields an empty list, which updatePlayingList
                    // ignores, so the queue is kept.
                    if (c.moveToFirst()) {
                        tracks = playlist
                                .getPlayingTrackList(mContext);
                    } else {
                        tracks = new ArrayList<PlayingListTrack>();
                    }
                    c.close();
                    PlayingList.this.updatePlayingList(tracks);
                } else {
                    if (mPlaylistRequest != null) {
                        mPlaylistRequest.cancel(true);
                    }
                    mPlaylistRequest = new GetPlaylistRequest(
                            mContext, this, true, contextId
                    );
                    mPlaylistRequest.execute();
                }
            }
        }

        @Override
        public void onRequestCompleted(QobuzRequest<GetPlaylistResponse> request, boolean allDone) {
            // Only the final callback (allDone) rebuilds the queue, and only while the context is
            // still PLAYLIST, reading the playlist as stored after the request.
            if (allDone) {
                if (mPlayingListContext == PlayingListContext.PLAYLIST) {
                    Uri uri = Uri.withAppendedPath(
                            QobuzContent.Playlist.CONTENT_URI, Long.toString((Long) mContextId)
                    );
                    Cursor c = mContext.getContentResolver().query(uri, QobuzContent.Playlist.PROJECTION, null, null, null);
                    ArrayList<PlayingListTrack> tracks;
                    if (c.moveToFirst()) {
                        Playlist pl = Playlist.get(c);
                        tracks = pl.getPlayingTrackList(mContext);
                        C4MLog.d("playlist", "nb track", tracks.size());
                    } else {
                        C4MLog.d("playlist", "nb track 0");
                        tracks = new ArrayList<PlayingListTrack>();
                    }
                    c.close();
                    PlayingList.this.updatePlayingList(tracks);
                }
            }
        }

        /**
         * A failed fetch leaves the queue and mPlaylistRequest as they are.
         */
        @Override
        public void onRequestFailed(QobuzRequest<GetPlaylistResponse> request) {
        }

        @Override
        public boolean onRequestNotification(
                QobuzRequest<GetPlaylistResponse> request, QobuzRequest.RequestNotification notificationCode
        ) {
            // Returns false for every notification code.
            return false;
        }
    }

}
