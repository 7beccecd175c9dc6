/*
 * Writes a fetched album and its related rows in one provider batch. The album row is inserted or
 * updated depending on whether its id is already stored. Its tracks, genre, label, artist and
 * composer are then queued on the same operation list through DatabaseOperationsHelper. Cached
 * Artist entities for the artist and composer are dropped before the batch runs. After the batch,
 * a final track page marks the album with flag value 8.
 */
package com.zalnorex.qobuz.web.responses;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.zalnorex.qobuz.data.entities.EntityCache;
import com.zalnorex.qobuz.data.provider.DatabaseOperationsHelper;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.web.entities.Album;
import com.zalnorex.qobuz.web.entities.Artist;
import com.zalnorex.qobuz.web.entities.Genre;
import com.zalnorex.qobuz.web.entities.Label;
import com.zalnorex.qobuz.web.entities.Track;

import java.util.ArrayList;
import java.util.HashMap;

public class GetAlbumResponse extends Album {
    @Override
    public boolean putInDatabase(final Context context) throws RemoteException,
            OperationApplicationException {
        ContentResolver contentResolver = context.getContentResolver();
        ContentProviderClient contentProviderClient = contentResolver
                .acquireContentProviderClient("com.zalnorex.qobuz.provider.QobuzProvider");
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        String where = QobuzContent.Album.Columns.ID.getName() + "=?";
        String whereParams[] = {id};

        ContentProviderOperation operation;

        // Only the id column is fetched, because the row count alone picks update over insert.
        Cursor c = contentResolver.query(QobuzContent.Album.CONTENT_URI, new String[]{QobuzContent.Album.Columns.ID.getName()}, where, whereParams, null);
        if (c.getCount() > 0) {
            operation = updateInDatabase();
        } else {
            operation = insertInDatabase();
        }
        operations.add(operation);
        c.close();

        if (tracks != null) {
            // Tracks are keyed by id, so a track repeated in the page is queued once, with the
            // later entry kept.
            HashMap<Long, Track> trackHash = new HashMap<Long, Track>(tracks.items.length);

            for (Track track : tracks.items) {
                trackHash.put(track.id, track);
            }

            DatabaseOperationsHelper.putAlbumTracksInDatabase(context, trackHash, id, operations);
        }

        if (genre != null) {
            HashMap<Long, Genre> genreHash = new HashMap<Long, Genre>(1);
            genreHash.put(genre.id, genre);
            DatabaseOperationsHelper.putResponseItemsInDatabase(context,
                    genreHash, QobuzContent.Genre.CONTENT_URI, operations, true);
        }

        if (label != null) {
            HashMap<Long, Label> labelHash = new HashMap<Long, Label>(1);
            labelHash.put(label.id, label);
            DatabaseOperationsHelper.putResponseItemsInDatabase(context,
                    labelHash, QobuzContent.Label.CONTENT_URI, operations, true);
        }

        // Artist and composer share one map and one helper call. If both have the same id, only
        // the composer remains, since it is put second.
        HashMap<Long, Artist> artistHash = new HashMap<Long, Artist>(2);

        if (artist != null) {
            artistHash.put(artist.id, artist);
        }

        if (composer != null) {
            artistHash.put(composer.id, composer);
        }

        DatabaseOperationsHelper.putResponseItemsInDatabase(context, artistHash,
                QobuzContent.Artist.CONTENT_URI, operations, true);

        // Drops the cached Artist objects for these ids, so the cache does not hold a copy that
        // predates this batch.
        if (artist != null) {
            EntityCache.removeFromCache(com.zalnorex.qobuz.data.entities.Artist.class, Long.valueOf(artist.id));
        }
        if (composer != null) {
            EntityCache.removeFromCache(com.zalnorex.qobuz.data.entities.Artist.class, Long.valueOf(composer.id));
        }

        // The client is released in finally, so it is not held when applyBatch throws.
        try {
            contentProviderClient.applyBatch(operations);
        } finally {
            contentProviderClient.release();
        }

        // The flag is set only once the track page reports itself as final. It runs after
        // applyBatch, so the album row already exists.
        if ((tracks != null) && tracks.isFinalPage()) {
            where = QobuzContent.Album.Columns.ID.getName() + "=?";
            String[] args = new String[]{id};

            DatabaseOperationsHelper.flagAlbums(context,
                    8, where,
                    args, true);
        }

        // For example, a track page with total 12 gives true, total 0 gives false, and a null
        // tracks object gives false.
        return (tracks != null) ? tracks.total > 0 : false;
    }
}
