/*
 * Stores a featured catalog reply with albums, artists, playlists and articles. Each non-empty
 * section except articles is keyed by id, turned into operations by a DatabaseOperationsHelper
 * method, and applied in its own batch. The shared operations list is cleared before each section,
 * so no operation is applied twice. One provider client serves all the batches and is released in
 * finally.
 */
package com.zalnorex.qobuz.web.responses;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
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
import com.zalnorex.qobuz.web.entities.Playlist;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

public class GetFeaturedCatalogResponse implements QobuzResponse {

	@SerializedName("albums")
	public PaginatedObject<Album> albums;

	@SerializedName("artists")
	public PaginatedObject<Artist> artists;

	@SerializedName("playlists")
	public PaginatedObject<Playlist> playlists;

	/**
	 * Read from the reply, but putInDatabase does not store it.
	 */
	@SerializedName("articles")
	public PaginatedObject<Article> articles;

	@Override
	public boolean putInDatabase(final Context context) throws RemoteException,
			OperationApplicationException {
		ContentResolver contentResolver = context.getContentResolver();
		ContentProviderClient contentProviderClient = contentResolver
				.acquireContentProviderClient("com.zalnorex.qobuz.provider.QobuzProvider");
		try {
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		// Set to true once any section is written. For example, only artists present gives true,
		// and every section empty gives false.
		boolean result = false;

		if (albums != null && albums.items != null) {
			if (albums.items.length > 0) {
				operations.clear();
				HashMap<String, Album> albumHash = new HashMap<String, Album>(
						albums.items.length);

				for (Album album : albums.items) {
					albumHash.put(album.id, album);
				}

				DatabaseOperationsHelper.putAlbumsInDatabase(context, albumHash,
						operations);

				// Each section is a separate batch, so if a later batch fails, the sections
				// already applied stay written.
				contentProviderClient.applyBatch(operations);

				result = true;
			}
		}

		if (artists != null && artists.items != null) {
			if (artists.items.length > 0) {
				operations.clear();
				HashMap<Long, Artist> artistHash = new HashMap<Long, Artist>(
						artists.items.length);

				for (Artist artist : artists.items) {
					artistHash.put(artist.id, artist);
				}

				// Artists go through the generic putResponseItemsInDatabase with the artist URI,
				// the same call GetAlbumResponse uses.
				DatabaseOperationsHelper.putResponseItemsInDatabase(context,
						artistHash, QobuzContent.Artist.CONTENT_URI, operations, true);

				contentProviderClient.applyBatch(operations);

				result = true;
			}
		}

		if (playlists != null && playlists.items != null) {
			if (playlists.items.length > 0) {
				operations.clear();
				HashMap<Long, Playlist> playlistHash = new HashMap<Long, Playlist>(
						playlists.items.length);

				for (Playlist playlist : playlists.items) {
					playlistHash.put(playlist.id, playlist);
				}

				DatabaseOperationsHelper.putPlaylistsInDatabase(context,
						playlistHash, operations);

				contentProviderClient.applyBatch(operations);

				// Playlists are the last section, so returning here gives the same result as
				// setting result.
				return true;
			}
		}

		return result;
		} finally {
			if (contentProviderClient != null) {
				contentProviderClient.release();
			}
		}
	}
}
