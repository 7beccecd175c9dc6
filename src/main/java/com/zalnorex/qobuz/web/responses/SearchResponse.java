/*
 * Holds a search result read from JSON through Gson field names, and writes its tracks, albums and
 * artists through the app content provider, one batch per kind. Each non-empty list is keyed by
 * id, turned into operations by DatabaseOperationsHelper, applied, and the selection the helper
 * returns is then used to flag the stored rows. The query, articles and suggestions are not
 * written here.
 */
package com.zalnorex.qobuz.web.responses;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zalnorex.qobuz.data.provider.DatabaseOperationsHelper;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.web.QobuzResponse;
import com.zalnorex.qobuz.web.entities.Album;
import com.zalnorex.qobuz.web.entities.Article;
import com.zalnorex.qobuz.web.entities.Artist;
import com.zalnorex.qobuz.web.entities.PaginatedObject;
import com.zalnorex.qobuz.web.entities.Track;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Search response: this object will be returned after calling "Search"
 * webservice
 * 
 */
public class SearchResponse implements QobuzResponse {

	@SerializedName("query")
	public String query;

	@SerializedName("tracks")
	public PaginatedObject<Track> tracks;

	@SerializedName("albums")
	public PaginatedObject<Album> albums;

	@SerializedName("artists")
	public PaginatedObject<Artist> artists;

	@SerializedName("articles")
	public PaginatedObject<Article> articles;

	@SerializedName("suggestions")
	public String[] suggestions;

	@Override
	public boolean putInDatabase(Context ctx) throws RemoteException, OperationApplicationException {
		// The client is released in the finally block, even when a batch throws.
		ContentProviderClient client = ctx.getContentResolver().acquireContentProviderClient(
				"com.zalnorex.qobuz.provider.QobuzProvider");
		try {

		final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		String selection = null;
		boolean success = false;
		if (tracks != null && tracks.items != null && tracks.items.length > 0) {

			// Keying by id collapses duplicates, and the later item wins: ids 5, 7, 5 leave two
			// entries. The same holds for albums and artists.
			HashMap<Long, Track> trackHash = new HashMap<Long, Track>(
					tracks.items.length);
			for (Track track : tracks.items) {
				trackHash.put(track.id, track);
			}
			selection = DatabaseOperationsHelper.putTracksInDatabase(ctx, trackHash, operations);
			client.applyBatch(operations);
			// flag the stored tracks
			DatabaseOperationsHelper.flagTracks(ctx, 1, selection, null, true);
			success = true;
		}
		if (albums != null && albums.items != null && albums.items.length > 0) {
			// The shared list is cleared so that the album batch does not send the track
			// operations again.
			operations.clear();
			HashMap<String, Album> albumHash = new HashMap<String, Album>(
					albums.items.length);
			for (Album album : albums.items) {
				albumHash.put(album.id, album);
			}
			selection = DatabaseOperationsHelper.putAlbumsInDatabase(ctx, albumHash, operations);
			client.applyBatch(operations);
			// flag the stored albums
			DatabaseOperationsHelper.flagAlbums(ctx, 1, selection, null, true);
			success = true;
		}
		if (artists != null && artists.items != null && artists.items.length > 0) {
			operations.clear();
			HashMap<Long, Artist> artistsHash = new HashMap<Long, Artist>(
					artists.items.length);
			for (Artist artist : artists.items) {
				artistsHash.put(artist.id, artist);
			}
			selection = DatabaseOperationsHelper.putResponseItemsInDatabase(ctx, artistsHash, QobuzContent.Artist.CONTENT_URI,
					operations, true);
			client.applyBatch(operations);
			// flag the stored artists
			DatabaseOperationsHelper.flagArtists(ctx, 1, selection, null, true);
			success = true;
		}
		// True if at least one of the three lists was non-empty and its batch was applied. False
		// when all three are null or empty. Exceptions propagate after the client is released.
		return success;
		} finally {
			if (client != null) {
				client.release();
			}
		}
	}

}
