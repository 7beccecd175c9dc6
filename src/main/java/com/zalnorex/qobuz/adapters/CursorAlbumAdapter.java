/*
 * Binds album rows from a cursor into either a list cell or a grid card, switching layouts through
 * changeViewType. newView inflates the layout for the current mode, builds a view holder that
 * stores itself on the view, and tags the view with the mode it was built for. getView discards a
 * recycled view whose tag no longer matches, then fills title, artist, release date, favorite
 * mark, cover, import indicator, disabled overlay and dual-pane checked state through the holder.
 * shouldBeEnabled decides the overlay from connectivity and the album's import state.
 */
package com.zalnorex.qobuz.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnorex.qobuz.MainActivity;
import com.zalnorex.qobuz.data.entities.Album;
import com.zalnorex.qobuz.data.entities.Artist;
import com.zalnorex.qobuz.fragments.AlbumDetailsFragment;
import com.zalnorex.qobuz.utils.Configuration;
import com.zalnorex.qobuz.utils.QobuzState;
import com.zalnorex.qobuz.widget.IndicatorCorner;
import com.zalnorex.qobuz2.R;
import com.zalnorex.utils.ConnectionUtils;
import com.zalnorex.utils.Utils;
import com.zalnorex.widget.checkablelayout.CheckableFrameLayout;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Common adapter for Album grid and list
 * 
 */
public class CursorAlbumAdapter extends AbstractCursorAdapter implements
		TypeSwitchAdapter {

	/**
	 * The modes held in mCurrentType; the current one is reported as the view type of every row.
	 */
	public static final int TYPE_LIST = 0;
	public static final int TYPE_GRID = 1;
	private int mCurrentType;
	protected final LayoutInflater mInflater;

	public CursorAlbumAdapter(final Context context) {
		this(context, null);
	}

	public CursorAlbumAdapter(final Context context, final Cursor data) {
		super(context, R.layout.cell_album_with_separator, data, EMPTY_FROM,
				EMPTY_TO, 0);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(final int position, final View convertView,
			final ViewGroup parent) {
		// A recycled view built for the other mode is passed on as null, so a fresh view can be
		// built for the current mode; views from newView always carry the mode tag.
		final View v = super
				.getView(
						position,
						convertView != null
								&& !((Integer) convertView.getTag(R.id.tag_view_type))
										.equals(mCurrentType) ? null
								: convertView, parent);
		// Day first, in the locale of the current configuration.
		final SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy", mContext
				.getResources().getConfiguration().locale);
		AlbumViewHolder holder = (AlbumViewHolder) v.getTag(R.id.tag_holder);

		// newView normally registers the holder on the view; one is created here only if that tag
		// is missing.
		if (holder == null) {
			holder = new AlbumViewHolder(v);
		}

		final Album album = Album.get((Cursor) getItem(position));

		v.setTag(R.id.tag_item_id, album.getId());

		CharSequence title;
		// When a filter is active, the matching part of the title is drawn in red.
		if (!TextUtils.isEmpty(mFilterText)) {
			// Let's try to span the searched text if applied
			title = Utils.spanSubString(album.title, mFilterText, Color.RED);
		} else {
			title = album.title;
		}
		holder.title.setText(title);

		Artist artist = album.getArtist(mContext);
		if (artist != null) {
			holder.subtitle.setText(artist.name);
		} else {
			holder.subtitle.setText(null);
		}

		Date d = album.getReleaseDate();
		// The date field can be absent of one of the views
		if (holder.date != null && d != null) {
			holder.date.setVisibility(View.VISIBLE);
			holder.date.setText(df.format(album.getReleaseDate()));
		} else if (holder.date != null) {
			holder.date.setVisibility(View.GONE);
		}

		// Is favorite
		if (holder.favorite != null) {
			holder.favorite.setVisibility(album.isFavorite() ? View.VISIBLE
					: View.GONE);
		}

		// Unlike date and favorite, the cover, import indicator and disabled overlay are used
		// without a null check, so both layouts must contain them.
		ImageLoader.getInstance().displayImage(album.thumbnailUrl,
				holder.cover);
		holder.importIndicator.setState(album.getImportState(),
				album.isLossless());

		// Apply disable state
		holder.disabled.setVisibility(shouldBeEnabled(position) ? View.INVISIBLE
				: View.VISIBLE);

		// Setting checked if dual pane and album opened in second pane

		((CheckableFrameLayout) v).setChecked(false);
		// The checked state is cleared first so a recycled cell does not keep another album's
		// highlight. It is set again only in dual pane, when the fragment in the stack container
		// is an album page showing an album with this same id.
		if (Configuration.isDualPane(mContext)) {
			if (mContext instanceof MainActivity) {
				final MainActivity a = ((MainActivity) mContext);
				final Fragment f = a.getSupportFragmentManager()
						.findFragmentById(R.id.fragment_container_stack);
				// Checking if fragment in second pane is album page
				if (f instanceof AlbumDetailsFragment) {
					final AlbumDetailsFragment fragment = (AlbumDetailsFragment) f;
					Album currentAlbum = fragment.getAlbum(mContext);
					if (currentAlbum.getId().equals(album.getId())) {
						((CheckableFrameLayout) v).setChecked(true);
					}
				}
			}
		}

		return v;
	}

	@Override
	public View newView(final Context context, final Cursor cursor,
			final ViewGroup parent) {

		// Every position reports mCurrentType, so the cursor position only feeds that call.
		final int type = getItemViewType(cursor.getPosition());

		View v;
		switch (type) {
		case TYPE_GRID:
			v = mInflater.inflate(
					R.layout.cell_generic_album_card_content_simplified, null);
			// The holder constructor stores itself under tag_holder, so the instance need not be
			// kept here.
			new AlbumGridViewHolder(v);
			break;
		case TYPE_LIST:
		default:
			v = mInflater.inflate(R.layout.cell_album_with_separator, null);
			new AlbumViewHolder(v);
			break;
		}
		// Recording the mode lets getView reject this view once the mode changes.
		v.setTag(R.id.tag_view_type, mCurrentType);

		return v;
	}

	@Override
	public void changeViewType(final int type) {
		mCurrentType = type;
		// Redraws all rows so visible cells are rebuilt in the new layout.
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(final int position) {
		return mCurrentType;
	}

	@Override
	public int getViewTypeCount() {
		// One recycling pool per mode, matching TYPE_LIST and TYPE_GRID.
		return 2;
	}

	public boolean shouldBeEnabled(final int position) {

		Album album = Album.get((Cursor) getItem(position));

		// Online means offline mode is off and a connection is present; an album that is up to
		// date or partly imported stays enabled without it.
		boolean online = !QobuzState.getInstance().isOffline(mContext)
				&& ConnectionUtils.isOnline(mContext, false);

		return online || album.isUpToDate() || album.isPartiallyImported();
	}

	protected class AlbumViewHolder {

		TextView title;
		TextView date;
		TextView subtitle;
		ImageView favorite;
		ImageView cover;
		IndicatorCorner importIndicator;
		View disabled;

		public AlbumViewHolder(final View cell) {
			cover = (ImageView) cell.findViewById(R.id.imageView_cover);
			title = (TextView) cell.findViewById(R.id.textView_title);
			subtitle = (TextView) cell.findViewById(R.id.textView_subtitle);
			favorite = (ImageView) cell.findViewById(R.id.imageView_favorite);
			importIndicator = (IndicatorCorner) cell
					.findViewById(R.id.imageView_import_indicator);
			disabled = cell.findViewById(R.id.view_disabled);

			// Both layouts must contain this button, since its listener is set without a null
			// check.
			View contextButton = cell.findViewById(R.id.button_context);

			// The context button opens the context menu of the whole cell
			contextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cell.showContextMenu();
				}
			});
			// Keeping the button unfocusable lets the row itself keep receiving list clicks.
			contextButton.setFocusable(false);

			cell.setTag(R.id.tag_holder, this);
		}
	}

	protected class AlbumGridViewHolder extends AlbumViewHolder {

		public AlbumGridViewHolder(final View cell) {
			// The parent constructor looks up the list ids first; the grid layout then replaces
			// title, subtitle and date with its own ids, while the cover, favorite, indicator,
			// overlay and context button keep the shared ids.
			super(cell);
			// Grid cells use their own text view ids
			title = (TextView) cell.findViewById(R.id.textView_album_name);
			subtitle = (TextView) cell.findViewById(R.id.textView_artist_name);
			date = (TextView) cell.findViewById(R.id.textView_album_date);
		}
	}
}
