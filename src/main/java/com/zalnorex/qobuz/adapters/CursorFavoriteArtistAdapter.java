package com.zalnorex.qobuz.adapters;

import android.content.Context;
import android.database.Cursor;

/**
 * Artist rows of the favourites list, also used by the purchased artists list. The parent shows
 * the favourite mark (imageView_favorite) from each artist's favourite flag: every favourite
 * carries it, and purchased artists keep showing their real state, so the mark is not forced.
 */
public class CursorFavoriteArtistAdapter extends CursorArtistAdapter {

	public CursorFavoriteArtistAdapter(Context context, Cursor cursor) {
		super(context, cursor);
	}
}
