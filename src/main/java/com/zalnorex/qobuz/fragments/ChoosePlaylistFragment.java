/*
 * Playlist list shown inside ChoosePlaylistDialogFragment. It marks itself as a dialog, fetches
 * the user's playlists with GetUserPlaylistsRequest for the stored login, and loads from the
 * content provider only the playlists that pass the flags check. A row click does not open
 * anything; it passes the row id to the registered OnItemClickListener. The menu hooks do nothing.
 */
package com.zalnorex.qobuz.fragments;

import android.content.Context;
import android.support.v4.content.CursorLoader;
import android.view.View;
import android.widget.AbsListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.interfaces.HasSpecificMenu;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.requests.GetUserPlaylistsRequest;
import com.zalnorex.qobuz.web.responses.GetUserPlaylistsResponse;
import com.zalnorex.qobuz2.R;

public class ChoosePlaylistFragment extends AbstractPlaylistListFragment implements HasSpecificMenu {

	public ChoosePlaylistFragment() {
		// Set in the constructor so the base class sees dialog mode from creation onwards.
		isDialog = true;
	}

	@Override
	public void configureMenu(Context ctx, MenuInflater inflater, Menu menu) {
	}

	@Override
	void initDefaultEmptyView() {
		configureEmptyView(R.drawable.icon_empty_playlist, R.string.empty_title_playlist,
				R.string.empty_subtitle_astuce, R.string.empty_description_playlist);
	}

	/**
	 * No menu actions are handled here, so false is always returned.
	 */
	public boolean doMenuAction(int menuId) {
		return false;
	}

	@Override
	public int getLoaderId() {
		return R.id.loader_user_playlists;
	}

	@Override
	protected CursorLoader createPlaylistsLoader() {
		// The loader uses the application context, so it does not hold a reference to the
		// activity.
		CursorLoader cl = new CursorLoader(getActivity().getApplicationContext());
		cl.setUri(QobuzContent.Playlist.CONTENT_URI);
		cl.setProjection(QobuzContent.Playlist.PROJECTION);

		// Keep only playlists whose flags have bit 1 set
		String where = "(" + QobuzContent.Playlist.Columns.FLAGS.getName() + "&2" + ")" + "!=0";
		cl.setSelection(where);
		return cl;
	}

	@Override
	public QobuzRequest<GetUserPlaylistsResponse> getRequest(boolean newLoader) {
		String userLogin = QobuzPreferences.getInstance(getActivity().getApplicationContext()).getUserLogin();
		GetUserPlaylistsRequest request = new GetUserPlaylistsRequest(getActivity().getApplicationContext(), this,
				userLogin);
		return request;
	}

	@Override
	public void onListItemClick(AbsListView l, View v, int position, long id) {
		if (mOnItemClickListener != null) {
			mOnItemClickListener.onItemClick(id);
		}
	}

	/**
	 * Set by the host dialog before it adds this fragment.
	 */
	OnItemClickListener mOnItemClickListener;

	public void setmOnItemClickListener(OnItemClickListener mOnItemClickListener) {
		this.mOnItemClickListener = mOnItemClickListener;
	}

	public interface OnItemClickListener {
		public void onItemClick(Long id);
	}

}
