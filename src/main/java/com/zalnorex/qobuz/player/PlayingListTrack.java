/*
 * A playing-list entry that ties a track id to the context it was queued from, such as track,
 * album, playlist or artist, plus an optional context id and playlist-track id. Entries come from
 * database rows through the static get methods, which read and fill EntityCache, or from a Parcel.
 * The context id is a String for ALBUM, a Long for PLAYLIST and ARTIST, and null for TRACK, and
 * the parcel code encodes null as "-1". The context menu is built and handled by delegating to the
 * underlying Track.
 */
package com.zalnorex.qobuz.player;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.zalnorex.qobuz.data.entities.DatabaseEntity;
import com.zalnorex.qobuz.data.entities.EntityCache;
import com.zalnorex.qobuz.data.entities.Track;
import com.zalnorex.qobuz.data.provider.QobuzContent.PlayinglistTrack;
import com.zalnorex.qobuz.interfaces.HasContextMenu;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.utils.FileFormat;
import com.zalnorex.qobuz.utils.PlayingListContext;
import com.zalnorex.qobuz.utils.QobuzState;
import com.zalnorex.qobuz2.R;
import com.zalnorex.widget.iconcontextmenu.IconContextMenu;

public class PlayingListTrack extends DatabaseEntity implements Parcelable, HasContextMenu {
    public Long mTrackId;
    public Long readPosition;
    public FileFormat format = FileFormat.DEFAULT;
    public int soundId = -2;
    public QobuzPlayer.State state = QobuzPlayer.State.NONE;
    public PlayingListContext mContext;
    public boolean isSample = false;
    /**
     * Holds a String, a Long or null depending on mContext; writeToParcel casts by context, so the
     * wrong type here throws ClassCastException.
     */
    public Object mContextId;
    /**
     * Null when absent; parcels carry null as -1.
     */
    public Long playlistTrackId;
    public int position;
    public int flags;

    public PlayingListTrack() {
    }

    /**
     * Reads fields in the exact order writeToParcel writes them: track id, context ordinal,
     * context id string, playlist-track id, flags. Other fields such as format, state, position
     * and readPosition are not carried across and keep their defaults.
     */
    public PlayingListTrack(Parcel playingListTrack) {
        this.mTrackId = playingListTrack.readLong();
        // The ordinal indexes PlayingListContext.values(), so writer and reader must share the
        // same enum order.
        this.mContext = PlayingListContext.values()[playingListTrack.readInt()];
        this.mContextId = (String) playingListTrack.readString();
        if (mContext != PlayingListContext.ALBUM) {
            // For non-ALBUM contexts the string becomes a Long again, with null or "-1" giving
            // null: "42" gives 42L, "-1" gives null. Non-numeric text throws
            // NumberFormatException.
            mContextId = (((String) mContextId == null) || (Long.parseLong((String) mContextId) == -1)) ? null : Long.valueOf((String) mContextId);

        }
        this.playlistTrackId = playingListTrack.readLong();
        // -1 is the parcel's encoding of a missing playlist-track id.
        playlistTrackId = playlistTrackId == -1 ? null : playlistTrackId;
        this.flags = playingListTrack.readInt();
        C4MLog.d("DEBUG", "mContextId" + mContextId);
        C4MLog.d("DEBUG", "mContextId2" + playlistTrackId);
    }

    public PlayingListTrack(Long trackId, PlayingListContext context) {
        mTrackId = trackId;
        mContext = context;
    }

    public PlayingListTrack(Long trackId, PlayingListContext context, Object contextId) {
        mTrackId = trackId;
        mContext = context;
        mContextId = contextId;
    }

    /**
     * The playlist-track id is the second argument, before the context.
     */
    public PlayingListTrack(Long trackId, Long id, PlayingListContext context, Long contextId) {
        mTrackId = trackId;
        mContext = context;
        mContextId = contextId;
        playlistTrackId = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeLong unboxes mTrackId, so a null track id throws NullPointerException here.
        dest.writeLong(mTrackId);
        dest.writeInt(getTrackContext().ordinal());
        // TRACK always writes "-1" whatever mContextId holds, ALBUM writes its String unchanged,
        // and other contexts write the Long as decimal text or "-1" for null; for example PLAYLIST
        // with 42L writes "42".
        if (getTrackContext() == PlayingListContext.TRACK) {
            dest.writeString("-1");
        } else if (getTrackContext() == PlayingListContext.ALBUM) {
            dest.writeString((String) mContextId);
        } else {

            dest.writeString(mContextId == null ? "-1" : Long.toString((Long) mContextId));
        }
        // Unboxed with -1 standing for null so the Parcel constructor can restore null.
        dest.writeLong(playlistTrackId == null ? -1 : playlistTrackId);
        dest.writeInt(flags);
    }

    /**
     * Builds a new entity from the cursor's current row and registers it in EntityCache without
     * checking the cache first.
     */
    static public PlayingListTrack get(Cursor c) {
        PlayingListTrack result = new PlayingListTrack();
        result.initValues(c);
        EntityCache.addToCache(result);
        return result;
    }

    /**
     * The cache is consulted only for non-negative ids; a negative id always builds a new entity.
     * The cursor must already sit on the wanted row.
     */
    static public PlayingListTrack get(Cursor c, long id) {
        PlayingListTrack result;
        if (id >= 0) {
            result = EntityCache.getFromCache(PlayingListTrack.class, id);
            if (result != null) {
                return result;
            }
        }
        result = get(c);
        return result;
    }

    /**
     * On a cache miss, queries the single row by id and returns null when no row exists; the
     * cursor is closed after reading.
     */
    static public PlayingListTrack get(Context ctx, long id) {
        PlayingListTrack result = EntityCache.getFromCache(PlayingListTrack.class, id);
        if (result == null) {
            Cursor c = ctx.getContentResolver().query(ContentUris.withAppendedId(PlayinglistTrack.CONTENT_URI, id), PlayinglistTrack.PROJECTION, null, null, null);
            if (c.moveToFirst()) {
                result = PlayingListTrack.get(c);
            }
            c.close();
        }
        return result;
    }

    @Override
    protected void initValues(Cursor c) {
        mTrackId = c.getLong(c.getColumnIndex(PlayinglistTrack.Columns.ID_TRACK.getName()));
        int trackContext = c.getInt(c.getColumnIndex(PlayinglistTrack.Columns.CONTEXT.getName()));
        mContext = PlayingListContext.values()[trackContext];
        mContextId = c.getString(c.getColumnIndex(PlayinglistTrack.Columns.CONTEXT_ID.getName()));
        // TRACK drops the stored id, PLAYLIST and ARTIST parse it into a Long (non-numeric text
        // throws NumberFormatException), and ALBUM or any other context keeps the String.
        if (mContext == PlayingListContext.TRACK) {
            mContextId = null;
        } else if (mContext == PlayingListContext.PLAYLIST || mContext == PlayingListContext.ARTIST) {
            mContextId = Long.valueOf((String) mContextId);
        }
        playlistTrackId = c.getLong(c.getColumnIndex(PlayinglistTrack.Columns.PLAYLIST_TRACK_ID.getName()));
        this.position = c.getInt(c.getColumnIndex(PlayinglistTrack.Columns.POSITION.getName()));
        id = c.getLong(c.getColumnIndex(PlayinglistTrack.Columns.ID.getName()));
        readPosition = c.getLong(c.getColumnIndex(PlayinglistTrack.Columns.READ_POSITION.getName()));
        flags = c.getInt(c.getColumnIndex(PlayinglistTrack.Columns.FLAGS.getName()));
    }

    public Long getId() {
        return (Long) id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Object getContextId() {
        return mContextId;
    }

    /**
     * Stores a Long, the form PLAYLIST and ARTIST contexts expect.
     */
    public void setContextId(Long contextId) {
        mContextId = contextId;
    }

    /**
     * Resolves the track through Track.get on every call; the menu methods below guard against a
     * null result.
     */
    public Track getTrack(Context ctx) {
        return Track.get(ctx, mTrackId);
    }

    public PlayingListContext getTrackContext() {
        return mContext;
    }

    public void setTrackContext(PlayingListContext context) {
        mContext = context;
    }

    public static final Parcelable.Creator<PlayingListTrack> CREATOR = new Parcelable.Creator<PlayingListTrack>() {
        @Override
        public PlayingListTrack createFromParcel(Parcel source) {
            return new PlayingListTrack(source);
        }

        @Override
        public PlayingListTrack[] newArray(int size) {
            return new PlayingListTrack[size];
        }
    };

    @Override
    public void buildContextMenu(Context context, IconContextMenu menu) {
        MenuInflater inflater = new MenuInflater(context);
        Menu contextMenu = menu.getMenu();
        // The full menu is inflated first and entries are then hidden; the favorite entries are
        // only ever made visible here.
        inflater.inflate(R.menu.context_playinglist_track, contextMenu);
        Track track = this.getTrack(context);
        if (track != null) {
            menu.setTitle(track.title);
            menu.setInfo(this);
            if (QobuzState.getInstance().isDownloadAllowed(context)) {
                int importState = track.getImportStateFlag();
                // Any of the import state bits set: the track is already being or has been imported
                if ((importState & 0x38) != 0) {
                    // A track with any import bit set loses the import entry but keeps unimport.
                    contextMenu.findItem(R.id.menu_import).setVisible(false);
                } else {
                    // Samples lose both import entries; other tracks that are not yet imported
                    // only lose unimport.
                    if (track.isSample(context)) {
                        contextMenu.findItem(R.id.menu_import).setVisible(false);
                        contextMenu.findItem(R.id.menu_unimport).setVisible(false);
                    } else {
                        contextMenu.findItem(R.id.menu_unimport).setVisible(false);
                    }


                }
            } else {
                // Without download permission both import entries are hidden.
                contextMenu.findItem(R.id.menu_import).setVisible(false);
                contextMenu.findItem(R.id.menu_unimport).setVisible(false);
            }
            // Exactly one favorite entry is shown, matching the track's current favorite state.
            if (track.isFavorite())
                menu.getMenu().findItem(R.id.menu_remove_from_favorite).setVisible(true);
            else
                menu.getMenu().findItem(R.id.menu_add_to_favorite).setVisible(true);
        }

    }


    @Override
    public boolean executeContextMenuAction(Context context, MenuItem menuItem) {
        boolean handled = false;
        // Only items in the track group are handled, by passing them to the Track's own handler;
        // other groups or a null track return false.
        switch (menuItem.getGroupId()) {
            case R.id.menu_group_track:
                Track track = this.getTrack(context);
                if (track != null)
                    handled = track.executeContextMenuAction(context, menuItem);
        }
        return handled;
    }

}
