/*
 * Shows artists in a list whose items are artist ids: each row looks its artist up by id and fills
 * a reused cell through a holder cached on the cell's tag.
 */
package com.zalnorex.qobuz.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnorex.qobuz.data.entities.Artist;
import com.zalnorex.qobuz2.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Collection;

public class ArrayArtistAdapter extends ArrayAdapter<Long> {

	private final Context mContext;

	/**
	 * Hands the cell_artist layout to ArrayAdapter, which writes each id's string into
	 * textView_title before getView overwrites it with the artist name.
	 */
	public ArrayArtistAdapter(Context context) {
		super(context, R.layout.cell_artist, R.id.textView_title);
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		// A holder is built only the first time a cell is inflated; its constructor stores itself
		// on the tag, so recycled cells reuse it.
		ArtistViewHolder holder = (ArtistViewHolder) v.getTag(R.id.tag_holder);

		if (holder == null) {
			holder = new ArtistViewHolder(v);
		}

		Artist artist = Artist.get(mContext, getItem(position));

		holder.title.setText(artist.name);
		holder.subtitle.setVisibility(View.GONE);
		holder.favorite.setVisibility(artist.isFavorite() ? View.VISIBLE : View.GONE);

		ImageLoader.getInstance().displayImage(artist.photoUrl, holder.photo);

		return v;
	}

	@Override
	public long getItemId(int position) {
		// The item itself is the artist id, so it doubles as the row id.
		return getItem(position);
	}

	public synchronized void addAllIds(Collection<? extends Long> collection) {
		for (Long o : collection) {
			add(o);
		}
	}

	protected class ArtistViewHolder {
		ImageView photo;
		TextView title;
		TextView subtitle;
		ImageView favorite;

		@SuppressWarnings("boxing")
		public ArtistViewHolder(View cell) {

			this.photo = (ImageView) cell.findViewById(R.id.imageView_photo);
			this.title = (TextView) cell.findViewById(R.id.textView_title);
			this.subtitle = (TextView) cell.findViewById(R.id.textView_subtitle);
			this.favorite = (ImageView) cell.findViewById(R.id.imageView_favorite);

			View contextButton = cell.findViewById(R.id.button_context);
			contextButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					v.showContextMenu();
				}
			});
			// Keeping the button unfocusable lets the list row itself still receive item clicks.
			contextButton.setFocusable(false);

			cell.setTag(R.id.tag_holder, this);
		}
	}
}
