/*
 * Writes to the app's content database in two ways. The flag, unflag, shuffle and filter methods
 * each reach the provider's SQLiteDatabase directly through a ContentProviderClient. Each runs one
 * raw UPDATE on the rows matching an optional WHERE clause, releases the client, and then may drop
 * cached entities and notify observers of the affected URIs. The put methods take maps of web
 * entities keyed by id and store related artists, genres, albums or owners before the main items.
 * For each batch they query which ids already exist: existing rows become update operations
 * appended to the caller's list for later application, and missing rows are bulk-inserted at once.
 * Found entries are removed from the caller's map, and the methods return a selection string over
 * the ids handled, or null for an empty map.
 */
package com.zalnorex.qobuz.data.provider;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.zalnorex.qobuz.data.entities.Album;
import com.zalnorex.qobuz.data.entities.Artist;
import com.zalnorex.qobuz.data.entities.EntityCache;
import com.zalnorex.qobuz.data.entities.Playlist;
import com.zalnorex.qobuz.data.entities.PlaylistTrack;
import com.zalnorex.qobuz.data.entities.Track;
import com.zalnorex.qobuz.player.PlayingListTrack;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.web.QobuzResponseItem;
import com.zalnorex.qobuz.web.entities.Genre;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Static helpers only; nothing is kept between calls, and each flag method acquires and releases
 * its own client.
 */
public class DatabaseOperationsHelper {

	/**
	 * Sets the given bits in the FLAGS column of every playlist row matched by selection, or of
	 * all rows when selection is null. The bits are OR-ed in SQL, so other bits survive: FLAGS 5
	 * with flag 2 becomes 7, and flagging 7 again leaves it 7. The selection text goes into the
	 * statement as is, and selectionArgs bind to its ? placeholders.
	 */
	public static void flagPlaylists(Context ctx, int flag, String selection, Object[] selectionArgs, boolean notify) {
		ContentResolver cr = ctx.getContentResolver();
		ContentProviderClient client = cr
				.acquireContentProviderClient(QobuzContent.Playlist.CONTENT_URI);
		// The cast needs the provider to run in this process, because getLocalContentProvider
		// returns null for a provider in another process, and the next line would then throw.
		QobuzProvider provider = (QobuzProvider) client
				.getLocalContentProvider();
		// Writing through the raw database bypasses the provider's update method, so observers
		// hear of the change only through the notify block at the end.
		SQLiteDatabase db = provider.getDatabase(ctx);

		// For flag 2 and selection "_id=?", this builds "UPDATE playlist SET <flags>=(<flags>|2)
		// WHERE _id=?"; the flag is written into the text as a decimal number.
		String queryString = "UPDATE playlist"
				+ " SET " + QobuzContent.Playlist.Columns.FLAGS.getName()
				+ "=(" + QobuzContent.Playlist.Columns.FLAGS.getName() + "|" +
				flag + ")" + (selection != null ? " WHERE " + selection : "");
		
		// Bind arguments are passed only when there are some; a null or empty array takes the
		// plain execSQL form, so a selection without placeholders needs no args.
		if (selectionArgs != null && selectionArgs.length > 0)
			db.execSQL(
					queryString,
					selectionArgs);
		else
			db.execSQL(queryString);
		
		// The client is released before notifying; nothing obtained from it is used afterwards.
		client.release();

		// With notify false, cached Playlist entities and observers keep the old flags until the
		// caller clears the cache and notifies itself.
		if (notify) {
			EntityCache.clearCache(Playlist.class);
			cr.notifyChange(QobuzContent.Playlist.CONTENT_URI, null);
		}
	}

	/**
	 * Gives each matched row a random signed 64-bit READ_POSITION from SQLite's random(), so
	 * reading the list ordered by that column yields a shuffled order. Each call draws new values,
	 * so two calls give different orders.
	 */
	public static void randomizePlayingList(Context ctx, String selection, Object[] selectionArgs, Long currentPlayingListTrackId) {
		ContentResolver cr = ctx.getContentResolver();
		ContentProviderClient client = cr
				.acquireContentProviderClient(QobuzContent.PlayinglistTrack.CONTENT_URI);
		QobuzProvider provider = (QobuzProvider) client
				.getLocalContentProvider();
		SQLiteDatabase db = provider.getDatabase(ctx);

		// The WHERE clause is only appended when selection is non-null; with null, every
		// playing-list row is shuffled.
		String queryString = "UPDATE playinglistTrack"
				+ " SET " + QobuzContent.PlayinglistTrack.Columns.READ_POSITION.getName()
				+ "=" + " random()" + (selection != null ? " WHERE " + selection : "");
		
		if (selectionArgs != null && selectionArgs.length > 0)
			db.execSQL(
					queryString,
					selectionArgs);
		else
			db.execSQL(queryString);
		
		// The pinned row is chosen by id alone, outside selection, and receives Long.MIN_VALUE,
		// the smallest value a 64-bit integer can hold, so it sorts before every random value in
		// ascending order.
		if (currentPlayingListTrackId != null) {
			// keep the current track first in the shuffled order
			ContentValues cv = new ContentValues(1);
			cv.put(QobuzContent.PlayinglistTrack.Columns.READ_POSITION.getName(), Long.MIN_VALUE);
			// This update goes through the ContentResolver rather than the raw database, so it
			// passes through the provider's own update handling while the client is still held.
			ctx.getContentResolver().update(
					QobuzContent.PlayinglistTrack.CONTENT_URI,
					cv,
		        	QobuzContent.PlayinglistTrack.Columns.ID.getName() + "=?",
		        	new String[] {Long.toString(currentPlayingListTrackId)});
		}
		
		client.release();

		// Observers are notified on every call, with no notify parameter as in the flag methods.
		cr.notifyChange(QobuzContent.PlayinglistTrack.CONTENT_URI, null);

	}
	
	/**
	 * Undoes a shuffle by copying each matched row's POSITION into READ_POSITION, so ordering by
	 * READ_POSITION restores the original sequence; a row at POSITION 4 with READ_POSITION -812
	 * gets READ_POSITION 4.
	 */
	public static void unrandomizePlayingList(Context ctx, String selection, Object[] selectionArgs) {
		ContentResolver cr = ctx.getContentResolver();
		ContentProviderClient client = cr
				.acquireContentProviderClient(QobuzContent.PlayinglistTrack.CONTENT_URI);
		QobuzProvider provider = (QobuzProvider) client
				.getLocalContentProvider();
		SQLiteDatabase db = provider.getDatabase(ctx);

		String queryString = "UPDATE playinglistTrack"
				+ " SET " + QobuzContent.PlayinglistTrack.Columns.READ_POSITION.getName()
				+ "=" + QobuzContent.PlayinglistTrack.Columns.POSITION.getName()
				+ (selection != null ? " WHERE " + selection : "");
		
		if (selectionArgs != null && selectionArgs.length > 0)
			db.execSQL(
					queryString,
					selectionArgs);
		else
			db.execSQL(queryString);
		
		client.release();
		cr.notifyChange(QobuzContent.PlayinglistTrack.CONTENT_URI, null);
	}
	
	/**
	 * Clears the given bits in FLAGS for matched playlist rows, leaving all other bits as they
	 * were.
	 */
	public static void unFlagPlaylists(Context ctx, int flag, String selection, Object[] selectionArgs, boolean notify) {
		ContentResolver cr = ctx.getContentResolver();
		ContentProviderClient client = cr
				.acquireContentProviderClient(QobuzContent.Playlist.CONTENT_URI);
		QobuzProvider provider = (QobuzProvider) client
				.getLocalContentProvider();
		SQLiteDatabase db = provider.getDatabase(ctx);

		// flag ^ -1 is the bitwise complement ~flag, written into the SQL as a signed decimal. For
		// flag 4, antiflag is -5, and FLAGS 7 & -5 gives 3; a row without that bit keeps its
		// value. Passing 0 yields -1 and changes nothing.
		int antiflag = flag ^ -1;
		
		String queryString = "UPDATE playlist"
				+ " SET " + QobuzContent.Playlist.Columns.FLAGS.getName()
				+ "=(" + QobuzContent.Playlist.Columns.FLAGS.getName() + "&" +
				antiflag + ")" + (selection != null ? " WHERE " + selection : "");
		
		if (selectionArgs != null && selectionArgs.length > 0)
			db.execSQL(
					queryString,
					selectionArgs);
		else
			db.execSQL(queryString);
		client.release();
		
		if (notify) {
			EntityCache.clearCache(Playlist.class);
			cr.notifyChange(QobuzContent.Playlist.CONTENT_URI, null);
		}
	}
	
	/**
	 * Same bit-setting UPDATE as flagPlaylists on the album table; with notify, the Album entity
	 * cache is cleared before the Album URI is notified.
	 */
	public static void flagAlbums(Context ctx, int flag, String selection, Object[] selectionArgs, boolean notify) {
		ContentResolver cr = ctx.getContentResolver();
		ContentProviderClient client = cr
				.acquireContentProviderClient(QobuzContent.Album.CONTENT_URI);
		QobuzProvider provider = (QobuzProvider) client
				.getLocalContentProvider();
		SQLiteDatabase db = provider.getDatabase(ctx);

		String queryString = "UPDATE album"
				+ " SET " + QobuzContent.Album.Columns.FLAGS.getName()
				+ "=(" + QobuzContent.Album.Columns.FLAGS.getName() + "|" +
				flag + ")" + (selection != null ? " WHERE " + selection : "");
		
		if (selectionArgs != null && selectionArgs.length > 0)
			db.execSQL(
					queryString,
					selectionArgs);
		else
			db.execSQL(queryString);
		client.release();
		if (notify) {
			EntityCache.clearCache(Album.class);
			cr.notifyChange(QobuzContent.Album.CONTENT_URI, null);
		}
	}
	
	/**
	 * Clears bits in the album FLAGS column with the complement mask, e.g. flag 1 gives mask -2,
	 * so FLAGS 3 becomes 2.
	 */
	public static void unFlagAlbums(Context ctx, int flag, String selection, Object[] selectionArgs, boolean notify) {
		ContentResolver cr = ctx.getContentResolver();
		ContentProviderClient client = cr
				.acquireContentProviderClient(QobuzContent.Album.CONTENT_URI);
		QobuzProvider provider = (QobuzProvider) client
				.getLocalContentProvider();
		SQLiteDatabase db = provider.getDatabase(ctx);

		int antiflag = flag ^ -1;
		
		String queryString = "UPDATE album"
				+ " SET " + QobuzContent.Album.Columns.FLAGS.getName()
				+ "=(" + QobuzContent.Album.Columns.FLAGS.getName() + "&" +
				antiflag + ")" + (selection != null ? " WHERE " + selection : "");
		
		if (selectionArgs != null && selectionArgs.length > 0)
			db.execSQL(
					queryString,
					selectionArgs);
		else
			db.execSQL(queryString);
		client.release();
		
		if (notify) {
			EntityCache.clearCache(Album.class);
			cr.notifyChange(QobuzContent.Album.CONTENT_URI, null);
		}
	}
	
	/**
	 * Sets bits in the artist FLAGS column; with notify, the Artist cache is cleared and the
	 * Artist URI notified.
	 */
	public static void flagArtists(Context ctx, int flag, String selection, Object[] selectionArgs, boolean notify) {
		ContentResolver cr = ctx.getContentResolver();
		ContentProviderClient client = cr
				.acquireContentProviderClient(QobuzContent.Artist.CONTENT_URI);
		QobuzProvider provider = (QobuzProvider) client
				.getLocalContentProvider();
		SQLiteDatabase db = provider.getDatabase(ctx);

		String queryString = "UPDATE artist"
				+ " SET " + QobuzContent.Artist.Columns.FLAGS.getName()
				+ "=(" + QobuzContent.Artist.Columns.FLAGS.getName() + "|" +
				flag + ")" + (selection != null ? " WHERE " + selection : "");
		
		if (selectionArgs != null && selectionArgs.length > 0)
			db.execSQL(
					queryString,
					selectionArgs);
		else
			db.execSQL(queryString);
		client.release();
		
		if (notify) {
			EntityCache.clearCache(Artist.class);
			cr.notifyChange(QobuzContent.Artist.CONTENT_URI, null);
		}
	}
	
	/**
	 * Clears bits in the artist FLAGS column using the same complement mask as the other unflag
	 * methods.
	 */
	public static void unFlagArtists(Context ctx, int flag, String selection, Object[] selectionArgs, boolean notify) {
		ContentResolver cr = ctx.getContentResolver();
		ContentProviderClient client = cr
				.acquireContentProviderClient(QobuzContent.Artist.CONTENT_URI);
		QobuzProvider provider = (QobuzProvider) client
				.getLocalContentProvider();
		SQLiteDatabase db = provider.getDatabase(ctx);

		int antiflag = flag ^ -1;
		
		String queryString = "UPDATE artist"
				+ " SET " + QobuzContent.Artist.Columns.FLAGS.getName()
				+ "=(" + QobuzContent.Artist.Columns.FLAGS.getName() + "&" +
				antiflag + ")" + (selection != null ? " WHERE " + selection : "");
		
		if (selectionArgs != null && selectionArgs.length > 0)
			db.execSQL(
					queryString,
					selectionArgs);
		else
			db.execSQL(queryString);
		client.release();
		
		if (notify) {
			EntityCache.clearCache(Artist.class);
			cr.notifyChange(QobuzContent.Artist.CONTENT_URI, null);
		}
	}
	
	/**
	 * Sets bits in the genre FLAGS column; notification covers only the Genre URI, and no entity
	 * cache is cleared for genres.
	 */
	public static void flagGenres(Context ctx, int flag, String selection, Object[] selectionArgs, boolean notify) {
		ContentResolver cr = ctx.getContentResolver();
		ContentProviderClient client = cr
				.acquireContentProviderClient(QobuzContent.Genre.CONTENT_URI);
		QobuzProvider provider = (QobuzProvider) client
				.getLocalContentProvider();
		SQLiteDatabase db = provider.getDatabase(ctx);

		String queryString = "UPDATE genre"
				+ " SET " + QobuzContent.Genre.Columns.FLAGS.getName()
				+ "=(" + QobuzContent.Genre.Columns.FLAGS.getName() + "|" +
				flag + ")" + (selection != null ? " WHERE " + selection : "");
		
		if (selectionArgs != null && selectionArgs.length > 0)
			db.execSQL(
					queryString,
					selectionArgs);
		else
			db.execSQL(queryString);
		client.release();
		
		if (notify) {
			cr.notifyChange(QobuzContent.Genre.CONTENT_URI, null);
		}
	}
	
	/**
	 * Clears bits in the genre FLAGS column; as with flagGenres, only the Genre URI is notified.
	 */
	public static void unFlagGenres(Context ctx, int flag, String selection, Object[] selectionArgs, boolean notify) {
		ContentResolver cr = ctx.getContentResolver();
		ContentProviderClient client = cr
				.acquireContentProviderClient(QobuzContent.Genre.CONTENT_URI);
		QobuzProvider provider = (QobuzProvider) client
				.getLocalContentProvider();
		SQLiteDatabase db = provider.getDatabase(ctx);

		int antiflag = flag ^ -1;
		
		String queryString = "UPDATE genre"
				+ " SET " + QobuzContent.Genre.Columns.FLAGS.getName()
				+ "=(" + QobuzContent.Genre.Columns.FLAGS.getName() + "&" +
				antiflag + ")" + (selection != null ? " WHERE " + selection : "");
		
		if (selectionArgs != null && selectionArgs.length > 0)
			db.execSQL(
					queryString,
					selectionArgs);
		else
			db.execSQL(queryString);
		client.release();
		
		if (notify) {
			cr.notifyChange(QobuzContent.Genre.CONTENT_URI, null);
		}
	}
	
	/**
	 * Sets bits in the genre FILTERED column, which is kept apart from FLAGS, so filter state and
	 * flags change independently; FILTERED 1 with filterType 2 becomes 3.
	 */
	public static void setGenresFiltered(Context ctx, int filterType, String selection, Object[] selectionArgs, boolean notify) {
		ContentResolver cr = ctx.getContentResolver();
		ContentProviderClient client = cr
				.acquireContentProviderClient(QobuzContent.Genre.CONTENT_URI);
		QobuzProvider provider = (QobuzProvider) client
				.getLocalContentProvider();
		SQLiteDatabase db = provider.getDatabase(ctx);

		String queryString = "UPDATE genre"
				+ " SET " + QobuzContent.Genre.Columns.FILTERED.getName()
				+ "=(" + QobuzContent.Genre.Columns.FILTERED.getName() + "|" +
				filterType + ")" + (selection != null ? " WHERE " + selection : "");
		
		if (selectionArgs != null && selectionArgs.length > 0)
			db.execSQL(
					queryString,
					selectionArgs);
		else
			db.execSQL(queryString);
		client.release();
		
		if (notify) {
			cr.notifyChange(QobuzContent.Genre.CONTENT_URI, null);
		}
	}
	
	/**
	 * Clears filterType bits from FILTERED with the complement mask; FILTERED 3 with filterType 2
	 * becomes 1.
	 */
	public static void setGenresUnfiltered(Context ctx, int filterType, String selection, Object[] selectionArgs, boolean notify) {
		ContentResolver cr = ctx.getContentResolver();
		ContentProviderClient client = cr
				.acquireContentProviderClient(QobuzContent.Genre.CONTENT_URI);
		QobuzProvider provider = (QobuzProvider) client
				.getLocalContentProvider();
		SQLiteDatabase db = provider.getDatabase(ctx);

		int antiflag = filterType ^ -1;
		
		String queryString = "UPDATE genre"
				+ " SET " + QobuzContent.Genre.Columns.FILTERED.getName()
				+ "=(" + QobuzContent.Genre.Columns.FILTERED.getName() + "&" +
				antiflag + ")" + (selection != null ? " WHERE " + selection : "");
		
		if (selectionArgs != null && selectionArgs.length > 0)
			db.execSQL(
					queryString,
					selectionArgs);
		else
			db.execSQL(queryString);
		client.release();
		
		if (notify) {
			cr.notifyChange(QobuzContent.Genre.CONTENT_URI, null);
		}
	}
	
	/**
	 * Sets bits in the track table's FLAGS column for matched rows.
	 */
	public static void flagTracks(Context ctx, int flag, String selection, Object[] selectionArgs, boolean notify) {
		C4MLog.d("DATABASE", "-->FlagTracks!! flag=" + flag + "  selection=" + selection);
		ContentResolver cr = ctx.getContentResolver();
		ContentProviderClient client = cr
				.acquireContentProviderClient(QobuzContent.Track.CONTENT_URI);
		QobuzProvider provider = (QobuzProvider) client
				.getLocalContentProvider();
		SQLiteDatabase db = provider.getDatabase(ctx);

		String queryString = "UPDATE track"
				+ " SET " + QobuzContent.Track.Columns.FLAGS.getName()
				+ "=(" + QobuzContent.Track.Columns.FLAGS.getName() + "|" +
				flag + ")" + (selection != null ? " WHERE " + selection : "");
		
		
		if (selectionArgs != null && selectionArgs.length > 0)
			db.execSQL(
					queryString,
					selectionArgs);
		else
			db.execSQL(queryString);
		client.release();

		// Track flag changes are also announced on the playlist-track and playing-list-track URIs,
		// so observers of those lists are told even though only the track table was written.
		if (notify) {
			EntityCache.clearCache(Track.class);
			cr.notifyChange(QobuzContent.Track.CONTENT_URI, null);
			cr.notifyChange(QobuzContent.PlaylistTrack.CONTENT_URI, null);
			cr.notifyChange(QobuzContent.PlayinglistTrack.CONTENT_URI, null);
		}
	}
	
	/**
	 * Sets bits in the playing-list table's own FLAGS column, separate from the track table's
	 * FLAGS, so the track rows are not touched.
	 */
	public static void flagPlayingListTracks(Context ctx, int flag, String selection, Object[] selectionArgs, boolean notify) {
		ContentResolver cr = ctx.getContentResolver();
		ContentProviderClient client = cr
				.acquireContentProviderClient(QobuzContent.PlayinglistTrack.CONTENT_URI);
		QobuzProvider provider = (QobuzProvider) client
				.getLocalContentProvider();
		SQLiteDatabase db = provider.getDatabase(ctx);

		String queryString = "UPDATE playinglistTrack"
				+ " SET " + QobuzContent.PlayinglistTrack.Columns.FLAGS.getName()
				+ "=(" + QobuzContent.PlayinglistTrack.Columns.FLAGS.getName() + "|" +
				flag + ")" + (selection != null ? " WHERE " + selection : "");
		
		if (selectionArgs != null && selectionArgs.length > 0)
			db.execSQL(
					queryString,
					selectionArgs);
		else
			db.execSQL(queryString);
		client.release();
		
		// Clears the cache for the player's PlayingListTrack class and notifies only the
		// playing-list URI.
		if (notify) {
			EntityCache.clearCache(PlayingListTrack.class);
			cr.notifyChange(QobuzContent.PlayinglistTrack.CONTENT_URI, null);
		}
	}
	
	/**
	 * Clears bits in track FLAGS; with notify, the same three URIs as flagTracks are notified.
	 */
	public static void unFlagTracks(Context ctx, int flag, String selection, Object[] selectionArgs, boolean notify) {
		C4MLog.d("DATABASE", "-->unFlagTracks!! flag=" + flag + "  selection=" + selection);
		ContentResolver cr = ctx.getContentResolver();
		ContentProviderClient client = cr
				.acquireContentProviderClient(QobuzContent.Track.CONTENT_URI);
		QobuzProvider provider = (QobuzProvider) client
				.getLocalContentProvider();
		SQLiteDatabase db = provider.getDatabase(ctx);

		int antiflag = flag ^ -1;
		
		
		String queryString = "UPDATE track"
				+ " SET " + QobuzContent.Track.Columns.FLAGS.getName()
				+ "=(" + QobuzContent.Track.Columns.FLAGS.getName() + "&" +
				antiflag + ")" + (selection != null ? " WHERE " + selection : "");
		
		
		if (selectionArgs != null && selectionArgs.length > 0)
			db.execSQL(
					queryString,
					selectionArgs);
		else
			db.execSQL(queryString);
		client.release();
		
		if (notify) {
			EntityCache.clearCache(Track.class);
			cr.notifyChange(QobuzContent.Track.CONTENT_URI, null);
			cr.notifyChange(QobuzContent.PlaylistTrack.CONTENT_URI, null);
			cr.notifyChange(QobuzContent.PlayinglistTrack.CONTENT_URI, null);
		}
	}
	
	/**
	 * Clears bits in the playing-list FLAGS column with the complement mask.
	 */
	public static void unFlagPlayingListTracks(Context ctx, int flag, String selection, Object[] selectionArgs, boolean notify) {
		C4MLog.d("DATABASE", "-->unFlagPlayingListTracks!! flag=" + flag + "  selection=" + selection);
		ContentResolver cr = ctx.getContentResolver();
		ContentProviderClient client = cr
				.acquireContentProviderClient(QobuzContent.PlayinglistTrack.CONTENT_URI);
		QobuzProvider provider = (QobuzProvider) client
				.getLocalContentProvider();
		SQLiteDatabase db = provider.getDatabase(ctx);

		int antiflag = flag ^ -1;
		
		
		String queryString = "UPDATE playinglistTrack"
				+ " SET " + QobuzContent.PlayinglistTrack.Columns.FLAGS.getName()
				+ "=(" + QobuzContent.PlayinglistTrack.Columns.FLAGS.getName() + "&" +
				antiflag + ")" + (selection != null ? " WHERE " + selection : "");
		
		
		if (selectionArgs != null && selectionArgs.length > 0)
			db.execSQL(
					queryString,
					selectionArgs);
		else
			db.execSQL(queryString);
		client.release();
		
		if (notify) {
			EntityCache.clearCache(PlayingListTrack.class);
			cr.notifyChange(QobuzContent.PlayinglistTrack.CONTENT_URI, null);
		}
	}
	
	/**
	 * Sets bits in the playlistTrack table's FLAGS column; with notify, only the PlaylistTrack
	 * cache and URI are involved.
	 */
	public static void flagPlaylistTracks(Context ctx, int flag, String selection, Object[] selectionArgs, boolean notify) {
		C4MLog.d("DATABASE", "-->flagPlaylistTracks!! flag=" + flag + "  selection=" + selection);
		ContentResolver cr = ctx.getContentResolver();
		ContentProviderClient client = cr
				.acquireContentProviderClient(QobuzContent.PlaylistTrack.CONTENT_URI);
		QobuzProvider provider = (QobuzProvider) client
				.getLocalContentProvider();
		SQLiteDatabase db = provider.getDatabase(ctx);

		String queryString = "UPDATE playlistTrack"
				+ " SET " + QobuzContent.PlaylistTrack.Columns.FLAGS.getName()
				+ "=(" + QobuzContent.PlaylistTrack.Columns.FLAGS.getName() + "|" +
				flag + ")" + (selection != null ? " WHERE " + selection : "");
		
		
		if (selectionArgs != null && selectionArgs.length > 0)
			db.execSQL(
					queryString,
					selectionArgs);
		else
			db.execSQL(queryString);
		client.release();
		
		if (notify) {
			EntityCache.clearCache(PlaylistTrack.class);
			cr.notifyChange(QobuzContent.PlaylistTrack.CONTENT_URI, null);
		}
	}
	
	/**
	 * Clears bits in the playlistTrack FLAGS column with the complement mask.
	 */
	public static void unFlagPlaylistTracks(Context ctx, int flag, String selection, Object[] selectionArgs, boolean notify) {
		C4MLog.d("DATABASE", "-->unFlagPlaylistTracks!! flag=" + flag + "  selection=" + selection);

		ContentResolver cr = ctx.getContentResolver();
		ContentProviderClient client = cr
				.acquireContentProviderClient(QobuzContent.PlaylistTrack.CONTENT_URI);
		QobuzProvider provider = (QobuzProvider) client
				.getLocalContentProvider();
		SQLiteDatabase db = provider.getDatabase(ctx);

		int antiflag = flag ^ -1;
		
		
		String queryString = "UPDATE playlistTrack"
				+ " SET " + QobuzContent.PlaylistTrack.Columns.FLAGS.getName()
				+ "=(" + QobuzContent.PlaylistTrack.Columns.FLAGS.getName() + "&" +
				antiflag + ")" + (selection != null ? " WHERE " + selection : "");
		
		
		if (selectionArgs != null && selectionArgs.length > 0)
			db.execSQL(
					queryString,
					selectionArgs);
		else
			db.execSQL(queryString);
		client.release();
		
		if (notify) {
			EntityCache.clearCache(PlaylistTrack.class);
			cr.notifyChange(QobuzContent.PlaylistTrack.CONTENT_URI, null);
		}
	}
	
	/**
	 * Stores albums with their artists, composers and genres. Artists and composers share one map
	 * keyed by id, so when an album's artist and composer share an id they yield one entry. The
	 * composer object wins because it is put second, and across albums the last one seen per id
	 * wins.
	 */
	public static String putAlbumsInDatabase(Context ctx, HashMap<String, com.zalnorex.qobuz.web.entities.Album> albumHash,
			List<ContentProviderOperation> operations) throws RemoteException {
		HashMap<Long, com.zalnorex.qobuz.web.entities.Artist> artists = new HashMap<Long, com.zalnorex.qobuz.web.entities.Artist>(albumHash.size());
		HashMap<Long, Genre> genres = new HashMap<Long, Genre>(albumHash.size());
		for (com.zalnorex.qobuz.web.entities.Album album : albumHash.values()) {
			if (album.artist != null)
				artists.put(album.artist.id, album.artist);
			if (album.composer != null)
				artists.put(album.composer.id, album.composer);
			if (album.genre != null)
				genres.put(album.genre.id, album.genre);
		}
		
		// Artists found already stored are queued for update. Genres are passed with update false,
		// so existing genre rows are left as they are and only new genres are inserted.
		putResponseItemsInDatabase(ctx, artists, QobuzContent.Artist.CONTENT_URI, operations, true);
		putResponseItemsInDatabase(ctx, genres, QobuzContent.Genre.CONTENT_URI, operations, false);
		
		// Albums are handled after their artist and genre rows have been inserted. The returned
		// selection covers every album key in the map, updated or inserted, e.g. "_id IN
		// ('a1','b2')".
		String albumSelection = putResponseItemsInDatabase(ctx,
				albumHash, QobuzContent.Album.CONTENT_URI, operations, true);
		return albumSelection;
		
	}
	
	/**
	 * Handles albums fetched for one artist, and no artist rows are written. Any album lacking an
	 * artist, or whose artist id is 0 or below, gets a new Artist carrying the given id. The album
	 * objects in the caller's map are changed in place.
	 */
	public static String putArtistAlbumsInDatabase(Context ctx, HashMap<String, com.zalnorex.qobuz.web.entities.Album> albumHash,
			Long id, List<ContentProviderOperation> operations) throws RemoteException {
		HashMap<Long, Genre> genres = new HashMap<Long, Genre>(albumHash.size());
		for (com.zalnorex.qobuz.web.entities.Album album : albumHash.values()) {
			if (album.artist == null || album.artist.id <= 0) {
				album.artist = new com.zalnorex.qobuz.web.entities.Artist(id);
			}
			if (album.genre != null)
				genres.put(album.genre.id, album.genre);
		}
		
		
		// Unlike putAlbumsInDatabase, genres that already exist are queued for update here.
		putResponseItemsInDatabase(ctx, genres, QobuzContent.Genre.CONTENT_URI, operations, true);
		
		String albumSelection = putResponseItemsInDatabase(ctx,
				albumHash, QobuzContent.Album.CONTENT_URI, operations, true);
		return albumSelection;
		
	}
	
	/**
	 * Stores tracks after their artists and albums. Albums are collected by their string id and
	 * passed through putAlbumsInDatabase, which in turn stores the albums' own artists, composers
	 * and genres; that call's returned selection is not used.
	 */
	public static String putTracksInDatabase(Context ctx, HashMap<Long, ? extends com.zalnorex.qobuz.web.entities.Track> trackHash,
			List<ContentProviderOperation> operations) throws RemoteException {
		HashMap<Long, com.zalnorex.qobuz.web.entities.Artist> artists = new HashMap<Long, com.zalnorex.qobuz.web.entities.Artist>(trackHash.size());
		HashMap<String, com.zalnorex.qobuz.web.entities.Album> albums = new HashMap<String, com.zalnorex.qobuz.web.entities.Album>(trackHash.size());
		for (com.zalnorex.qobuz.web.entities.Track track : trackHash.values()) {
			if (track.artist != null)
				artists.put(track.artist.id, track.artist);
			if (track.album != null)
				albums.put(track.album.id, track.album);
		}
		
		putResponseItemsInDatabase(ctx, artists, QobuzContent.Artist.CONTENT_URI, operations, true);
		putAlbumsInDatabase(ctx, albums, operations);
		
		// The track map's keys are Long, so the generic call reads the stored ids back with
		// getLong.
		String trackSelection = putResponseItemsInDatabase(ctx,
				trackHash, QobuzContent.Track.CONTENT_URI, operations, true);
		return trackSelection;
		
	}
	
	/**
	 * Handles tracks of one known album. Each track's album is replaced by a new Album holding
	 * only albumId, overwriting whatever album object it had, and no album rows are written. Only
	 * the tracks' artists are stored before the tracks.
	 */
	public static String putAlbumTracksInDatabase(Context ctx, HashMap<Long, ? extends com.zalnorex.qobuz.web.entities.Track> trackHash,
			String albumId, List<ContentProviderOperation> operations) throws RemoteException {
		HashMap<Long, com.zalnorex.qobuz.web.entities.Artist> artists = new HashMap<Long, com.zalnorex.qobuz.web.entities.Artist>(trackHash.size());
		for (com.zalnorex.qobuz.web.entities.Track track : trackHash.values()) {
			if (track.artist != null)
				artists.put(track.artist.id, track.artist);
			
			track.album = new com.zalnorex.qobuz.web.entities.Album(albumId);
		}
		
		putResponseItemsInDatabase(ctx, artists, QobuzContent.Artist.CONTENT_URI, operations, true);
		
		String trackSelection = putResponseItemsInDatabase(ctx,
				trackHash, QobuzContent.Track.CONTENT_URI, operations, true);
		return trackSelection;
		
	}
	
	/**
	 * Stores the tracks' artists, then the tracks; album objects on the tracks are not stored
	 * here.
	 */
	public static String putArtistTracksInDatabase(Context ctx, HashMap<Long, com.zalnorex.qobuz.web.entities.Track> trackHash, 
			long artistId, ArrayList<ContentProviderOperation> operations) throws RemoteException {
		HashMap<Long, com.zalnorex.qobuz.web.entities.Artist> artists = new HashMap<Long, com.zalnorex.qobuz.web.entities.Artist>(trackHash.size());
		for (com.zalnorex.qobuz.web.entities.Track track : trackHash.values()) {
			if (track.artist != null)
				artists.put(track.artist.id, track.artist);
		}
		
		putResponseItemsInDatabase(ctx, artists, QobuzContent.Artist.CONTENT_URI, operations, true);
		
		String trackSelection = putResponseItemsInDatabase(ctx,
				trackHash, QobuzContent.Track.CONTENT_URI, operations, true);
		return trackSelection;
		
	}
	
	/**
	 * Stores entries for one playlist id. Keys already in the playlistTrack table become update
	 * operations built with playlistId and are removed from the caller's map, and the rest are
	 * inserted at once. Returns null for a null or empty map, otherwise the quoted selection, e.g.
	 * keys 12 and 40 give "_id IN ('12','40')".
	 */
	public static String putPlaylistTracksInDatabase(Context ctx, HashMap<Long, com.zalnorex.qobuz.web.entities.Playlist.Track> playlistTrackHash,
			long playlistId, List<ContentProviderOperation> operations) throws RemoteException {
		if (playlistTrackHash == null || playlistTrackHash.size() == 0)
			return null;
		String selection;
		ContentResolver contentResolver = ctx.getContentResolver();
		Object[] keyArray = playlistTrackHash.keySet().toArray();
        selection = "_id IN ('"
        		+ TextUtils.join("','", keyArray) + "')";
		// The ids are embedded in the selection text, so no selection args are passed.
		Cursor c = contentResolver.query(
				QobuzContent.PlaylistTrack.CONTENT_URI, 
				new String[] {"_id"}, 
				selection, null, null);
		while (c.moveToNext()) {
			Long id = c.getLong(0);
			// getLong yields a Long equal to the map's Long key, so the lookup finds the entry;
			// removing it keeps that entry out of the insert batch below.
			com.zalnorex.qobuz.web.entities.Playlist.Track playlistTrack = playlistTrackHash.get(id);
			operations.add(playlistTrack.updatePlaylistTrackInDatabase(playlistId));
			playlistTrackHash.remove(id);
		}
		c.close();
		ArrayList<ContentValues> toInsert = new ArrayList<ContentValues>(playlistTrackHash.size());
		for (com.zalnorex.qobuz.web.entities.Playlist.Track track : playlistTrackHash.values()) {
			toInsert.add(track.getPlaylistTrackContentValues(playlistId, false));
		}
		// bulkInsert is skipped when every entry already existed.
		if (toInsert.size() > 0)
			contentResolver.bulkInsert(QobuzContent.PlaylistTrack.CONTENT_URI, 
					toInsert.toArray(new ContentValues[]{}));
		return selection;
	}
	
	/**
	 * Stores playlists and their owners, updating existing rows only when the incoming copy is
	 * newer. Returns null for a null or empty map, otherwise an unquoted selection over every
	 * input id, whether updated, left alone or inserted.
	 */
	public static String putPlaylistsInDatabase(Context ctx, HashMap<Long, com.zalnorex.qobuz.web.entities.Playlist> itemHash,
			List<ContentProviderOperation> operations) throws RemoteException {
		if (itemHash == null || itemHash.size() == 0)
			return null;
		String selection;
		ContentResolver contentResolver = ctx.getContentResolver();
		
		List<Long> toflag = new ArrayList<Long>(itemHash.size());
		Long[] keyArray = itemHash.keySet().toArray(new Long[]{});
        selection = "_id IN ('"
        		+ TextUtils.join("','", keyArray) + "')";
        
		
			// UPDATE_DATE is read along with the id so it can be compared with each incoming
			// playlist's updateDate.
			String[] projection = new String[]{
					"_id",
					QobuzContent.Playlist.Columns.UPDATE_DATE.getName()
			};
        
			Cursor c = contentResolver.query(
					QobuzContent.Playlist.CONTENT_URI, 
					projection, 
					selection, null, null);
			
			int idColIndex = c.getColumnIndex("_id");
			int updateTimeColIndex = c.getColumnIndex(QobuzContent.Playlist.Columns.UPDATE_DATE.getName());
			
			while (c.moveToNext()) {
				Long id = c.getLong(idColIndex);
				// This is the stored value; stored 1000 with incoming updateDate 1000 queues
				// nothing, while incoming 1200 queues an update.
				long currentUpdateTime = c.getLong(updateTimeColIndex);
				com.zalnorex.qobuz.web.entities.Playlist item = itemHash.get(id);
				// only update playlists that changed on the server side
				if (item.updateDate > currentUpdateTime) {
					
					operations.add(item.updateInDatabase());
				}
				// Flagged even when not updated: the row may have been stored from another list.
				toflag.add(id);
				itemHash.remove(id);
			}
				
			c.close();
		
		
		// Owners come only from playlists still in the map, that is the new ones, so owners of
		// already stored playlists are not revisited; owners sharing an id collapse to one entry.
		HashMap<Long, com.zalnorex.qobuz.web.entities.Playlist.Owner> owners = new HashMap<Long, com.zalnorex.qobuz.web.entities.Playlist.Owner>(itemHash.size());
		ArrayList<ContentValues> toInsert = new ArrayList<ContentValues>(itemHash.size());
		for (com.zalnorex.qobuz.web.entities.Playlist playlist : itemHash.values()) {
			toInsert.add(playlist.getContentValues(false));
			toflag.add(playlist.id);
			if (playlist.owner != null) {
				C4MLog.d("DEBUG", "owners",playlist.owner.name);
				owners.put(playlist.owner.id, playlist.owner);
			}
		}
		// Owners are stored, with updates queued for existing ones, before the playlists are
		// bulk-inserted.
		putResponseItemsInDatabase(ctx, owners, QobuzContent.Owner.CONTENT_URI, 
				operations, true);
		// This bulkInsert runs even when every playlist already existed, passing an empty array.
		contentResolver.bulkInsert(QobuzContent.Playlist.CONTENT_URI, 
				toInsert.toArray(new ContentValues[]{}));
		
		// Unlike the other helpers, this selection is unquoted, e.g. "_id IN (3,8)".
		return QobuzContent.Playlist.Columns.ID.getName() + " IN (" + 
		TextUtils.join(",", toflag.toArray(new Long[]{})) + ")";
	}
	
	/**
	 * Serves as the generic core of the put methods. It queries which keys already exist at uri,
	 * queues one update operation per existing item when update is true, and removes every found
	 * key from the caller's map. The remaining items are bulk-inserted with
	 * getContentValues(false). The returned selection lists all original keys quoted, e.g. keys 5
	 * and 9 give "_id IN ('5','9')"; it is null for a null or empty map.
	 */
	public static <KeyType> String putResponseItemsInDatabase(Context ctx, 
			HashMap<? extends KeyType, ? extends QobuzResponseItem> itemHash,
			Uri uri,
			final List<ContentProviderOperation> operations,
			boolean update) throws RemoteException {
		if (itemHash == null || itemHash.size() == 0)
			return null;
		String selection;
		ContentResolver contentResolver = ctx.getContentResolver();
		
		
			// Keys are copied before any removal, so the selection and firstKey reflect the whole
			// input, and keyArray[0] exists because the empty case returned above.
			Object[] keyArray = itemHash.keySet().toArray();
	        selection = "_id IN ('" + TextUtils.join("','", keyArray) + "')";
	        
			
			Cursor c = contentResolver.query(
					uri, 
					new String[]{"_id"}, 
					selection, null, null);
			// the key type of the map decides how the _id column is read back
			KeyType firstKey = (KeyType) keyArray[0];
			while (c.moveToNext()) {
				Object o = null;
				if (firstKey instanceof Long)
					o = c.getLong(0);
				else if (firstKey instanceof String) 
					o = c.getString(0);
				
				// The value read back must equal a map key: a Long key is matched by the boxed
				// getLong result and a String key by the text read. With update false, the item is
				// only removed so it is not inserted again.
				QobuzResponseItem item = itemHash.get(o);
				if (update)
					operations.add(item.updateInDatabase());
				itemHash.remove(o);
			}
				
			c.close();
		
		// Items left had no matching row; bulkInsert is called even if none are left.
		ArrayList<ContentValues> toInsert = new ArrayList<ContentValues>(itemHash.size());
		for (QobuzResponseItem item : itemHash.values()) {
			toInsert.add(item.getContentValues(false));
		}
		contentResolver.bulkInsert(uri, 
				toInsert.toArray(new ContentValues[]{}));
		return selection;
	}
	
}
