/*
 * Queries the artist id to choose an update or an insert operation. It then queues the album page
 * and the track page through DatabaseOperationsHelper and applies every queued operation with a
 * single applyBatch. The return value depends only on the albums total.
 */
package com.zalnorex.qobuz.web.responses;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.zalnorex.qobuz.data.provider.DatabaseOperationsHelper;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.web.entities.Album;
import com.zalnorex.qobuz.web.entities.Artist;
import com.zalnorex.qobuz.web.entities.Track;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Artist detail response. It stores the artist row and the artist's albums and tracks in one batch.
 */
public class GetArtistResponse extends Artist {
	@Override
	public boolean putInDatabase(final Context context) throws RemoteException,
			OperationApplicationException {
		ContentResolver contentResolver = context.getContentResolver();
		ContentProviderClient contentProviderClient = contentResolver
				.acquireContentProviderClient("com.zalnorex.qobuz.provider.QobuzProvider");
		try {

		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		contentResolver = context.getContentResolver();

		ContentProviderOperation artistOperation;

		// The long id is converted with Long.toString for the selection argument. A count above
		// zero means the row exists, so it is updated rather than inserted.
		Cursor c = contentResolver
				.query(QobuzContent.Artist.CONTENT_URI,
						new String[] { QobuzContent.Artist.Columns.ID.getName() },
						new StringBuilder(QobuzContent.Artist.Columns.ID.getName())
								.append("=?")
								.toString(),
						new String[] { Long.toString(id) }, null);

		if (c.getCount() > 0) {
			artistOperation = updateInDatabase();
		} else {
			artistOperation = insertInDatabase();
		}

		operations.add(artistOperation);

		c.close();

		if ((albums != null) && (albums.items != null)) {
			// Despite the name trackHash, this map holds albums keyed by their string id. When ids
			// repeat, the last album is kept.
			HashMap<String, Album> trackHash = new HashMap<String, Album>(
					albums.items.length);

			for (Album album : albums.items) {
				trackHash.put(album.id, album);
			}

			DatabaseOperationsHelper.putArtistAlbumsInDatabase(context,
					trackHash, id, operations);
		}

		if ((tracks != null) && (tracks.items != null)) {
			HashMap<Long, Track> trackHash = new HashMap<Long, Track>(tracks.items.length);
			for (Track track : tracks.items) {
				trackHash.put(track.id, track);
			}
			// Both helpers append to the same operations list, so the artist, albums and tracks go
			// through the one applyBatch below.
			DatabaseOperationsHelper.putArtistTracksInDatabase(context, trackHash, id, operations);
		}

		contentProviderClient.applyBatch(operations);

		// For example, an album page with total 3 returns true. Tracks alone never make the result
		// true.
		return (albums != null) ? albums.total > 0 : false;
		} finally {
			// Release happens here, so an exception from the query or applyBatch still frees the
			// client.
			if (contentProviderClient != null) {
				contentProviderClient.release();
			}
		}
	}
}
