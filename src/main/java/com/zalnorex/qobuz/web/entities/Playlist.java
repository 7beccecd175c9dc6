/*
 * Holds a playlist parsed from a Gson-mapped web response and turns it into rows for the local
 * content provider. getContentValues builds the playlist row. updateInDatabase and
 * insertInDatabase wrap that row in a ContentProviderOperation and return it without applying it.
 * Owner does the same for the owner table. The nested Track subclass adds the playlist-specific
 * fields and builds rows for the playlist-track link table; the playlist id is passed in by the
 * caller because a track entry does not carry it.
 */
package com.zalnorex.qobuz.web.entities;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zalnorex.qobuz.data.entities.EntityCache;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.web.QobuzResponse;
import com.zalnorex.qobuz.web.QobuzResponseItem;
import com.google.gson.annotations.SerializedName;

public class Playlist implements QobuzResponse, QobuzResponseItem {
	@SerializedName("id")
	public long				id;
	@SerializedName("created_at")
	public long				creationDate;
	@SerializedName("description")
	public String			description;
	@SerializedName("is_collaborative")
	public boolean			isCollaborative;
	@SerializedName("is_public")
	public boolean			isPublic;
	@SerializedName("name")
	public String			name;
	/**
	 * Position, duration and track count are boxed so that a key missing from the JSON stays null;
	 * an update then leaves those columns out and keeps what is stored.
	 */
	@SerializedName("position")
	public Integer			position;
	@SerializedName("duration")
	public Integer			duration;
	@SerializedName("tracks_count")
	public Integer			trackCount;
	@SerializedName("updated_at")
	public long				updateDate;
	@SerializedName("owner")
	public Owner			owner;
	@SerializedName("tracks")
	public PaginatedObject<Track> tracks;
	@SerializedName("images")
	public String[]			images;

	@Override
	public String toString() {
		return name;
	}

	@Override
	public ContentProviderOperation updateInDatabase() throws RemoteException {
		ContentValues values = getContentValues(true);
		// The update targets the row whose URI ends in this playlist's id, and the values also
		// carry that same id.
		Builder builder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(QobuzContent.Playlist.CONTENT_URI, id));
		builder.withValues(values);
		// The cached data-layer playlist with this id is dropped while the operation is being
		// built, not when it is applied, so the cache entry is gone even if the returned operation
		// is never run.
		EntityCache.removeFromCache(com.zalnorex.qobuz.data.entities.Playlist.class, Long.valueOf(id));
		return builder.build();
	}

	@Override
	public ContentProviderOperation insertInDatabase() throws RemoteException {
		ContentValues values = getContentValues(false);
		Builder builder = ContentProviderOperation.newInsert(QobuzContent.Playlist.CONTENT_URI);
		builder.withValues(values);
		return builder.build();
	}

	@Override
	public ContentValues getContentValues(boolean isUpdate) {
		ContentValues values = new ContentValues();
		values.put(QobuzContent.Playlist.Columns.ID.getName(), id);
		values.put(QobuzContent.Playlist.Columns.CREATION_DATE.getName(), creationDate);
		values.put(QobuzContent.Playlist.Columns.DESCRIPTION.getName(), description);
		values.put(QobuzContent.Playlist.Columns.IS_COLLABORATIVE.getName(), isCollaborative ? 1 : 0);
		values.put(QobuzContent.Playlist.Columns.IS_PUBLIC.getName(), isPublic ? 1 : 0);
		values.put(QobuzContent.Playlist.Columns.NAME.getName(), name);
		if(position != null) {
			values.put(QobuzContent.Playlist.Columns.POSITION.getName(), position);
		}
		if(duration != null) {
			values.put(QobuzContent.Playlist.Columns.DURATION.getName(), duration);
		}
		if(trackCount != null) {
			values.put(QobuzContent.Playlist.Columns.TRACK_COUNT.getName(), trackCount);
		}
		values.put(QobuzContent.Playlist.Columns.UPDATE_DATE.getName(), updateDate);
		// A missing owner writes an explicit null, so both insert and update clear the owner
		// column instead of leaving it out.
		values.put(QobuzContent.Playlist.Columns.OWNER_ID.getName(), owner != null ? Long.valueOf(owner.id) : null);

		// Flags, refresh date and imported track count are set only on insert, so an update never
		// resets them.
		if( ! isUpdate) {
			values.put(QobuzContent.Playlist.Columns.FLAGS.getName(), 0);
			values.put(QobuzContent.Playlist.Columns.REFRESH_DATE.getName(), 0);
			values.put(QobuzContent.Playlist.Columns.IMPORTED_TRACK_COUNT.getName(), 0);
			
			if(position == null) {
				values.put(QobuzContent.Playlist.Columns.POSITION.getName(), 0);
			}
			if(duration == null) {
				values.put(QobuzContent.Playlist.Columns.DURATION.getName(), 0);
			}
			if(trackCount == null) {
				values.put(QobuzContent.Playlist.Columns.TRACK_COUNT.getName(), 0);
			}
		}

		return values;
	}

	@Override
	public boolean putInDatabase(Context context) throws RemoteException, OperationApplicationException {

		// Returns false and does no database work.
		return false;
	}

	/**
	 * Minimal owner record embedded in a playlist; its row is keyed by the owner id on update.
	 */
	public static class Owner implements QobuzResponseItem {
		@SerializedName("id")
		public long	id;
		@SerializedName("name")
		public String	name;

		@Override
		public ContentProviderOperation updateInDatabase() throws RemoteException {
			ContentValues values = getContentValues(true);
			Builder builder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(QobuzContent.Owner.CONTENT_URI, this.id));
			builder.withValues(values);
			return builder.build();
		}

		@Override
		public ContentProviderOperation insertInDatabase() throws RemoteException {
			ContentValues values = getContentValues(false);
			Builder builder = ContentProviderOperation.newInsert(QobuzContent.Owner.CONTENT_URI);
			builder.withValues(values);
			return builder.build();
		}

		@Override
		public ContentValues getContentValues(boolean isUpdate) {
			ContentValues values = new ContentValues();
			values.put(QobuzContent.Owner.Columns.ID.getName(), this.id);
			values.put(QobuzContent.Owner.Columns.NAME.getName(), this.name);
			return values;
		}

	}

	/**
	 * Playlist entry: a full track plus its position in the playlist, the date it was added and
	 * the id of its link row.
	 */
	public static class Track extends com.zalnorex.qobuz.web.entities.Track {

		@SerializedName("position")
		public int		position;
		@SerializedName("created_at")
		public long		creationDate;
		@SerializedName("playlist_track_id")
		public long playlistTrackId;

		@Override
		public String toString() {
			return title + "\n" + album.title;
		}

		/**
		 * The link row's ID is playlistTrackId, not the track id; TRACK_ID holds the track's id
		 * and PLAYLIST_ID the caller's playlistId. FLAGS is set to 0 only on insert.
		 */
		public ContentValues getPlaylistTrackContentValues(long playlistId, boolean isUpdate) {
			ContentValues values = new ContentValues();
			values.put(QobuzContent.PlaylistTrack.Columns.ID.getName(), playlistTrackId);
			values.put(QobuzContent.PlaylistTrack.Columns.CREATION_DATE.getName(), creationDate);
			values.put(QobuzContent.PlaylistTrack.Columns.POSITION.getName(), position);
			values.put(QobuzContent.PlaylistTrack.Columns.TRACK_ID.getName(), id);
			values.put(QobuzContent.PlaylistTrack.Columns.PLAYLIST_ID.getName(), playlistId);
			if( ! isUpdate) {
				values.put(QobuzContent.PlaylistTrack.Columns.FLAGS.getName(), 0);
			}

			return values;
		}

		public ContentProviderOperation updatePlaylistTrackInDatabase(long playlistId) throws RemoteException {
			ContentValues values = getPlaylistTrackContentValues(playlistId, true);
			// The update is addressed by playlistTrackId, so one track appearing twice in a
			// playlist maps to two separate rows.
			Builder builder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(QobuzContent.PlaylistTrack.CONTENT_URI, this.playlistTrackId));
			builder.withValues(values);
			return builder.build();
		}

		public ContentProviderOperation insertPlaylistTrackInDatabase(long playlistId) throws RemoteException {
			ContentValues values = getPlaylistTrackContentValues(playlistId, false);
			Builder builder = ContentProviderOperation.newInsert(QobuzContent.PlaylistTrack.CONTENT_URI);
			builder.withValues(values);
			return builder.build();
		}
	}
}
