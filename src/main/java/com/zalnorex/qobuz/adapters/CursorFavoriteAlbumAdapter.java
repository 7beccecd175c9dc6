package com.zalnorex.qobuz.adapters;

import android.content.Context;
import android.database.Cursor;

/**
 * Album rows of the favourites list. The parent already shows the favourite mark
 * (imageView_favorite) from each album's favourite flag, and every album of this list carries
 * that flag, so the rows need nothing more.
 */
public class CursorFavoriteAlbumAdapter extends CursorAlbumAdapter {

	public CursorFavoriteAlbumAdapter(Context context, Cursor cursor) {
		super(context, cursor);
	}
}
