/*
 * Defines the local SQLite schema behind a content provider, one nested class per table, and the
 * SQL each table needs to be created, upgraded and bulk-filled. Every nested class bundles the
 * same pieces: the table name, its content URI and MIME types, a column enum whose ordinals double
 * as cursor indexes, a projection in that order, a DDL builder, a version check, and an INSERT
 * template with a binder that copies ContentValues into a compiled SQLiteStatement in the
 * template's column order. Everything is static; the classes are never instantiated. On a fresh
 * database createTable runs, and on a version change upgradeTable decides whether to drop and
 * rebuild.
 */
package com.zalnorex.qobuz.data.provider;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Log;

/**
 * Acts only as a namespace and common supertype. The private constructor means only the nested
 * table classes can extend it, and each of them has its own private constructor, so no instance of
 * any of them is ever created.
 */
public abstract class QobuzContent {
    /**
     * Authority root of every table URI. Each nested class hides this field with its own
     * CONTENT_URI, made by appending "/" and its TABLE_NAME to this string.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.zalnorex.qobuz.provider.QobuzProvider");

    /**
     * Private, yet reachable from the nested subclasses because they share this top-level class;
     * callers outside cannot subclass or instantiate it.
     */
    private QobuzContent() { }

    /**
     * Table of cached JSON keyed by _id and looked up by hash, with expiration and modification
     * times stored as integers.
     */
    public static final class URLCache extends QobuzContent {
        /**
         * Used as is, with its mixed case, in the CREATE TABLE, DROP TABLE and INSERT statements,
         * in the index name and in the content URI. Changing it renames the table on new installs
         * only, because existing databases at version 100 or later are never rebuilt by
         * upgradeTable.
         */
        public static final String TABLE_NAME = "uRLCache";
        /**
         * Resolves to "URLCache" and is used only by the data-loss log line in upgradeTable.
         */
        private static final String LOG_TAG = URLCache.class.getSimpleName();
        /**
         * Android MIME types for a cursor of many rows (dir) and of a single row (item), in the
         * vnd.android.cursor form a content provider returns from getType.
         */
        public static final String TYPE_DIR_TYPE = "vnd.android.cursor.dir/qobuz-urlcache";
        public static final String TYPE_ELEM_TYPE = "vnd.android.cursor.item/qobuz-urlcache";

        public static final Uri CONTENT_URI = Uri.parse(QobuzContent.CONTENT_URI + "/" + TABLE_NAME);

        /**
         * Column list in the order the schema, the projection and the insert template use.
         * getIndex returns the ordinal, so a cursor built from PROJECTION has each column at
         * getIndex(); reordering or inserting constants shifts every later index and must be
         * mirrored in PROJECTION.
         */
        public static enum Columns implements ColumnMetadata {
            ID("_id", "integer"),
            HASH("hash", "text"),
            EXPIRATION_DATE("expiration_date", "integer"),
            LAST_MODIFICATION_DATE("last_modification_date", "integer"),
            JSON("json", "text");

            private final String mName;
            private final String mType;

            private Columns(String name, String type) {
                mName = name;
                mType = type;
            }
            /**
             * Ordinal-based, so ID is 0 and JSON is 4. This holds only while the enum and
             * PROJECTION stay in the same order.
             */
            public int getIndex() { return ordinal(); }
            public String getName() { return mName; }
            public String getType() { return mType; }
        }

        /**
         * Same order as the Columns enum, so position i here is the column whose getIndex() is i.
         * Passing this array to a query yields a cursor that Columns.X.getIndex() can read
         * directly.
         */
        public static final String[] PROJECTION = new String[] {
                Columns.ID.getName(),
                Columns.HASH.getName(),
                Columns.EXPIRATION_DATE.getName(),
                Columns.LAST_MODIFICATION_DATE.getName(),
                Columns.JSON.getName()
        };

        /**
         * No instances; every member of this class is static.
         */
        private URLCache() { }

        // Database table creation/updating methods
        public static void createTable(SQLiteDatabase db) {
            // Builds "CREATE TABLE uRLCache (_id integer, hash text, expiration_date integer,
            // last_modification_date integer, json text, PRIMARY KEY (_id) ON CONFLICT IGNORE);"
            // from the enum's names and types. There is no IF NOT EXISTS, so running it on a
            // database that already has the table makes execSQL throw.
            final StringBuilder sql = new StringBuilder();
            sql.append("CREATE TABLE ");
            sql.append(TABLE_NAME);
            sql.append(" (");
            // Every column definition, including the last, ends with ", " because the table-level
            // PRIMARY KEY constraint follows as the final list item.
            sql.append(Columns.ID.getName() + " " + Columns.ID.getType() + ", ");
            sql.append(Columns.HASH.getName() + " " + Columns.HASH.getType() + ", ");
            sql.append(Columns.EXPIRATION_DATE.getName() + " " + Columns.EXPIRATION_DATE.getType() + ", ");
            sql.append(Columns.LAST_MODIFICATION_DATE.getName() + " " + Columns.LAST_MODIFICATION_DATE.getType() + ", ");
            sql.append(Columns.JSON.getName() + " " + Columns.JSON.getType() + ", ");
            // With ON CONFLICT IGNORE, a plain INSERT whose _id already exists is skipped: the old
            // row stays and no error is raised. Because _id is declared "integer" and is the only
            // key column, SQLite makes it an alias of the rowid, so a row inserted without _id
            // gets the next rowid.
            sql.append("PRIMARY KEY (" + Columns.ID.getName() + ") ON CONFLICT IGNORE" + ");");

            db.execSQL(sql.toString());
            // Runs after the table exists and produces an index named uRLCache_hash on the hash
            // column, so lookups by hash avoid a full scan.
            db.execSQL("CREATE INDEX " + TABLE_NAME + "_hash on " + TABLE_NAME + "(" + Columns.HASH.getName() + ");");
        }

        /**
         * Either rebuilds the table or accepts the stored schema as is; it never migrates rows.
         * From below 100 the table is dropped and recreated. From 100 or more nothing is executed,
         * and the check below passes whenever dbVersionIn is at most dbVersionOut. For example,
         * in=50 and out=102 rebuilds, in=101 and out=102 passes untouched, and in=103 and out=102
         * throws.
         */
        public static void upgradeTable(SQLiteDatabase db, int dbVersionIn, int dbVersionOut) {
            int currentVersion;
            // Any database older than 100 is treated as incompatible, and its rows in this table
            // are discarded.
            if (dbVersionIn < 100) {
                Log.i(LOG_TAG, "Upgrading from version " + dbVersionIn + " to " + dbVersionOut + ", data will be lost!");
                // IF EXISTS lets this run even when the table was never created. Dropping the
                // table also drops its hash index, so the CREATE INDEX inside createTable does not
                // collide with an old one.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                createTable(db);

                currentVersion = dbVersionOut;
            } else {
                // Takes the larger of the two versions. It equals dbVersionOut unless the stored
                // version is newer than the target, which is the downgrade case.
                currentVersion = dbVersionIn < dbVersionOut ? dbVersionOut : dbVersionIn;
            }

            // The only failure path: reached when dbVersionIn is greater than dbVersionOut. The
            // IllegalStateException leaves the table unchanged, since no SQL ran on that branch.
            if (currentVersion != dbVersionOut) {
                throw new IllegalStateException("Error upgrading the database to version " + dbVersionOut);
            }
        }

        /**
         * Returns "INSERT INTO uRLCache ( _id, hash, expiration_date, last_modification_date, json
         * ) VALUES (?, ?, ?, ?, ?)" for compiling into a SQLiteStatement. bindValuesInBulkInsert
         * then fills it, so the column order here must match the order of its bind calls exactly.
         */
        static String getBulkInsertString() {
            final StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO " + TABLE_NAME + " ( ");

            sql.append(Columns.ID.getName() + ", ");
            sql.append(Columns.HASH.getName() + ", ");
            sql.append(Columns.EXPIRATION_DATE.getName() + ", ");
            sql.append(Columns.LAST_MODIFICATION_DATE.getName() + ", ");
            sql.append(Columns.JSON.getName() + " ");

            // Five placeholders, one per listed column. Adding a column means adding a name above,
            // a "?" here and a bind call below, or the statement fails to compile or binds values
            // to the wrong columns.
            sql.append(") VALUES (?, ?, ?, ?, ?)");

            return sql.toString();
        }

        /**
         * Copies one row from values into the compiled template, in template order; the caller
         * executes the statement. Every integer key must be present and convertible, because
         * getAsLong returns null otherwise and unboxing that null for bindLong throws
         * NullPointerException. Text keys may be missing.
         */
        static void bindValuesInBulkInsert(SQLiteStatement statement, ContentValues values) {
            // SQLite bind positions start at 1, so position n here is the n-th "?" in the
            // template.
            int index = 1;
            statement.bindLong(index++, values.getAsLong(Columns.ID.getName()));
            String hash = values.getAsString(Columns.HASH.getName());
            // A missing or null text value is stored as the empty string, never as SQL NULL, so
            // readers see "" rather than null for absent hashes.
            statement.bindString(index++, hash == null ? "" : hash);
            statement.bindLong(index++, values.getAsLong(Columns.EXPIRATION_DATE.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.LAST_MODIFICATION_DATE.getName()));
            String json = values.getAsString(Columns.JSON.getName());
            statement.bindString(index++, json == null ? "" : json);

        }
    }

    /**
     * Two-column table, _id and name, with the same create, upgrade and insert scheme as URLCache.
     */
    public static final class Owner extends QobuzContent {
        public static final String TABLE_NAME = "owner";
        private static final String LOG_TAG = Owner.class.getSimpleName();
        public static final String TYPE_DIR_TYPE = "vnd.android.cursor.dir/qobuz-owner";
        public static final String TYPE_ELEM_TYPE = "vnd.android.cursor.item/qobuz-owner";

        public static final Uri CONTENT_URI = Uri.parse(QobuzContent.CONTENT_URI + "/" + TABLE_NAME);

        public static enum Columns implements ColumnMetadata {
            ID("_id", "integer"),
            NAME("name", "text");

            private final String mName;
            private final String mType;

            private Columns(String name, String type) {
                mName = name;
                mType = type;
            }
            public int getIndex() { return ordinal(); }
            public String getName() { return mName; }
            public String getType() { return mType; }
        }

        public static final String[] PROJECTION = new String[] {
                Columns.ID.getName(),
                Columns.NAME.getName()
        };

        private Owner() { }

        // Database table creation/updating methods
        public static void createTable(SQLiteDatabase db) {
            final StringBuilder sql = new StringBuilder();
            sql.append("CREATE TABLE ");
            sql.append(TABLE_NAME);
            sql.append(" (");
            sql.append(Columns.ID.getName() + " " + Columns.ID.getType() + ", ");
            sql.append(Columns.NAME.getName() + " " + Columns.NAME.getType() + ", ");
            // As in every table here, a repeated integer _id is silently ignored on insert, and a
            // row inserted without _id is numbered by SQLite.
            sql.append("PRIMARY KEY (" + Columns.ID.getName() + ") ON CONFLICT IGNORE" + ");");

            db.execSQL(sql.toString());
            // Creates owner_name, an index on name for lookups and ordering by name.
            db.execSQL("CREATE INDEX " + TABLE_NAME + "_name on " + TABLE_NAME + "(" + Columns.NAME.getName() + ");");
        }

        /**
         * Uses the same 100 threshold as URLCache: a rebuild below it, no work at or above it, and
         * a throw only when dbVersionIn is greater than dbVersionOut.
         */
        public static void upgradeTable(SQLiteDatabase db, int dbVersionIn, int dbVersionOut) {
            int currentVersion;
            if (dbVersionIn < 100) {
                Log.i(LOG_TAG, "Upgrading from version " + dbVersionIn + " to " + dbVersionOut + ", data will be lost!");
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                createTable(db);

                currentVersion = dbVersionOut;
            } else {
                currentVersion = dbVersionIn < dbVersionOut ? dbVersionOut : dbVersionIn;
            }

            if (currentVersion != dbVersionOut) {
                throw new IllegalStateException("Error upgrading the database to version " + dbVersionOut);
            }
        }

        /**
         * Yields "INSERT INTO owner ( _id, name ) VALUES (?, ?)". The binder below must bind _id
         * and then name.
         */
        static String getBulkInsertString() {
            final StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO " + TABLE_NAME + " ( ");

            sql.append(Columns.ID.getName() + ", ");
            sql.append(Columns.NAME.getName() + " ");

            sql.append(") VALUES (?, ?)");

            return sql.toString();
        }

        /**
         * _id must be present as a number, or unboxing throws NullPointerException. A null name is
         * bound as "".
         */
        static void bindValuesInBulkInsert(SQLiteStatement statement, ContentValues values) {
            int index = 1;
            statement.bindLong(index++, values.getAsLong(Columns.ID.getName()));
            String name = values.getAsString(Columns.NAME.getName());
            statement.bindString(index++, name == null ? "" : name);

        }
    }

    /**
     * The widest table here. Unlike the others it is keyed by a text _id, and it holds album
     * metadata, image and booklet URLs, related ids and per-user timestamps.
     */
    public static final class Album extends QobuzContent {
        public static final String TABLE_NAME = "album";
        private static final String LOG_TAG = Album.class.getSimpleName();
        public static final String TYPE_DIR_TYPE = "vnd.android.cursor.dir/qobuz-album";
        public static final String TYPE_ELEM_TYPE = "vnd.android.cursor.item/qobuz-album";

        public static final Uri CONTENT_URI = Uri.parse(QobuzContent.CONTENT_URI + "/" + TABLE_NAME);

        public static enum Columns implements ColumnMetadata {
            /**
             * A text key, so _id is not a rowid alias: SQLite keeps a separate unique index for
             * it, and an insert without _id gives no automatic value. Track.ALBUM_ID is also text,
             * so values can be compared without conversion.
             */
            ID("_id", "text"),
            TITLE("title", "text"),
            RELEASE_DATE("releaseDate", "integer"),
            GENRE_ID("genreId", "integer"),
            FLAGS("flags", "integer"),
            MASTER_GENRE_ID("masterGenreId", "integer"),
            IS_PURCHASABLE("isPurchasable", "integer"),
            DESCRIPTION("description", "text"),
            AWARDS("awards", "text"),
            PROGRAM("program", "text"),
            RECORDING_INFO("recordingInfo", "text"),
            COPYRIGHT("copyright", "text"),
            TRACK_COUNT("trackCount", "integer"),
            DISC_COUNT("discCount", "integer"),
            URL("url", "text"),
            COVER_URL("coverUrl", "text"),
            THUMBNAIL_URL("thumbnailUrl", "text"),
            BOOKLET_URL("bookletUrl", "text"),
            ARTIST_ID("artistId", "integer"),
            COMPOSER_ID("composerId", "integer"),
            INSTRUMENT("instrument", "text"),
            PERIOD("period", "text"),
            AREA("area", "text"),
            LABEL_ID("labelId", "integer"),
            FAVORITED_AT("favorited_at", "integer"),
            IMPORTED_AT("imported_at", "integer"),
            PURCHASED_AT("purchased_at", "integer"),
            RATING("rating", "integer"),
            BOOKLET_FILE_ID("bookletFileId", "integer");

            private final String mName;
            private final String mType;

            private Columns(String name, String type) {
                mName = name;
                mType = type;
            }
            public int getIndex() { return ordinal(); }
            public String getName() { return mName; }
            public String getType() { return mType; }
        }

        /**
         * Twenty-nine names in enum order; for instance, Columns.RATING.getIndex() is 27, and so
         * is RATING's position here.
         */
        public static final String[] PROJECTION = new String[] {
                Columns.ID.getName(),
                Columns.TITLE.getName(),
                Columns.RELEASE_DATE.getName(),
                Columns.GENRE_ID.getName(),
                Columns.FLAGS.getName(),
                Columns.MASTER_GENRE_ID.getName(),
                Columns.IS_PURCHASABLE.getName(),
                Columns.DESCRIPTION.getName(),
                Columns.AWARDS.getName(),
                Columns.PROGRAM.getName(),
                Columns.RECORDING_INFO.getName(),
                Columns.COPYRIGHT.getName(),
                Columns.TRACK_COUNT.getName(),
                Columns.DISC_COUNT.getName(),
                Columns.URL.getName(),
                Columns.COVER_URL.getName(),
                Columns.THUMBNAIL_URL.getName(),
                Columns.BOOKLET_URL.getName(),
                Columns.ARTIST_ID.getName(),
                Columns.COMPOSER_ID.getName(),
                Columns.INSTRUMENT.getName(),
                Columns.PERIOD.getName(),
                Columns.AREA.getName(),
                Columns.LABEL_ID.getName(),
                Columns.FAVORITED_AT.getName(),
                Columns.IMPORTED_AT.getName(),
                Columns.PURCHASED_AT.getName(),
                Columns.RATING.getName(),
                Columns.BOOKLET_FILE_ID.getName()
        };

        private Album() { }

        // Database table creation/updating methods
        public static void createTable(SQLiteDatabase db) {
            final StringBuilder sql = new StringBuilder();
            sql.append("CREATE TABLE ");
            sql.append(TABLE_NAME);
            sql.append(" (");
            sql.append(Columns.ID.getName() + " " + Columns.ID.getType() + ", ");
            sql.append(Columns.TITLE.getName() + " " + Columns.TITLE.getType() + ", ");
            sql.append(Columns.RELEASE_DATE.getName() + " " + Columns.RELEASE_DATE.getType() + ", ");
            sql.append(Columns.GENRE_ID.getName() + " " + Columns.GENRE_ID.getType() + ", ");
            sql.append(Columns.FLAGS.getName() + " " + Columns.FLAGS.getType() + ", ");
            sql.append(Columns.MASTER_GENRE_ID.getName() + " " + Columns.MASTER_GENRE_ID.getType() + ", ");
            sql.append(Columns.IS_PURCHASABLE.getName() + " " + Columns.IS_PURCHASABLE.getType() + ", ");
            sql.append(Columns.DESCRIPTION.getName() + " " + Columns.DESCRIPTION.getType() + ", ");
            sql.append(Columns.AWARDS.getName() + " " + Columns.AWARDS.getType() + ", ");
            sql.append(Columns.PROGRAM.getName() + " " + Columns.PROGRAM.getType() + ", ");
            sql.append(Columns.RECORDING_INFO.getName() + " " + Columns.RECORDING_INFO.getType() + ", ");
            sql.append(Columns.COPYRIGHT.getName() + " " + Columns.COPYRIGHT.getType() + ", ");
            sql.append(Columns.TRACK_COUNT.getName() + " " + Columns.TRACK_COUNT.getType() + ", ");
            sql.append(Columns.DISC_COUNT.getName() + " " + Columns.DISC_COUNT.getType() + ", ");
            sql.append(Columns.URL.getName() + " " + Columns.URL.getType() + ", ");
            sql.append(Columns.COVER_URL.getName() + " " + Columns.COVER_URL.getType() + ", ");
            sql.append(Columns.THUMBNAIL_URL.getName() + " " + Columns.THUMBNAIL_URL.getType() + ", ");
            sql.append(Columns.BOOKLET_URL.getName() + " " + Columns.BOOKLET_URL.getType() + ", ");
            sql.append(Columns.ARTIST_ID.getName() + " " + Columns.ARTIST_ID.getType() + ", ");
            sql.append(Columns.COMPOSER_ID.getName() + " " + Columns.COMPOSER_ID.getType() + ", ");
            sql.append(Columns.INSTRUMENT.getName() + " " + Columns.INSTRUMENT.getType() + ", ");
            sql.append(Columns.PERIOD.getName() + " " + Columns.PERIOD.getType() + ", ");
            sql.append(Columns.AREA.getName() + " " + Columns.AREA.getType() + ", ");
            sql.append(Columns.LABEL_ID.getName() + " " + Columns.LABEL_ID.getType() + ", ");
            sql.append(Columns.FAVORITED_AT.getName() + " " + Columns.FAVORITED_AT.getType() + ", ");
            sql.append(Columns.IMPORTED_AT.getName() + " " + Columns.IMPORTED_AT.getType() + ", ");
            sql.append(Columns.PURCHASED_AT.getName() + " " + Columns.PURCHASED_AT.getType() + ", ");
            sql.append(Columns.RATING.getName() + " " + Columns.RATING.getType() + ", ");
            sql.append(Columns.BOOKLET_FILE_ID.getName() + " " + Columns.BOOKLET_FILE_ID.getType() + ", ");
            // As elsewhere, a duplicate _id on insert is ignored. Since _id is text here, "42" and
            // the integer 42 are stored differently, depending on what the caller put in values.
            sql.append("PRIMARY KEY (" + Columns.ID.getName() + ") ON CONFLICT IGNORE" + ");");

            db.execSQL(sql.toString());
            // Creates album_title, an index on title.
            db.execSQL("CREATE INDEX " + TABLE_NAME + "_title on " + TABLE_NAME + "(" + Columns.TITLE.getName() + ");");
        }

        /**
         * Rebuilds below version 100 and drops every stored album. At 100 or later it changes
         * nothing and throws only when dbVersionIn is greater than dbVersionOut.
         */
        public static void upgradeTable(SQLiteDatabase db, int dbVersionIn, int dbVersionOut) {
            int currentVersion;
            if (dbVersionIn < 100) {
                Log.i(LOG_TAG, "Upgrading from version " + dbVersionIn + " to " + dbVersionOut + ", data will be lost!");
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                createTable(db);

                currentVersion = dbVersionOut;
            } else {
                currentVersion = dbVersionIn < dbVersionOut ? dbVersionOut : dbVersionIn;
            }

            if (currentVersion != dbVersionOut) {
                throw new IllegalStateException("Error upgrading the database to version " + dbVersionOut);
            }
        }

        static String getBulkInsertString() {
            final StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO " + TABLE_NAME + " ( ");

            sql.append(Columns.ID.getName() + ", ");
            sql.append(Columns.TITLE.getName() + ", ");
            sql.append(Columns.RELEASE_DATE.getName() + ", ");
            sql.append(Columns.GENRE_ID.getName() + ", ");
            sql.append(Columns.FLAGS.getName() + ", ");
            sql.append(Columns.MASTER_GENRE_ID.getName() + ", ");
            sql.append(Columns.IS_PURCHASABLE.getName() + ", ");
            sql.append(Columns.DESCRIPTION.getName() + ", ");
            sql.append(Columns.AWARDS.getName() + ", ");
            sql.append(Columns.PROGRAM.getName() + ", ");
            sql.append(Columns.RECORDING_INFO.getName() + ", ");
            sql.append(Columns.COPYRIGHT.getName() + ", ");
            sql.append(Columns.TRACK_COUNT.getName() + ", ");
            sql.append(Columns.DISC_COUNT.getName() + ", ");
            sql.append(Columns.URL.getName() + ", ");
            sql.append(Columns.COVER_URL.getName() + ", ");
            sql.append(Columns.THUMBNAIL_URL.getName() + ", ");
            sql.append(Columns.BOOKLET_URL.getName() + ", ");
            sql.append(Columns.ARTIST_ID.getName() + ", ");
            sql.append(Columns.COMPOSER_ID.getName() + ", ");
            sql.append(Columns.INSTRUMENT.getName() + ", ");
            sql.append(Columns.PERIOD.getName() + ", ");
            sql.append(Columns.AREA.getName() + ", ");
            sql.append(Columns.LABEL_ID.getName() + ", ");
            sql.append(Columns.FAVORITED_AT.getName() + ", ");
            sql.append(Columns.IMPORTED_AT.getName() + ", ");
            sql.append(Columns.PURCHASED_AT.getName() + ", ");
            sql.append(Columns.RATING.getName() + ", ");
            sql.append(Columns.BOOKLET_FILE_ID.getName() + " ");

            // Must have exactly one placeholder for each of the 29 names listed above. The binder
            // walks the same 29 positions, so a mismatch shows up as a bind or compile error, or
            // as values landing in the wrong columns.
            sql.append(") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

            return sql.toString();
        }

        /**
         * Binds 29 values in template order. Text columns fall back to "" when absent, while every
         * integer column (release date, genre ids, flags, counts, artist, composer and label ids,
         * the three timestamps, rating and booklet file id) must be present, or unboxing throws
         * NullPointerException.
         */
        static void bindValuesInBulkInsert(SQLiteStatement statement, ContentValues values) {
            int index = 1;
            // A missing id becomes "". Because of ON CONFLICT IGNORE, a second album with no id in
            // the same table would then be skipped as a duplicate of the first.
            String id = values.getAsString(Columns.ID.getName());
            statement.bindString(index++, id == null ? "" : id);
            String title = values.getAsString(Columns.TITLE.getName());
            statement.bindString(index++, title == null ? "" : title);
            statement.bindLong(index++, values.getAsLong(Columns.RELEASE_DATE.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.GENRE_ID.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.FLAGS.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.MASTER_GENRE_ID.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.IS_PURCHASABLE.getName()));
            String description = values.getAsString(Columns.DESCRIPTION.getName());
            statement.bindString(index++, description == null ? "" : description);
            String awards = values.getAsString(Columns.AWARDS.getName());
            statement.bindString(index++, awards == null ? "" : awards);
            String program = values.getAsString(Columns.PROGRAM.getName());
            statement.bindString(index++, program == null ? "" : program);
            String recordingInfo = values.getAsString(Columns.RECORDING_INFO.getName());
            statement.bindString(index++, recordingInfo == null ? "" : recordingInfo);
            String copyright = values.getAsString(Columns.COPYRIGHT.getName());
            statement.bindString(index++, copyright == null ? "" : copyright);
            statement.bindLong(index++, values.getAsLong(Columns.TRACK_COUNT.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.DISC_COUNT.getName()));
            String url = values.getAsString(Columns.URL.getName());
            statement.bindString(index++, url == null ? "" : url);
            String coverUrl = values.getAsString(Columns.COVER_URL.getName());
            statement.bindString(index++, coverUrl == null ? "" : coverUrl);
            String thumbnailUrl = values.getAsString(Columns.THUMBNAIL_URL.getName());
            statement.bindString(index++, thumbnailUrl == null ? "" : thumbnailUrl);
            String bookletUrl = values.getAsString(Columns.BOOKLET_URL.getName());
            statement.bindString(index++, bookletUrl == null ? "" : bookletUrl);
            statement.bindLong(index++, values.getAsLong(Columns.ARTIST_ID.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.COMPOSER_ID.getName()));
            String instrument = values.getAsString(Columns.INSTRUMENT.getName());
            statement.bindString(index++, instrument == null ? "" : instrument);
            String period = values.getAsString(Columns.PERIOD.getName());
            statement.bindString(index++, period == null ? "" : period);
            String area = values.getAsString(Columns.AREA.getName());
            statement.bindString(index++, area == null ? "" : area);
            statement.bindLong(index++, values.getAsLong(Columns.LABEL_ID.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.FAVORITED_AT.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.IMPORTED_AT.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.PURCHASED_AT.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.RATING.getName()));
            // Binding BOOKLET_FILE_ID brings index to 30, one past the last placeholder, which
            // confirms all 29 were filled.
            statement.bindLong(index++, values.getAsLong(Columns.BOOKLET_FILE_ID.getName()));

        }
    }

    /**
     * Artist table keyed by integer _id, with biography text, image URLs, counts, flags and the
     * same three per-user timestamps as Album.
     */
    public static final class Artist extends QobuzContent {
        public static final String TABLE_NAME = "artist";
        private static final String LOG_TAG = Artist.class.getSimpleName();
        public static final String TYPE_DIR_TYPE = "vnd.android.cursor.dir/qobuz-artist";
        public static final String TYPE_ELEM_TYPE = "vnd.android.cursor.item/qobuz-artist";

        public static final Uri CONTENT_URI = Uri.parse(QobuzContent.CONTENT_URI + "/" + TABLE_NAME);

        public static enum Columns implements ColumnMetadata {
            ID("_id", "integer"),
            NAME("name", "text"),
            BIO_CONTENT("bioContent", "text"),
            BIO_SUMMARY("bioSummary", "text"),
            ALBUM_COUNT("albumCount", "integer"),
            FLAGS("flags", "integer"),
            PHOTO_URL("photoUrl", "text"),
            THUMBNAIL_URL("thumbnailUrl", "text"),
            FAVORITED_AT("favorited_at", "integer"),
            IMPORTED_AT("imported_at", "integer"),
            PURCHASED_AT("purchased_at", "integer");

            private final String mName;
            private final String mType;

            private Columns(String name, String type) {
                mName = name;
                mType = type;
            }
            public int getIndex() { return ordinal(); }
            public String getName() { return mName; }
            public String getType() { return mType; }
        }

        public static final String[] PROJECTION = new String[] {
                Columns.ID.getName(),
                Columns.NAME.getName(),
                Columns.BIO_CONTENT.getName(),
                Columns.BIO_SUMMARY.getName(),
                Columns.ALBUM_COUNT.getName(),
                Columns.FLAGS.getName(),
                Columns.PHOTO_URL.getName(),
                Columns.THUMBNAIL_URL.getName(),
                Columns.FAVORITED_AT.getName(),
                Columns.IMPORTED_AT.getName(),
                Columns.PURCHASED_AT.getName()
        };

        private Artist() { }

        // Database table creation/updating methods
        public static void createTable(SQLiteDatabase db) {
            final StringBuilder sql = new StringBuilder();
            sql.append("CREATE TABLE ");
            sql.append(TABLE_NAME);
            sql.append(" (");
            sql.append(Columns.ID.getName() + " " + Columns.ID.getType() + ", ");
            sql.append(Columns.NAME.getName() + " " + Columns.NAME.getType() + ", ");
            sql.append(Columns.BIO_CONTENT.getName() + " " + Columns.BIO_CONTENT.getType() + ", ");
            sql.append(Columns.BIO_SUMMARY.getName() + " " + Columns.BIO_SUMMARY.getType() + ", ");
            sql.append(Columns.ALBUM_COUNT.getName() + " " + Columns.ALBUM_COUNT.getType() + ", ");
            sql.append(Columns.FLAGS.getName() + " " + Columns.FLAGS.getType() + ", ");
            sql.append(Columns.PHOTO_URL.getName() + " " + Columns.PHOTO_URL.getType() + ", ");
            sql.append(Columns.THUMBNAIL_URL.getName() + " " + Columns.THUMBNAIL_URL.getType() + ", ");
            sql.append(Columns.FAVORITED_AT.getName() + " " + Columns.FAVORITED_AT.getType() + ", ");
            sql.append(Columns.IMPORTED_AT.getName() + " " + Columns.IMPORTED_AT.getType() + ", ");
            sql.append(Columns.PURCHASED_AT.getName() + " " + Columns.PURCHASED_AT.getType() + ", ");
            sql.append("PRIMARY KEY (" + Columns.ID.getName() + ") ON CONFLICT IGNORE" + ");");

            db.execSQL(sql.toString());
            // Creates artist_name, an index on name; the name columns of owner and playlist get
            // similar indexes.
            db.execSQL("CREATE INDEX " + TABLE_NAME + "_name on " + TABLE_NAME + "(" + Columns.NAME.getName() + ");");
        }

        public static void upgradeTable(SQLiteDatabase db, int dbVersionIn, int dbVersionOut) {
            int currentVersion;
            if (dbVersionIn < 100) {
                Log.i(LOG_TAG, "Upgrading from version " + dbVersionIn + " to " + dbVersionOut + ", data will be lost!");
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                createTable(db);

                currentVersion = dbVersionOut;
            } else {
                currentVersion = dbVersionIn < dbVersionOut ? dbVersionOut : dbVersionIn;
            }

            if (currentVersion != dbVersionOut) {
                throw new IllegalStateException("Error upgrading the database to version " + dbVersionOut);
            }
        }

        static String getBulkInsertString() {
            final StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO " + TABLE_NAME + " ( ");

            sql.append(Columns.ID.getName() + ", ");
            sql.append(Columns.NAME.getName() + ", ");
            sql.append(Columns.BIO_CONTENT.getName() + ", ");
            sql.append(Columns.BIO_SUMMARY.getName() + ", ");
            sql.append(Columns.ALBUM_COUNT.getName() + ", ");
            sql.append(Columns.FLAGS.getName() + ", ");
            sql.append(Columns.PHOTO_URL.getName() + ", ");
            sql.append(Columns.THUMBNAIL_URL.getName() + ", ");
            sql.append(Columns.FAVORITED_AT.getName() + ", ");
            sql.append(Columns.IMPORTED_AT.getName() + ", ");
            sql.append(Columns.PURCHASED_AT.getName() + " ");

            sql.append(") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

            return sql.toString();
        }

        /**
         * _id and the album count, flags and timestamps must be present as numbers, or unboxing
         * throws NullPointerException. The name, biography and URL strings fall back to "" when
         * absent.
         */
        static void bindValuesInBulkInsert(SQLiteStatement statement, ContentValues values) {
            int index = 1;
            statement.bindLong(index++, values.getAsLong(Columns.ID.getName()));
            String name = values.getAsString(Columns.NAME.getName());
            statement.bindString(index++, name == null ? "" : name);
            String bioContent = values.getAsString(Columns.BIO_CONTENT.getName());
            statement.bindString(index++, bioContent == null ? "" : bioContent);
            String bioSummary = values.getAsString(Columns.BIO_SUMMARY.getName());
            statement.bindString(index++, bioSummary == null ? "" : bioSummary);
            statement.bindLong(index++, values.getAsLong(Columns.ALBUM_COUNT.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.FLAGS.getName()));
            String photoUrl = values.getAsString(Columns.PHOTO_URL.getName());
            statement.bindString(index++, photoUrl == null ? "" : photoUrl);
            String thumbnailUrl = values.getAsString(Columns.THUMBNAIL_URL.getName());
            statement.bindString(index++, thumbnailUrl == null ? "" : thumbnailUrl);
            statement.bindLong(index++, values.getAsLong(Columns.FAVORITED_AT.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.IMPORTED_AT.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.PURCHASED_AT.getName()));

        }
    }

    /**
     * Track table keyed by integer _id. ALBUM_ID is text, matching Album's text key, while
     * ARTIST_ID is an integer like Artist's key.
     */
    public static final class Track extends QobuzContent {
        public static final String TABLE_NAME = "track";
        private static final String LOG_TAG = Track.class.getSimpleName();
        public static final String TYPE_DIR_TYPE = "vnd.android.cursor.dir/qobuz-track";
        public static final String TYPE_ELEM_TYPE = "vnd.android.cursor.item/qobuz-track";

        public static final Uri CONTENT_URI = Uri.parse(QobuzContent.CONTENT_URI + "/" + TABLE_NAME);

        public static enum Columns implements ColumnMetadata {
            ID("_id", "integer"),
            TITLE("title", "text"),
            TRACK_NUMBER("trackNumber", "integer"),
            MEDIA_NUMBER("mediaNumber", "integer"),
            DURATION("duration", "integer"),
            IS_STREAMABLE("isStreamable", "integer"),
            IS_PURCHASABLE("isPurchasable", "integer"),
            IS_SAMPLEABLE("isSampleable", "integer"),
            PERFORMERS("performers", "text"),
            VERSION("version", "text"),
            COPYRIGHT("copyright", "text"),
            WORK("work", "text"),
            ARTIST_ID("artistId", "integer"),
            /**
             * Declared "text" so it stores the same kind of value as Album's _id; the binder below
             * binds it with bindString.
             */
            ALBUM_ID("albumId", "text"),
            FLAGS("flags", "integer"),
            MASTER_GENRE_ID("masterGenreId", "integer"),
            FAVORITED_AT("favorited_at", "integer"),
            IMPORTED_AT("imported_at", "integer"),
            PURCHASED_AT("purchased_at", "integer"),
            SAMPLE_OVERRIDE("sample_override", "integer");

            private final String mName;
            private final String mType;

            private Columns(String name, String type) {
                mName = name;
                mType = type;
            }
            public int getIndex() { return ordinal(); }
            public String getName() { return mName; }
            public String getType() { return mType; }
        }

        public static final String[] PROJECTION = new String[] {
                Columns.ID.getName(),
                Columns.TITLE.getName(),
                Columns.TRACK_NUMBER.getName(),
                Columns.MEDIA_NUMBER.getName(),
                Columns.DURATION.getName(),
                Columns.IS_STREAMABLE.getName(),
                Columns.IS_PURCHASABLE.getName(),
                Columns.IS_SAMPLEABLE.getName(),
                Columns.PERFORMERS.getName(),
                Columns.VERSION.getName(),
                Columns.COPYRIGHT.getName(),
                Columns.WORK.getName(),
                Columns.ARTIST_ID.getName(),
                Columns.ALBUM_ID.getName(),
                Columns.FLAGS.getName(),
                Columns.MASTER_GENRE_ID.getName(),
                Columns.FAVORITED_AT.getName(),
                Columns.IMPORTED_AT.getName(),
                Columns.PURCHASED_AT.getName(),
                Columns.SAMPLE_OVERRIDE.getName()
        };

        private Track() { }

        // Database table creation/updating methods
        public static void createTable(SQLiteDatabase db) {
            final StringBuilder sql = new StringBuilder();
            sql.append("CREATE TABLE ");
            sql.append(TABLE_NAME);
            sql.append(" (");
            sql.append(Columns.ID.getName() + " " + Columns.ID.getType() + ", ");
            sql.append(Columns.TITLE.getName() + " " + Columns.TITLE.getType() + ", ");
            sql.append(Columns.TRACK_NUMBER.getName() + " " + Columns.TRACK_NUMBER.getType() + ", ");
            sql.append(Columns.MEDIA_NUMBER.getName() + " " + Columns.MEDIA_NUMBER.getType() + ", ");
            sql.append(Columns.DURATION.getName() + " " + Columns.DURATION.getType() + ", ");
            sql.append(Columns.IS_STREAMABLE.getName() + " " + Columns.IS_STREAMABLE.getType() + ", ");
            sql.append(Columns.IS_PURCHASABLE.getName() + " " + Columns.IS_PURCHASABLE.getType() + ", ");
            sql.append(Columns.IS_SAMPLEABLE.getName() + " " + Columns.IS_SAMPLEABLE.getType() + ", ");
            sql.append(Columns.PERFORMERS.getName() + " " + Columns.PERFORMERS.getType() + ", ");
            sql.append(Columns.VERSION.getName() + " " + Columns.VERSION.getType() + ", ");
            sql.append(Columns.COPYRIGHT.getName() + " " + Columns.COPYRIGHT.getType() + ", ");
            sql.append(Columns.WORK.getName() + " " + Columns.WORK.getType() + ", ");
            sql.append(Columns.ARTIST_ID.getName() + " " + Columns.ARTIST_ID.getType() + ", ");
            sql.append(Columns.ALBUM_ID.getName() + " " + Columns.ALBUM_ID.getType() + ", ");
            sql.append(Columns.FLAGS.getName() + " " + Columns.FLAGS.getType() + ", ");
            sql.append(Columns.MASTER_GENRE_ID.getName() + " " + Columns.MASTER_GENRE_ID.getType() + ", ");
            sql.append(Columns.FAVORITED_AT.getName() + " " + Columns.FAVORITED_AT.getType() + ", ");
            sql.append(Columns.IMPORTED_AT.getName() + " " + Columns.IMPORTED_AT.getType() + ", ");
            sql.append(Columns.PURCHASED_AT.getName() + " " + Columns.PURCHASED_AT.getType() + ", ");
            sql.append(Columns.SAMPLE_OVERRIDE.getName() + " " + Columns.SAMPLE_OVERRIDE.getType() + ", ");
            sql.append("PRIMARY KEY (" + Columns.ID.getName() + ") ON CONFLICT IGNORE" + ");");

            // Unlike Album or Artist, no secondary index is created, so queries by albumId or
            // artistId scan the table.
            db.execSQL(sql.toString());
        }

        public static void upgradeTable(SQLiteDatabase db, int dbVersionIn, int dbVersionOut) {
            int currentVersion;
            if (dbVersionIn < 100) {
                Log.i(LOG_TAG, "Upgrading from version " + dbVersionIn + " to " + dbVersionOut + ", data will be lost!");
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                createTable(db);

                currentVersion = dbVersionOut;
            } else {
                currentVersion = dbVersionIn < dbVersionOut ? dbVersionOut : dbVersionIn;
            }

            if (currentVersion != dbVersionOut) {
                throw new IllegalStateException("Error upgrading the database to version " + dbVersionOut);
            }
        }

        static String getBulkInsertString() {
            final StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO " + TABLE_NAME + " ( ");

            sql.append(Columns.ID.getName() + ", ");
            sql.append(Columns.TITLE.getName() + ", ");
            sql.append(Columns.TRACK_NUMBER.getName() + ", ");
            sql.append(Columns.MEDIA_NUMBER.getName() + ", ");
            sql.append(Columns.DURATION.getName() + ", ");
            sql.append(Columns.IS_STREAMABLE.getName() + ", ");
            sql.append(Columns.IS_PURCHASABLE.getName() + ", ");
            sql.append(Columns.IS_SAMPLEABLE.getName() + ", ");
            sql.append(Columns.PERFORMERS.getName() + ", ");
            sql.append(Columns.VERSION.getName() + ", ");
            sql.append(Columns.COPYRIGHT.getName() + ", ");
            sql.append(Columns.WORK.getName() + ", ");
            sql.append(Columns.ARTIST_ID.getName() + ", ");
            sql.append(Columns.ALBUM_ID.getName() + ", ");
            sql.append(Columns.FLAGS.getName() + ", ");
            sql.append(Columns.MASTER_GENRE_ID.getName() + ", ");
            sql.append(Columns.FAVORITED_AT.getName() + ", ");
            sql.append(Columns.IMPORTED_AT.getName() + ", ");
            sql.append(Columns.PURCHASED_AT.getName() + ", ");
            sql.append(Columns.SAMPLE_OVERRIDE.getName() + " ");

            // Twenty placeholders, matching the twenty names listed and the twenty bind calls that
            // follow.
            sql.append(") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

            return sql.toString();
        }

        /**
         * The binding order is id, title, six integers, four strings, artistId, albumId, then six
         * integers. Every integer key must be present, while absent text, albumId included, is
         * stored as "".
         */
        static void bindValuesInBulkInsert(SQLiteStatement statement, ContentValues values) {
            int index = 1;
            statement.bindLong(index++, values.getAsLong(Columns.ID.getName()));
            String title = values.getAsString(Columns.TITLE.getName());
            statement.bindString(index++, title == null ? "" : title);
            statement.bindLong(index++, values.getAsLong(Columns.TRACK_NUMBER.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.MEDIA_NUMBER.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.DURATION.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.IS_STREAMABLE.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.IS_PURCHASABLE.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.IS_SAMPLEABLE.getName()));
            String performers = values.getAsString(Columns.PERFORMERS.getName());
            statement.bindString(index++, performers == null ? "" : performers);
            String version = values.getAsString(Columns.VERSION.getName());
            statement.bindString(index++, version == null ? "" : version);
            String copyright = values.getAsString(Columns.COPYRIGHT.getName());
            statement.bindString(index++, copyright == null ? "" : copyright);
            String work = values.getAsString(Columns.WORK.getName());
            statement.bindString(index++, work == null ? "" : work);
            statement.bindLong(index++, values.getAsLong(Columns.ARTIST_ID.getName()));
            // Bound as a string in position 14, between artistId and flags, exactly where the
            // template lists albumId.
            String albumId = values.getAsString(Columns.ALBUM_ID.getName());
            statement.bindString(index++, albumId == null ? "" : albumId);
            statement.bindLong(index++, values.getAsLong(Columns.FLAGS.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.MASTER_GENRE_ID.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.FAVORITED_AT.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.IMPORTED_AT.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.PURCHASED_AT.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.SAMPLE_OVERRIDE.getName()));

        }
    }

    /**
     * Genre table with a filter flag, flags, name and position. Its upgrade rule differs from
     * every other table here.
     */
    public static final class Genre extends QobuzContent {
        public static final String TABLE_NAME = "genre";
        private static final String LOG_TAG = Genre.class.getSimpleName();
        public static final String TYPE_DIR_TYPE = "vnd.android.cursor.dir/qobuz-genre";
        public static final String TYPE_ELEM_TYPE = "vnd.android.cursor.item/qobuz-genre";

        public static final Uri CONTENT_URI = Uri.parse(QobuzContent.CONTENT_URI + "/" + TABLE_NAME);

        public static enum Columns implements ColumnMetadata {
            ID("_id", "integer"),
            FILTERED("filtered", "integer"),
            FLAGS("flags", "integer"),
            NAME("name", "text"),
            POSITION("position", "integer");

            private final String mName;
            private final String mType;

            private Columns(String name, String type) {
                mName = name;
                mType = type;
            }
            public int getIndex() { return ordinal(); }
            public String getName() { return mName; }
            public String getType() { return mType; }
        }

        public static final String[] PROJECTION = new String[] {
                Columns.ID.getName(),
                Columns.FILTERED.getName(),
                Columns.FLAGS.getName(),
                Columns.NAME.getName(),
                Columns.POSITION.getName()
        };

        private Genre() { }

        // Database table creation/updating methods
        public static void createTable(SQLiteDatabase db) {
            final StringBuilder sql = new StringBuilder();
            sql.append("CREATE TABLE ");
            sql.append(TABLE_NAME);
            sql.append(" (");
            sql.append(Columns.ID.getName() + " " + Columns.ID.getType() + ", ");
            sql.append(Columns.FILTERED.getName() + " " + Columns.FILTERED.getType() + ", ");
            sql.append(Columns.FLAGS.getName() + " " + Columns.FLAGS.getType() + ", ");
            sql.append(Columns.NAME.getName() + " " + Columns.NAME.getType() + ", ");
            // Gives position a column default of -1. It only applies to inserts that leave
            // position out, and the template below never does, so bulk-inserted rows always carry
            // the bound value.
            sql.append(Columns.POSITION.getName() + " " + Columns.POSITION.getType() + " DEFAULT -1, ");
            sql.append("PRIMARY KEY (" + Columns.ID.getName() + ") ON CONFLICT IGNORE" + ");");

            db.execSQL(sql.toString());
        }

        /**
         * Rebuilds below version 102, not 100, so a genre table from version 100 or 101 is dropped
         * and recreated. From 102 on, the stored version is kept as is, so the call passes only
         * when dbVersionIn already equals dbVersionOut. For example, in=101 and out=102 rebuilds,
         * in=102 and out=102 passes, and in=102 and out=103 throws.
         */
        public static void upgradeTable(SQLiteDatabase db, int dbVersionIn, int dbVersionOut) {
            int currentVersion;
            if (dbVersionIn < 102) {
                Log.i(LOG_TAG, "Upgrading from version " + dbVersionIn + " to " + dbVersionOut + ", data will be lost!");
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                createTable(db);

                currentVersion = dbVersionOut;
            } else {
                // No maximum is taken here, unlike the other tables, so any difference between
                // dbVersionIn and dbVersionOut at 102 or later reaches the throw below.
                currentVersion = dbVersionIn;
            }

            if (currentVersion != dbVersionOut) {
                throw new IllegalStateException("Error upgrading the database to version " + dbVersionOut);
            }
        }

        static String getBulkInsertString() {
            final StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO " + TABLE_NAME + " ( ");

            sql.append(Columns.ID.getName() + ", ");
            sql.append(Columns.FILTERED.getName() + ", ");
            sql.append(Columns.FLAGS.getName() + ", ");
            sql.append(Columns.NAME.getName() + ", ");
            sql.append(Columns.POSITION.getName() + " ");

            sql.append(") VALUES (?, ?, ?, ?, ?)");

            return sql.toString();
        }

        static void bindValuesInBulkInsert(SQLiteStatement statement, ContentValues values) {
            int index = 1;
            statement.bindLong(index++, values.getAsLong(Columns.ID.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.FILTERED.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.FLAGS.getName()));
            String name = values.getAsString(Columns.NAME.getName());
            statement.bindString(index++, name == null ? "" : name);
            // Position is required like the other integers. The column's DEFAULT -1 is not used on
            // this path, because a missing position fails at unboxing before the insert runs.
            statement.bindLong(index++, values.getAsLong(Columns.POSITION.getName()));

        }
    }

    /**
     * Label table keyed by integer _id, with a name and an integer supplier id.
     */
    public static final class Label extends QobuzContent {
        public static final String TABLE_NAME = "label";
        private static final String LOG_TAG = Label.class.getSimpleName();
        public static final String TYPE_DIR_TYPE = "vnd.android.cursor.dir/qobuz-label";
        public static final String TYPE_ELEM_TYPE = "vnd.android.cursor.item/qobuz-label";

        public static final Uri CONTENT_URI = Uri.parse(QobuzContent.CONTENT_URI + "/" + TABLE_NAME);

        public static enum Columns implements ColumnMetadata {
            ID("_id", "integer"),
            NAME("name", "text"),
            SUPPLIER_ID("supplierId", "integer");

            private final String mName;
            private final String mType;

            private Columns(String name, String type) {
                mName = name;
                mType = type;
            }
            public int getIndex() { return ordinal(); }
            public String getName() { return mName; }
            public String getType() { return mType; }
        }

        public static final String[] PROJECTION = new String[] {
                Columns.ID.getName(),
                Columns.NAME.getName(),
                Columns.SUPPLIER_ID.getName()
        };

        private Label() { }

        // Database table creation/updating methods
        public static void createTable(SQLiteDatabase db) {
            final StringBuilder sql = new StringBuilder();
            sql.append("CREATE TABLE ");
            sql.append(TABLE_NAME);
            sql.append(" (");
            sql.append(Columns.ID.getName() + " " + Columns.ID.getType() + ", ");
            sql.append(Columns.NAME.getName() + " " + Columns.NAME.getType() + ", ");
            sql.append(Columns.SUPPLIER_ID.getName() + " " + Columns.SUPPLIER_ID.getType() + ", ");
            sql.append("PRIMARY KEY (" + Columns.ID.getName() + ") ON CONFLICT IGNORE" + ");");

            // No secondary index is created, so queries by name or supplierId scan the table.
            db.execSQL(sql.toString());
        }

        public static void upgradeTable(SQLiteDatabase db, int dbVersionIn, int dbVersionOut) {
            int currentVersion;
            if (dbVersionIn < 100) {
                Log.i(LOG_TAG, "Upgrading from version " + dbVersionIn + " to " + dbVersionOut + ", data will be lost!");
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                createTable(db);

                currentVersion = dbVersionOut;
            } else {
                currentVersion = dbVersionIn < dbVersionOut ? dbVersionOut : dbVersionIn;
            }

            if (currentVersion != dbVersionOut) {
                throw new IllegalStateException("Error upgrading the database to version " + dbVersionOut);
            }
        }

        static String getBulkInsertString() {
            final StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO " + TABLE_NAME + " ( ");

            sql.append(Columns.ID.getName() + ", ");
            sql.append(Columns.NAME.getName() + ", ");
            sql.append(Columns.SUPPLIER_ID.getName() + " ");

            sql.append(") VALUES (?, ?, ?)");

            return sql.toString();
        }

        /**
         * _id and supplierId must be present as numbers. A missing name is stored as "".
         */
        static void bindValuesInBulkInsert(SQLiteStatement statement, ContentValues values) {
            int index = 1;
            statement.bindLong(index++, values.getAsLong(Columns.ID.getName()));
            String name = values.getAsString(Columns.NAME.getName());
            statement.bindString(index++, name == null ? "" : name);
            statement.bindLong(index++, values.getAsLong(Columns.SUPPLIER_ID.getName()));

        }
    }

    /**
     * Log of streaming events, each with a text payload, an integer event type and an integer
     * date, keyed by integer _id.
     */
    public static final class ReportStreaming extends QobuzContent {
        public static final String TABLE_NAME = "reportStreaming";
        private static final String LOG_TAG = ReportStreaming.class.getSimpleName();
        public static final String TYPE_DIR_TYPE = "vnd.android.cursor.dir/qobuz-reportstreaming";
        public static final String TYPE_ELEM_TYPE = "vnd.android.cursor.item/qobuz-reportstreaming";

        public static final Uri CONTENT_URI = Uri.parse(QobuzContent.CONTENT_URI + "/" + TABLE_NAME);

        public static enum Columns implements ColumnMetadata {
            ID("_id", "integer"),
            TRACK_EVENT("trackEvent", "text"),
            TRACK_EVENT_TYPE("trackEventType", "integer"),
            DATE("date", "integer");

            private final String mName;
            private final String mType;

            private Columns(String name, String type) {
                mName = name;
                mType = type;
            }
            public int getIndex() { return ordinal(); }
            public String getName() { return mName; }
            public String getType() { return mType; }
        }

        public static final String[] PROJECTION = new String[] {
                Columns.ID.getName(),
                Columns.TRACK_EVENT.getName(),
                Columns.TRACK_EVENT_TYPE.getName(),
                Columns.DATE.getName()
        };

        private ReportStreaming() { }

        // Database table creation/updating methods
        public static void createTable(SQLiteDatabase db) {
            final StringBuilder sql = new StringBuilder();
            sql.append("CREATE TABLE ");
            sql.append(TABLE_NAME);
            sql.append(" (");
            sql.append(Columns.ID.getName() + " " + Columns.ID.getType() + ", ");
            sql.append(Columns.TRACK_EVENT.getName() + " " + Columns.TRACK_EVENT.getType() + ", ");
            sql.append(Columns.TRACK_EVENT_TYPE.getName() + " " + Columns.TRACK_EVENT_TYPE.getType() + ", ");
            sql.append(Columns.DATE.getName() + " " + Columns.DATE.getType() + ", ");
            // As in the other tables, a duplicate _id is ignored, so sending the same event row
            // twice keeps only the first copy.
            sql.append("PRIMARY KEY (" + Columns.ID.getName() + ") ON CONFLICT IGNORE" + ");");

            db.execSQL(sql.toString());
        }

        public static void upgradeTable(SQLiteDatabase db, int dbVersionIn, int dbVersionOut) {
            int currentVersion;
            if (dbVersionIn < 100) {
                Log.i(LOG_TAG, "Upgrading from version " + dbVersionIn + " to " + dbVersionOut + ", data will be lost!");
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                createTable(db);

                currentVersion = dbVersionOut;
            } else {
                currentVersion = dbVersionIn < dbVersionOut ? dbVersionOut : dbVersionIn;
            }

            if (currentVersion != dbVersionOut) {
                throw new IllegalStateException("Error upgrading the database to version " + dbVersionOut);
            }
        }

        static String getBulkInsertString() {
            final StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO " + TABLE_NAME + " ( ");

            sql.append(Columns.ID.getName() + ", ");
            sql.append(Columns.TRACK_EVENT.getName() + ", ");
            sql.append(Columns.TRACK_EVENT_TYPE.getName() + ", ");
            sql.append(Columns.DATE.getName() + " ");

            sql.append(") VALUES (?, ?, ?, ?)");

            return sql.toString();
        }

        /**
         * _id, the event type and the date must be present, or unboxing throws
         * NullPointerException. A missing event text becomes "".
         */
        static void bindValuesInBulkInsert(SQLiteStatement statement, ContentValues values) {
            int index = 1;
            statement.bindLong(index++, values.getAsLong(Columns.ID.getName()));
            String trackEvent = values.getAsString(Columns.TRACK_EVENT.getName());
            statement.bindString(index++, trackEvent == null ? "" : trackEvent);
            statement.bindLong(index++, values.getAsLong(Columns.TRACK_EVENT_TYPE.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.DATE.getName()));

        }
    }

    /**
     * Playlist table keyed by integer _id, holding name, description, ordering, timing, visibility
     * flags, the owner id and two track counts.
     */
    public static final class Playlist extends QobuzContent {
        public static final String TABLE_NAME = "playlist";
        private static final String LOG_TAG = Playlist.class.getSimpleName();
        public static final String TYPE_DIR_TYPE = "vnd.android.cursor.dir/qobuz-playlist";
        public static final String TYPE_ELEM_TYPE = "vnd.android.cursor.item/qobuz-playlist";

        public static final Uri CONTENT_URI = Uri.parse(QobuzContent.CONTENT_URI + "/" + TABLE_NAME);

        public static enum Columns implements ColumnMetadata {
            ID("_id", "integer"),
            NAME("name", "text"),
            DESCRIPTION("description", "text"),
            POSITION("position", "integer"),
            DURATION("duration", "integer"),
            CREATION_DATE("creationDate", "integer"),
            UPDATE_DATE("updateDate", "integer"),
            IS_PUBLIC("isPublic", "integer"),
            IS_COLLABORATIVE("isCollaborative", "integer"),
            OWNER_ID("ownerId", "integer"),
            FLAGS("flags", "integer"),
            REFRESH_DATE("refreshDate", "integer"),
            TRACK_COUNT("trackCount", "integer"),
            IMPORTED_TRACK_COUNT("importedTrackCount", "integer");

            private final String mName;
            private final String mType;

            private Columns(String name, String type) {
                mName = name;
                mType = type;
            }
            public int getIndex() { return ordinal(); }
            public String getName() { return mName; }
            public String getType() { return mType; }
        }

        public static final String[] PROJECTION = new String[] {
                Columns.ID.getName(),
                Columns.NAME.getName(),
                Columns.DESCRIPTION.getName(),
                Columns.POSITION.getName(),
                Columns.DURATION.getName(),
                Columns.CREATION_DATE.getName(),
                Columns.UPDATE_DATE.getName(),
                Columns.IS_PUBLIC.getName(),
                Columns.IS_COLLABORATIVE.getName(),
                Columns.OWNER_ID.getName(),
                Columns.FLAGS.getName(),
                Columns.REFRESH_DATE.getName(),
                Columns.TRACK_COUNT.getName(),
                Columns.IMPORTED_TRACK_COUNT.getName()
        };

        private Playlist() { }

        // Database table creation/updating methods
        public static void createTable(SQLiteDatabase db) {
            final StringBuilder sql = new StringBuilder();
            sql.append("CREATE TABLE ");
            sql.append(TABLE_NAME);
            sql.append(" (");
            sql.append(Columns.ID.getName() + " " + Columns.ID.getType() + ", ");
            sql.append(Columns.NAME.getName() + " " + Columns.NAME.getType() + ", ");
            sql.append(Columns.DESCRIPTION.getName() + " " + Columns.DESCRIPTION.getType() + ", ");
            sql.append(Columns.POSITION.getName() + " " + Columns.POSITION.getType() + ", ");
            sql.append(Columns.DURATION.getName() + " " + Columns.DURATION.getType() + ", ");
            sql.append(Columns.CREATION_DATE.getName() + " " + Columns.CREATION_DATE.getType() + ", ");
            sql.append(Columns.UPDATE_DATE.getName() + " " + Columns.UPDATE_DATE.getType() + ", ");
            sql.append(Columns.IS_PUBLIC.getName() + " " + Columns.IS_PUBLIC.getType() + ", ");
            sql.append(Columns.IS_COLLABORATIVE.getName() + " " + Columns.IS_COLLABORATIVE.getType() + ", ");
            sql.append(Columns.OWNER_ID.getName() + " " + Columns.OWNER_ID.getType() + ", ");
            sql.append(Columns.FLAGS.getName() + " " + Columns.FLAGS.getType() + ", ");
            sql.append(Columns.REFRESH_DATE.getName() + " " + Columns.REFRESH_DATE.getType() + ", ");
            sql.append(Columns.TRACK_COUNT.getName() + " " + Columns.TRACK_COUNT.getType() + ", ");
            sql.append(Columns.IMPORTED_TRACK_COUNT.getName() + " " + Columns.IMPORTED_TRACK_COUNT.getType() + ", ");
            sql.append("PRIMARY KEY (" + Columns.ID.getName() + ") ON CONFLICT IGNORE" + ");");

            db.execSQL(sql.toString());
            // Creates playlist_name, an index on name.
            db.execSQL("CREATE INDEX " + TABLE_NAME + "_name on " + TABLE_NAME + "(" + Columns.NAME.getName() + ");");
        }

        public static void upgradeTable(SQLiteDatabase db, int dbVersionIn, int dbVersionOut) {
            int currentVersion;
            if (dbVersionIn < 100) {
                Log.i(LOG_TAG, "Upgrading from version " + dbVersionIn + " to " + dbVersionOut + ", data will be lost!");
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                createTable(db);

                currentVersion = dbVersionOut;
            } else {
                currentVersion = dbVersionIn < dbVersionOut ? dbVersionOut : dbVersionIn;
            }

            if (currentVersion != dbVersionOut) {
                throw new IllegalStateException("Error upgrading the database to version " + dbVersionOut);
            }
        }

        static String getBulkInsertString() {
            final StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO " + TABLE_NAME + " ( ");

            sql.append(Columns.ID.getName() + ", ");
            sql.append(Columns.NAME.getName() + ", ");
            sql.append(Columns.DESCRIPTION.getName() + ", ");
            sql.append(Columns.POSITION.getName() + ", ");
            sql.append(Columns.DURATION.getName() + ", ");
            sql.append(Columns.CREATION_DATE.getName() + ", ");
            sql.append(Columns.UPDATE_DATE.getName() + ", ");
            sql.append(Columns.IS_PUBLIC.getName() + ", ");
            sql.append(Columns.IS_COLLABORATIVE.getName() + ", ");
            sql.append(Columns.OWNER_ID.getName() + ", ");
            sql.append(Columns.FLAGS.getName() + ", ");
            sql.append(Columns.REFRESH_DATE.getName() + ", ");
            sql.append(Columns.TRACK_COUNT.getName() + ", ");
            sql.append(Columns.IMPORTED_TRACK_COUNT.getName() + " ");

            // Fourteen placeholders, one for each column, _id included.
            sql.append(") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

            return sql.toString();
        }

        /**
         * Apart from name and description, which fall back to "", all twelve integer columns must
         * be present in values, or unboxing throws NullPointerException.
         */
        static void bindValuesInBulkInsert(SQLiteStatement statement, ContentValues values) {
            int index = 1;
            statement.bindLong(index++, values.getAsLong(Columns.ID.getName()));
            String name = values.getAsString(Columns.NAME.getName());
            statement.bindString(index++, name == null ? "" : name);
            String description = values.getAsString(Columns.DESCRIPTION.getName());
            statement.bindString(index++, description == null ? "" : description);
            statement.bindLong(index++, values.getAsLong(Columns.POSITION.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.DURATION.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.CREATION_DATE.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.UPDATE_DATE.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.IS_PUBLIC.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.IS_COLLABORATIVE.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.OWNER_ID.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.FLAGS.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.REFRESH_DATE.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.TRACK_COUNT.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.IMPORTED_TRACK_COUNT.getName()));

        }
    }

    /**
     * Table of playlist entries: each row links a track id to a playlist id, with its position,
     * creation date and flags, under its own integer _id.
     */
    public static final class PlaylistTrack extends QobuzContent {
        public static final String TABLE_NAME = "playlistTrack";
        private static final String LOG_TAG = PlaylistTrack.class.getSimpleName();
        public static final String TYPE_DIR_TYPE = "vnd.android.cursor.dir/qobuz-playlisttrack";
        public static final String TYPE_ELEM_TYPE = "vnd.android.cursor.item/qobuz-playlisttrack";

        public static final Uri CONTENT_URI = Uri.parse(QobuzContent.CONTENT_URI + "/" + TABLE_NAME);

        public static enum Columns implements ColumnMetadata {
            ID("_id", "integer"),
            POSITION("position", "integer"),
            CREATION_DATE("creationDate", "integer"),
            TRACK_ID("trackId", "integer"),
            PLAYLIST_ID("playlistId", "integer"),
            FLAGS("flags", "integer");

            private final String mName;
            private final String mType;

            private Columns(String name, String type) {
                mName = name;
                mType = type;
            }
            public int getIndex() { return ordinal(); }
            public String getName() { return mName; }
            public String getType() { return mType; }
        }

        public static final String[] PROJECTION = new String[] {
                Columns.ID.getName(),
                Columns.POSITION.getName(),
                Columns.CREATION_DATE.getName(),
                Columns.TRACK_ID.getName(),
                Columns.PLAYLIST_ID.getName(),
                Columns.FLAGS.getName()
        };

        private PlaylistTrack() { }

        // Database table creation/updating methods
        public static void createTable(SQLiteDatabase db) {
            final StringBuilder sql = new StringBuilder();
            sql.append("CREATE TABLE ");
            sql.append(TABLE_NAME);
            sql.append(" (");
            sql.append(Columns.ID.getName() + " " + Columns.ID.getType() + ", ");
            sql.append(Columns.POSITION.getName() + " " + Columns.POSITION.getType() + ", ");
            sql.append(Columns.CREATION_DATE.getName() + " " + Columns.CREATION_DATE.getType() + ", ");
            sql.append(Columns.TRACK_ID.getName() + " " + Columns.TRACK_ID.getType() + ", ");
            sql.append(Columns.PLAYLIST_ID.getName() + " " + Columns.PLAYLIST_ID.getType() + ", ");
            sql.append(Columns.FLAGS.getName() + " " + Columns.FLAGS.getType() + ", ");
            sql.append("PRIMARY KEY (" + Columns.ID.getName() + ") ON CONFLICT IGNORE" + ");");

            // No index is created on playlistId or trackId, so listing a playlist's entries scans
            // the whole table.
            db.execSQL(sql.toString());
        }

        public static void upgradeTable(SQLiteDatabase db, int dbVersionIn, int dbVersionOut) {
            int currentVersion;
            if (dbVersionIn < 100) {
                Log.i(LOG_TAG, "Upgrading from version " + dbVersionIn + " to " + dbVersionOut + ", data will be lost!");
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                createTable(db);

                currentVersion = dbVersionOut;
            } else {
                currentVersion = dbVersionIn < dbVersionOut ? dbVersionOut : dbVersionIn;
            }

            if (currentVersion != dbVersionOut) {
                throw new IllegalStateException("Error upgrading the database to version " + dbVersionOut);
            }
        }

        static String getBulkInsertString() {
            final StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO " + TABLE_NAME + " ( ");

            sql.append(Columns.ID.getName() + ", ");
            sql.append(Columns.POSITION.getName() + ", ");
            sql.append(Columns.CREATION_DATE.getName() + ", ");
            sql.append(Columns.TRACK_ID.getName() + ", ");
            sql.append(Columns.PLAYLIST_ID.getName() + ", ");
            sql.append(Columns.FLAGS.getName() + " ");

            sql.append(") VALUES (?, ?, ?, ?, ?, ?)");

            return sql.toString();
        }

        /**
         * All six columns are integers and all must be present, including _id, since this
         * template, unlike PlayinglistTrack's, lists _id explicitly.
         */
        static void bindValuesInBulkInsert(SQLiteStatement statement, ContentValues values) {
            int index = 1;
            statement.bindLong(index++, values.getAsLong(Columns.ID.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.POSITION.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.CREATION_DATE.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.TRACK_ID.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.PLAYLIST_ID.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.FLAGS.getName()));

        }
    }

    /**
     * Table of queued entries, each pointing at a track and a playlist entry, with context,
     * quality, position and read position. Its insert template is the only one here that leaves
     * out _id.
     */
    public static final class PlayinglistTrack extends QobuzContent {
        public static final String TABLE_NAME = "playinglistTrack";
        private static final String LOG_TAG = PlayinglistTrack.class.getSimpleName();
        public static final String TYPE_DIR_TYPE = "vnd.android.cursor.dir/qobuz-playinglisttrack";
        public static final String TYPE_ELEM_TYPE = "vnd.android.cursor.item/qobuz-playinglisttrack";

        public static final Uri CONTENT_URI = Uri.parse(QobuzContent.CONTENT_URI + "/" + TABLE_NAME);

        /**
         * The enum and PROJECTION both start with ID at index 0, even though the insert template
         * below does not write it.
         */
        public static enum Columns implements ColumnMetadata {
            ID("_id", "integer"),
            ID_TRACK("idTrack", "integer"),
            PLAYLIST_TRACK_ID("playlistTrackId", "integer"),
            FLAGS("flags", "integer"),
            CONTEXT("context", "integer"),
            CONTEXT_ID("contextId", "text"),
            QUALITY("quality", "integer"),
            POSITION("position", "integer"),
            READ_POSITION("readPosition", "integer");

            private final String mName;
            private final String mType;

            private Columns(String name, String type) {
                mName = name;
                mType = type;
            }
            public int getIndex() { return ordinal(); }
            public String getName() { return mName; }
            public String getType() { return mType; }
        }

        public static final String[] PROJECTION = new String[] {
                Columns.ID.getName(),
                Columns.ID_TRACK.getName(),
                Columns.PLAYLIST_TRACK_ID.getName(),
                Columns.FLAGS.getName(),
                Columns.CONTEXT.getName(),
                Columns.CONTEXT_ID.getName(),
                Columns.QUALITY.getName(),
                Columns.POSITION.getName(),
                Columns.READ_POSITION.getName()
        };

        private PlayinglistTrack() { }

        // Database table creation/updating methods
        public static void createTable(SQLiteDatabase db) {
            final StringBuilder sql = new StringBuilder();
            sql.append("CREATE TABLE ");
            sql.append(TABLE_NAME);
            sql.append(" (");
            sql.append(Columns.ID.getName() + " " + Columns.ID.getType() + ", ");
            sql.append(Columns.ID_TRACK.getName() + " " + Columns.ID_TRACK.getType() + ", ");
            sql.append(Columns.PLAYLIST_TRACK_ID.getName() + " " + Columns.PLAYLIST_TRACK_ID.getType() + ", ");
            sql.append(Columns.FLAGS.getName() + " " + Columns.FLAGS.getType() + ", ");
            sql.append(Columns.CONTEXT.getName() + " " + Columns.CONTEXT.getType() + ", ");
            sql.append(Columns.CONTEXT_ID.getName() + " " + Columns.CONTEXT_ID.getType() + ", ");
            sql.append(Columns.QUALITY.getName() + " " + Columns.QUALITY.getType() + ", ");
            sql.append(Columns.POSITION.getName() + " " + Columns.POSITION.getType() + ", ");
            sql.append(Columns.READ_POSITION.getName() + " " + Columns.READ_POSITION.getType() + ", ");
            sql.append("PRIMARY KEY (" + Columns.ID.getName() + ") ON CONFLICT IGNORE" + ");");

            db.execSQL(sql.toString());
            // Creates playinglistTrack_idTrack, an index on idTrack.
            db.execSQL("CREATE INDEX " + TABLE_NAME + "_idTrack on " + TABLE_NAME + "(" + Columns.ID_TRACK.getName() + ");");
            // Creates playinglistTrack_playlistTrackId, a second index so lookups by the linked
            // playlist entry also avoid a scan.
            db.execSQL("CREATE INDEX " + TABLE_NAME + "_playlistTrackId on " + TABLE_NAME + "(" + Columns.PLAYLIST_TRACK_ID.getName() + ");");
        }

        public static void upgradeTable(SQLiteDatabase db, int dbVersionIn, int dbVersionOut) {
            int currentVersion;
            if (dbVersionIn < 100) {
                Log.i(LOG_TAG, "Upgrading from version " + dbVersionIn + " to " + dbVersionOut + ", data will be lost!");
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                createTable(db);

                currentVersion = dbVersionOut;
            } else {
                currentVersion = dbVersionIn < dbVersionOut ? dbVersionOut : dbVersionIn;
            }

            if (currentVersion != dbVersionOut) {
                throw new IllegalStateException("Error upgrading the database to version " + dbVersionOut);
            }
        }

        /**
         * Lists the eight columns after _id and omits _id itself. Because _id is an integer rowid
         * alias, SQLite assigns each inserted row the next rowid, so ON CONFLICT IGNORE never
         * skips rows from this template and any _id inside values is not used.
         */
        static String getBulkInsertString() {
            final StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO " + TABLE_NAME + " ( ");

            sql.append(Columns.ID_TRACK.getName() + ", ");
            sql.append(Columns.PLAYLIST_TRACK_ID.getName() + ", ");
            sql.append(Columns.FLAGS.getName() + ", ");
            sql.append(Columns.CONTEXT.getName() + ", ");
            sql.append(Columns.CONTEXT_ID.getName() + ", ");
            sql.append(Columns.QUALITY.getName() + ", ");
            sql.append(Columns.POSITION.getName() + ", ");
            sql.append(Columns.READ_POSITION.getName() + " ");

            // Eight placeholders, one for each listed column, _id excluded.
            sql.append(") VALUES (?, ?, ?, ?, ?, ?, ?, ?)");

            return sql.toString();
        }

        /**
         * Binds eight values starting at idTrack. Every integer key must be present, or unboxing
         * throws NullPointerException, and a missing contextId becomes "".
         */
        static void bindValuesInBulkInsert(SQLiteStatement statement, ContentValues values) {
            int index = 1;
            // Since _id is skipped, the bind position here equals the column's getIndex(): idTrack
            // is position 1 and index 1. In the other tables the bind position is getIndex() plus
            // one.
            statement.bindLong(index++, values.getAsLong(Columns.ID_TRACK.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.PLAYLIST_TRACK_ID.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.FLAGS.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.CONTEXT.getName()));
            String contextId = values.getAsString(Columns.CONTEXT_ID.getName());
            statement.bindString(index++, contextId == null ? "" : contextId);
            statement.bindLong(index++, values.getAsLong(Columns.QUALITY.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.POSITION.getName()));
            statement.bindLong(index++, values.getAsLong(Columns.READ_POSITION.getName()));

        }
    }
}
