/*
 * Represents one row that places a track in a playlist at a position; it is loaded from the
 * content provider and cached by id in the same way as Playlist. It resolves its Track and
 * Playlist by their stored ids. Its context menu combines playlist-track actions with those of the
 * underlying track, and any item it does not handle is forwarded to that track.
 */
package com.zalnorex.qobuz.data.entities;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.interfaces.HasContextMenu;
import com.zalnorex.qobuz.player.PlayerService;
import com.zalnorex.qobuz.utils.QobuzState;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz2.R;
import com.zalnorex.widget.iconcontextmenu.IconContextMenu;

import java.util.Date;

public class PlaylistTrack extends DatabaseEntity implements HasContextMenu {

	protected Long creationDate;
	protected Long playlistId;
	public Integer position;
	protected Long trackId;
	protected int flags;

	/**
	 * Creates a new instance from the cursor's current row and registers it in EntityCache,
	 * without checking the cache first.
	 */
	public static PlaylistTrack get(Cursor c) {
		PlaylistTrack result = new PlaylistTrack();
		result.initValues(c);
		EntityCache.addToCache(result);
		return result;
	}

	/**
	 * A negative id skips the cache lookup.
	 */
	public static PlaylistTrack get(Cursor c, long id) {
		if (id >= 0) {
			PlaylistTrack entity = EntityCache.getFromCache(
					PlaylistTrack.class, id);
			if (entity != null) {
				return entity;
			}
		}
		PlaylistTrack entity = PlaylistTrack.get(c);
		return entity;
	}

	/**
	 * Returns null when neither the cache nor the provider has the row; the cursor is closed in
	 * both cases.
	 */
	public static PlaylistTrack get(Context context, long id) {
		PlaylistTrack result = EntityCache.getFromCache(PlaylistTrack.class,
				id);
		if (result == null) {
			Uri uri = ContentUris.withAppendedId(
					QobuzContent.PlaylistTrack.CONTENT_URI, id);
			ContentResolver cr = context.getContentResolver();
			Cursor c = cr.query(uri, QobuzContent.PlaylistTrack.PROJECTION,
					null, null, null);
			if (c.moveToFirst()) {
				result = PlaylistTrack.get(c);
			}
			c.close();
		}
		return result;
	}

	@Override
	protected void initValues(Cursor c) {
		this.id = getLongValue(c, QobuzContent.PlaylistTrack.Columns.ID.getName());
		this.creationDate = getLongValue(c, QobuzContent.PlaylistTrack.Columns.CREATION_DATE.getName());
		this.playlistId = getLongValue(c, QobuzContent.PlaylistTrack.Columns.PLAYLIST_ID.getName());
		this.position = getIntValue(c, QobuzContent.PlaylistTrack.Columns.POSITION.getName());
		this.trackId = getLongValue(c, QobuzContent.PlaylistTrack.Columns.TRACK_ID.getName());
		this.flags = getIntValue(c, QobuzContent.PlaylistTrack.Columns.FLAGS.getName());
	}

	/**
	 * Looks up the track by the stored trackId on every call.
	 */
	public Track getTrack(Context context) {
		return Track.get(context, trackId);
	}

	public Playlist getPlaylist(Context context) {
		return Playlist.get(context, playlistId);
	}

	public Date getCreationDate() {
		// Seconds are multiplied by 1000 for Date, as in Playlist.
		return creationDate != null ? new Date(creationDate * 1000) : null;
	}

	public Long getId() {
		return (Long) id;
	}

	@Override
	public void buildContextMenu(Context context, IconContextMenu menu) {
		MenuInflater inflater = new MenuInflater(context);
		Menu c = menu.getMenu();
		inflater.inflate(R.menu.context_playlist_track, c);

		// The track is loaded once here and reused for the title, the favourite check and the
		// import checks.
		Track track = getTrack(context);
		menu.setTitle(track.title);
		menu.setInfo(this);
		
		// Only one of the two favourite items is made visible, chosen by the track's current
		// favourite state.
		if (track.isFavorite()) {
			menu.getMenu().findItem(R.id.menu_remove_from_favorite)
					.setVisible(true);
		} else {
			menu.getMenu().findItem(R.id.menu_add_to_favorite)
					.setVisible(true);
		}
		
		// With download permission, Import is hidden when an import bit is set, both items are
		// hidden for sample tracks, and otherwise Unimport is hidden. Without permission, both are
		// hidden.
		if (QobuzState.getInstance().isDownloadAllowed(context)) {
			int importState = track
					.getImportStateFlag();
			// any of the track's import state bits set
			if ((importState & 0x38) != 0) {
				c.findItem(R.id.menu_import)
						.setVisible(false);
			} else if (track.isSample(context)) {
				c.findItem(R.id.menu_import).setVisible(false);
				c.findItem(R.id.menu_unimport)
						.setVisible(false);
			} else {
				c.findItem(R.id.menu_unimport)
				.setVisible(false);
			}
		} else {
			c.findItem(R.id.menu_import).setVisible(false);
			c.findItem(R.id.menu_unimport).setVisible(false);
		}
	}

	public boolean isPlaying() {
		return (flags & 0x100) != 0;
	}

	@Override
	public boolean executeContextMenuAction(Context context, MenuItem item) {
		boolean ret = true;

		// Enqueue passes this playlist's id along with the track. Every id other than menu_delete
		// and menu_enqueue goes to the Track, and its return value becomes this method's result.
		switch (item.getItemId()) {
		case R.id.menu_delete:
			break;
		case R.id.menu_enqueue:
			QobuzUtils.showToast(context.getString(R.string.track_added_to_current_playlist),
					context, Toast.LENGTH_SHORT);
			PlayerService.enqueueTrack(context, getTrack(context), playlistId);
			break;
		default:
			ret = getTrack(context).executeContextMenuAction(context, item);
		}

		return ret;
	}

}
