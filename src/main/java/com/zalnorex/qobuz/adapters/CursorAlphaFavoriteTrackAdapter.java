package com.zalnorex.qobuz.adapters;

import android.content.Context;
import android.database.Cursor;

import com.zalnorex.qobuz.utils.PlayingListContext;

/**
 * Alphabetical variant of CursorFavoriteTrackAdapter: the same rows, with the section index of
 * CursorAlphaTrackAdapter.
 */
public class CursorAlphaFavoriteTrackAdapter extends CursorAlphaTrackAdapter {

	public CursorAlphaFavoriteTrackAdapter(Context context, Cursor cursor, PlayingListContext playingListContext) {
		super(context, cursor, playingListContext);
	}
}
