package com.zalnorex.qobuz.adapters;

import android.content.Context;
import android.database.Cursor;

/**
 * Alphabetical variant of CursorFavoriteAlbumAdapter: the same rows, with the section index of
 * CursorAlphaAlbumAdapter.
 */
public class CursorAlphaFavoriteAlbumAdapter extends CursorAlphaAlbumAdapter {

	public CursorAlphaFavoriteAlbumAdapter(Context context, Cursor cursor) {
		super(context, cursor);
	}
}
