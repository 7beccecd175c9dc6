/*
 * Album metadata that Gson fills from JSON and turns into ContentValues for the album table of the
 * QobuzContent provider. insertInDatabase and updateInDatabase both call getContentValues and wrap
 * the result in a ContentProviderOperation. Neither touches the provider, so the caller must apply
 * the operation. The isUpdate flag sets the policy: an update carries only the fields that are
 * present, and counts only when above zero, so stored values are not cleared. An insert adds -1 or
 * 0 defaults for ids, dates, flags and counts. The nested static classes hold small JSON
 * sub-objects.
 */
package com.zalnorex.qobuz.web.entities;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.web.QobuzResponse;
import com.zalnorex.qobuz.web.QobuzResponseItem;
import com.google.gson.annotations.SerializedName;

public class Album implements QobuzResponse, QobuzResponseItem {
    @SerializedName("copyright")
    public String copyright;
    @SerializedName("description")
    public String description;
    @SerializedName("id")
    public String id;
    /**
     * Only large and small are read when writing rows: large becomes COVER_URL and small becomes
     * THUMBNAIL_URL.
     */
    @SerializedName("image")
    public Image cover;
    @SerializedName("label")
    public Label label;
    @SerializedName("title")
    public String title;
    @SerializedName("tracks_count")
    public Integer trackCount;
    @SerializedName("media_count")
    public Integer discCount;
    @SerializedName("url")
    public String url;
    @SerializedName("area")
    public Area area;
    /**
     * getContentValues scans this array to choose the booklet URL; nothing else here reads it.
     */
    @SerializedName("goodies")
    public Goody[] goodies;
    @SerializedName("artist")
    public Artist artist;
    @SerializedName("composer")
    public Artist composer;
    @SerializedName("genre")
    public Genre genre;
    @SerializedName("instrument")
    public Instrument instrument;
    @SerializedName("period")
    public Period period;
    /**
     * Copied as-is into RELEASE_DATE; on insert a missing value is stored as -1.
     */
    @SerializedName("released_at")
    public Long releaseDate;
    @SerializedName("tracks")
    public PaginatedObject<Track> tracks;
    @SerializedName("favorited_at")
    public Long favorited_at;
    @SerializedName("purchased_at")
    public Long purchased_at;
    @SerializedName("purchasable")
    public Boolean isPurchasable;

    @SerializedName("awards")
    public Award[] awards;

    @SerializedName("program")
    public String program;

    @SerializedName("recording_information")
    public String recordingInformations;

    /**
     * Stored in RATING when present; on insert a missing value becomes 0.
     */
    @SerializedName("popularity")
    public Float rating;

    public Album() {
    }

    /**
     * An album built this way has only its id, so an update built from it writes nothing but the
     * ID column.
     */
    public Album(String albumId) {
        this();
        this.id = albumId;
    }

    public String toString() {
        return this.title;
    }

    /**
     * getContentValues stores none of these award fields.
     */
    public static class Award {
        @SerializedName("awarded_at")
        public long awardDate;

        @SerializedName("name")
        public String name;

        @SerializedName("slug")
        public String slug;

        @SerializedName("award_slug")
        public String awardSlug;

        public long updateDate;
    }

    public static class Instrument {
        @SerializedName("name")
        public String name;
    }

    public static class Period {
        @SerializedName("name")
        public String name;
    }

    public static class Area {
        @SerializedName("name")
        public String name;
    }

    public static class Goody {
        @SerializedName("file_format_id")
        public long fileFormatId;

        @SerializedName("name")
        public String name;

        @SerializedName("description")
        public String description;

        @SerializedName("original_url")
        public String originalUrl;

        @SerializedName("url")
        public String url;
    }

    public static class Image {
        @SerializedName("small")
        public String small;

        @SerializedName("thumbnail")
        public String thumbnail;

        @SerializedName("large")
        public String large;

        @SerializedName("back")
        public String back;
    }

    @Override
    public ContentProviderOperation updateInDatabase() throws RemoteException {
        ContentProviderOperation op = null;
        ContentValues cv = getContentValues(true);

        // Unlike Artist, Genre and Label, the album update targets the table URI and selects rows
        // with ID = ? bound to this.id, so every row whose ID equals this.id receives the values.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(QobuzContent.Album.CONTENT_URI);

        // Where
        String w = new StringBuilder(QobuzContent.Album.Columns.ID.getName()).append("=?").toString();
        builder.withSelection(w, new String[]{this.id});

        builder.withValues(cv);
        op = builder.build();

        return op;
    }

    @Override
    public ContentProviderOperation insertInDatabase() throws RemoteException {
        ContentProviderOperation op = null;
        // Inserts use the defaults branch, so the new row gets values for ids, counts, dates and
        // flags even when the response lacked them.
        ContentValues cv = getContentValues(false);
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(QobuzContent.Album.CONTENT_URI);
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

        // The id is written in both modes, even when it is null.
        values.put(QobuzContent.Album.Columns.ID.getName(), id);
        if (isPurchasable != null) {
            values.put(QobuzContent.Album.Columns.IS_PURCHASABLE.getName(), isPurchasable ? 1 : 0);
        }
        if (releaseDate != null) {
            values.put(QobuzContent.Album.Columns.RELEASE_DATE.getName(), releaseDate);
        }
        // On update, a null or zero count is left out so a sparse response does not wipe the
        // stored count; on insert a missing count becomes 0. Example: trackCount 0 with isUpdate
        // true writes nothing, but with isUpdate false it writes 0.
        if ((trackCount != null && trackCount > 0) || !isUpdate) {
            values.put(QobuzContent.Album.Columns.TRACK_COUNT.getName(), (trackCount != null ? trackCount : 0));
        }
        // Same rule as the track count, except that a missing disc count defaults to 1 on insert.
        if ((discCount != null && discCount > 0) || !isUpdate) {
            values.put(QobuzContent.Album.Columns.DISC_COUNT.getName(), (discCount != null ? discCount : 1));
        }
        // Only the id of the artist or composer is stored in the album row.
        if (this.artist != null) {
            values.put(QobuzContent.Album.Columns.ARTIST_ID.getName(), this.artist.id);
        }
        if (this.composer != null) {
            values.put(QobuzContent.Album.Columns.COMPOSER_ID.getName(), this.composer.id);
        }
        if (this.instrument != null) {
            values.put(QobuzContent.Album.Columns.INSTRUMENT.getName(), this.instrument.name);
        }
        if (this.period != null) {
            values.put(QobuzContent.Album.Columns.PERIOD.getName(), this.period.name);
        }
        if (this.area != null) {
            values.put(QobuzContent.Album.Columns.AREA.getName(), this.area.name);
        }
        if (this.cover != null) {
            values.put(QobuzContent.Album.Columns.COVER_URL.getName(), this.cover.large);
        }
        if (description != null) {
            values.put(QobuzContent.Album.Columns.DESCRIPTION.getName(), description);
        }
        if (this.program != null) {
            values.put(QobuzContent.Album.Columns.PROGRAM.getName(), this.program);
        }
        if (this.recordingInformations != null) {
            values.put(QobuzContent.Album.Columns.RECORDING_INFO.getName(), this.recordingInformations);
        }
        if (copyright != null) {
            values.put(QobuzContent.Album.Columns.COPYRIGHT.getName(), copyright);
        }
        // The master genre is the first entry of the genre path, so path [10, 42] gives
        // MASTER_GENRE_ID 10. A null or empty path stores -99, which differs from the -1 written
        // on insert when there is no genre at all.
        if (this.genre != null) {
            values.put(QobuzContent.Album.Columns.GENRE_ID.getName(), this.genre.id);
            if ((this.genre.path != null) && (this.genre.path.length > 0)) {
                values.put(QobuzContent.Album.Columns.MASTER_GENRE_ID.getName(), this.genre.path[0]);
            } else {
                values.put(QobuzContent.Album.Columns.MASTER_GENRE_ID.getName(), -99);
            }
        }
        if (this.label != null) {
            values.put(QobuzContent.Album.Columns.LABEL_ID.getName(), this.label.id);
        }
        if (this.cover != null) {
            values.put(QobuzContent.Album.Columns.THUMBNAIL_URL.getName(), this.cover.small);
        }
        if (title != null) {
            values.put(QobuzContent.Album.Columns.TITLE.getName(), title);
        }
        if (this.url != null) {
            values.put(QobuzContent.Album.Columns.URL.getName(), this.url);
        }
        if ((this.goodies != null) && (this.goodies.length > 0)) {
            // The booklet is the first goody that has a URL, preferring the original one
            String bookletUrl = null;
            // Within one goody, originalUrl wins over url. An earlier goody that has only url
            // still wins over a later one that has originalUrl.
            for (int i = 0; i < this.goodies.length; i++) {
                if (this.goodies[i].originalUrl != null) {
                    bookletUrl = this.goodies[i].originalUrl;
                    break;
                } else if (this.goodies[i].url != null) {
                    bookletUrl = this.goodies[i].url;
                    break;
                }
            }
            // If no goody has any URL, the column is left out, even on insert.
            if (bookletUrl != null) {
                values.put(QobuzContent.Album.Columns.BOOKLET_URL.getName(), bookletUrl);
            }
        }
        if (this.favorited_at != null) {
            values.put(QobuzContent.Album.Columns.FAVORITED_AT.getName(), this.favorited_at);
        }
        if (this.purchased_at != null) {
            values.put(QobuzContent.Album.Columns.PURCHASED_AT.getName(), this.purchased_at);
        }
        if (this.rating != null) {
            values.put(QobuzContent.Album.Columns.RATING.getName(), this.rating);
        }

        // Insert-only defaults fill the columns left empty above. Updates skip this block so
        // existing stored values stay.
        if (!isUpdate) {
            values.put(QobuzContent.Album.Columns.FLAGS.getName(), 0);
            // -1 marks a missing artist, composer, genre or label id.
            if (this.artist == null) {
                values.put(QobuzContent.Album.Columns.ARTIST_ID.getName(), -1);
            }
            if (this.composer == null) {
                values.put(QobuzContent.Album.Columns.COMPOSER_ID.getName(), -1);
            }
            if (this.genre == null) {
                values.put(QobuzContent.Album.Columns.GENRE_ID.getName(), -1);
                values.put(QobuzContent.Album.Columns.MASTER_GENRE_ID.getName(), -1);
            }
            if (this.label == null) {
                values.put(QobuzContent.Album.Columns.LABEL_ID.getName(), -1);
            }
            if (isPurchasable == null) {
                values.put(QobuzContent.Album.Columns.IS_PURCHASABLE.getName(), 0);
            }
            if (releaseDate == null) {
                values.put(QobuzContent.Album.Columns.RELEASE_DATE.getName(), -1);
            }
            if (this.favorited_at == null) {
                values.put(QobuzContent.Album.Columns.FAVORITED_AT.getName(), 0);
            }
            // On insert, IMPORTED_AT is always set to 0 and BOOKLET_FILE_ID to -1, whatever the
            // response held.
            values.put(QobuzContent.Album.Columns.IMPORTED_AT.getName(), 0);
            if (this.purchased_at == null) {
                values.put(QobuzContent.Album.Columns.PURCHASED_AT.getName(), 0);
            }
            if (this.rating == null) {
                values.put(QobuzContent.Album.Columns.RATING.getName(), 0);
            }
            values.put(QobuzContent.Album.Columns.BOOKLET_FILE_ID.getName(), -1);
        }

        return values;
    }
}
