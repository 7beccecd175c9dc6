/*
 * Artist data parsed by Gson and converted into ContentValues for the artist table of the
 * QobuzContent provider. updateInDatabase targets the row URI built from the numeric id, while
 * insertInDatabase targets the table URI. Both call getContentValues and return an operation for
 * the caller to apply. As with albums, the isUpdate flag decides whether missing values are left
 * out or filled with defaults. Two JSON keys can supply pictures, and the flat picture string
 * takes precedence over the image object.
 */
package com.zalnorex.qobuz.web.entities;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.web.QobuzResponse;
import com.zalnorex.qobuz.web.QobuzResponseItem;
import com.google.gson.annotations.SerializedName;

public class Artist implements QobuzResponse, QobuzResponseItem {
    @SerializedName("id")
    public long id;
    @SerializedName("name")
    public String name;
    /**
     * Flat picture URL; when present, it overrides both URLs taken from the image object.
     */
    @SerializedName("picture")
    public String picture2;
    @SerializedName("image")
    public Image picture;
    @SerializedName("albums_count")
    public Integer albumCount;
    @SerializedName("biography")
    public Biography biography;
    @SerializedName("slug")
    public String slug;
    @SerializedName("albums")
    public PaginatedObject<Album> albums;
    @SerializedName("tracks")
    public PaginatedObject<Track> tracks;

    @SerializedName("favorited_at")
    public Long favorited_at;

    public Artist() {
    }

    /**
     * id must not be null, since the Long is unboxed into the primitive field and null would throw
     * NullPointerException.
     */
    public Artist(Long id) {
        this();
        this.id = id;
    }

    public static class Biography {
        @SerializedName("content")
        public String content;

        @SerializedName("summary")
        public String summary;
    }

    public static class Image {
        @SerializedName("small")
        public String small;

        @SerializedName("medium")
        public String medium;

        @SerializedName("large")
        public String large;

        @SerializedName("extralarge")
        public String extralarge;

        @SerializedName("mega")
        public String mega;
    }

    @Override
    public ContentProviderOperation updateInDatabase() throws RemoteException {
        ContentProviderOperation op = null;
        ContentValues cv = getContentValues(true);

        // The row is addressed by appending id to the URI, so no selection is needed.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(QobuzContent.Artist.CONTENT_URI, this.id));
        builder.withValues(cv);
        op = builder.build();

        return op;
    }

    @Override
    public ContentProviderOperation insertInDatabase() throws RemoteException {
        ContentProviderOperation op = null;
        ContentValues cv = getContentValues(false);
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(QobuzContent.Artist.CONTENT_URI);
        builder.withValues(cv);
        op = builder.build();

        return op;
    }

    @Override
    public boolean putInDatabase(Context context) throws RemoteException,
            OperationApplicationException {
        return false;
    }

    @Override
    public ContentValues getContentValues(boolean isUpdate) {
        ContentValues values = new ContentValues();

        // Id and name are written in both modes, so a null name is stored as null even on update.
        values.put(QobuzContent.Artist.Columns.ID.getName(), this.id);
        values.put(QobuzContent.Artist.Columns.NAME.getName(), this.name);

        if (biography != null) {
            values.put(QobuzContent.Artist.Columns.BIO_CONTENT.getName(), this.biography.content);
            values.put(QobuzContent.Artist.Columns.BIO_SUMMARY.getName(), this.biography.summary);
        }

        // Insert-only defaults; on update these columns keep their stored values. favorited_at is
        // set to 0 only when absent, and a present value is written by the next block in both
        // modes.
        if (!isUpdate) {
            values.put(QobuzContent.Album.Columns.FLAGS.getName(), 0);
            if (this.favorited_at == null) {
                values.put(QobuzContent.Album.Columns.FAVORITED_AT.getName(), 0);
            }
            values.put(QobuzContent.Album.Columns.IMPORTED_AT.getName(), 0);
            values.put(QobuzContent.Album.Columns.PURCHASED_AT.getName(), 0);
        }

        if (this.favorited_at != null) {
            values.put(QobuzContent.Album.Columns.FAVORITED_AT.getName(), this.favorited_at);
        }

        // mega becomes the photo URL and medium the thumbnail. picture2 below can overwrite both,
        // because a later put on the same key replaces the earlier value.
        if (picture != null) {
            values.put(QobuzContent.Artist.Columns.PHOTO_URL.getName(), picture.mega);
        }

        if (picture != null) {
            values.put(QobuzContent.Artist.Columns.THUMBNAIL_URL.getName(), picture.medium);
        }

        // Example: image.mega = A, image.medium = B and picture = C leave both PHOTO_URL and
        // THUMBNAIL_URL as C.
        if (picture2 != null) {
            values.put(QobuzContent.Artist.Columns.PHOTO_URL.getName(), this.picture2);
            values.put(QobuzContent.Artist.Columns.THUMBNAIL_URL.getName(), this.picture2);
        }

        // A null or zero count is skipped on update so the stored count survives; on insert a
        // missing count defaults to 0.
        if ((albumCount != null && albumCount > 0) || !isUpdate) {
            values.put(QobuzContent.Artist.Columns.ALBUM_COUNT.getName(), (albumCount != null ? albumCount : 0));
        }

        return values;
    }
}
