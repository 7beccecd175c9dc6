/*
 * Represents a playlist row read from the content provider, keeping its state in a flags bitfield,
 * and connects it to playback, import and subscription actions. The static get overloads build
 * instances from a cursor through initValues and register them in EntityCache, so later lookups by
 * id can return the cached object instead of querying again. Track lists are read from the
 * playlist-track table, filtered by this playlist's id and sorted by position, in four shapes:
 * full Track objects, track ids, playlist-track row ids, or PlayingListTrack entries for the
 * player. The context menu hides items according to download permission, import flags and
 * ownership, and executeContextMenuAction dispatches the chosen item.
 */
package com.zalnorex.qobuz.data.entities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.zalnorex.qobuz.MainActivity;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.download.ImportService;
import com.zalnorex.qobuz.interfaces.HasContextMenu;
import com.zalnorex.qobuz.player.PlayerService;
import com.zalnorex.qobuz.player.PlayingListTrack;
import com.zalnorex.qobuz.utils.PlayingListContext;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz.utils.QobuzState;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.requests.SubscribePlaylistRequest;
import com.zalnorex.qobuz.web.requests.UnsubscribePlaylistRequest;
import com.zalnorex.qobuz.web.responses.SubscribePlaylistResponse;
import com.zalnorex.qobuz.web.responses.UnsubscribePlaylistResponse;
import com.zalnorex.qobuz2.R;
import com.zalnorex.widget.iconcontextmenu.IconContextMenu;

import java.util.ArrayList;
import java.util.Date;

public class Playlist extends DatabaseEntity implements HasContextMenu {

	/**
	 * Bit values for the flags column. Each is a distinct power of two, so several can be set at
	 * once and each is tested with a bitwise AND; for example FLAG_MY_MUSIC | FLAG_FULL_IMPORTED
	 * gives 10.
	 */
	public static final int FLAG_SEARCH_RESULT = 1;
	public static final int FLAG_MY_MUSIC = 2;
	public static final int FLAG_FAVORITE = 4;

	/**
	 * Import progress bits. Together with FLAG_DOWNLOADING and FLAG_DOWNLOAD_QUEUE they make up
	 * getImportStateMask.
	 */
	public static final int FLAG_FULL_IMPORTED = 8;
	public static final int FLAG_PARTIALLY_IMPORTED = 16;

	public static final int FLAG_DELETE = 32;
	public static final int FLAG_IS_PLAYING = 64;
	public static final int FLAG_DOWNLOADING = 128;
	public static final int FLAG_DOWNLOAD_QUEUE = 256;

	public static final int FLAG_QUALITY_LOSSLESS = 512;

	public Boolean isPublic;
	public Boolean isCollaborative;

	public String description;
	public String name;
	protected Long ownerId;
	public Integer trackCount;
	public Integer duration;

	public Integer position;

	/**
	 * Creation and update dates are stored as seconds and turned into milliseconds by the getters.
	 * isUpToDate compares refreshDate as milliseconds.
	 */
	protected Long creationDate;
	protected Long updateDate;
	/**
	 * Stays null until initValues runs. The isPlaying, isSubscribed, isLossless and
	 * getImportStateFlag checks unbox it, so they need an instance loaded from a cursor.
	 */
	protected Integer flags;
	protected Long refreshDate;

	public Playlist() {

	}

	/**
	 * Holds only the id; no other column is loaded.
	 */
	public Playlist(long id) {
		this.id = (Long) id;
	}

	/**
	 * Builds a new instance from the cursor's current row and registers it in EntityCache, without
	 * checking the cache first.
	 */
	public static Playlist get(Cursor c) {
		Playlist result = new Playlist();
		result.initValues(c);
		EntityCache.addToCache(result);
		return result;
	}

	/**
	 * Returns the cached instance for id when there is one. A negative id skips the cache and
	 * reads the cursor row directly.
	 */
	public static Playlist get(Cursor c, long id) {
		if (id >= 0) {
			Playlist entity = EntityCache.getFromCache(Playlist.class, id);
			if (entity != null) {
				return entity;
			}
		}
		Playlist entity = Playlist.get(c);
		return entity;
	}

	/**
	 * Checks the cache first, then queries the single row at CONTENT_URI/id. Returns null when no
	 * row matches, and the cursor is closed whether or not a row was found.
	 */
	public static Playlist get(Context context, long id) {
		Playlist result = EntityCache.getFromCache(Playlist.class, id);
		if (result == null) {
			Uri uri = ContentUris.withAppendedId(
					QobuzContent.Playlist.CONTENT_URI, id);
			ContentResolver cr = context.getContentResolver();
			Cursor c = cr.query(uri, QobuzContent.Playlist.PROJECTION, null,
					null, null);
			if (c.moveToFirst()) {
				result = Playlist.get(c);
			}
			c.close();
		}
		return result;
	}

	@Override
	protected void initValues(Cursor c) {
		this.id = getLongValue(c, QobuzContent.Playlist.Columns.ID.getName());
		this.creationDate = getLongValue(c, QobuzContent.Playlist.Columns.CREATION_DATE.getName());
		this.description = getStringValue(c, QobuzContent.Playlist.Columns.DESCRIPTION.getName());
		this.isCollaborative = getBoolValue(c, QobuzContent.Playlist.Columns.IS_COLLABORATIVE.getName());
		this.isPublic = getBoolValue(c, QobuzContent.Playlist.Columns.IS_PUBLIC.getName());
		this.name = getStringValue(c, QobuzContent.Playlist.Columns.NAME.getName());
		this.ownerId = getLongValue(c, QobuzContent.Playlist.Columns.OWNER_ID.getName());
		this.position = getIntValue(c, QobuzContent.Playlist.Columns.POSITION.getName());
		this.duration = getIntValue(c, QobuzContent.Playlist.Columns.DURATION.getName());
		this.trackCount = getIntValue(c, QobuzContent.Playlist.Columns.TRACK_COUNT.getName());
		this.updateDate = getLongValue(c, QobuzContent.Playlist.Columns.UPDATE_DATE.getName());
		this.flags = getIntValue(c, QobuzContent.Playlist.Columns.FLAGS.getName());
		this.refreshDate = getLongValue(c, QobuzContent.Playlist.Columns.REFRESH_DATE.getName());
	}

	public Date getCreationDate() {
		// The stored value is in seconds, so it is multiplied by 1000 for Date; for example 1000
		// becomes 1000000 ms.
		return creationDate != null ? new Date(creationDate * 1000) : null;
	}

	public Date getUpdateDate() {
		return updateDate != null ? new Date(updateDate * 1000) : null;
	}

	public Owner getOwner(Context context) {
		return ownerId != null ? Owner.get(context, ownerId) : null;
	}

	public Long getOwnerId() {
		return this.ownerId;
	}

	public long getId() {
		return (Long) id;
	}

	/**
	 * Counts as up to date only after at least one refresh. With no updateDate any refresh is
	 * enough; otherwise the refresh must be no earlier than the update. updateDate is in seconds
	 * and refreshDate in milliseconds, so an updateDate of 100 becomes 100000: a refreshDate of
	 * 100500 yields true and 99000 yields false.
	 */
	public boolean isUpToDate() {
		boolean result = false;
		if (refreshDate != null) {
			if (updateDate == null) {
				result = true;
			} else {
				if (updateDate * 1000 <= refreshDate) {
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Turns each row into a PlaylistTrack, which is cached, then resolves it to its Track with one
	 * more lookup per row. The order follows the position column.
	 */
	public ArrayList<Track> getTrackList(Context context) {
		String selection = QobuzContent.PlaylistTrack.Columns.PLAYLIST_ID.getName() + "=?";
		String[] selectionArgs = new String[] { id.toString() };
		String sortOrder = QobuzContent.PlaylistTrack.Columns.POSITION.getName();
		Cursor c = context.getContentResolver().query(
				QobuzContent.PlaylistTrack.CONTENT_URI, QobuzContent.PlaylistTrack.PROJECTION, selection,
				selectionArgs, sortOrder);

		ArrayList<Track> tracks = new ArrayList<Track>(c.getCount());
		while (c.moveToNext()) {
			PlaylistTrack playlistTrack = PlaylistTrack.get(c);
			tracks.add(playlistTrack.getTrack(context));
		}
		c.close();
		return tracks;
	}

	/**
	 * Reads the track id column straight from the cursor without building entities. These ids
	 * identify tracks, unlike those from getPlaylistTrackIdList.
	 */
	public ArrayList<Long> getTrackIdList(Context context) {
		String selection = QobuzContent.PlaylistTrack.Columns.PLAYLIST_ID.getName() + "=?";
		String[] selectionArgs = new String[] { id.toString() };
		String sortOrder = QobuzContent.PlaylistTrack.Columns.POSITION.getName();
		Cursor c = context.getContentResolver().query(
				QobuzContent.PlaylistTrack.CONTENT_URI, QobuzContent.PlaylistTrack.PROJECTION, selection,
				selectionArgs, sortOrder);

		ArrayList<Long> tracks = new ArrayList<Long>(c.getCount());
		int trackIdColIndex = c.getColumnIndex(QobuzContent.PlaylistTrack.Columns.TRACK_ID.getName());
		while (c.moveToNext()) {
			tracks.add(c.getLong(trackIdColIndex));
		}
		c.close();
		return tracks;
	}

	/**
	 * Returns playlist-track row ids, which stay distinct even when the same track appears twice
	 * in the playlist.
	 */
	public ArrayList<Long> getPlaylistTrackIdList(Context context) {
		String selection = QobuzContent.PlaylistTrack.Columns.PLAYLIST_ID.getName() + "=?";
		String[] selectionArgs = new String[] { id.toString() };
		String sortOrder = QobuzContent.PlaylistTrack.Columns.POSITION.getName();
		Cursor c = context.getContentResolver().query(
				QobuzContent.PlaylistTrack.CONTENT_URI, QobuzContent.PlaylistTrack.PROJECTION, selection,
				selectionArgs, sortOrder);

		ArrayList<Long> tracks = new ArrayList<Long>(c.getCount());
		int idColIndex = c.getColumnIndex(QobuzContent.PlaylistTrack.Columns.ID.getName());
		while (c.moveToNext()) {
			tracks.add(c.getLong(idColIndex));
		}
		c.close();
		return tracks;
	}

	public ArrayList<PlayingListTrack> getPlayingTrackList(Context context,
			int offset, int limit) {
		String selection = QobuzContent.PlaylistTrack.Columns.PLAYLIST_ID.getName() + "=?";
		String[] selectionArgs = new String[] { id.toString() };
		// The LIMIT clause is appended to the sort order string because the query call has no
		// separate limit argument. Offset 20 and limit 10 give "position LIMIT 20,10", which
		// selects the 21st to 30th rows.
		String sortOrder = QobuzContent.PlaylistTrack.Columns.POSITION.getName() + " LIMIT "
				+ offset + "," + limit;
		Cursor c = context.getContentResolver().query(
				QobuzContent.PlaylistTrack.CONTENT_URI, QobuzContent.PlaylistTrack.PROJECTION, selection,
				selectionArgs, sortOrder);

		ArrayList<PlayingListTrack> tracks = new ArrayList<PlayingListTrack>(
				c.getCount());
		while (c.moveToNext()) {
			PlaylistTrack playlistTrack = PlaylistTrack.get(c);
			// Each entry carries the track id, the playlist-track row id, the PLAYLIST context and
			// this playlist's id.
			PlayingListTrack plTrack = new PlayingListTrack(playlistTrack
					.getTrack(context).getId(), (Long) playlistTrack.id,
					PlayingListContext.PLAYLIST, getId());
			tracks.add(plTrack);
		}
		c.close();
		return tracks;
	}

	public ArrayList<PlayingListTrack> getPlayingTrackList(Context context) {
		// Requests trackCount rows starting at 0, so the result covers every stored row only while
		// trackCount matches them.
		return getPlayingTrackList(context, 0, trackCount);
	}

	@Override
	public void buildContextMenu(Context context, IconContextMenu menu) {
		MenuInflater inflater = new MenuInflater(context);
		Menu c = menu.getMenu();
		inflater.inflate(R.menu.context_playlist, c);

		menu.setTitle(name);
		menu.setInfo(this);

		// With download permission, a fully imported playlist hides Import and a playlist with no
		// import bits hides Unimport. Partial, downloading or queued playlists keep both items.
		// Without permission, both are hidden.
		if (QobuzState.getInstance().isDownloadAllowed(context)) {
			int importState = getImportStateFlag();
			if ((importState & FLAG_FULL_IMPORTED) != 0) {
				c.findItem(R.id.menu_import).setVisible(false);
			} else if (importState == 0) {
				c.findItem(R.id.menu_unimport).setVisible(false);
			}
		} else {
			c.findItem(R.id.menu_import).setVisible(false);
			c.findItem(R.id.menu_unimport).setVisible(false);
		}

		// For playlists owned by another user, Delete is hidden and Subscribe or Unsubscribe is
		// shown depending on the FLAG_MY_MUSIC bit. For the current user's own playlists, both
		// subscription items are hidden.
		if (getOwnerId() != QobuzPreferences.getInstance(context)
				.getCurrentUserId()) {
			c.findItem(R.id.menu_delete).setVisible(false);
			if (isSubscribed()) {
				c.findItem(R.id.menu_subscribe).setVisible(false);
			} else {
				c.findItem(R.id.menu_unsubscribe).setVisible(false);
			}
		} else {
			c.findItem(R.id.menu_unsubscribe).setVisible(false);
			c.findItem(R.id.menu_subscribe).setVisible(false);
		}
	}

	@Override
	public boolean executeContextMenuAction(final Context context, MenuItem item) {
		// Returns true for each item listed here and false for any other id, so the caller can
		// pass that item on.
		switch (item.getItemId()) {
		case R.id.menu_enqueue:
			QobuzUtils.showToast(
					context.getString(R.string.playlist_tracks_added), context,
					Toast.LENGTH_SHORT);
			PlayerService.enqueuePlaylist(context, this);
			break;
		case R.id.menu_play:
			MainActivity.askForReplaceCurrentPlaylist(context, this, 0, false);
			break;
		case R.id.menu_delete:
			break;
		case R.id.menu_play_shuffle:
			MainActivity.askForReplaceCurrentPlaylist(context, this, 0, true);
			break;
		case R.id.menu_unimport:
			ImportService.removePlaylist(context, this);
			QobuzUtils.showToast(
					context.getString(R.string.playlist_unimport, name),
					context, Toast.LENGTH_SHORT);
			break;
		case R.id.menu_import:
			ImportService.importPlaylist(context, this);

			QobuzUtils.showToast(
					context.getString(R.string.playlist_import, name), context,
					Toast.LENGTH_SHORT);
			break;
		case R.id.menu_subscribe:
			subscribe(context);
			break;
		case R.id.menu_unsubscribe:
			unsubscribe(context);
			break;
		default:
			return false;
		}

		return true;
	}

	/**
	 * The share URL is formatted with the playlist id and used both inside the message text and as
	 * the media URL. The owner is loaded through the application context to supply the owner's
	 * name.
	 */
	public void share(Activity context) {
		String subject = context.getString(R.string.share_playlist_subject,
				name);

		Owner owner = Owner.get(context.getApplicationContext(), ownerId);
		String text = context.getString(R.string.share_playlist_text,
				owner.name,
				context.getString(R.string.share_playlist_url, (Long) id));
		String title = name;
		String mediaUrl = context.getString(R.string.share_playlist_url, (Long) id);

		QobuzUtils.shareItem(context, subject, text, title, mediaUrl, null);
	}

	public boolean isPlaying() {
		return (flags & FLAG_IS_PLAYING) != 0;
	}

	public int getImportStateFlag() {
		// Keeps only the four import bits; for example flags 74 (2|8|64) gives 8.
		return flags & getImportStateMask();
	}

	public QobuzUtils.ImportState getImportState() {
		// Tests bits in priority order and returns on the first match, so flags holding both
		// FLAG_FULL_IMPORTED and FLAG_DOWNLOADING (8|128 = 136) report IMPORTED.
		int flag = getImportStateFlag();
		if ((flag & Playlist.FLAG_FULL_IMPORTED) != 0) {
			return QobuzUtils.ImportState.IMPORTED;
		} else if ((flag & Playlist.FLAG_DOWNLOADING) != 0) {
			return QobuzUtils.ImportState.DOWNLOADING;
		} else if ((flag & Playlist.FLAG_DOWNLOAD_QUEUE) != 0) {
			return QobuzUtils.ImportState.IMPORT_SCHEDULED;
		} else if ((flag & Playlist.FLAG_PARTIALLY_IMPORTED) != 0) {
			return QobuzUtils.ImportState.IMPORT_SCHEDULED;
		} else {
			return QobuzUtils.ImportState.NOT_IMPORTED;
		}
	}

	public static int getImportStateMask() {
		// Evaluates to 8|16|128|256 = 408.
		return Playlist.FLAG_FULL_IMPORTED | Playlist.FLAG_PARTIALLY_IMPORTED
				| Playlist.FLAG_DOWNLOADING | Playlist.FLAG_DOWNLOAD_QUEUE;
	}

	public boolean isSubscribed() {
		// Subscription is read from the FLAG_MY_MUSIC bit of the locally stored flags.
		return (flags & FLAG_MY_MUSIC) != 0;
	}

	/**
	 * Builds a request for this playlist's id and runs it. The listener only shows a success or
	 * error toast, so this method does not change the local flags.
	 */
	public void subscribe(final Context context) {
		QobuzRequest<SubscribePlaylistResponse> request = new SubscribePlaylistRequest(
				context,
				new QobuzRequest.QobuzRequestListener<SubscribePlaylistResponse>() {

					@Override
					public void onRequestCompleted(
							QobuzRequest<SubscribePlaylistResponse> request,
							boolean updateUI) {
						QobuzUtils.showToast(
								context.getString(
										R.string.playlist_subscribed_success,
										name), context, Toast.LENGTH_SHORT);
					}

					@Override
					public void onRequestFailed(
							QobuzRequest<SubscribePlaylistResponse> request) {
						QobuzUtils.showToast(
								context.getString(
										R.string.playlist_subscribed_error,
										name), context, Toast.LENGTH_SHORT);
					}

					@Override
					public boolean onRequestNotification(
							QobuzRequest<SubscribePlaylistResponse> request,
							QobuzRequest.RequestNotification notification) {
						return false;
					}
				}, getId());
		request.execute();
	}

	/**
	 * Same structure as subscribe, using the unsubscribe request and its messages.
	 */
	public void unsubscribe(final Context context) {
		QobuzRequest<UnsubscribePlaylistResponse> request = new UnsubscribePlaylistRequest(
				context,
				new QobuzRequest.QobuzRequestListener<UnsubscribePlaylistResponse>() {

					@Override
					public void onRequestCompleted(
							QobuzRequest<UnsubscribePlaylistResponse> request,
							boolean updateUI) {
						QobuzUtils.showToast(
								context.getString(
										R.string.playlist_unsubscribed_success,
										name), context, Toast.LENGTH_SHORT);
					}

					@Override
					public void onRequestFailed(
							QobuzRequest<UnsubscribePlaylistResponse> request) {
						QobuzUtils.showToast(
								context.getString(
										R.string.playlist_unsubscribed_error,
										name), context, Toast.LENGTH_SHORT);
					}

					@Override
					public boolean onRequestNotification(
							QobuzRequest<UnsubscribePlaylistResponse> request,
							QobuzRequest.RequestNotification notification) {
						return false;
					}
				}, getId());
		request.execute();
	}

	public boolean isLossless() {
		return (flags & FLAG_QUALITY_LOSSLESS) != 0;
	}
}
