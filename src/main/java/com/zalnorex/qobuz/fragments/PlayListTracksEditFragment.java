/*
 * Loads one playlist's entries from the content provider into an ordered in-memory id list and
 * shows them in a drag-and-sort list for editing. Drops reorder that list, and removals take ids
 * out of it and record them in a second list. An action mode starts as the view is created. Its
 * save item sends a delete request for the recorded ids, if there are any, and then a position
 * update carrying the remaining ids in their new order. The adapter is built on the same list
 * object, so its remove and insert calls change exactly what save sends. Ending the action mode,
 * by save or by the close button, pops the fragment off the back stack, and edits that were not
 * saved are lost.
 */
package com.zalnorex.qobuz.fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zalnorex.qobuz.analytics.Analytics;
import com.zalnorex.qobuz.analytics.IAnalytics;
import com.zalnorex.qobuz.data.entities.Album;
import com.zalnorex.qobuz.data.entities.Artist;
import com.zalnorex.qobuz.data.entities.Playlist;
import com.zalnorex.qobuz.data.entities.PlaylistTrack;
import com.zalnorex.qobuz.data.entities.Track;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz.web.requests.DeleteTracksToPlaylistRequest;
import com.zalnorex.qobuz.web.requests.UpdateTracksPositionRequest;
import com.zalnorex.qobuz2.R;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

public class PlayListTracksEditFragment extends AbstractListFragment implements ActionMode.Callback, DragSortListView.DropListener, DragSortListView.RemoveListener {

    /**
     * Argument key for the playlist id; onCreate reads it with getLong, which yields 0 when the
     * key is absent.
     */
    public static final String ARG_PLAYLIST_ID = "playlistId";
    private Long mPlaylistId;
    EditAdapter mAdapter;
    /**
     * Ids read from the ID column of this playlist's track rows, in display order; the adapter
     * looks each one up as a PlaylistTrack.
     */
    ArrayList<Long> mTracksIdList;
    /**
     * Ids the user removed during this edit, in the order they were removed; sent as one delete
     * request on save.
     */
    ArrayList<Long> mTracksIdRemoveList;

    /**
     * Caches the two text views of a cell and stores itself on the cell under R.id.tag_holder, so
     * a recycled cell skips the findViewById calls.
     */
    static class PlaylistTrackCellViewHolder {
        TextView title;
        TextView subtitle;

        public PlaylistTrackCellViewHolder(View cell) {
            super();
            title = (TextView) cell.findViewById(R.id.textView_track_title);
            subtitle = (TextView) cell.findViewById(R.id.textView_track_subtitle);
            cell.setTag(R.id.tag_holder, this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        mPlaylistId = args.getLong(ARG_PLAYLIST_ID);

        mTracksIdList = new ArrayList<Long>();
        mTracksIdRemoveList = new ArrayList<Long>();

        Cursor playlistTracksCursor;
        Context context = getActivity();
        ContentResolver contentResolver = context.getContentResolver();

        // Sorting by POSITION ascending makes the first edit screen match the playlist's stored
        // order; the id is bound through the placeholder.
        playlistTracksCursor = contentResolver.query(
                QobuzContent.PlaylistTrack.CONTENT_URI,
                QobuzContent.PlaylistTrack.PROJECTION,
                QobuzContent.PlaylistTrack.Columns.PLAYLIST_ID.getName() + "=?",
                new String[]{Long.toString(mPlaylistId)},
                QobuzContent.PlaylistTrack.Columns.POSITION.getName() + " ASC");
        // A null cursor or an empty result leaves the list empty, and the fragment then shows its
        // empty view.
        if (playlistTracksCursor != null && playlistTracksCursor.moveToFirst()) {
            do {
                Long trackId = playlistTracksCursor.getLong(playlistTracksCursor.getColumnIndex(QobuzContent.PlaylistTrack.Columns.ID.getName()));
                mTracksIdList.add(trackId);
            } while (playlistTracksCursor.moveToNext());
        }
        if (playlistTracksCursor != null) {
            playlistTracksCursor.close();
        }
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // The adapter is created here, not in onCreate, because it needs the list already filled
        // by onCreate.
        mAdapter = new EditAdapter(getActivity());
        setListAdapter(mAdapter);
        DragSortListView dslv = (DragSortListView) getListView();
        dslv.setDropListener(this);
        dslv.setRemoveListener(this);
        super.onViewCreated(v, savedInstanceState);
        configureEmptyView(R.drawable.icon_empty_playlist, R.string.empty_title_playlist, 0, 0);
        // Passes whether any track is present; remove() passes false again once the last track is
        // removed.
        setProgress(mAdapter.getCount() != 0);
    }

    /**
     * Finds the action mode close button, first by the platform's own id and then by the
     * ActionBarSherlock id. It relabels child 1 as the done text (white, 18) and replaces the
     * child 0 image with the cancel icon. getIdentifier returns 0 when the platform has no such
     * id.
     */
    private void customizeActionModeCloseButton() {
        int res = Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android");
        View actionModeCloseButton = getActivity().findViewById(res);

        if (actionModeCloseButton == null || res == 0) {
            res = R.id.abs__action_mode_close_button;
            actionModeCloseButton = getActivity().findViewById(res);
        }

        if (actionModeCloseButton != null) {
            LinearLayout closeButtonLayout = (LinearLayout) actionModeCloseButton;
            if (closeButtonLayout.getChildCount() > 1 && closeButtonLayout.getChildAt(1) != null) {
                TextView closeText = (TextView) closeButtonLayout.getChildAt(1);
                closeText.setText(R.string.abs__action_mode_done);
                closeText.setTextColor(getResources().getColor(android.R.color.white));
                closeText.setTextSize(18f);
            }
            if (closeButtonLayout.getChildCount() > 0 && closeButtonLayout.getChildAt(0) != null) {
                View closeButtonIcon = closeButtonLayout.getChildAt(0);
                if (closeButtonIcon instanceof ImageView) {
                    ((ImageView) closeButtonIcon).setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The action mode is started before the layout is inflated, and the close button is styled
        // right after it starts so the button can be found in the activity's views.
        getSherlockActivity().startActionMode(this);
        customizeActionModeCloseButton();
        return inflater.inflate(R.layout.fragment_playlist_details_edit, container, false);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        Playlist p = Playlist.get(getActivity(), mPlaylistId);
        // The action mode title is the playlist name rendered in the custom font.
        SpannableString s = QobuzUtils.makeCustomFontString(getActivity(), p.name, "Novecentowide-DemiBold.ttf");
        mode.setTitle(s);
        inflater.inflate(R.menu.edit_mode_playlist_track, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the action mode that the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean ret = false;
        if (getActivity() != null) {
            Analytics analytics = Analytics.getInstance(getActivity().getApplicationContext());
            switch (item.getItemId()) {
                case R.id.menu_save:
                    // The delete is sent only when something was removed, but the reorder is
                    // always sent with the full remaining list.
                    if (mTracksIdRemoveList.size() > 0) {
                        analytics.sendEvent(IAnalytics.Category.PLAYLIST_DETAILS,
                                IAnalytics.Action.DELETE, "track", null);
                        DeleteTracksToPlaylistRequest deleteRequest = new DeleteTracksToPlaylistRequest(getActivity(), null, mPlaylistId, mTracksIdRemoveList);
                        deleteRequest.execute();
                    }
                    analytics.sendEvent(IAnalytics.Category.PLAYLIST_DETAILS,
                            IAnalytics.Action.REORDER, null, null);
                    UpdateTracksPositionRequest request = new UpdateTracksPositionRequest(getActivity(), null, mPlaylistId, 1, mTracksIdList);
                    request.execute();
                    // finish() triggers onDestroyActionMode, which leaves the screen.
                    mode.finish();
                    ret = true;
                    break;
            }
        }
        return ret;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // This runs for save and for the close button alike, so leaving the action mode always
        // closes the editor.
        getFragmentManager().popBackStack();
    }

    private class EditAdapter extends ArrayAdapter<Long> {

        Context mContext;

        public EditAdapter(Context context) {
            // Passing mTracksIdList makes remove and insert on this adapter modify the fragment's
            // list directly.
            super(context, R.layout.cell_edit_playlist_track, R.id.textView_track_title, mTracksIdList);
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base getView inflates or reuses the cell and puts the id's string into the title
            // view; the code below overwrites that text.
            View cellView = super.getView(position, convertView, parent);
            PlaylistTrackCellViewHolder holder = (PlaylistTrackCellViewHolder) cellView.getTag(R.id.tag_holder);

            if (holder == null) {
                holder = new PlaylistTrackCellViewHolder(cellView);
            }

            // The entry is looked up by id on every bind, and its track, album and artist are
            // fetched through it.
            PlaylistTrack plTrack = PlaylistTrack.get(mContext, mTracksIdList.get(position));

            Track track = null;
            if (plTrack != null) {
                track = plTrack.getTrack(mContext);
            }

            if (track != null) {
                holder.title.setText(track.title);
                Album album = track.getAlbum(mContext);

                Artist artist = track.getArtist(mContext);
                // Visibility is reset first because a recycled cell may have been hidden for an
                // earlier track.
                holder.subtitle.setVisibility(View.VISIBLE);
                // Both album and artist give the formatted "album, artist" string, only one of
                // them gives that name, and neither hides the subtitle.
                if (album != null && artist != null) {
                    holder.subtitle.setText(mContext.getString(R.string.playlist_track_subtitle_full, album.title,
                            artist.name));
                } else if (album != null) {
                    holder.subtitle.setText(album.title);
                } else if (artist != null) {
                    holder.subtitle.setText(artist.name);
                } else {
                    holder.subtitle.setVisibility(View.GONE);
                }
            } else {
                // Without a resolvable track the cell is blanked rather than left showing a
                // recycled cell's text.
                holder.title.setText(null);
                holder.subtitle.setText(null);
            }

            return cellView;
        }
    }

    @Override
    public void remove(int which) {
        Long removeItem = mAdapter.getItem(which);
        mAdapter.remove(removeItem);
        mTracksIdRemoveList.add(removeItem);
        if (mAdapter.getCount() == 0) {
            setProgress(false);
        }

    }

    @Override
    public void drop(int from, int to) {
        // Equal positions are skipped. Otherwise the item is removed, then inserted at the target
        // index. With [a,b,c], from 0 to 2: remove a gives [b,c], and inserting at 2 gives
        // [b,c,a].
        if (from != to) {
            Long item = mAdapter.getItem(from);
            mAdapter.remove(item);
            mAdapter.insert(item, to);
        }
        C4MLog.d("drop", mTracksIdList.get(0));
    }

}
