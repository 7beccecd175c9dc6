package com.zalnorex.qobuz.adapters;

import android.content.Context;
import android.database.Cursor;

/**
 * Alphabetical variant of CursorFavoriteArtistAdapter: the same rows, with the section index of
 * CursorAlphaArtistAdapter.
 */
public class CursorAlphaFavoriteArtistAdapter extends CursorAlphaArtistAdapter {

	public CursorAlphaFavoriteArtistAdapter(Context context, Cursor cursor) {
		super(context, cursor);
	}
}
