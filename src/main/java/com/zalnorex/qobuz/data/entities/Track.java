/*
 * Represents one track row from the app's content provider and shares it through EntityCache, so a
 * lookup by id can skip the database. The get methods fill a Track from a Cursor with initValues
 * and add it to the cache. The Track can be written to and rebuilt from a Parcel. Most state lives
 * in the bit field flag, which the is* methods and the import-state methods test with the FLAG_
 * constants. The context-menu methods use that state to choose which actions to show. The chosen
 * action is then sent to PlayerService, ImportService or a favorites web request.
 */
package com.zalnorex.qobuz.data.entities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.download.ImportService;
import com.zalnorex.qobuz.fragments.ChoosePlaylistDialogFragment;
import com.zalnorex.qobuz.interfaces.HasContextMenu;
import com.zalnorex.qobuz.player.PlayerService;
import com.zalnorex.qobuz.utils.ErrorHelper;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz.utils.QobuzState;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.requests.CreateFavoritesRequest;
import com.zalnorex.qobuz.web.requests.DeleteFavoritesRequest;
import com.zalnorex.qobuz.web.responses.CreateFavoritesResponse;
import com.zalnorex.qobuz.web.responses.DeleteFavoritesResponse;
import com.zalnorex.qobuz2.R;
import com.zalnorex.widget.iconcontextmenu.IconContextMenu;

import java.util.ArrayList;

public class Track extends DatabaseEntity implements Parcelable, HasContextMenu {
	
	/**
	 * Each flag is a distinct power of two, so any combination fits in the single int field flag
	 * and is tested with a bitwise AND.
	 */
	public static final int FLAG_SEARCH_RESULT = 1;
	public static final int FLAG_MY_MUSIC = 2;
	public static final int FLAG_PURCHASED = 4;
	public static final int FLAG_DOWNLOAD_QUEUE = 8;
	public static final int FLAG_DOWNLOADING = 16;
	public static final int FLAG_DOWNLOADED = 32;
	public static final int FLAG_CACHED = 64;
	public static final int FLAG_FAVORITE = 128;
	public static final int FLAG_PLAYING = 256;
	public static final int FLAG_QUALITY_LOSSLESS = 512;
	public static final int FLAG_SAMPLE_CACHED = 1024;
	
    public String title;
    public Integer duration;
    public String copyright;
    public Boolean isPurchasable;
    public Boolean isStreamable;
    public Boolean isSampleable;
    public Integer mediaNumber;
    public Long purchasedAt;
    public Long importedAt;
    public Long favoritedAt;
    public Integer trackNumber;
    public String performers;
    public String version;
    public String work;
    /**
     * Bitmask of FLAG_ values read from the FLAGS column; for example 160 is FLAG_FAVORITE (128)
     * plus FLAG_DOWNLOADED (32).
     */
    public int flag;
    
    
    protected String albumId;
    protected Long artistId;
    /**
     * When non-null this decides isSample outright; null means isSample works the answer out from
     * the album, preferences and flags.
     */
    protected Boolean sampleOverride;
    
    
    /**
     * Covers the queued, downloading and downloaded bits, 8 | 16 | 32 = 56; FLAG_CACHED is
     * deliberately outside it, so a track that is only cached does not count as imported in
     * buildContextMenu.
     */
    public static int getImportStateMask() {
    	return FLAG_DOWNLOAD_QUEUE | FLAG_DOWNLOADING | FLAG_DOWNLOADED;
    }
    
    public Track () {
    	this.sampleOverride = null;
    }
    
    public Track (long id) {
    	this.id = id;
    	this.sampleOverride = null;
    }
    
    /**
     * Always builds a new Track from the cursor's current row and registers it in EntityCache,
     * even if a cached one with the same id exists.
     */
    public static Track get(Cursor c) {
    	Track track = new Track();
    	track.initValues(c);
    	
    	EntityCache.addToCache(track);
    	return track;
    }
    
    /**
     * Returns the cached instance when id is given and cached, without reading the cursor; a null
     * id or a cache miss falls back to reading the row.
     */
    public static Track get(Cursor c, Long id) {
    	
    	Track track = null;
    	
    	if (id != null) {
    		track = EntityCache.getFromCache(Track.class, id);
    		if (track != null) {
    			return track;
    		}
    	}
    	
    	track = get(c);
    	
    	return track;
    }
    
    /**
     * Tries the cache first and queries the provider by id only on a miss; returns null when the
     * query yields no row, and closes the cursor in both the found and not-found paths.
     */
    public static Track get(Context ctx, long id) {
    	Track track = EntityCache.getFromCache(Track.class, id);
    	if (track == null) {
    		ContentResolver resolver = ctx.getContentResolver();
    		Cursor cur = resolver.query(ContentUris.withAppendedId(QobuzContent.Track.CONTENT_URI, id), QobuzContent.Track.PROJECTION, null, null, null);
    		if (cur.moveToFirst()) {
    			track = get(cur);
    		}
    		cur.close();
    	}
    	return track;
    }
	
	@Override
    protected void initValues(Cursor c) {
    	this.id = getLongValue(c, QobuzContent.Track.Columns.ID.getName());
    	this.title = getStringValue(c, QobuzContent.Track.Columns.TITLE.getName());
    	this.albumId = getStringValue(c, QobuzContent.Track.Columns.ALBUM_ID.getName());
    	this.artistId = getLongValue(c, QobuzContent.Track.Columns.ARTIST_ID.getName());
    	this.copyright = getStringValue(c, QobuzContent.Track.Columns.COPYRIGHT.getName());
    	this.duration = getIntValue(c, QobuzContent.Track.Columns.DURATION.getName());
    	this.isPurchasable = getBoolValue(c, QobuzContent.Track.Columns.IS_PURCHASABLE.getName());
    	this.isStreamable = getBoolValue(c, QobuzContent.Track.Columns.IS_STREAMABLE.getName());
    	this.isSampleable = getBoolValue(c, QobuzContent.Track.Columns.IS_SAMPLEABLE.getName());
    	this.mediaNumber = getIntValue(c, QobuzContent.Track.Columns.MEDIA_NUMBER.getName());
    	this.performers = getStringValue(c, QobuzContent.Track.Columns.PERFORMERS.getName());
    	this.trackNumber = getIntValue(c, QobuzContent.Track.Columns.TRACK_NUMBER.getName());
    	this.version = getStringValue(c, QobuzContent.Track.Columns.VERSION.getName());
    	this.work = getStringValue(c, QobuzContent.Track.Columns.WORK.getName());
    	this.flag = getIntValue(c, QobuzContent.Track.Columns.FLAGS.getName());
    	this.favoritedAt = getLongValue(c, QobuzContent.Track.Columns.FAVORITED_AT.getName());
    	this.importedAt = getLongValue(c, QobuzContent.Track.Columns.IMPORTED_AT.getName());
    	this.purchasedAt = getLongValue(c, QobuzContent.Track.Columns.PURCHASED_AT.getName());
    	this.sampleOverride = getBoolValue(c, QobuzContent.Track.Columns.SAMPLE_OVERRIDE.getName());
	}
	
	public Artist getArtist(Context ctx) {
		// Unboxes artistId, so it must be set, as initValues or the Parcel constructor do.
		return Artist.get(ctx, artistId.longValue());
	}
	
	public Album getAlbum(Context ctx) {
		return Album.get(ctx, albumId);
	}

	public long getId() {
		long temp = ((Long) id).longValue();
		return temp;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	    dest.writeLong(((Long) id).longValue());
	    dest.writeString(title);
	    dest.writeString(albumId);
	    dest.writeLong(artistId);
	    dest.writeString(copyright);
	    dest.writeInt(duration);
	    dest.writeByte((byte) (isPurchasable ? 1 : 0));
	    dest.writeByte((byte) (isStreamable ? 1 : 0));
	    dest.writeByte((byte) (isSampleable ? 1 : 0));
	    dest.writeInt(mediaNumber);
	    dest.writeString(performers);
	    dest.writeInt(trackNumber);
	    dest.writeString(version);
	    dest.writeString(work);
	    dest.writeInt(flag);
	    dest.writeLong(purchasedAt);
	    dest.writeLong(importedAt);
	    dest.writeLong(favoritedAt);
	}
	
    /**
     * Required by Parcelable; rebuilds each Track through the Parcel constructor.
     */
    public static final Parcelable.Creator<Track> CREATOR
    = new Parcelable.Creator<Track>() {
        public Track createFromParcel(Parcel in) {
            return new Track(in);
        }

        public Track[] newArray(int size) {
            return new Track[size];
        }
    };
    
    /**
     * Reads fields in exactly the order writeToParcel wrote them; a byte of 1 becomes true and
     * anything else false.
     */
    public Track(Parcel track) {
        this.id = track.readLong();
        this.title = track.readString();
        this.albumId = track.readString();
        this.artistId = track.readLong();
        this.copyright = track.readString();
        this.duration = track.readInt();
        this.isPurchasable = (track.readByte() == 1);
        this.isStreamable = (track.readByte() == 1);
        this.isSampleable = (track.readByte() == 1);
        this.mediaNumber = track.readInt();
        this.performers = track.readString();
        this.trackNumber = track.readInt();
        this.version = track.readString();
        this.work = track.readString();
        this.flag = track.readInt();
        this.purchasedAt = track.readLong();
        this.importedAt = track.readLong();
        this.favoritedAt = track.readLong();
    }

	@Override
	public void buildContextMenu(Context context,
			IconContextMenu iconContextMenu) {
		
		MenuInflater inflater = new MenuInflater(context);
    	Menu menu = iconContextMenu.getMenu();
    	// Only one of the two favorite items is made visible, chosen by FLAG_FAVORITE.
    	inflater.inflate(R.menu.context_track, menu);
		
		iconContextMenu.setTitle(title);
		iconContextMenu.setInfo(this);
		
		if (this.isFavorite()) {
			iconContextMenu.getMenu().findItem(R.id.menu_remove_from_favorite).setVisible(true);
		} else {
			iconContextMenu.getMenu().findItem(R.id.menu_add_to_favorite).setVisible(true);
		}
		
		if (QobuzState.getInstance().isDownloadAllowed(context)) {
			
			// importState can include FLAG_CACHED, but the mask test below ignores it. For flag
			// 192 (cached plus favorite), importState is 64 and 64 & 56 is 0, so the track is
			// treated as not imported.
			int importState = getImportStateFlag();
			boolean isImported = ((importState & getImportStateMask()) != 0);
			
			// An imported track hides import and leaves unimport as inflated. A non-imported
			// sample hides both, and any other non-imported track hides only unimport.
			if (isImported) {
				menu.findItem(R.id.menu_import).setVisible(false);
			} else {
				if (isSample(context)) {
					menu.findItem(R.id.menu_import).setVisible(false);
					menu.findItem(R.id.menu_unimport).setVisible(false);
				} else {
					menu.findItem(R.id.menu_unimport).setVisible(false);
				}
				
			}
		} else {
			// Without download permission neither import nor unimport is offered.
			menu.findItem(R.id.menu_import).setVisible(false);
			menu.findItem(R.id.menu_unimport).setVisible(false);
		}
	}

	@Override
	public boolean executeContextMenuAction(final Context context,
			MenuItem item) {
		// Handles only items in the track group; returning false for others lets the caller offer
		// the item elsewhere.
		if(item.getGroupId() == R.id.menu_group_track){
			switch (item.getItemId()) {
			case R.id.menu_play:
				PlayerService.playTrack(context, (Long) id, null);
				return true;
			case R.id.menu_enqueue:
				QobuzUtils.showToast(context.getString(R.string.track_added_to_current_playlist), context, Toast.LENGTH_SHORT);
				PlayerService.enqueueTrack(context, this, null);
				return true;
			case R.id.menu_unimport:
				// The toast is shown before the service call, so it appears whether or not the
				// removal later succeeds.
				QobuzUtils.showToast(context.getString(R.string.track_unimported), context, Toast.LENGTH_SHORT);
				ImportService.removeTrack(context, this.getId());
				return true;
			case R.id.menu_import:
				QobuzUtils.showToast(context.getString(R.string.track_import_started), context, Toast.LENGTH_SHORT);
				ImportService.importTrack(context, this);
				return true;
			case R.id.menu_add_to_favorite:
				
				// The listener shows a toast when the request completes and passes failures to
				// ErrorHelper; returning false from onRequestNotification takes no action on
				// notifications. The local flag is not changed here.
				QobuzRequest<CreateFavoritesResponse> qobuzRr = new CreateFavoritesRequest(
						context, 
						new QobuzRequest.QobuzRequestListener<CreateFavoritesResponse>() {

							@Override
							public boolean onRequestNotification(
									QobuzRequest<CreateFavoritesResponse> request,
									QobuzRequest.RequestNotification notification) {
								return false;
							}

							@Override
							public void onRequestFailed(
									QobuzRequest<CreateFavoritesResponse> request) {
								ErrorHelper.handleHttpError(request, context, false);	
							}

							@Override
							public void onRequestCompleted(
									QobuzRequest<CreateFavoritesResponse> request,
									boolean cache) {
								QobuzUtils.showToast(context.getString(R.string.track_added_to_favorites), context, Toast.LENGTH_SHORT);
							}
						}, 
						null, null, this.getId());
				qobuzRr.execute();
				
				return true;
			case R.id.menu_remove_from_favorite:
				
				// Mirrors the add-to-favorite request with DeleteFavoritesRequest and the removal
				// message.
				QobuzRequest<DeleteFavoritesResponse> qobuzRequest = new DeleteFavoritesRequest(
						context, 
						new QobuzRequest.QobuzRequestListener<DeleteFavoritesResponse>() {

							@Override
							public boolean onRequestNotification(
									QobuzRequest<DeleteFavoritesResponse> request,
									QobuzRequest.RequestNotification notification) {
								return false;
							}

							@Override
							public void onRequestFailed(
									QobuzRequest<DeleteFavoritesResponse> request) {
								ErrorHelper.handleHttpError(request, context, false);
							}

							@Override
							public void onRequestCompleted(
									QobuzRequest<DeleteFavoritesResponse> request,
									boolean cache) {
								QobuzUtils.showToast(context.getString(R.string.track_removed_from_favorites), context, Toast.LENGTH_SHORT);
							}
						}, 
						null, null, this.getId());
				qobuzRequest.execute();
				
				return true;
			}
		}

		return false;
	}
	
	/**
	 * When number is given it is prefixed to the title, so 3 and "Intro" show "3 Intro".
	 */
	public void moreInformation(Activity context, Integer number) {
		
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_info, null);
		ContextThemeWrapper ctw = new ContextThemeWrapper( context, R.style.CustomDialogTheme );
		AlertDialog.Builder alert = new AlertDialog.Builder(ctw)
		.setView(view);
		
		TextView tvTitle = (TextView) view.findViewById(R.id.textview_track_title);
		TextView tvDuration = (TextView) view.findViewById(R.id.textview_track_duration);
		TextView tvInterpreters = (TextView) view.findViewById(R.id.textview_track_interpreters);
		
		if (number != null) {
			tvTitle.setText(number + " " + title);
		} else {
			tvTitle.setText(title);
		}
		
		// Splits duration into minutes and seconds, so 245 becomes "04:05"; duration must be
		// non-null to unbox.
		String trackLenght = String.format("%02d:%02d", duration/60, duration %60);
		tvDuration.setText(trackLenght);
		
		tvInterpreters.setText(performers);
		
		AlertDialog dialog = alert.create();
		
		dialog.show();
	}
	
	public void share(Activity context) {
		String subject = context.getString(R.string.share_track_subject, title);
		// The share URL is formatted from id and used both inside the message text and as the link
		// passed to shareItem.
		String text = context.getString(R.string.share_track_text, title, context.getString(R.string.share_track_url, id));
		String cover = null;
		// The album cover is attached only if the album can be loaded; otherwise cover stays null.
		Album album = this.getAlbum(context);
		if (album != null) {
			cover = album.coverUrl;
		}
		QobuzUtils.shareItem(context, subject, text, title, context.getString(R.string.share_track_url, id), cover);
	}
	
	/**
	 * activityContext must be a FragmentActivity, since it is cast to one to reach the support
	 * fragment manager.
	 */
	public void addToPlaylist(Context activityContext) {
		ArrayList<Long> trackIds = new ArrayList<Long>();
		trackIds.add(getId());
		ChoosePlaylistDialogFragment dialog = ChoosePlaylistDialogFragment.newInstance(trackIds);
		String test = "test";
		FragmentTransaction ft=((FragmentActivity) activityContext).getSupportFragmentManager().beginTransaction();
		// Removes any earlier dialog under the same tag in the same transaction, so showing again
		// leaves only one dialog.
		Fragment prev = ((FragmentActivity) activityContext).getSupportFragmentManager().findFragmentByTag(test);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        dialog.show(ft, test);
	}
	
	public boolean isFavorite() {
		return ((flag & FLAG_FAVORITE) != 0);
	}
	
	public boolean isPlaying() {
		return ((flag & FLAG_PLAYING) != 0);
	}
	
	public boolean isPurchased() {
		return ((flag & FLAG_PURCHASED) != 0);
	}
	
	/**
	 * Masks flag with 56 | 64 = 120, keeping only the queue, download and cache bits.
	 */
	public int getImportStateFlag() {
		return (flag & (getImportStateMask() | FLAG_CACHED));
	}
	
	public int getTrueImportStateFlag() {
		// Also keeps FLAG_SAMPLE_CACHED, giving a mask of 1144.
		return (flag & (getImportStateMask() | FLAG_CACHED | FLAG_SAMPLE_CACHED));
	}
	
	/**
	 * Checks bits from most to least advanced, so flag 80 (cached plus downloading) gives
	 * DOWNLOADING. A cached bit alone counts as CACHED only when the track is not a sample.
	 */
	public QobuzUtils.ImportState getImportState(Context context) {
		QobuzUtils.ImportState ret = QobuzUtils.ImportState.NOT_IMPORTED;
		
		int importState = getImportStateFlag();
		
		if ((importState & FLAG_DOWNLOADED) != 0) {
			ret = QobuzUtils.ImportState.IMPORTED;
		} else if ((importState & FLAG_DOWNLOADING) != 0) {
			ret = QobuzUtils.ImportState.DOWNLOADING;
		} else if ((importState & FLAG_DOWNLOAD_QUEUE) != 0) {
			ret = QobuzUtils.ImportState.IMPORT_SCHEDULED;
		} else if ((importState & FLAG_CACHED) != 0) {
			if (!isSample(context)) {
				ret = QobuzUtils.ImportState.CACHED;
			} else {
				ret = QobuzUtils.ImportState.NOT_IMPORTED;
			}
		}
		
		return ret;
	}
	
	/**
	 * Uses the same order as getImportState but treats cached as CACHED even for samples, and
	 * FLAG_SAMPLE_CACHED too. So flag 1024 gives CACHED here but NOT_IMPORTED from getImportState.
	 */
	public QobuzUtils.ImportState getTrueImportState(Context context) {
		QobuzUtils.ImportState ret = QobuzUtils.ImportState.NOT_IMPORTED;
		
		int importState = getTrueImportStateFlag();
		
		if ((importState & FLAG_DOWNLOADED) != 0) {
			ret = QobuzUtils.ImportState.IMPORTED;
		} else if ((importState & FLAG_DOWNLOADING) != 0) {
			ret = QobuzUtils.ImportState.DOWNLOADING;
		} else if ((importState & FLAG_DOWNLOAD_QUEUE) != 0) {
			ret = QobuzUtils.ImportState.IMPORT_SCHEDULED;
		} else if ((importState & FLAG_CACHED) != 0) {
				ret = QobuzUtils.ImportState.CACHED;
		} else if ((importState & FLAG_SAMPLE_CACHED) != 0) {
			ret = QobuzUtils.ImportState.CACHED;
		}
		
		return ret;
	}
	
	/**
	 * A non-null sampleOverride is returned directly, before any album or preference lookup.
	 */
	public boolean isSample(Context context) {
		if (sampleOverride != null) {
			return sampleOverride;
		}
		Album album = getAlbum(context);
		if (album != null) {
			QobuzPreferences pref = QobuzPreferences.getInstance(context);
			Label label = album.getLabel(context);
			if (pref != null && label != null) {
				// Tracks from included labels or suppliers are never samples
				if (pref.getIncludedLabelIds().contains(label.getId())) {
					return false;
				}
				if (pref.getIncludedSupplierIds().contains(label.supplierId)) {
					return false;
				}
			} 
		}
		// Without an override or an included label, a track is a sample only when it is sampleable
		// but not streamable, has neither the purchased nor the downloaded bit, and its album is
		// absent or not purchased. A null isSampleable or isStreamable always gives false.
		return (isSampleable != null && isStreamable != null && isSampleable && !isStreamable && ((flag & (FLAG_PURCHASED | FLAG_DOWNLOADED)) == 0) && (album == null || !album.isPurchased()));
	}
	
	public boolean isStreamable() {
		// True when the track is either fully streamable or sampleable, so samples count as
		// playable. Null values give false.
		return (isSampleable != null && isStreamable != null && (isStreamable || isSampleable));
	}
	
	public boolean isLossless() {
		return ((flag & FLAG_QUALITY_LOSSLESS) != 0);
	}

}
