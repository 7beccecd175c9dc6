/*
 * Shows discography albums with the same alphabetical sections as its parent, but puts the release
 * date in the subtitle where the parent shows the artist name.
 */
package com.zalnorex.qobuz.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.zalnorex.qobuz.data.entities.Album;
import com.zalnorex.qobuz2.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CursorAlphaDiscographyAlbumAdapter extends
		CursorAlphaAlbumAdapter {

	public CursorAlphaDiscographyAlbumAdapter(final Context context,
			final Cursor data) {
		super(context, data);
	}

	public CursorAlphaDiscographyAlbumAdapter(final Context context) {
		super(context);
	}

	@Override
	public View getView(final int position, final View convertView,
			final ViewGroup parent) {
		// The parent fills the whole cell first; the subtitle is then overwritten with the release
		// date as dd/MM/yyyy in the configured locale, or cleared when the album has none.
		View v = super.getView(position, convertView, parent);
		AlbumViewHolder holder = (AlbumViewHolder) v.getTag(R.id.tag_holder);
		Album album = Album.get((Cursor) getItem(position));

		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy", mContext
				.getResources().getConfiguration().locale);
		Date date = album.getReleaseDate();
		if (date != null) {
			holder.subtitle.setText(df.format(date));
		} else {
			holder.subtitle.setText(null);
		}

		return v;
	}

}
