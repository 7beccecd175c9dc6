package com.zalnorex.qobuz.data.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Recent searches. Each row holds a query (SearchManager.SUGGEST_COLUMN_QUERY), the text shown
 * for it (SearchManager.SUGGEST_COLUMN_TEXT_1) and the time it was searched ("date", millis).
 * Searching a query again replaces its row, so each query appears once with its latest date.
 * The same rows feed the search dialog's suggestions: they are answered on the
 * search_suggest_query path, filtered by the typed text, newest first.
 */
public class SuggestionsProvider extends ContentProvider {

	private static final String AUTHORITY = "com.zalnorex.qobuz.provider.SuggestionsProvider";

	private static final String DATABASE_NAME = "suggestions.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_NAME = "suggestions";
	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_DATE = "date";

	/**
	 * The recent searches: a search is inserted here, and a delete with a null selection clears
	 * them all. Every change is announced on this URI.
	 */
	public static final Uri SUGGESTIONS_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

	/**
	 * Every recent search, for the history list.
	 */
	public static final Uri SUGGESTIONS_URI_ALL = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/all");

	/**
	 * The recent searches as the search dialog asks for them (search_suggest_query, the typed text
	 * as last path segment or first selection argument).
	 */
	public static final Uri QOBUZ_SUGGESTIONS_URI = Uri.parse("content://" + AUTHORITY + "/"
			+ SearchManager.SUGGEST_URI_PATH_QUERY);

	private static final String TYPE_DIR_TYPE = "vnd.android.cursor.dir/qobuz-suggestion";

	private static final int SUGGESTIONS = 0;
	private static final int SUGGESTIONS_ALL = 1;
	private static final int SEARCH_SUGGEST = 2;

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		sUriMatcher.addURI(AUTHORITY, TABLE_NAME, SUGGESTIONS);
		sUriMatcher.addURI(AUTHORITY, TABLE_NAME + "/all", SUGGESTIONS_ALL);
		sUriMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
		sUriMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
	}

	/**
	 * Columns of the search dialog's suggestion rows.
	 */
	private static final String[] SEARCH_SUGGEST_PROJECTION = new String[] {
			COLUMN_ID,
			SearchManager.SUGGEST_COLUMN_TEXT_1,
			SearchManager.SUGGEST_COLUMN_QUERY
	};

	private SQLiteOpenHelper mOpenHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The query is unique: inserting it again replaces the older row and its date.
			db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
					+ COLUMN_ID + " integer PRIMARY KEY, "
					+ SearchManager.SUGGEST_COLUMN_QUERY + " text UNIQUE ON CONFLICT REPLACE, "
					+ SearchManager.SUGGEST_COLUMN_TEXT_1 + " text, "
					+ COLUMN_DATE + " integer);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return match(uri) == SEARCH_SUGGEST ? SearchManager.SUGGEST_MIME_TYPE : TYPE_DIR_TYPE;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c;
		if (match(uri) == SEARCH_SUGGEST) {
			// The typed text comes as the selection argument when the searchable configuration
			// gives a searchSuggestSelection, otherwise as the last path segment.
			String typed;
			if (selectionArgs != null && selectionArgs.length > 0) {
				typed = selectionArgs[0];
			} else if (uri.getPathSegments().size() > 1) {
				typed = uri.getLastPathSegment();
			} else {
				typed = null;
			}
			String where = null;
			String[] whereArgs = null;
			if (!TextUtils.isEmpty(typed)) {
				where = SearchManager.SUGGEST_COLUMN_TEXT_1 + " LIKE ?";
				whereArgs = new String[] { "%" + typed + "%" };
			}
			c = db.query(TABLE_NAME, SEARCH_SUGGEST_PROJECTION, where, whereArgs, null, null,
					COLUMN_DATE + " DESC", uri.getQueryParameter(SearchManager.SUGGEST_PARAMETER_LIMIT));
		} else {
			c = db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
		}
		c.setNotificationUri(getContext().getContentResolver(), SUGGESTIONS_URI);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		match(uri);
		long rowId = mOpenHelper.getWritableDatabase().insert(TABLE_NAME, null, values);
		if (rowId == -1) {
			return null;
		}
		getContext().getContentResolver().notifyChange(SUGGESTIONS_URI, null);
		return ContentUris.withAppendedId(SUGGESTIONS_URI, rowId);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		match(uri);
		int count = mOpenHelper.getWritableDatabase().update(TABLE_NAME, values, selection, selectionArgs);
		if (count > 0) {
			getContext().getContentResolver().notifyChange(SUGGESTIONS_URI, null);
		}
		return count;
	}

	/**
	 * Every URI of this provider addresses the same rows; a null selection deletes them all.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		match(uri);
		if (selection == null) {
			// "1" makes SQLite count the rows it deletes.
			selection = "1";
		}
		int count = mOpenHelper.getWritableDatabase().delete(TABLE_NAME, selection, selectionArgs);
		if (count > 0) {
			getContext().getContentResolver().notifyChange(SUGGESTIONS_URI, null);
		}
		return count;
	}

	private static int match(Uri uri) {
		int match = sUriMatcher.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return match;
	}
}
