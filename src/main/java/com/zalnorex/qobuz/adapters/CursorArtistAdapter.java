/*
 * Binds artist rows from a cursor into cell_artist cells: the name, with any filter text
 * highlighted, a favorite badge, and a photo loaded through Universal Image Loader with an artist
 * placeholder. In dual-pane mode, the row whose artist is open in the detail fragment is shown
 * checked. A view holder stored on each cell under tag_holder saves repeated view lookups when
 * cells are recycled.
 */
package com.zalnorex.qobuz.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnorex.qobuz.MainActivity;
import com.zalnorex.qobuz.data.entities.Artist;
import com.zalnorex.qobuz.fragments.ArtistDetailsFragment;
import com.zalnorex.qobuz.utils.Configuration;
import com.zalnorex.qobuz2.R;
import com.zalnorex.utils.Utils;
import com.zalnorex.widget.checkablelayout.CheckableLinearLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class CursorArtistAdapter extends AbstractCursorAdapter {

	DisplayImageOptions mImageOptions;

	public CursorArtistAdapter(Context context) {
		// The delegated constructor already runs configure, so the image options are built a
		// second time here.
		this(context, null);
		configure();
	}

	public CursorArtistAdapter(Context context, Cursor cur) {
		super(context, R.layout.cell_artist, cur, EMPTY_FROM, EMPTY_TO, 0);
		configure();
	}

	private void configure() {
		DisplayImageOptions defaultImageOption = Configuration.getDefaultImageOptions(mContext);
		// Copies the app's default image options and swaps the stub, empty-URI and failure images
		// for the artist placeholder.
		mImageOptions = new DisplayImageOptions.Builder().cloneFrom(defaultImageOption)
				.showStubImage(R.drawable.photo_artist_empty).showImageForEmptyUri(R.drawable.photo_artist_empty)
				.showImageOnFail(R.drawable.photo_artist_empty).build();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);

		ArtistViewHolder holder = (ArtistViewHolder) v.getTag(R.id.tag_holder);
		// A holder is only built for a cell that has none yet, and its constructor stores itself
		// on the cell, so recycled cells reuse it.
		if (holder == null) {
			holder = new ArtistViewHolder(v);
		}

		Artist item = Artist.get((Cursor) getItem(position), getItemId(position));

		CharSequence s;
		if (!TextUtils.isEmpty(mFilterText)) {
			// Colors in red the part of the name that matches the filter text.
			s = Utils.spanSubString(item.name, mFilterText, Color.RED);
		} else {
			s = item.name;
		}

		holder.title.setText(s);
		holder.subtitle.setVisibility(View.GONE);
		holder.favorite.setVisibility(item.isFavorite() ? View.VISIBLE : View.GONE);
		ImageLoader.getInstance().displayImage(item.photoUrl, holder.photo, mImageOptions);
		((CheckableLinearLayout) v).setChecked(false);
		// The fragment can only be looked up through MainActivity's fragment manager, so other
		// contexts never show a checked row.
		if (Configuration.isDualPane(mContext) && mContext instanceof MainActivity) {
			Fragment fragment = ((MainActivity) mContext).getSupportFragmentManager().findFragmentById(
					R.id.fragment_container_stack);
			if (fragment instanceof ArtistDetailsFragment
					&& ((ArtistDetailsFragment) fragment).getArtist(mContext).getId().equals(item.getId())) {
				((CheckableLinearLayout) v).setChecked(true);
			}
		}

		return v;
	}

	/**
	 * Caches the child views of one artist cell and wires its context button.
	 */
	protected class ArtistViewHolder {
		ImageView photo;
		TextView title;
		TextView subtitle;
		ImageView favorite;

		public ArtistViewHolder(View cell) {
			photo = (ImageView) cell.findViewById(R.id.imageView_photo);
			title = (TextView) cell.findViewById(R.id.textView_title);
			subtitle = (TextView) cell.findViewById(R.id.textView_subtitle);
			favorite = (ImageView) cell.findViewById(R.id.imageView_favorite);
			View buttonContext = cell.findViewById(R.id.button_context);
			buttonContext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the context menu of the clicked button view.
					v.showContextMenu();
				}
			});
			// A focusable child inside a list row stops the row itself from receiving item clicks,
			// so the button is made non-focusable.
			buttonContext.setFocusable(false);
			cell.setTag(R.id.tag_holder, this);
		}
	}

}
