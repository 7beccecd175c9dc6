/*
 * Reuses the album cell binding and then replaces the subtitle with the release date, formatted
 * day/month/year in the resources' locale.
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

public class CursorDiscographyAlbumAdapter extends CursorAlbumAdapter {

	public CursorDiscographyAlbumAdapter(Context context, Cursor cur) {
		super(context, cur);
	}

	public CursorDiscographyAlbumAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);

		// No null check is needed, because the parent's getView has already attached the holder
		// under tag_holder.
		AlbumViewHolder holder = (AlbumViewHolder) v.getTag(R.id.tag_holder);

		Album album = Album.get((Cursor) getItem(position));
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", mContext.getResources().getConfiguration().locale);
		Date releaseDate = album.getReleaseDate();
		if (releaseDate != null) {
			holder.subtitle.setText(dateFormat.format(releaseDate));
		} else {
			// Cleared so that a recycled cell does not keep the date of another album.
			holder.subtitle.setText(null);
		}

		return v;
	}

}
