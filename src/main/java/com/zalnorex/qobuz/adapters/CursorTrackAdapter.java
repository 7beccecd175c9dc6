/*
 * Binds track rows into cell_track: a disabled overlay when the track cannot be played, the
 * filtered title, a subtitle built from album and artist, a play indicator, a favorite badge, an
 * import-state corner and a sample marker. mPlayingListContext ties this adapter to a playing
 * context, so the play indicator shows only in the list whose context the current track was
 * started from. A holder cached on each cell under tag_holder is reused when cells are recycled.
 */
package com.zalnorex.qobuz.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnorex.qobuz.data.entities.Album;
import com.zalnorex.qobuz.data.entities.Artist;
import com.zalnorex.qobuz.data.entities.Track;
import com.zalnorex.qobuz.player.PlayingList;
import com.zalnorex.qobuz.player.PlayingListTrack;
import com.zalnorex.qobuz.utils.PlayingListContext;
import com.zalnorex.qobuz.utils.QobuzState;
import com.zalnorex.qobuz.widget.IndicatorCorner;
import com.zalnorex.qobuz2.R;
import com.zalnorex.utils.Utils;

public class CursorTrackAdapter extends AbstractCursorAdapter {

	/**
	 * Compared by reference with the current track's context to decide whether this list shows the
	 * play indicator.
	 */
	PlayingListContext mPlayingListContext;

	public CursorTrackAdapter(Context context, Cursor data, PlayingListContext playingListContext) {
		super(context, R.layout.cell_track, data, EMPTY_FROM, EMPTY_TO, 0);
		mPlayingListContext = playingListContext;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);

		TrackViewHolder holder = (TrackViewHolder) v.getTag(R.id.tag_holder);
		if (holder == null) {
			holder = new TrackViewHolder(v);
		}

		Track item = Track.get((Cursor) getItem(position), getItemId(position));

		// Playable when streamable online, or when a local copy exists (flag bits 0x60)
		boolean streamOrLocal = ((!QobuzState.getInstance().isLocaleOnly(mContext) && item.isStreamable()) || (item.flag & 0x60) != 0);
		// INVISIBLE rather than GONE keeps the overlay's space in the layout.
		holder.disabled.setVisibility(streamOrLocal ? View.INVISIBLE : View.VISIBLE);

		CharSequence s;
		if (!TextUtils.isEmpty(mFilterText)) {
			s = Utils.spanSubString(item.title, mFilterText, Color.RED);
		} else {
			s = item.title;
		}
		holder.title.setText(s);

		PlayingListTrack currentTrack = PlayingList.getInstance(mContext).getCurrentTrack();
		// Hidden first so that a recycled cell never keeps an old indicator; it is shown only if
		// the current track came from this same context object and this item is playing.
		holder.playIndicator.setVisibility(View.GONE);
		if (currentTrack != null && currentTrack.mContext == mPlayingListContext) {
			holder.playIndicator.setVisibility(item.isPlaying() ? View.VISIBLE : View.GONE);
		}

		Album album = item.getAlbum(mContext);
		Artist artist = item.getArtist(mContext);
		// Subtitle choice in order: album with the track's artist, album with the album's artist,
		// album title alone, artist name alone, then empty.
		if (album != null) {
			Artist albumArtist = album.getArtist(mContext);

			if (artist != null) {
				holder.subtitle.setText(mContext.getString(R.string.album_track_subtitle_full, album.title, artist.name));
			} else if (albumArtist != null) {
				holder.subtitle.setText(mContext.getString(R.string.album_track_subtitle_full, album.title, albumArtist.name));
			} else {
				holder.subtitle.setText(album.title);
			}
		} else {
			if (artist != null) {
				holder.subtitle.setText(artist.name);
			} else {
				// Set to an empty string so a recycled cell does not keep another track's
				// subtitle.
				holder.subtitle.setText("");
			}
		}

		holder.favorite.setVisibility(item.isFavorite() ? View.VISIBLE : View.GONE);

		// The lossless flag is passed along with the import state to the corner indicator.
		holder.importIndicator.setState(item.getImportState(mContext), item.isLossless());

		holder.sample.setVisibility(item.isSample(mContext) ? View.VISIBLE : View.GONE);

		return v;
	}

	protected class TrackViewHolder {
		TextView title;
		TextView subtitle;
		ImageView favorite;
		IndicatorCorner importIndicator;
		View sample;
		View playIndicator;
		View disabled;

		/**
		 * Caches the child views of one track cell, wires the context button to open the menu of
		 * the button view, and stores itself on the cell.
		 */
		public TrackViewHolder(View cell) {
			title = (TextView) cell.findViewById(R.id.textView_title);
			subtitle = (TextView) cell.findViewById(R.id.textView_subtitle);
			favorite = (ImageView) cell.findViewById(R.id.imageView_favorite);
			importIndicator = (IndicatorCorner) cell.findViewById(R.id.imageView_import_indicator);
			sample = cell.findViewById(R.id.view_sample);
			playIndicator = cell.findViewById(R.id.imageView_play_indicator);
			disabled = cell.findViewById(R.id.view_disabled);
			View buttonContext = cell.findViewById(R.id.button_context);
			buttonContext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.showContextMenu();
				}
			});
			// Kept non-focusable so the row still receives item clicks.
			buttonContext.setFocusable(false);
			cell.setTag(R.id.tag_holder, this);
		}
	}
}
