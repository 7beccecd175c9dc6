/*
 * Shows tracks from the content provider in a list that can be sorted and filtered by genre, and
 * hands the whole list to the player when a row is tapped. The sort radio listener sets mSort,
 * saves the choice and restarts the loader. onCreateLoader then reads mSort for the SQL order and
 * the stored genre filter for the selection, and getAdapter picks the adapter class from the same
 * mSort. Context menu actions go first to the Track entity, and a few are handled here.
 */
package com.zalnorex.qobuz.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.RadioGroup;

import com.zalnorex.qobuz.adapters.AbstractCursorAdapter;
import com.zalnorex.qobuz.adapters.CursorAlphaTrackAdapter;
import com.zalnorex.qobuz.adapters.CursorTrackAdapter;
import com.zalnorex.qobuz.data.entities.Track;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.player.PlayerService;
import com.zalnorex.qobuz.player.PlayingListTrack;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.utils.PlayingListContext;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz2.R;
import com.zalnorex.widget.iconcontextmenu.IconContextMenu;

import java.util.ArrayList;

/**
 * Base list of tracks, sortable and filterable by genre
 * 
 */
public abstract class AbstractTrackListFragment extends AbstractFilteredCursorBasedListFragment {

	/**
	 * The different sort types
	 */
	protected enum Sort {

		/**
		 * Each constant holds an SQL ORDER BY clause: ALPHA sorts titles without regard to case,
		 * and each date sort uses DESC so the newest comes first.
		 */
		ALPHA(QobuzContent.Track.Columns.TITLE.getName() + " COLLATE NOCASE"), PURCHASED_AT(
				QobuzContent.Track.Columns.PURCHASED_AT.getName() + " DESC"), IMPORTED_AT(
				QobuzContent.Track.Columns.IMPORTED_AT.getName() + " DESC"), FAVORITED_AT(
				QobuzContent.Track.Columns.FAVORITED_AT.getName() + " DESC");

		public String dbSortField;

		Sort(String sort) {
			dbSortField = sort;
		}
	}

	/**
	 * The current sort type
	 */
	protected Sort mSort = Sort.ALPHA;

	protected PlayingListContext getPlayingListContext() {
		return PlayingListContext.TRACK;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

	}

	@Override
	protected void configureViewModeRadioGroup(RadioGroup viewMode) {
		viewMode.setVisibility(View.GONE);
	}

	@Override
	protected AbstractCursorAdapter getAdapter(Cursor cursor) {
		// Alpha order uses a different adapter class from the date orders, so changing between
		// them needs a new adapter, not just a new cursor.
		return mSort == Sort.ALPHA ? new CursorAlphaTrackAdapter(getActivity(), cursor,
				getPlayingListContext()) : new CursorTrackAdapter(getActivity(), cursor,
				getPlayingListContext());
	}

	@Override
	protected abstract int getLoaderId();

	/**
	 * The CursorLoader's onCreateLoader method
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The cast assumes the parent's onCreateLoader returns a CursorLoader.
		CursorLoader cl = (CursorLoader) super.onCreateLoader(id, args);

		cl.setUri(QobuzContent.Track.CONTENT_URI);
		cl.setProjection(QobuzContent.Track.PROJECTION);
		cl.setSortOrder(mSort.dbSortField);

		// genreIds goes straight into an IN clause, so it must be a comma-separated id list; for
		// example "3,7" gives "(<genre column> IN (3,7) )", and an empty value means no selection
		// at all.
		String genreIds = QobuzUtils.getFilteredGenreIds(getActivity().getApplicationContext(),
				getGenreFilterType());

		if (!TextUtils.isEmpty(genreIds)) {
			cl.setSelection("("
					+ QobuzContent.Track.Columns.MASTER_GENRE_ID.getName() + " IN ("
					+ genreIds + ") )");
			// With a genre filter active, the empty view offers to clear it. Otherwise the default
			// empty view is set, unless mFilterEmptyViewConfigured is true.
			configureEmptyView(R.drawable.icon_empty_filter, R.string.empty_title_filter, 0,
					0, R.string.empty_button_filter, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							clearGenreFilter();
						}
					});
		} else if (!mFilterEmptyViewConfigured) {
			initDefaultEmptyView();

		}

		return cl;
	}

	protected abstract void sendFilterAnalytics(String order);

	@Override
	protected void configureSortRadioGroup(final RadioGroup sortRadio) {

		// The default and alpha radios are hidden, yet any checked id other than radio_date still
		// falls to ALPHA in the listener below.
		sortRadio.findViewById(R.id.radio_default).setVisibility(View.GONE);

		sortRadio.findViewById(R.id.radio_alpha).setVisibility(View.GONE);

		RadioGroup.OnCheckedChangeListener radioCheckListener = new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				Sort oldSort = mSort;
				switch (checkedId) {
				case R.id.radio_date:
					mSort = getDateOrder();
					sendFilterAnalytics("date_order");
					break;
				default:
					mSort = Sort.ALPHA;
					sendFilterAnalytics("abc_order");
					break;
				}

				// Saves the radio's index within the group, not its view id, so the order of
				// children in the layout matters.
				saveCheckedSortRadio(sortRadio.indexOfChild(sortRadio.findViewById(checkedId)));

				// A new adapter is asked for only when the sort really changed, because getAdapter
				// picks its class from mSort. restartLoader then queries again with the new order.
				mRequestNewAdapter = oldSort != mSort;
				restartLoader();
			}
		};

		sortRadio.setOnCheckedChangeListener(radioCheckListener);

		// check the default sort radio on the next message loop pass
		(new Handler()).post(new Runnable() {

			@Override
			public void run() {
				// Posted so it runs after the listener is attached, so checking the child at index
				// 1 can go through onCheckedChanged like a user choice.
				checkSortRadio(sortRadio, 1);
			}
		});

	}

	abstract Sort getDateOrder();

	@Override
	public void onCreateContextMenu(IconContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Context context = getActivity().getApplicationContext();
		// The track is loaded by the row id of the long-pressed item.
		Track track = Track.get(context, info.id);

		track.buildContextMenu(context, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem, Object info) {

		if (menuItem.getGroupId() != R.id.menu_group_track) {
			return false;
		}

		Track track = (Track) info;
		// Track's own handler runs first. The three cases below then mark the item consumed,
		// whatever that handler returned.
		boolean consumed = track.executeContextMenuAction(getActivity()
				.getApplicationContext(), menuItem);
		switch (menuItem.getItemId()) {
		case R.id.menu_more_information:

			track.moreInformation(getActivity(), null);

			consumed = true;
			break;
		case R.id.menu_add_to_playlist:
			track.addToPlaylist(getActivity());
			consumed = true;
			break;
		case R.id.menu_share:
			if (getActivity() != null) {
				track.share(getActivity());
			}

			consumed = true;
			break;
		}

		return consumed;
	}

	@Override
	public void onListItemClick(AbsListView l, View v, int position, long id) {

		ArrayList<PlayingListTrack> playingListTracks = new ArrayList<PlayingListTrack>();
		// Builds the queue from every row id in adapter order, so position points at the tapped
		// track inside it.
		for (int i = 0; i < getListAdapter().getCount(); i++) {
			playingListTracks.add(new PlayingListTrack(getListAdapter().getItemId(i),
					getPlayingListContext()));
		}

		C4MLog.d("onListItemClick", getPlayingListContext());

		PlayerService.playTracks(getActivity(), playingListTracks, position, false,
				getPlayingListContext(), null, true);

		super.onListItemClick(l, v, position, id);
	}

	@Override
	protected boolean isFilterEnabled() {
		return true;
	}

}
