/*
 * Maps a track JSON object through Gson and flattens it into a row for the track table. Album and
 * performer are reduced to their ids, and the master genre is taken from the album's genre path.
 * updateInDatabase and insertInDatabase wrap that row in a ContentProviderOperation keyed by the
 * track id. Insert adds fixed defaults for columns that an update leaves out.
 */
package com.zalnorex.qobuz.web.entities;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.web.QobuzResponse;
import com.zalnorex.qobuz.web.QobuzResponseItem;
import com.google.gson.annotations.SerializedName;

/**
 * Represent a track.
 */
public class Track implements QobuzResponse, QobuzResponseItem {
	@SerializedName("id")
	public long id;
	@SerializedName("album")
	public Album album;
    @SerializedName("performer")
	public Artist artist;
	@SerializedName("copyright")
	public String copyright;
    @SerializedName("performers")
    public String performers;
	@SerializedName("duration")
	public int duration;
	@SerializedName("media_number")
	public int mediaNumber;
	@SerializedName("track_number")
	public int trackNumber;
	@SerializedName("title")
	public String title;
	@SerializedName("version")
	public String version;
	@SerializedName("work")
	public String work;
	@SerializedName("sampleable")
	public boolean isSampleable;
	@SerializedName("streamable")
	public boolean isStreamable;
	@SerializedName("purchasable")
	public boolean isPurchasable;
	/**
	 * Boxed so that a key missing from the JSON stays null.
	 */
	@SerializedName("purchased_at")
	public Long purchased_at;
    @SerializedName("favorited_at")
    public Long favorited_at;


	@Override
	public String toString() {
		return title;
	}

	@Override
	public ContentProviderOperation updateInDatabase() throws RemoteException {
		ContentValues values = getContentValues(true);
		Builder builder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(QobuzContent.Track.CONTENT_URI, id));
		builder.withValues(values);
		return builder.build();
	}

	@Override
	public ContentProviderOperation insertInDatabase() throws RemoteException {
		ContentValues values = getContentValues(false);
		Builder builder = ContentProviderOperation.newInsert(QobuzContent.Track.CONTENT_URI);
		builder.withValues(values);
		return builder.build();
	}

	@Override
	public ContentValues getContentValues(boolean isUpdate) {
		ContentValues values = new ContentValues();
		values.put(QobuzContent.Track.Columns.ID.getName(), id);
		// The master genre is the first entry of album.genre.path. When there is no album, no
		// genre, or a null or empty path, -99 is written on both insert and update. For example,
		// path [112, 80] gives MASTER_GENRE_ID 112.
		boolean hasMasterGenre = false;
		if (album != null) {
			values.put(QobuzContent.Track.Columns.ALBUM_ID.getName(), album.id);
			if (album.genre != null && album.genre.path != null && album.genre.path.length > 0) {
				values.put(QobuzContent.Track.Columns.MASTER_GENRE_ID.getName(), (album.genre.path[0]));
				hasMasterGenre = true;
			}
		}
		if (!hasMasterGenre) {
			values.put(QobuzContent.Track.Columns.MASTER_GENRE_ID.getName(), -99);
		}
		// The artist id is written only when a performer is present; on insert, a missing album or
		// artist is filled with -1 further down.
		if (artist != null) {
            values.put(QobuzContent.Track.Columns.ARTIST_ID.getName(), Long.valueOf(artist.id));
        }
        values.put(QobuzContent.Track.Columns.COPYRIGHT.getName(), copyright);
		values.put(QobuzContent.Track.Columns.DURATION.getName(), duration);
		values.put(QobuzContent.Track.Columns.IS_PURCHASABLE.getName(), isPurchasable ? 1 : 0);
		values.put(QobuzContent.Track.Columns.IS_STREAMABLE.getName(), isStreamable ? 1 : 0);
		values.put(QobuzContent.Track.Columns.IS_SAMPLEABLE.getName(), isSampleable ? 1 : 0);
		values.put(QobuzContent.Track.Columns.MEDIA_NUMBER.getName(), mediaNumber);
        values.put(QobuzContent.Track.Columns.PERFORMERS.getName(), performers);
		values.put(QobuzContent.Track.Columns.TITLE.getName(), title);
		values.put(QobuzContent.Track.Columns.TRACK_NUMBER.getName(), trackNumber);
		values.put(QobuzContent.Track.Columns.VERSION.getName(), version);
		values.put(QobuzContent.Track.Columns.WORK.getName(), work);
        if (purchased_at != null) {
			values.put(QobuzContent.Track.Columns.PURCHASED_AT.getName(), 0);
		}
        if (favorited_at != null) {
            values.put(QobuzContent.Track.Columns.IMPORTED_AT.getName(), 0);
        }
        // Insert-only defaults: FLAGS 0, ALBUM_ID and ARTIST_ID -1 when absent, FAVORITED_AT 0 and
        // SAMPLE_OVERRIDE -1. An update omits these, so the stored values survive it.
        if( ! isUpdate) {
			values.put(QobuzContent.Track.Columns.FLAGS.getName(), 0);
			if(album == null) {
				values.put(QobuzContent.Track.Columns.ALBUM_ID.getName(), -1);
			}
			if(artist == null) {
				values.put(QobuzContent.Track.Columns.ARTIST_ID.getName(), -1);
			}
            if(purchased_at == null) {
				values.put(QobuzContent.Track.Columns.PURCHASED_AT.getName(), 0);
			}
            if(favorited_at == null) {
                values.put(QobuzContent.Track.Columns.IMPORTED_AT.getName(), 0);
            }
            values.put(QobuzContent.Track.Columns.FAVORITED_AT.getName(), 0);
			values.put(QobuzContent.Track.Columns.SAMPLE_OVERRIDE.getName(), -1);
		}
		return values;
	}

	@Override
	public boolean putInDatabase(Context context) throws RemoteException, OperationApplicationException {

		return false;
    }
}
