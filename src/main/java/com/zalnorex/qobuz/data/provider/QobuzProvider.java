package com.zalnorex.qobuz.data.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Content provider over the tables described in QobuzContent. Each table answers on two URIs:
 * the table itself (CONTENT_URI) and one row of it (CONTENT_URI/&lt;_id&gt;). Every change is
 * announced to the observers of the URI it was made on; changes made inside applyBatch are
 * announced once per URI when the batch has been committed.
 */
public class QobuzProvider extends ContentProvider {

	private static final String AUTHORITY = "com.zalnorex.qobuz.provider.QobuzProvider";

	private static final String DATABASE_NAME = "qobuz.db";

	/**
	 * The QobuzContent tables drop and rebuild themselves when upgraded from a version below 100
	 * and keep their rows from 100 on, so the schema starts at 100.
	 */
	private static final int DATABASE_VERSION = 100;

	// Table indexes. A URI match code is the table index times two, plus one for a row URI.
	private static final int URL_CACHE = 0;
	private static final int OWNER = 1;
	private static final int ALBUM = 2;
	private static final int ARTIST = 3;
	private static final int TRACK = 4;
	private static final int GENRE = 5;
	private static final int LABEL = 6;
	private static final int REPORT_STREAMING = 7;
	private static final int PLAYLIST = 8;
	private static final int PLAYLIST_TRACK = 9;
	private static final int PLAYINGLIST_TRACK = 10;

	private static final String[] TABLE_NAMES = new String[] {
			QobuzContent.URLCache.TABLE_NAME,
			QobuzContent.Owner.TABLE_NAME,
			QobuzContent.Album.TABLE_NAME,
			QobuzContent.Artist.TABLE_NAME,
			QobuzContent.Track.TABLE_NAME,
			QobuzContent.Genre.TABLE_NAME,
			QobuzContent.Label.TABLE_NAME,
			QobuzContent.ReportStreaming.TABLE_NAME,
			QobuzContent.Playlist.TABLE_NAME,
			QobuzContent.PlaylistTrack.TABLE_NAME,
			QobuzContent.PlayinglistTrack.TABLE_NAME
	};

	private static final String[] DIR_TYPES = new String[] {
			QobuzContent.URLCache.TYPE_DIR_TYPE,
			QobuzContent.Owner.TYPE_DIR_TYPE,
			QobuzContent.Album.TYPE_DIR_TYPE,
			QobuzContent.Artist.TYPE_DIR_TYPE,
			QobuzContent.Track.TYPE_DIR_TYPE,
			QobuzContent.Genre.TYPE_DIR_TYPE,
			QobuzContent.Label.TYPE_DIR_TYPE,
			QobuzContent.ReportStreaming.TYPE_DIR_TYPE,
			QobuzContent.Playlist.TYPE_DIR_TYPE,
			QobuzContent.PlaylistTrack.TYPE_DIR_TYPE,
			QobuzContent.PlayinglistTrack.TYPE_DIR_TYPE
	};

	private static final String[] ELEM_TYPES = new String[] {
			QobuzContent.URLCache.TYPE_ELEM_TYPE,
			QobuzContent.Owner.TYPE_ELEM_TYPE,
			QobuzContent.Album.TYPE_ELEM_TYPE,
			QobuzContent.Artist.TYPE_ELEM_TYPE,
			QobuzContent.Track.TYPE_ELEM_TYPE,
			QobuzContent.Genre.TYPE_ELEM_TYPE,
			QobuzContent.Label.TYPE_ELEM_TYPE,
			QobuzContent.ReportStreaming.TYPE_ELEM_TYPE,
			QobuzContent.Playlist.TYPE_ELEM_TYPE,
			QobuzContent.PlaylistTrack.TYPE_ELEM_TYPE,
			QobuzContent.PlayinglistTrack.TYPE_ELEM_TYPE
	};

	/**
	 * Every table's primary key column is named "_id" (Columns.ID), integer everywhere except in
	 * the album table where it is text; "*" accepts both.
	 */
	private static final String ID_COLUMN = "_id";

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		for (int table = 0; table < TABLE_NAMES.length; table++) {
			sUriMatcher.addURI(AUTHORITY, TABLE_NAMES[table], table * 2);
			sUriMatcher.addURI(AUTHORITY, TABLE_NAMES[table] + "/*", table * 2 + 1);
		}
	}

	private DatabaseHelper mOpenHelper;

	/**
	 * URIs changed by the batch running on the current thread, announced after its commit. Null
	 * outside applyBatch, where each change is announced at once.
	 */
	private final ThreadLocal<LinkedHashSet<Uri>> mBatchChanges = new ThreadLocal<LinkedHashSet<Uri>>();

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			QobuzContent.URLCache.createTable(db);
			QobuzContent.Owner.createTable(db);
			QobuzContent.Album.createTable(db);
			QobuzContent.Artist.createTable(db);
			QobuzContent.Track.createTable(db);
			QobuzContent.Genre.createTable(db);
			QobuzContent.Label.createTable(db);
			QobuzContent.ReportStreaming.createTable(db);
			QobuzContent.Playlist.createTable(db);
			QobuzContent.PlaylistTrack.createTable(db);
			QobuzContent.PlayinglistTrack.createTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			QobuzContent.URLCache.upgradeTable(db, oldVersion, newVersion);
			QobuzContent.Owner.upgradeTable(db, oldVersion, newVersion);
			QobuzContent.Album.upgradeTable(db, oldVersion, newVersion);
			QobuzContent.Artist.upgradeTable(db, oldVersion, newVersion);
			QobuzContent.Track.upgradeTable(db, oldVersion, newVersion);
			QobuzContent.Genre.upgradeTable(db, oldVersion, newVersion);
			QobuzContent.Label.upgradeTable(db, oldVersion, newVersion);
			QobuzContent.ReportStreaming.upgradeTable(db, oldVersion, newVersion);
			QobuzContent.Playlist.upgradeTable(db, oldVersion, newVersion);
			QobuzContent.PlaylistTrack.upgradeTable(db, oldVersion, newVersion);
			QobuzContent.PlayinglistTrack.upgradeTable(db, oldVersion, newVersion);
		}
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * The writable database behind this provider, for callers in the same process that run raw
	 * SQL. Changes made that way reach no observer: the caller notifies them itself. The database
	 * is this provider's own, whatever context is given.
	 */
	public SQLiteDatabase getDatabase(Context context) {
		return mOpenHelper.getWritableDatabase();
	}

	@Override
	public String getType(Uri uri) {
		int match = match(uri);
		return isRowUri(match) ? ELEM_TYPES[match / 2] : DIR_TYPES[match / 2];
	}

	/**
	 * sortOrder goes into the SQL as given: callers page with "column LIMIT offset,count".
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		int match = match(uri);
		if (isRowUri(match)) {
			selection = rowSelection(selection);
			selectionArgs = rowSelectionArgs(uri, selectionArgs);
		}
		Cursor c = getDatabase(getContext()).query(TABLE_NAMES[match / 2], projection, selection,
				selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * Returns the URI of the new row, or null when the row was not stored (every table ignores a
	 * row whose _id is already there).
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = match(uri);
		long rowId = getDatabase(getContext()).insert(TABLE_NAMES[match / 2], null, values);
		if (rowId == -1) {
			return null;
		}
		notifyChange(uri);
		return ContentUris.withAppendedId(uri, rowId);
	}

	/**
	 * Inserts all rows in one transaction with the table's compiled INSERT statement. Returns the
	 * number of rows stored; rows whose _id already exists are ignored by the table.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int table = match(uri) / 2;
		SQLiteDatabase db = getDatabase(getContext());
		int inserted = 0;
		db.beginTransaction();
		try {
			SQLiteStatement statement = db.compileStatement(getBulkInsertString(table));
			try {
				for (ContentValues row : values) {
					bindValuesInBulkInsert(table, statement, row);
					if (statement.executeInsert() != -1) {
						inserted++;
					}
				}
			} finally {
				statement.close();
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (inserted > 0) {
			notifyChange(uri);
		}
		return inserted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = match(uri);
		if (isRowUri(match)) {
			selection = rowSelection(selection);
			selectionArgs = rowSelectionArgs(uri, selectionArgs);
		}
		int count = getDatabase(getContext()).update(TABLE_NAMES[match / 2], values, selection,
				selectionArgs);
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = match(uri);
		if (isRowUri(match)) {
			selection = rowSelection(selection);
			selectionArgs = rowSelectionArgs(uri, selectionArgs);
		} else if (selection == null) {
			// A null where clause makes SQLite report 0 deleted rows; "1" deletes all and counts
			// them.
			selection = "1";
		}
		int count = getDatabase(getContext()).delete(TABLE_NAMES[match / 2], selection,
				selectionArgs);
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	/**
	 * Applies every operation in one transaction: either all of them are stored or, when one
	 * throws, none. Observers hear of each changed URI once, after the commit.
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		SQLiteDatabase db = getDatabase(getContext());
		LinkedHashSet<Uri> changes = new LinkedHashSet<Uri>();
		ContentProviderResult[] results;
		mBatchChanges.set(changes);
		db.beginTransaction();
		try {
			results = super.applyBatch(operations);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			mBatchChanges.set(null);
		}
		for (Uri uri : changes) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return results;
	}

	private void notifyChange(Uri uri) {
		LinkedHashSet<Uri> batchChanges = mBatchChanges.get();
		if (batchChanges != null) {
			batchChanges.add(uri);
		} else {
			getContext().getContentResolver().notifyChange(uri, null);
		}
	}

	private static int match(Uri uri) {
		int match = sUriMatcher.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return match;
	}

	private static boolean isRowUri(int match) {
		return match % 2 == 1;
	}

	/**
	 * Restricts a selection to the row named by the URI; the id is the first argument.
	 */
	private static String rowSelection(String selection) {
		if (TextUtils.isEmpty(selection)) {
			return ID_COLUMN + " = ?";
		}
		return ID_COLUMN + " = ? AND (" + selection + ")";
	}

	private static String[] rowSelectionArgs(Uri uri, String[] selectionArgs) {
		int count = selectionArgs != null ? selectionArgs.length : 0;
		String[] args = new String[count + 1];
		args[0] = uri.getLastPathSegment();
		if (count > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, count);
		}
		return args;
	}

	private static String getBulkInsertString(int table) {
		switch (table) {
			case URL_CACHE:
				return QobuzContent.URLCache.getBulkInsertString();
			case OWNER:
				return QobuzContent.Owner.getBulkInsertString();
			case ALBUM:
				return QobuzContent.Album.getBulkInsertString();
			case ARTIST:
				return QobuzContent.Artist.getBulkInsertString();
			case TRACK:
				return QobuzContent.Track.getBulkInsertString();
			case GENRE:
				return QobuzContent.Genre.getBulkInsertString();
			case LABEL:
				return QobuzContent.Label.getBulkInsertString();
			case REPORT_STREAMING:
				return QobuzContent.ReportStreaming.getBulkInsertString();
			case PLAYLIST:
				return QobuzContent.Playlist.getBulkInsertString();
			case PLAYLIST_TRACK:
				return QobuzContent.PlaylistTrack.getBulkInsertString();
			case PLAYINGLIST_TRACK:
			default:
				return QobuzContent.PlayinglistTrack.getBulkInsertString();
		}
	}

	private static void bindValuesInBulkInsert(int table, SQLiteStatement statement,
			ContentValues values) {
		switch (table) {
			case URL_CACHE:
				QobuzContent.URLCache.bindValuesInBulkInsert(statement, values);
				break;
			case OWNER:
				QobuzContent.Owner.bindValuesInBulkInsert(statement, values);
				break;
			case ALBUM:
				QobuzContent.Album.bindValuesInBulkInsert(statement, values);
				break;
			case ARTIST:
				QobuzContent.Artist.bindValuesInBulkInsert(statement, values);
				break;
			case TRACK:
				QobuzContent.Track.bindValuesInBulkInsert(statement, values);
				break;
			case GENRE:
				QobuzContent.Genre.bindValuesInBulkInsert(statement, values);
				break;
			case LABEL:
				QobuzContent.Label.bindValuesInBulkInsert(statement, values);
				break;
			case REPORT_STREAMING:
				QobuzContent.ReportStreaming.bindValuesInBulkInsert(statement, values);
				break;
			case PLAYLIST:
				QobuzContent.Playlist.bindValuesInBulkInsert(statement, values);
				break;
			case PLAYLIST_TRACK:
				QobuzContent.PlaylistTrack.bindValuesInBulkInsert(statement, values);
				break;
			case PLAYINGLIST_TRACK:
			default:
				QobuzContent.PlayinglistTrack.bindValuesInBulkInsert(statement, values);
				break;
		}
	}
}
