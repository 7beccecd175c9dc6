/*
 * Represents one album row from the content provider's Album table, resolves its related artist,
 * composer, genre and label, and drives the album's context-menu actions. Instances come from the
 * static get methods, which check EntityCache by id first and otherwise build the album from a
 * Cursor row through initValues and add it to the cache. Most status queries read bits of the
 * flags field, and the import bits decide which import menu items are visible. Track lists are
 * read from the provider's Track table on each call, sorted by media number and then track number.
 * Favorites, downloads, removal and playlist adding are handed to web requests, ImportService or
 * dialog fragments.
 */
package com.zalnorex.qobuz.data.entities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.zalnorex.qobuz.MainActivity;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.download.ImportService;
import com.zalnorex.qobuz.fragments.ChoosePlaylistDialogFragment;
import com.zalnorex.qobuz.interfaces.HasContextMenu;
import com.zalnorex.qobuz.player.PlayerService;
import com.zalnorex.qobuz.player.PlayingListTrack;
import com.zalnorex.qobuz.utils.ErrorHelper;
import com.zalnorex.qobuz.utils.PlayingListContext;
import com.zalnorex.qobuz.utils.QobuzState;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.requests.CreateFavoritesRequest;
import com.zalnorex.qobuz.web.requests.DeleteFavoritesRequest;
import com.zalnorex.qobuz.web.requests.GetAlbumRequest;
import com.zalnorex.qobuz.web.responses.CreateFavoritesResponse;
import com.zalnorex.qobuz.web.responses.DeleteFavoritesResponse;
import com.zalnorex.qobuz.web.responses.GetAlbumResponse;
import com.zalnorex.qobuz2.R;
import com.zalnorex.widget.iconcontextmenu.IconContextMenu;

import java.util.ArrayList;
import java.util.Date;

/**
 * Fields are filled only by initValues from a provider row; the protected ids are turned into
 * entities on demand by the getters below.
 */
public class Album extends DatabaseEntity implements HasContextMenu {
	protected Long artistId;
	protected Long composerId;
	public String coverUrl;
	public String description;
	public String program;
	public String recordingInformation;
	public String copyright;
	public String instrument;
	public String period;
	public String area;
	public String awards;
	protected Long genreId;
	public Boolean isPurchasable;
	protected Long labelId;
	/**
	 * Stored in seconds; getReleaseDate converts it to milliseconds and treats null or any value
	 * at or below -1 as no date.
	 */
	protected Long releaseDate;
	public String thumbnailUrl;
	public String bookletUrl;
	public String title;
	public String url;
	public Integer trackCount;
	public Integer discCount;
	public Float rating;

	public Long favoritedAt;
	public Long importedAt;
	public Long purchasedAt;
	/**
	 * Bitmask of the FLAG_ constants below; the import-state methods and isFavorite read it, and a
	 * null value makes isFavorite return false.
	 */
	protected Integer flags;

	/**
	 * Stays -1 until initValues loads it or setBookletFileId replaces it.
	 */
	private long bookletFileId = -1;

	/**
	 * Each constant is one distinct bit, so several can be set at once, e.g. FLAG_PURCHASED |
	 * FLAG_FAVORITE = 0x14.
	 */
	public static final int FLAG_SEARCH_RESULT = 0x00000001;
	public static final int FLAG_MY_MUSIC = 0x00000002;
	public static final int FLAG_PURCHASED = 0x00000004;
	public static final int FLAG_UP_TO_DATE = 0x00000008;
	public static final int FLAG_FAVORITE = 0x00000010;

	/**
	 * FLAG_DOWNLOADING, FLAG_FULL_IMPORTED, FLAG_PARTIALLY_IMPORTED and FLAG_DOWNLOAD_QUEUE make
	 * up getImportStateMask; the two flags after them are outside that mask.
	 */
	public static final int FLAG_DOWNLOADING = 0x00000020;
	public static final int FLAG_FULL_IMPORTED = 0x00000040;
	public static final int FLAG_PARTIALLY_IMPORTED = 0x00000080;
	public static final int FLAG_DOWNLOAD_QUEUE = 0x00000100;
	public static final int FLAG_IS_PLAYING = 0x00000200;
	public static final int FLAG_QUALITY_LOSSLESS = 0x00000400;

	public Album() {
	}

	public Album(String id) {
		this.id = id;
	}

	/**
	 * Builds the album from the cursor's current row and caches it without checking the cache, so
	 * the caller must have positioned the cursor.
	 */
	public static Album get(Cursor cur) {
		Album ret = new Album();
		ret.initValues(cur);
		EntityCache.addToCache(ret);
		return ret;
	}

	/**
	 * Returns the cached album when one exists for the id, so the cursor is read only on a cache
	 * miss or when id is null.
	 */
	public static Album get(Cursor cur, String id) {
		Album ret;
		if (id != null) {
			ret = EntityCache.getFromCache(Album.class, id);
			if (ret != null) return ret;
		}

		ret = get(cur);
		return ret;
	}

	/**
	 * Returns null when id is null or when the provider has no row with that id; only the first
	 * matching row is used and the cursor is closed in both cases.
	 */
	public static Album get(Context c, String id) {
		Album ret;
		if (id == null) {
			ret = null;
		} else {
			ret = EntityCache.getFromCache(Album.class, id);
			if (ret == null) {
				String selection =  QobuzContent.Album.Columns.ID.getName() + "=?";
				String[] selectionArgs = {id};
				Cursor cur = c.getContentResolver().query(
						QobuzContent.Album.CONTENT_URI,
						QobuzContent.Album.PROJECTION,
						selection, selectionArgs, null);
				if (cur.moveToFirst()) {
					ret = get(cur);
				}
				cur.close();
			}
		}

		return ret;
	}

	@Override
	protected void initValues(Cursor cur) {
		id = getStringValue(cur, QobuzContent.Album.Columns.ID.getName());

		artistId = getLongValue(cur, QobuzContent.Album.Columns.ARTIST_ID.getName());
		composerId = getLongValue(cur, QobuzContent.Album.Columns.COMPOSER_ID.getName());
		coverUrl = getStringValue(cur, QobuzContent.Album.Columns.COVER_URL.getName());
		description = getStringValue(cur, QobuzContent.Album.Columns.DESCRIPTION.getName());
		program = getStringValue(cur, QobuzContent.Album.Columns.PROGRAM.getName());
		recordingInformation = getStringValue(cur, QobuzContent.Album.Columns.RECORDING_INFO.getName());
		copyright = getStringValue(cur, QobuzContent.Album.Columns.COPYRIGHT.getName());
		instrument = getStringValue(cur, QobuzContent.Album.Columns.INSTRUMENT.getName());
		period = getStringValue(cur, QobuzContent.Album.Columns.PERIOD.getName());
		area = getStringValue(cur, QobuzContent.Album.Columns.AREA.getName());
		awards = getStringValue(cur, QobuzContent.Album.Columns.AWARDS.getName());
		genreId = getLongValue(cur, QobuzContent.Album.Columns.GENRE_ID.getName());
		isPurchasable = getBoolValue(cur, QobuzContent.Album.Columns.IS_PURCHASABLE.getName());
		labelId = getLongValue(cur, QobuzContent.Album.Columns.LABEL_ID.getName());
		releaseDate = getLongValue(cur, QobuzContent.Album.Columns.RELEASE_DATE.getName());
		thumbnailUrl = getStringValue(cur, QobuzContent.Album.Columns.THUMBNAIL_URL.getName());
		bookletUrl = getStringValue(cur, QobuzContent.Album.Columns.BOOKLET_URL.getName());
		title = getStringValue(cur, QobuzContent.Album.Columns.TITLE.getName());
		url = getStringValue(cur, QobuzContent.Album.Columns.URL.getName());
		trackCount = getIntValue(cur, QobuzContent.Album.Columns.TRACK_COUNT.getName());
		discCount = getIntValue(cur, QobuzContent.Album.Columns.DISC_COUNT.getName());
		flags = getIntValue(cur, QobuzContent.Album.Columns.FLAGS.getName());
		favoritedAt = getLongValue(cur, QobuzContent.Album.Columns.FAVORITED_AT.getName());
		importedAt = getLongValue(cur, QobuzContent.Album.Columns.IMPORTED_AT.getName());
		purchasedAt = getLongValue(cur, QobuzContent.Album.Columns.PURCHASED_AT.getName());
		rating = getFloatValue(cur, QobuzContent.Album.Columns.RATING.getName());
		bookletFileId = getLongValue(cur, QobuzContent.Album.Columns.BOOKLET_FILE_ID.getName());
	}

	public Date getReleaseDate() {
		// A stored value of 1000000000 seconds becomes new Date(1000000000000) milliseconds; the
		// multiplication is done in long arithmetic.
		return releaseDate == null || releaseDate <= -1 ? null : new Date(releaseDate * 1000);
	}

	public Genre getGenre(Context c) {
		return genreId != null ? Genre.get(c, genreId) : null;
	}

	public Label getLabel(Context c) {
		return labelId != null ? Label.get(c, labelId) : null;
	}

	public Artist getArtist(Context c) {
		return artistId != null ? Artist.get(c, artistId) : null;
	}

	public Artist getComposer(Context c) {
		return composerId != null ? Artist.get(c, composerId) : null;
	}

	public String getId() {
		return (String) id;
	}

	public boolean isFavorite() {
		return flags != null && (flags & FLAG_FAVORITE) != 0;
	}

	/**
	 * Builds a full Track for every row through Track.get, in disc order and then track order
	 * within each disc.
	 */
	public ArrayList<Track> getTrackList(Context c) {
		String selection = QobuzContent.Track.Columns.ALBUM_ID.getName()
				+ "=?";
		String[] selectionArgs = { id.toString() };
		String sortOrder = QobuzContent.Track.Columns.MEDIA_NUMBER.getName()
				+ " ASC," + QobuzContent.Track.Columns.TRACK_NUMBER.getName();
		Cursor cur = c.getContentResolver().query(
				QobuzContent.Track.CONTENT_URI, QobuzContent.Track.PROJECTION,
				selection, selectionArgs, sortOrder);

		ArrayList<Track> ret = new ArrayList<Track>(cur.getCount());
		while (cur.moveToNext()) {
			Track track = Track.get(cur);
			ret.add(track);
		}

		cur.close();
		return ret;
	}

	/**
	 * Same query as getTrackList, but each track is wrapped as a PlayingListTrack tagged with the
	 * ALBUM context and this album's id; the track id string must parse as a long.
	 */
	public ArrayList<PlayingListTrack> getPlayingTrackList(Context c) {
		String selection = QobuzContent.Track.Columns.ALBUM_ID.getName()
				+ "=?";
		String[] selectionArgs = { id.toString() };
		String sortOrder = QobuzContent.Track.Columns.MEDIA_NUMBER.getName()
				+ " ASC," + QobuzContent.Track.Columns.TRACK_NUMBER.getName();
		Cursor cur = c.getContentResolver().query(
				QobuzContent.Track.CONTENT_URI, QobuzContent.Track.PROJECTION,
				selection, selectionArgs, sortOrder);

		ArrayList<PlayingListTrack> ret = new ArrayList<PlayingListTrack>(cur.getCount());
		while (cur.moveToNext()) {
			Track track = Track.get(cur);
			ret.add(new PlayingListTrack(Long.valueOf(track.getId()), PlayingListContext.ALBUM, getId()));
		}

		cur.close();
		return ret;
	}

	/**
	 * Reads only the ID column from each row instead of building Track objects; an album with no
	 * stored tracks gives an empty list, which addToPlaylist relies on.
	 */
	public ArrayList<Long> getTrackIdList(Context c) {
		String selection = QobuzContent.Track.Columns.ALBUM_ID.getName()
				+ "=?";
		String[] selectionArgs = { id.toString() };
		String sortOrder = QobuzContent.Track.Columns.MEDIA_NUMBER.getName()
				+ " ASC, "
				+ QobuzContent.Track.Columns.TRACK_NUMBER.getName()
				+ " ASC";

		Cursor cur = c.getContentResolver().query(
				QobuzContent.Track.CONTENT_URI, QobuzContent.Track.PROJECTION,
				selection, selectionArgs, sortOrder);

		ArrayList<Long> ret = new ArrayList<Long>(cur.getCount());
		int idColId = cur.getColumnIndex(QobuzContent.Track.Columns.ID.getName());

		while (cur.moveToNext()) {
			ret.add(cur.getLong(idColId));
		}

		cur.close();

		return ret;
	}

	@Override
	public void buildContextMenu(final Context context, IconContextMenu menu) {
		final MenuInflater inflater = new MenuInflater(context);
		Menu menuM = menu.getMenu();
		inflater.inflate(R.menu.context_album, menuM);
		menu.setTitle(this.title);
		menu.setInfo(this);

		// Only one of the two favorite items is made visible here; the other keeps the visibility
		// the inflated menu gives it.
		if (isFavorite()) {
			final MenuItem item = menu.getMenu().findItem(
					R.id.menu_remove_from_favorite);
			if (item != null) {
				item.setVisible(true);
			}
		} else {
			final MenuItem item = menu.getMenu().findItem(
					R.id.menu_add_to_favorite);
			if (item != null)
				item.setVisible(true);
		}

		// When downloads are not allowed both import items are hidden whatever the import state
		// is.
		if(!QobuzState.getInstance().isDownloadAllowed(context)){
			menuM.findItem(R.id.menu_import).setVisible(false);
			menuM.findItem(R.id.menu_unimport).setVisible(false);
		} else {
			// Full import hides Import, no import bit at all hides Unimport; a downloading, queued
			// or partial album keeps both items.
			int importState = getImportStateFlag();
			if ((importState & FLAG_FULL_IMPORTED) != 0) {
				menuM.findItem(R.id.menu_import).setVisible(false);
			} else if (importState == 0) {
				menuM.findItem(R.id.menu_unimport).setVisible(false);
			}
		}
	}

	@Override
	public boolean executeContextMenuAction(final Context context, MenuItem item) {
		// Items from other groups return false so another handler can process them.
		if (item.getGroupId() != R.id.menu_group_album)
			return false;

		boolean ret = true;
		switch (item.getItemId()) {
			case R.id.menu_play:
				// Play and shuffle-play differ only in the fourth argument passed to
				// askForReplaceCurrentPlaylistByAlbum.
				MainActivity.askForReplaceCurrentPlaylistByAlbum(context, this, 0,
						false, true);
				break;
			case R.id.menu_play_shuffle:
				MainActivity.askForReplaceCurrentPlaylistByAlbum(context, this, 0,
						true, true);
				break;
			case R.id.menu_enqueue:
				// The toast is shown before the album is handed to PlayerService.
				QobuzUtils.showToast(
						context.getString(R.string.album_added_to_playinglist),
						context, 0);
				PlayerService.enqueueAlbum(context, this, true);
				break;
			case R.id.menu_add_to_favorite:
				addToFavorites(context);
				break;
			case R.id.menu_remove_from_favorite:
				removeFromFavorites(context);
				break;
			case R.id.menu_import:
				download(context);
				break;
			case R.id.menu_unimport:
				unimport(context);
				break;
			default:
				// Ids in the album group that are not handled here also report false.
				ret = false;
		}
		return ret;
	}

	public void unimport(Context context) {
		QobuzUtils.showToast(
				context.getString(R.string.album_unimported),
				context, 0);
		// The toast is shown before ImportService is asked to remove the album.
		ImportService.removeAlbum(context, this);
	}

	public void download(Context context) {
		QobuzUtils.showToast(context.getString(R.string.album_import_started),
				context, 0);
		// Only the album id is passed, not this object.
		ImportService.importAlbum(context, getId());
	}

	public void removeFromFavorites(final Context context) {
		// Sends the album id with two null arguments; completion shows a toast and failure goes to
		// ErrorHelper with false as its last argument.
		DeleteFavoritesRequest request = new DeleteFavoritesRequest(context,
				new QobuzRequest.QobuzRequestListener<DeleteFavoritesResponse>() {

					@Override
					public void onRequestCompleted(
							QobuzRequest<DeleteFavoritesResponse> request,
							boolean last) {
						QobuzUtils.showToast(context
								.getString(R.string.album_removed_from_favorites),
								context, 0);
					}

					@Override
					public void onRequestFailed(
							QobuzRequest<DeleteFavoritesResponse> request) {
						ErrorHelper.handleHttpError(request, context, false);
					}

					@Override
					public boolean onRequestNotification(
							QobuzRequest<DeleteFavoritesResponse> request,
							QobuzRequest.RequestNotification notification) {
						// Notifications are not consumed.
						return false;

					}
				}, getId(), null, null);
		request.execute();
	}

	public void addToFavorites(final Context context) {
		// Mirrors removeFromFavorites with a create request and a different success toast.
		CreateFavoritesRequest request = new CreateFavoritesRequest(context,
				new QobuzRequest.QobuzRequestListener<CreateFavoritesResponse>() {

					@Override
					public void onRequestCompleted(
							QobuzRequest<CreateFavoritesResponse> request,
							boolean last) {
						QobuzUtils.showToast(context
								.getString(R.string.album_added_to_favorites),
								context, 0);
					}

					@Override
					public void onRequestFailed(
							QobuzRequest<CreateFavoritesResponse> request) {
						ErrorHelper.handleHttpError(request, context, false);
					}

					@Override
					public boolean onRequestNotification(
							QobuzRequest<CreateFavoritesResponse> request,
							QobuzRequest.RequestNotification notification) {
						return false;

					}
				}, getId(), null, null);
		request.execute();
	}

	public void share(Activity a) {

		String subject = a.getString(R.string.share_album_subject, title);
		// The album URL is built from a string resource and the id, once inside the body text and
		// once on its own for the share call.
		String body = a.getString(R.string.share_album_text, title, getArtist(
				a.getApplicationContext()).name, a.getString(
				R.string.share_album_url, id));
		String url = a.getString(R.string.share_album_url, id);
		String smallImage = coverUrl;

		QobuzUtils
				.shareItem(a, subject, body, title, url, smallImage);
	}

	/**
	 * Context must be a FragmentActivity, because both branches cast it to one to show the
	 * playlist dialog.
	 */
	public void addToPlaylist(final Context context) {
		ArrayList<Long> trackIds = getTrackIdList(context);
		// No tracks stored locally, so the album is fetched first behind a progress dialog and the
		// track ids are read again afterwards.
		if (trackIds.size() == 0) {
			final ProgressDialog d = new ProgressDialog(context);
			final GetAlbumRequest albumRequest = new GetAlbumRequest(
					context.getApplicationContext(),
					new QobuzRequest.QobuzRequestListener<GetAlbumResponse>() {

						@Override
						public void onRequestCompleted(
								QobuzRequest<GetAlbumResponse> request,
								boolean lastResult) {
							// The callback can run more than once; only the final result closes
							// the dialog and reads the track list again.
							if (lastResult) {
								d.dismiss();
								ArrayList<Long> trackIds = getTrackIdList(context);
								// If the list is still empty after the fetch, a toast is shown
								// instead of the playlist dialog.
								if (trackIds.size() > 0) {
									ChoosePlaylistDialogFragment fragment = ChoosePlaylistDialogFragment
											.newInstance(trackIds);
									FragmentTransaction ft = ((FragmentActivity) context)
											.getSupportFragmentManager().beginTransaction();
									// Replace any playlist dialog that is still shown
									Fragment prev = ((FragmentActivity) context)
											.getSupportFragmentManager().findFragmentByTag("test");
									// Removing any earlier fragment with the same tag keeps a
									// single playlist dialog on screen.
									if (prev != null) {
										ft.remove(prev);
									}
									// Adding to the back stack lets Back close the dialog.
									ft.addToBackStack(null);
									fragment.show(ft, "test");
								} else {
									QobuzUtils.showToast(
											R.string.album_error_no_tracks_add_to_playlist,
											context, 0);
								}
							}
						}

						@Override
						public void onRequestFailed(
								QobuzRequest<GetAlbumResponse> request) {
							// The dialog is closed on failure as well, so it never stays on screen
							// after the request ends.
							d.dismiss();
							QobuzUtils.showToast(
									R.string.album_error_add_to_playlist,
									context, 0);
						}

						@Override
						public boolean onRequestNotification(
								QobuzRequest<GetAlbumResponse> request,
								QobuzRequest.RequestNotification notification) {
							// Do nothing
							return false;
						}
					}, getId());
			d.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels the fetch only when it has not
					// finished yet.
					if (albumRequest != null
							&& albumRequest.getStatus() != AsyncTask.Status.FINISHED) {
						albumRequest.cancel(true);
					}
				}
			});
			d.setTitle(context
					.getString(R.string.album_add_to_playlist_wait_dialog_title));
			d.setMessage(context
					.getString(R.string.album_add_to_playlist_wait_dialog_message));
			// The dialog is shown before the request starts, so the user can cancel it while the
			// album loads.
			d.show();
			albumRequest.execute();
		} else {
			// Tracks are already stored, so the playlist dialog opens at once with the same tag
			// handling as the fetch branch.
			ChoosePlaylistDialogFragment fragment = ChoosePlaylistDialogFragment
					.newInstance(trackIds);
			FragmentTransaction ft = ((FragmentActivity) context)
					.getSupportFragmentManager().beginTransaction();
			// Replace any playlist dialog that is still shown
			Fragment prev = ((FragmentActivity) context)
					.getSupportFragmentManager().findFragmentByTag("test");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);
			fragment.show(ft, "test");
		}
	}

	public int getImportStateFlag() {
		// Keeps only the import bits; e.g. flags 0x54 (purchased, favorite, fully imported) gives
		// 0x40, and flags 0x14 gives 0.
		return flags & getImportStateMask();
	}

	public static int getImportStateMask() {
		// 0x40 | 0x20 | 0x80 | 0x100 = 0x1E0.
		return FLAG_FULL_IMPORTED | FLAG_DOWNLOADING | FLAG_PARTIALLY_IMPORTED | FLAG_DOWNLOAD_QUEUE;
	}

	public QobuzUtils.ImportState getImportState() {
		QobuzUtils.ImportState ret;
		int mask = getImportStateFlag();

		// Checked in priority order, so flags with both FLAG_FULL_IMPORTED and FLAG_DOWNLOADING
		// (0x60) report IMPORTED.
		if ((mask & FLAG_FULL_IMPORTED) != 0) {
			ret = QobuzUtils.ImportState.IMPORTED;
		} else if ((mask & FLAG_DOWNLOADING) != 0) {
			ret = QobuzUtils.ImportState.DOWNLOADING;
		} else if ((mask & FLAG_DOWNLOAD_QUEUE) != 0) {
			ret = QobuzUtils.ImportState.IMPORT_SCHEDULED;
		} else if ((mask & FLAG_PARTIALLY_IMPORTED) != 0) {
			// A partial import reports IMPORT_SCHEDULED, the same state as a queued download.
			ret = QobuzUtils.ImportState.IMPORT_SCHEDULED;
		} else {
			ret = QobuzUtils.ImportState.NOT_IMPORTED;
		}

		return ret;
	}

	public boolean isPartiallyImported() {
		// True for full imports as well, since either bit counts.
		return (flags & FLAG_PARTIALLY_IMPORTED) != 0 ||
				(flags & FLAG_FULL_IMPORTED) != 0;
	}

	public boolean isUpToDate() {
		return (flags & FLAG_UP_TO_DATE) != 0;
	}

	public boolean isPurchased() {
		return (flags & FLAG_PURCHASED) != 0;
	}

	public long getBookletFileId() {
		return bookletFileId;
	}

	public void setBookletFileId(Context context, long bookletFileId) {
		// The in-memory value is set before the provider row with the same id is updated.
		this.bookletFileId = bookletFileId;

		ContentValues cv = new ContentValues();
		cv.put(QobuzContent.Album.Columns.BOOKLET_FILE_ID.getName(), bookletFileId);
		String selection = QobuzContent.Album.Columns.ID.getName() + "=?";
		String[] selectionArgs = {getId()};
		context.getContentResolver().update(
				QobuzContent.Album.CONTENT_URI, cv, selection, selectionArgs);
	}

	public boolean isLossless() {
		return (flags & FLAG_QUALITY_LOSSLESS) != 0;
	}
}
