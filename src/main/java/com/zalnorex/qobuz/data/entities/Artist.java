/*
 * Artist is an entity built from one artist row of the content provider and shared through
 * EntityCache by id. The get factories check that cache first and only query the provider on a
 * miss, and any instance built from a cursor row is put into the cache. The track helpers each run
 * the same query for track rows whose artist id column equals this id, ordered by track number,
 * and differ only in what they return. The context menu is built from a menu resource, with the
 * favorite items chosen by the favorite bit in flags. The chosen actions go to the import and
 * player services or to favorite web requests that report back with a toast.
 */
package com.zalnorex.qobuz.data.entities;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.download.ImportService;
import com.zalnorex.qobuz.interfaces.HasContextMenu;
import com.zalnorex.qobuz.player.PlayerService;
import com.zalnorex.qobuz.player.PlayingListTrack;
import com.zalnorex.qobuz.utils.ErrorHelper;
import com.zalnorex.qobuz.utils.PlayingListContext;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.requests.CreateFavoritesRequest;
import com.zalnorex.qobuz.web.requests.DeleteFavoritesRequest;
import com.zalnorex.qobuz.web.responses.CreateFavoritesResponse;
import com.zalnorex.qobuz.web.responses.DeleteFavoritesResponse;
import com.zalnorex.qobuz2.R;
import com.zalnorex.widget.iconcontextmenu.IconContextMenu;

import java.util.ArrayList;

public class Artist extends DatabaseEntity implements HasContextMenu {
    /**
     * Bit values stored together in the FLAGS column. They are distinct powers of two, so 6 means
     * favorite and purchased. This class only tests FLAG_FAVORITE.
     */
    public static final int FLAG_SEARCH_RESULT = 1;
    public static final int FLAG_FAVORITE = 2;
    public static final int FLAG_PURCHASED = 4;

    public String name;
    public String bioContent;
    public String photoUrl;
    public String thumbnailUrl;
    public String bioSummary;
    public int albumCount;
    /**
     * Boxed so that a cursor without the column leaves them null instead of zero.
     */
    public Long favoritedAt;
    public Long importedAt;
    public Long purchasedAt;
    /**
     * Set only in initValues, so isFavorite reports the state of the row this instance was read
     * from.
     */
    private int flags;

    public Artist() {
        super();
    }

    /**
     * Only the id is set here. This constructor does not touch EntityCache.
     */
    public Artist(long id) {
        super();
        this.id = id;
    }

    /**
     * The cursor must already be on a row. A new instance is always built from it and put into the
     * cache under its id.
     */
    public static Artist get(Cursor c) {
        Artist entity = new Artist();
        entity.initValues(c);
        EntityCache.addToCache(entity);
        return entity;
    }

    /**
     * A cached instance for the id is returned as is and the cursor is not read. With a null id
     * there is no lookup, so the cursor row is always read.
     */
    public static Artist get(Cursor c, Long id) {
        Artist entity = null;
        if (id != null) {
            entity = EntityCache.getFromCache(Artist.class, id);
            if (entity != null) {
                return entity;
            }
            entity = get(c);
        } else {
            entity = get(c);
        }
        return entity;
    }

    public static Artist get(Context ctx, long id) {
        Artist entity = null;
        // -1 stands for no artist and returns null without a query.
        if (id == -1) {
            entity = null;
        } else {
            entity = EntityCache.getFromCache(Artist.class, id);
            if (entity == null) {
                // Cache miss: query the single-item URI. No row gives null, and the cursor is
                // closed in both cases.
                Cursor c = ctx.getContentResolver().query(
                        ContentUris.withAppendedId(QobuzContent.Artist.CONTENT_URI, id),
                        QobuzContent.Artist.PROJECTION, null, null, null);
                if (c.moveToFirst()) {
                    entity = get(c);
                }
                c.close();
            }
        }
        return entity;
    }

    @Override
    protected void initValues(Cursor c) {
        this.id = getLongValue(c, QobuzContent.Artist.Columns.ID.getName());
        this.name = getStringValue(c, QobuzContent.Artist.Columns.NAME.getName());
        this.bioContent = getStringValue(c, QobuzContent.Artist.Columns.BIO_CONTENT.getName());
        this.bioSummary = getStringValue(c, QobuzContent.Artist.Columns.BIO_SUMMARY.getName());
        this.photoUrl = getStringValue(c, QobuzContent.Artist.Columns.PHOTO_URL.getName());
        this.thumbnailUrl = getStringValue(c, QobuzContent.Artist.Columns.THUMBNAIL_URL.getName());
        this.albumCount = getIntValue(c, QobuzContent.Artist.Columns.ALBUM_COUNT.getName());
        this.flags = getIntValue(c, QobuzContent.Artist.Columns.FLAGS.getName());
        this.favoritedAt = getLongValue(c, QobuzContent.Artist.Columns.FAVORITED_AT.getName());
        this.importedAt = getLongValue(c, QobuzContent.Artist.Columns.IMPORTED_AT.getName());
        this.purchasedAt = getLongValue(c, QobuzContent.Artist.Columns.PURCHASED_AT.getName());
    }

    public Long getId() {
        // The base class stores id as Object, so it is cast back to the Long this entity uses.
        return (Long) id;
    }

    /**
     * Returns null when id is null and an empty list when the artist has no tracks. Each row is
     * turned into a Track through Track.get.
     */
    public ArrayList<Track> getTrackList(Context ctx) {
        ArrayList<Track> trackList = null;
        if (id != null) {
            String selection = QobuzContent.Track.Columns.ARTIST_ID.getName() + "=?";
            String[] selectionArgs = new String[]{
                    id.toString()
            };

            String sortOrder = QobuzContent.Track.Columns.TRACK_NUMBER.getName();

            final Cursor c = ctx.getContentResolver().query(QobuzContent.Track.CONTENT_URI,
                    QobuzContent.Track.PROJECTION, selection, selectionArgs, sortOrder);

            // Sized with the row count, because every row becomes exactly one entry.
            trackList = new ArrayList<Track>(c.getCount());
            while (c.moveToNext()) {
                Track track = Track.get(c);
                trackList.add(track);
            }
            c.close();
        }

        return trackList;
    }

    /**
     * Same query as getTrackList, but only the track id column is kept.
     */
    public long[] getTrackIdArray(Context ctx) {
        long[] trackList = null;
        if (id != null) {
            String selection = QobuzContent.Track.Columns.ARTIST_ID.getName() + "=?";
            String[] selectionArgs = new String[]{
                    id.toString()
            };

            String sortOrder = QobuzContent.Track.Columns.TRACK_NUMBER.getName();

            final Cursor c = ctx.getContentResolver().query(QobuzContent.Track.CONTENT_URI,
                    QobuzContent.Track.PROJECTION, selection, selectionArgs, sortOrder);

            // The array length equals the row count, so i ends exactly at trackList.length after
            // the loop.
            trackList = new long[c.getCount()];
            int indexId = c.getColumnIndex(QobuzContent.Track.Columns.ID.getName());
            int i = 0;
            while (c.moveToNext()) {
                // This local id shadows the artist id field inside the loop.
                long id = c.getLong(indexId);
                trackList[i++] = id;
            }
            c.close();
        }
        return trackList;
    }

    /**
     * Each track id is paired with PlayingListContext.ARTIST and this artist's id, so every entry
     * records the artist it came from.
     */
    public ArrayList<PlayingListTrack> getPlayingTrackList(Context ctx) {
        ArrayList<PlayingListTrack> trackIds = null;
        if (id != null) {
            String selection = QobuzContent.Track.Columns.ARTIST_ID.getName() + "=?";
            String[] selectionArgs = new String[]{
                    id.toString()
            };

            String sortOrder = QobuzContent.Track.Columns.TRACK_NUMBER.getName();

            final Cursor c = ctx.getContentResolver().query(QobuzContent.Track.CONTENT_URI,
                    QobuzContent.Track.PROJECTION, selection, selectionArgs, sortOrder);

            trackIds = new ArrayList<PlayingListTrack>(c.getCount());

            while (c.moveToNext()) {
                Track track = Track.get(c);
                trackIds.add(new PlayingListTrack(track.getId(), PlayingListContext.ARTIST, getId()));
            }
            c.close();
        }
        return trackIds;
    }

    @Override
    public void buildContextMenu(Context context, IconContextMenu menu) {
        MenuInflater inflater = new MenuInflater(context);
        Menu contextMenu = menu.getMenu();
        // The resource is inflated into the menu before any item is looked up, because findItem
        // below needs these items to exist.
        inflater.inflate(R.menu.context_artist, contextMenu);
        menu.setTitle(name);
        menu.setInfo(this);

        // Exactly one of the two favorite items is made visible here, picked by the favorite bit.
        if (this.isFavorite()) {
            menu.getMenu().findItem(R.id.menu_remove_from_favorite)
                    .setVisible(true);
        } else {
            menu.getMenu().findItem(R.id.menu_add_to_favorite)
                    .setVisible(true);
        }
    }

    @Override
    public boolean executeContextMenuAction(Context context, MenuItem item) {
        boolean success = true;
        // switch on the menu item selected
        switch (item.getItemId()) {
            case R.id.menu_import:
                ImportService.importArtist(context, this);
                break;

            case R.id.menu_play:
                PlayerService.playArtist(context, this, 0, false, true);
                break;

            case R.id.menu_play_shuffle:
                // Differs from menu_play only in the fourth argument.
                PlayerService.playArtist(context, this, 0, true, true);
                break;

			case R.id.menu_delete:
                ImportService.removeArtist(context, this);
                break;

            case R.id.menu_enqueue:
                PlayerService.enqueueArtist(context, this, true);
                break;

            case R.id.menu_add_to_favorite:
                addToFavorites(context);
                break;

            case R.id.menu_remove_from_favorite:
                removeFromFavorites(context);
                break;

            default:
                success = false;
                break;
        }
        // return true if we have actually used the menu item click
        return success;
    }

    /**
     * The share URL string resource is formatted with the artist id. It is embedded in the text
     * and also passed separately, together with photoUrl.
     */
    public void share(Activity context) {
        String subject = context
                .getString(R.string.share_artist_subject, name);
        String text = context
                .getString(R.string.share_artist_text, name, context.getString(R.string.share_artist_url, getId()));
        QobuzUtils.shareItem(context, subject, text, name, context.getString(R.string.share_artist_url, getId()), photoUrl);
    }

    /**
     * Sends a delete-favorite request for this artist's id. Failures go to ErrorHelper. On
     * completion a toast is shown whatever the success value is.
     */
    public void removeFromFavorites(final Context context) {
        DeleteFavoritesRequest request = new DeleteFavoritesRequest(context,
                new QobuzRequest.QobuzRequestListener<DeleteFavoritesResponse>() {

                    @Override
                    public void onRequestFailed(QobuzRequest<DeleteFavoritesResponse> request) {
                        ErrorHelper.handleHttpError(request, context, false);
                    }

                    @Override
                    public void onRequestCompleted(QobuzRequest<DeleteFavoritesResponse> request,
                                                   boolean success) {
                        QobuzUtils.showToast(context.getString(R.string.artist_removed_from_favorites), context, Toast.LENGTH_SHORT);
                    }

                    @Override
                    public boolean onRequestNotification(QobuzRequest<DeleteFavoritesResponse> request, QobuzRequest.RequestNotification notification) {
                        // Returning false leaves the notification unconsumed.
                        return false;
                    }
                }, null, getId(), null);
        request.execute();
    }

    /**
     * Mirrors removeFromFavorites, using a create-favorite request with the same argument layout.
     */
    public void addToFavorites(final Context context) {

        CreateFavoritesRequest request = new CreateFavoritesRequest(
                context, new QobuzRequest.QobuzRequestListener<CreateFavoritesResponse>() {

            @Override
            public void onRequestFailed(QobuzRequest<CreateFavoritesResponse> request) {
                ErrorHelper.handleHttpError(request, context, false);
            }

            @Override
            public void onRequestCompleted(QobuzRequest<CreateFavoritesResponse> request,
                                           boolean success) {
                QobuzUtils.showToast(context.getString(R.string.artist_added_to_favorites), context, Toast.LENGTH_SHORT);
            }

            @Override
            public boolean onRequestNotification(QobuzRequest<CreateFavoritesResponse> request, QobuzRequest.RequestNotification notification) {
                return false;
            }
        }, null, getId(), null);
        request.execute();
    }

    /**
     * Example: flags 6 gives 6 & 2 = 2, so the artist is a favorite. Flags 5 gives 0, so it is
     * not.
     */
    public boolean isFavorite() {
        return (flags & FLAG_FAVORITE) != 0;
    }

}
