/*
 * Binds playlist rows into cell_playlist: an enabled or disabled overlay, the filtered name, a
 * subtitle with track count and duration (plus the owner's name for other users' playlists), a
 * play indicator, an import-state corner and a dual-pane checked state. The enabling rule depends
 * on isDialogList. Dialog lists enable only collaborative or owned playlists, while other lists
 * use shouldBeEnabled, which needs either a connection outside offline mode or a complete local
 * copy. A holder cached on each cell under tag_holder keeps the bind cheap.
 */
package com.zalnorex.qobuz.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnorex.qobuz.MainActivity;
import com.zalnorex.qobuz.data.entities.Owner;
import com.zalnorex.qobuz.data.entities.Playlist;
import com.zalnorex.qobuz.fragments.PlaylistTracksFragment;
import com.zalnorex.qobuz.player.PlayingList;
import com.zalnorex.qobuz.utils.Configuration;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz.utils.QobuzState;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz.widget.IndicatorCorner;
import com.zalnorex.qobuz2.R;
import com.zalnorex.utils.ConnectionUtils;
import com.zalnorex.utils.Utils;
import com.zalnorex.widget.checkablelayout.CheckableFrameLayout;

public class CursorPlaylistAdapter extends AbstractCursorAdapter {

	LayoutInflater inflater;

	public CursorPlaylistAdapter(Context ctx) {
		this(ctx, null);
	}

	public CursorPlaylistAdapter(Context ctx, Cursor cur) {
		super(ctx, R.layout.cell_playlist, cur, EMPTY_FROM, EMPTY_TO, 0);

		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Overridden by dialog subclasses to switch getView to the ownership-based enabling rule.
	 */
	public boolean isDialogList() {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);

		PlaylistViewHolder holder = (PlaylistViewHolder) v.getTag(R.id.tag_holder);
		if (holder == null) {
			holder = new PlaylistViewHolder(v);
		}

		Playlist playlist = Playlist.get((Cursor) getItem(position), getItemId(position));

		boolean enabled;
		if (isDialogList()) {
			// For example, with owner id 42 and current user 42 the row is enabled even when the
			// playlist is not collaborative.
			enabled = playlist.isCollaborative || playlist.getOwnerId().longValue() == QobuzPreferences.getInstance(mContext).getCurrentUserId();
		} else {
			enabled = shouldBeEnabled(position);
		}

		if (enabled) {
			// A visible, clickable overlay takes the touches, so a disabled row cannot be tapped.
			holder.disabled.setClickable(false);
			holder.disabled.setVisibility(View.INVISIBLE);
			holder.title.setTextColor(mContext.getResources().getColor(R.color.gray_dark));
		} else {
			holder.disabled.setClickable(true);
			holder.disabled.setVisibility(View.VISIBLE);
			holder.title.setTextColor(mContext.getResources().getColor(R.color.gray_light));
		}

		CharSequence s;
		if (!TextUtils.isEmpty(mFilterText)) {
			s = Utils.spanSubString(playlist.name, mFilterText, Color.RED);
		} else {
			s = playlist.name;
		}

		holder.title.setText(s);

		// The plural form of the word is chosen from the track count, e.g. one track versus
		// several.
		String trackString = mContext.getResources().getQuantityString(R.plurals.playlist_track, playlist.trackCount.intValue());

		Owner owner = playlist.getOwner(mContext);
		long userId = QobuzPreferences.getInstance(mContext).getCurrentUserId();
		String subtitle;
		// The owner's name is added only when the owner is known and is not the current user;
		// otherwise the shorter form is used.
		if (owner != null && owner.getId() != userId) {
			subtitle = mContext.getString(R.string.playlist_subtitle_full_with_name, playlist.trackCount,
					trackString, QobuzUtils.getTimeFromDurationWithoutSecond(mContext, playlist.duration.intValue()), owner.name);
		} else {
			subtitle = mContext.getString(R.string.playlist_subtitle_full, playlist.trackCount, trackString,
					QobuzUtils.getTimeFromDurationWithoutSecond(mContext, playlist.duration.intValue()));
		}
		// Parsed as HTML so that markup in the subtitle string resources is rendered.
		holder.subtitle.setText(Html.fromHtml(subtitle));

		PlayingList playingList = PlayingList.getInstance(mContext);
		// A String context id from the playing list is compared by its numeric value with the
		// playlist id; for any other context type, the playlist's own playing flag decides.
		if (playingList.getContextId() instanceof String) {
			try {
				// For example, "1234" matches playlist 1234 and shows the indicator, while a
				// non-numeric string hides it through the catch below.
				Long contextId = Long.parseLong((String) playingList.getContextId());
				if (contextId != null && contextId == playlist.getId()) {
					holder.playIndicator.setVisibility(View.VISIBLE);
				} else {
					holder.playIndicator.setVisibility(View.GONE);
				}
			} catch (NumberFormatException e) {
				holder.playIndicator.setVisibility(View.GONE);
			}
		} else {
			if (playlist.isPlaying()) {
				holder.playIndicator.setVisibility(View.VISIBLE);
			} else {
				holder.playIndicator.setVisibility(View.GONE);
			}
		}

		holder.importIndicator.setState(playlist.getImportState(), playlist.isLossless());
		((CheckableFrameLayout) v).setChecked(false);
		if (Configuration.isDualPane(mContext) && mContext instanceof MainActivity) {
			Fragment fragment = ((MainActivity) mContext).getSupportFragmentManager().findFragmentById(
					R.id.fragment_container_stack);
			if (fragment instanceof PlaylistTracksFragment) {
				long currentPlaylistId = ((PlaylistTracksFragment) fragment).getPlaylistId();
				// Checked only when the detail pane shows this playlist.
				if (currentPlaylistId == playlist.getId()) {
					((CheckableFrameLayout) v).setChecked(true);
				}
			}
		}

		return v;
	}

	/**
	 * Enabled when the app is not in offline mode and a connection is available, or when the
	 * playlist has an up-to-date local copy.
	 */
	public boolean shouldBeEnabled(int position) {
		Playlist playlist = Playlist.get((Cursor) getItem(position), getItemId(position));
		boolean isMobileOnline = !QobuzState.getInstance().isOffline(mContext)
				&& ConnectionUtils.isOnline(mContext, false);
		boolean hasCompleteLocalCopy = playlist.isUpToDate();

		return (isMobileOnline || hasCompleteLocalCopy);
	}

	private static class PlaylistViewHolder {
		TextView title;
		TextView subtitle;
		ImageView playIndicator;
		IndicatorCorner importIndicator;
		View disabled;

		/**
		 * Caches the child views of one playlist cell and wires its context button.
		 */
		public PlaylistViewHolder(final View cell) {
			title = (TextView) cell.findViewById(R.id.textView_playlist_name);
			subtitle = (TextView) cell.findViewById(R.id.textView_playlist_subtitle);
			playIndicator = (ImageView) cell.findViewById(R.id.imageView_play_indicator);
			importIndicator = (IndicatorCorner) cell.findViewById(R.id.imageView_import_indicator);
			disabled = cell.findViewById(R.id.view_disabled);
			View buttonContext = cell.findViewById(R.id.button_context);
			buttonContext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses the captured cell, so the context menu shown belongs to the row rather
					// than to the button.
					cell.showContextMenu();
				}
			});
			// Kept non-focusable so the row can still receive item clicks.
			buttonContext.setFocusable(false);
			cell.setTag(R.id.tag_holder, this);
		}
	}
}
