/*
 * Keeps the import state flags of tracks, and of the playlists and albums that contain them, in
 * step in the content provider database. Callers pass track ids, a state bit and an optional
 * lossless choice to a flag method, and each call starts an ImportStateTask. Its background step
 * rewrites the flags on track, playlist track and playing list track rows. It then sets state bits
 * on the containing playlists and albums, or recounts their rows to derive full, partial and
 * lossless bits. When the task ends, observers of all five content URIs are notified.
 */
package com.zalnorex.qobuz.download;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.zalnorex.qobuz.data.entities.Album;
import com.zalnorex.qobuz.data.entities.EntityCache;
import com.zalnorex.qobuz.data.entities.Playlist;
import com.zalnorex.qobuz.data.entities.Track;
import com.zalnorex.qobuz.data.provider.DatabaseOperationsHelper;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.data.provider.QobuzProvider;
import com.zalnorex.qobuz.utils.C4MLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ImportStateManager {
    private Context mContext;
    /**
     * Created lazily by getInstance; its context is replaced on every getInstance call.
     */
    private static ImportStateManager mInstance;
    
    /**
     * Positions of the track ids, the state and the lossless value in the parameter array that
     * every flag method passes to ImportStateTask.execute.
     */
    public final static int PARAM_TRACK = 0;
    public final static int PARAM_STATE = 1;
    public final static int PARAM_LOSSLESS = 2;
    
    /**
     * Returns the shared instance, bound to the given context.
     * @param context The context to use for database operations.
     */
    public static ImportStateManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ImportStateManager();
        }
        // The context is overwritten on every call. A task that has not yet run reads whichever
        // context was handed in last, not the one current when it was queued.
        mInstance.mContext = context;
        return mInstance;        
    }
    
    /**
     * Wraps the one track id in a one-item list so that all three entry points give the task the
     * same argument shape; a null track starts no task.
     */
    public synchronized void flagTrack(Track track, int state, Boolean lossless) {
        if (track == null) {
            return;
        }
        
        ArrayList<Long> trackIds = new ArrayList<Long>(1);
        trackIds.add(track.getId());
        
        // AsyncTask.execute runs the tasks one after another in the order they were asked for, so
        // an earlier state never overwrites a later one (RUNNING and DONE may come moments apart).
        new ImportStateTask().execute(trackIds, state, lossless);
    }
    
    /**
     * Same as the Track overload but starting from a bare id; a null id starts no task.
     */
    public synchronized void flagTrack(Long trackId, int state, Boolean lossless) {
        if (trackId == null) {
            return;
        }
        
        ArrayList<Long> trackIds = new ArrayList<Long>(1);
        trackIds.add(trackId);
        
        new ImportStateTask().execute(trackIds, state, lossless);
    }
    
    /**
     * A null or empty collection starts no task, so the background step never builds an empty IN
     * list for tracks.
     */
    public synchronized void flagTracks(Collection<Long> trackIds, int state, Boolean lossless) {
        if (trackIds == null || trackIds.size() == 0) {
            return;
        }
        
        new ImportStateTask().execute(trackIds, state, lossless);
    }
    
    /**
     * Runs on the task's background thread after the track rows have been rewritten. It gathers
     * the playlist ids of the playlist track rows for the given tracks. State 8 or 16 then sets
     * bits directly on those playlists, and any other state triggers a recount in updatePlaylists.
     * Example: tracks 5 and 9 found in playlists 3 and 7 give the selection "... IN (3,7)".
     */
    private synchronized void flagPlaylists(Collection<Long> trackIds, int state, Boolean lossless) {           
        // find all the playlists containing this track
        String trackIdArgs = TextUtils.join(",", trackIds.toArray());
        String selection = QobuzContent.PlaylistTrack.Columns.TRACK_ID.getName() + 
                " IN (" + trackIdArgs + ")";        
        Cursor c = mContext.getContentResolver().query(QobuzContent.PlaylistTrack.CONTENT_URI, 
                QobuzContent.PlaylistTrack.PROJECTION, selection, null, null);
        
        // get all the playlist ids
        Set<Long> playlistIds = new HashSet<Long>(c.getCount());
        int playlistIdColId = c.getColumnIndex(QobuzContent.PlaylistTrack.Columns.PLAYLIST_ID.getName());
        while (c.moveToNext()) {
            long playlistId = c.getLong(playlistIdColId);            
            playlistIds.add(playlistId);
        }
        c.close();
               
        selection = QobuzContent.Playlist.Columns.ID.getName() + 
                " IN (" + TextUtils.join(",", playlistIds.toArray()) + ")";
        
        // flag them
        switch (state) {
        case 8:
            C4MLog.d("IMPORT STATES", "flag playlists DOWNLOADING", selection);            
            DatabaseOperationsHelper.flagPlaylists(mContext, 
                    128, selection, null, false);
            
            // A null lossless leaves bit 512 on the playlists as it was; true sets it and false
            // clears it. The same rule holds in the state 16 branch below.
            if (lossless != null) {
                if (lossless) {
                    DatabaseOperationsHelper.flagPlaylists(mContext, 
                                512, selection, null, false);
                } else {
                    DatabaseOperationsHelper.unFlagPlaylists(mContext, 
                            512, selection, null, false);
                }
            }
            break;
        case 16:
            C4MLog.d("IMPORT STATES", "flag playlists DOWNLOAD_QUEUE", selection);       
            DatabaseOperationsHelper.flagPlaylists(mContext, Playlist.FLAG_DOWNLOAD_QUEUE, 
                    selection, null, false);
            
            if (lossless != null) {
                if (lossless) {
                    DatabaseOperationsHelper.flagPlaylists(mContext, 
                                512, selection, null, false);
                } else {
                    DatabaseOperationsHelper.unFlagPlaylists(mContext, 
                            512, selection, null, false);
                }
            }
            break;
        // Any other state, including 0 and the bit 32 that updatePlaylists counts, can change how
        // many rows carry bit 32, so the playlists are recomputed from their rows rather than just
        // flagged.
        default:
            updatePlaylists(playlistIds);
            break;            
        }
    }
    
    /**
     * Recounts each playlist straight from the database reached through the local QobuzProvider.
     * Each playlist is sorted by how many of its rows carry bit 32: none, exactly
     * playlist.trackCount, or some other number. Example: a 10-track playlist with 4 such rows
     * lands in partiallyImported, with 10 rows in fullyImported, and with 0 rows only in all.
     */
    private synchronized void updatePlaylists(Set<Long> playlistIds) {
        ContentResolver cr = mContext.getContentResolver();
        ContentProviderClient client = cr.acquireContentProviderClient(QobuzContent.Playlist.CONTENT_URI);
        QobuzProvider provider = (QobuzProvider)client.getLocalContentProvider();
        SQLiteDatabase db = provider.getDatabase(mContext);
        // The client is released as soon as the database handle is obtained; every count below
        // queries db directly instead of going through the provider's query method.
        client.release();
        String plselection;
        String selection;
        
        Set<Long> fullyImported = new HashSet<Long>();
        Set<Long> partiallyImported = new HashSet<Long>();
        Set<Long> all = new HashSet<Long>();
        Set<Long> unscheduled = new HashSet<Long>();

        //Updating playlists
        for (Long playlistId : playlistIds) {
            int importedTrackCount = 0;
            
            Playlist playlist = Playlist.get(mContext, playlistId);
            // A missing or out-of-date playlist joins none of the sets, so all of its
            // playlist-level flags stay as they were.
            if (playlist == null || !playlist.isUpToDate()) {
                continue;
            }
            
            // import count
            selection = QobuzContent.PlaylistTrack.Columns.PLAYLIST_ID.getName() + 
                    "=? AND (" +
                    QobuzContent.PlaylistTrack.Columns.FLAGS.getName() +
                    "&" +
                    32 + ")!=0"; 
            String[] selectionArgs = {Long.toString(playlistId)};
            Cursor count = db.query("playlistTrack", new String[] {"COUNT(*)"}, 
                    selection, selectionArgs, null, null, null);
            if (count.moveToFirst()) {
                importedTrackCount = count.getInt(0);
                if (importedTrackCount == 0) {
                    all.add(playlistId);
                } else if (importedTrackCount == playlist.trackCount) {
                    fullyImported.add(playlistId);
                } else {
                    partiallyImported.add(playlistId);
                }
            }
            count.close();
            
            // scheduled count          
            selection = QobuzContent.PlaylistTrack.Columns.PLAYLIST_ID.getName() + 
                    "=? AND (" +
                    QobuzContent.PlaylistTrack.Columns.FLAGS.getName() +
                    "& (" +
                    16 + 
                    "|" + 
                    8 + 
                    "))!=0";
            count = db.query("playlistTrack", new String[] {"COUNT(*)"}, 
                    selection, selectionArgs, null, null, null);
            // A playlist with no row carrying bit 16 or bit 8 joins unscheduled and has its
            // lossless bit recomputed. While any row still has one of those bits, the playlist's
            // lossless bit is left alone.
            int scheduledTrackCount = 0;
            if (count.moveToFirst()) {                
                scheduledTrackCount = count.getInt(0);
                if (scheduledTrackCount == 0) {
                    unscheduled.add(playlistId);
                }
            }
            count.close();
            
            // lossless count
            if (scheduledTrackCount == 0) {                
                selection = QobuzContent.PlaylistTrack.Columns.PLAYLIST_ID.getName() + 
                        "=? AND (" +
                        QobuzContent.PlaylistTrack.Columns.FLAGS.getName() +
                        "&" +
                        512 + ")!=0"; 
                count = db.query("playlistTrack", new String[] {"COUNT(*)"}, 
                        selection, selectionArgs, null, null, null);                
                
                plselection = QobuzContent.Playlist.Columns.ID.getName() + "=?";
                // The playlist gets bit 512 only when its count of rows with bit 512 equals its
                // count of rows with bit 32. Example: 4 and 4 sets the bit, 4 and 3 clears it, and
                // 0 and 0 also sets it.
                if (count.moveToFirst() && count.getInt(0) == importedTrackCount) {
                    DatabaseOperationsHelper.flagPlaylists(mContext, 
                            512, 
                            plselection, selectionArgs, false);
                } else {
                    DatabaseOperationsHelper.unFlagPlaylists(mContext, 
                            512, 
                            plselection, selectionArgs, false);
                }
                
                C4MLog.d("IMPORT STATES", "imported tracks = " + importedTrackCount, "count = " + count.getInt(0));
                count.close();                
            }
        }
        
        // After these two additions, all holds every playlist whose import count query returned a
        // row.
        all.addAll(partiallyImported);
        all.addAll(fullyImported);
        String allSelection = TextUtils.join(",", all.toArray());
        
        // Bits 8 and 16 are cleared on every counted playlist and then set again below only on the
        // full or partial ones. Because the two sets are disjoint, each playlist ends with at most
        // one of the two bits.
        DatabaseOperationsHelper.unFlagPlaylists(mContext, 
                24, 
                QobuzContent.Playlist.Columns.ID.getName() + " IN (" + allSelection + ")", null, false);
        
        if (all.size() > 0) {
            if (fullyImported.size() > 0) {
                String fullyImportedSelection = TextUtils.join(",", fullyImported.toArray());
                
                C4MLog.d("IMPORT STATES", "flag playlists FULL_IMPORTED", fullyImportedSelection);
                DatabaseOperationsHelper.flagPlaylists(mContext, 
                        8, 
                        QobuzContent.Playlist.Columns.ID.getName() + " IN (" + fullyImportedSelection + ")", null, false);
            }

            if (partiallyImported.size() > 0) {
                String partiallyImportedSelection = TextUtils.join(",", partiallyImported.toArray());

                C4MLog.d("IMPORT STATES", "flag playlists PARTIALLY_IMPORTED", partiallyImportedSelection);
                DatabaseOperationsHelper.flagPlaylists(mContext, 
                        16, 
                        QobuzContent.Playlist.Columns.ID.getName() + " IN (" + partiallyImportedSelection + ")", null, false);
            }
        }
                
        // Mask 384 clears bits 128 and 256 only on playlists with no row carrying bit 16 or bit 8;
        // playlists still being processed keep them.
        if (unscheduled.size() > 0) {
            String unscheduledSelection = TextUtils.join(",", unscheduled.toArray());
            C4MLog.d("IMPORT STATES", "unflag playlists DOWNLOAD_QUEUE | DOWNLOADING", unscheduledSelection);
            DatabaseOperationsHelper.unFlagPlaylists(mContext, 
                    384, 
                    QobuzContent.Playlist.Columns.ID.getName() + " IN (" + unscheduledSelection + ")", null, false);
        }
        
        // Runs once, after all playlist writes of this pass.
        EntityCache.clearCache(Playlist.class);
        
    }
    
    /**
     * Works like flagPlaylists, but the album ids come from the ALBUM_ID column of the track rows
     * and are strings. Every IN list therefore quotes them, so ids a and b become IN ('a','b').
     * State 8 or 16 sets album bits directly, and other states recount in updateAlbums.
     */
    private synchronized void flagAlbums(Collection<Long> trackIds, int state, Boolean lossless) {
        // find all the albums associated to these tracks
        String trackIdArgs = TextUtils.join(",", trackIds.toArray());
        String selection = QobuzContent.Track.Columns.ID.getName() + 
                " IN (" + trackIdArgs + ")";        
        Cursor c = mContext.getContentResolver().query(QobuzContent.Track.CONTENT_URI, 
                QobuzContent.Track.PROJECTION, selection, null, null);
        
        // get all the album ids
        Set<String> albumIds = new HashSet<String>(c.getCount());
        int albumIdColId = c.getColumnIndex(QobuzContent.Track.Columns.ALBUM_ID.getName());
        while (c.moveToNext()) {
            String albumId = c.getString(albumIdColId);            
            albumIds.add(albumId);
        }
        c.close();
        
        selection = QobuzContent.Album.Columns.ID.getName() + 
                " IN ('" + TextUtils.join("','", albumIds.toArray()) + "')";
        
        // flag them
        switch (state) {          
        case 8:
            C4MLog.d("IMPORT STATES", "flag albums DOWNLOAD_QUEUE", selection);
            DatabaseOperationsHelper.flagAlbums(mContext, Album.FLAG_DOWNLOAD_QUEUE, 
                    selection, null, false);
            
            // A null lossless leaves bit 512 on the albums unchanged; true sets it and false
            // clears it. The state 16 branch follows the same rule.
            if (lossless != null) {
                if (lossless) {
                    DatabaseOperationsHelper.flagAlbums(mContext, 
                                512, selection, null, false);
                } else {
                    DatabaseOperationsHelper.unFlagAlbums(mContext, 
                            512, selection, null, false);
                }
            }
            break;            
        case 16:
            C4MLog.d("IMPORT STATES", "flag albums DOWNLOADING", selection);
            DatabaseOperationsHelper.flagAlbums(mContext, Album.FLAG_DOWNLOADING, 
                    selection, null, false);
            
            if (lossless != null) {
                if (lossless) {
                    DatabaseOperationsHelper.flagAlbums(mContext, 
                                512, selection, null, false);
                } else {
                    DatabaseOperationsHelper.unFlagAlbums(mContext, 
                            512, selection, null, false);
                }
            }
            break;
        default:
            updateAlbums(albumIds);
            break;            
        }
    }
    
    /**
     * Groups albums the same way as updatePlaylists, but counts track rows by ALBUM_ID and uses
     * the album's trackCount as the full mark. The lossless bit set or cleared on albums here is
     * 1024, not 512.
     */
    private synchronized void updateAlbums(Set<String> albumIds) {
        ContentResolver cr = mContext.getContentResolver();
        ContentProviderClient client = cr.acquireContentProviderClient(QobuzContent.Album.CONTENT_URI);
        QobuzProvider provider = (QobuzProvider)client.getLocalContentProvider();
        SQLiteDatabase db = provider.getDatabase(mContext);
        client.release();
        String albselection;
        String selection;
        String[] selectionArgs;
        
        Set<String> fullyImported = new HashSet<String>();
        Set<String> partiallyImported = new HashSet<String>();
        Set<String> all = new HashSet<String>();
        Set<String> unscheduled = new HashSet<String>();
        
        // Update the albums containing the tracks we flagged
        for (String albumId : albumIds) {
            int importedTrackCount = 0;
            
            Album album = Album.get(mContext, albumId);
            
            // import count
            selection =  QobuzContent.Track.Columns.ALBUM_ID.getName() + 
                    "=? AND (" +
                    QobuzContent.Track.Columns.FLAGS.getName() +
                    "&" +
                    32 + ")!=0"; 
            selectionArgs = new String[] {albumId};
            Cursor count = db.query("track", new String[] {"COUNT(*)"}, 
                    selection, selectionArgs, null, null, null);
            if (count.moveToFirst()) {
                importedTrackCount = count.getInt(0);
                if (importedTrackCount == 0) {
                    all.add(albumId);
                } else if (importedTrackCount == album.trackCount) {
                    fullyImported.add(albumId);
                } else {
                    partiallyImported.add(albumId);
                }
                count.close();                
            } else {
                count.close();                
                continue;
            }            
            
            // scheduled count            
            selection =  QobuzContent.Track.Columns.ALBUM_ID.getName() + 
                    "=? AND (" +
                    QobuzContent.Track.Columns.FLAGS.getName() +
                    "& (" +
                    16 + 
                    "|" + 
                    8 + 
                    "))!=0";
            count = db.query("track", new String[] {"COUNT(*)"}, 
                    selection, selectionArgs, null, null, null);
            // As for playlists, an album with no track row carrying bit 16 or bit 8 joins
            // unscheduled and has its lossless bit recomputed.
            int scheduledTrackCount = 0;
            if (count.moveToFirst()) {                
                scheduledTrackCount = count.getInt(0);
                if (scheduledTrackCount == 0) {
                    unscheduled.add(albumId);
                }
            }
            count.close();
            
            // lossless count
            if (scheduledTrackCount == 0) {                
                selection =  QobuzContent.Track.Columns.ALBUM_ID.getName() + 
                        "=? AND (" +
                        QobuzContent.Track.Columns.FLAGS.getName() +
                        "&" +
                        512 + ")!=0"; 
                count = db.query("track", new String[] {"COUNT(*)"}, 
                        selection, selectionArgs, null, null, null);
                
                albselection = QobuzContent.Album.Columns.ID.getName() + "=?";
                // The album gets bit 1024 only when its rows with bit 512 equal its rows with bit
                // 32. Example: 6 and 6 sets the bit, and 6 and 2 clears it.
                if (count.moveToFirst() && count.getInt(0) == importedTrackCount) {
                    DatabaseOperationsHelper.flagAlbums(mContext, 
                            1024, 
                            albselection, selectionArgs, false);
                } else {
                    DatabaseOperationsHelper.unFlagAlbums(mContext, 
                            1024, 
                            albselection, selectionArgs, false);
                }
                count.close();
            }
        }
        
        all.addAll(partiallyImported);
        all.addAll(fullyImported);
        // The ids are joined with quote-comma-quote and wrapped in quotes below, so ids a and b
        // give IN ('a','b').
        String allSelection = TextUtils.join("','", all.toArray());
        
        C4MLog.d("IMPORT STATES", "unflag albums FLAG_PARTIALLY_IMPORTED | FLAG_FULL_IMPORTED", allSelection);
        // Mask 192 clears bits 64 and 128 on every counted album before Album.FLAG_FULL_IMPORTED
        // or Album.FLAG_PARTIALLY_IMPORTED is set again below on the matching albums.
        DatabaseOperationsHelper.unFlagAlbums(mContext, 
                192, 
                QobuzContent.Album.Columns.ID.getName() + " IN ('" + allSelection + "')", null, false);
        
        if (all.size() > 0) {
            if (fullyImported.size() > 0) {
                String fullyImportedSelection = TextUtils.join("','", fullyImported.toArray());

                C4MLog.d("IMPORT STATES", "flag albums FLAG_FULL_IMPORTED", fullyImportedSelection);
                DatabaseOperationsHelper.flagAlbums(mContext, Album.FLAG_FULL_IMPORTED, 
                        QobuzContent.Album.Columns.ID.getName() + " IN ('" + fullyImportedSelection + "')", null, false);
            }

            if (partiallyImported.size() > 0) {
                String partiallyImportedSelection = TextUtils.join("','", partiallyImported.toArray());

                C4MLog.d("IMPORT STATES", "flag albums FLAG_PARTIALLY_IMPORTED", partiallyImportedSelection);
                DatabaseOperationsHelper.flagAlbums(mContext, Album.FLAG_PARTIALLY_IMPORTED, 
                        QobuzContent.Album.Columns.ID.getName() + " IN ('" + partiallyImportedSelection + "')", null, false);
            }
        }
        
        // Mask 288 clears bits 32 and 256 only on albums with no track row carrying bit 16 or bit
        // 8.
        if (unscheduled.size() > 0) {
            String unscheduledSelection = TextUtils.join("','", unscheduled.toArray());
            C4MLog.d("IMPORT STATES", "unflag albums FLAG_DOWNLOAD_QUEUE | FLAG_DOWNLOADING", unscheduledSelection);
            DatabaseOperationsHelper.unFlagAlbums(mContext, 
                    288, 
                    QobuzContent.Album.Columns.ID.getName() + " IN ('" + unscheduledSelection + "')", null, false);
        }        
        
        // Runs once, after all album writes of this pass.
        EntityCache.clearCache(Album.class);        
    }
    
    /**
     * doInBackground does every database write off the main thread. onPostExecute then runs on the
     * main thread, so change notifications go out only after all writes of the task are done.
     */
    class ImportStateTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... params) {
            @SuppressWarnings("unchecked")
            Collection<Long> trackIds = (Collection<Long>) params[PARAM_TRACK];
            int state = (Integer) params[PARAM_STATE];
            Boolean lossless = null;
            // Every flag method passes three values, so this check always holds for them, but
            // lossless itself may still be null.
            if (params.length >= 3) {
                lossless = (Boolean) params[PARAM_LOSSLESS];
            }
            
            // flag associate tracks with the same import state
            String trackIdArgs = TextUtils.join(",", trackIds.toArray());
            String tracksSelection = QobuzContent.Track.Columns.ID.getName() + 
                    " IN (" + trackIdArgs + ")";            
            // Each row's bits in Track.getImportStateMask() are cleared before the new state is
            // set, so the new state replaces the old one rather than adding to it. The same
            // clear-then-set pair is repeated below for playlist track and playing list track
            // rows.
            DatabaseOperationsHelper.unFlagTracks(mContext, 
                    Track.getImportStateMask(), tracksSelection, null, false);
            DatabaseOperationsHelper.flagTracks(mContext, state, tracksSelection, null, true);
            
            // flag associate playlist tracks with the same import state
            String playlistTracksSelection = QobuzContent.PlaylistTrack.Columns.TRACK_ID.getName() + 
                    " IN (" + trackIdArgs + ")";            
            DatabaseOperationsHelper.unFlagPlaylistTracks(mContext, 
                    Track.getImportStateMask(), playlistTracksSelection, null, false);
            DatabaseOperationsHelper.flagPlaylistTracks(mContext, state, playlistTracksSelection, null, true);
            
            // flag associate playinglist tracks with the same import state
            String playinglistTracksSelection = QobuzContent.PlayinglistTrack.Columns.ID_TRACK.getName() + 
                    " IN (" + trackIdArgs + ")";            
            DatabaseOperationsHelper.unFlagPlayingListTracks(mContext, 
                    Track.getImportStateMask(), playinglistTracksSelection, null, false);
            DatabaseOperationsHelper.flagPlayingListTracks(mContext, state, playinglistTracksSelection, null, true);
            
            // Bit 512 is cleared when the state is 0 or lossless is false, and set when lossless
            // is true. A nonzero state with a null lossless leaves it untouched, so state 32 with
            // null keeps whatever bit 512 was already there.
            if (state == 0 || (lossless != null && !lossless)) {
                C4MLog.d("IMPORT", "-->unflag lossless!!");
                DatabaseOperationsHelper.unFlagTracks(mContext, 
                        512, tracksSelection, null, false);
                DatabaseOperationsHelper.unFlagPlaylistTracks(mContext, 
                        512, playlistTracksSelection, null, false);
                DatabaseOperationsHelper.unFlagPlayingListTracks(mContext, 
                        512, playinglistTracksSelection, null, false);
            } else if (lossless != null && lossless) {
                C4MLog.d("IMPORT", "-->flag tracks as lossless");
                DatabaseOperationsHelper.flagTracks(mContext, 
                        512, tracksSelection, null, false);
                DatabaseOperationsHelper.flagPlaylistTracks(mContext, 
                        512, playlistTracksSelection, null, false);
                DatabaseOperationsHelper.flagPlayingListTracks(mContext, 
                        512, playinglistTracksSelection, null, false);                
            }
            
            // Update playlist of the flagged tracks to show they are imported
            flagPlaylists(trackIds, state, lossless);
            
            // Update albums of the flagged tracks to show they are imported
            flagAlbums(trackIds, state, lossless);
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            
            // Each of the five URIs covers a table this task wrote, directly or through the
            // playlist and album recounts, so observers of any of them reload.
            ContentResolver cr = mContext.getContentResolver();
            cr.notifyChange(QobuzContent.Playlist.CONTENT_URI, null);
            cr.notifyChange(QobuzContent.PlaylistTrack.CONTENT_URI, null);
            cr.notifyChange(QobuzContent.Album.CONTENT_URI, null);
            cr.notifyChange(QobuzContent.Track.CONTENT_URI, null);
            cr.notifyChange(QobuzContent.PlayinglistTrack.CONTENT_URI, null);
        } 
    }
}
