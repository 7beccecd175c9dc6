package com.zalnorex.qobuz.adapters;

import android.content.Context;
import android.database.Cursor;

import com.zalnorex.qobuz.utils.PlayingListContext;

/**
 * Track rows of the favourites list. The parent already shows the favourite mark
 * (imageView_favorite) from each track's favourite flag, which every track of this list carries,
 * and shows the play indicator when the playing list was started from the given context.
 */
public class CursorFavoriteTrackAdapter extends CursorTrackAdapter {

	public CursorFavoriteTrackAdapter(Context context, Cursor cursor, PlayingListContext playingListContext) {
		super(context, cursor, playingListContext);
	}
}
