/*
 * Shows the user's own playlists, using a cursor over the playlist table limited to rows whose
 * FLAGS have bit 2 set. Remote data comes from a user-playlists request built from the stored
 * login. The add-playlist menu appears only when the app is not in offline mode and a connection
 * is available. Refreshes that do not come from the user are ignored.
 */
package com.zalnorex.qobuz.fragments;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.CursorLoader;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.zalnorex.qobuz.analytics.Analytics;
import com.zalnorex.qobuz.analytics.IAnalytics;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.interfaces.HasSpecificMenu;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz.utils.QobuzState;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.requests.GetUserPlaylistsRequest;
import com.zalnorex.qobuz.web.responses.GetUserPlaylistsResponse;
import com.zalnorex.qobuz2.R;
import com.zalnorex.utils.ConnectionUtils;

public class PlaylistsFragment extends AbstractPlaylistListFragment implements HasSpecificMenu {
  @Override
  void initDefaultEmptyView() {
    configureEmptyView(R.drawable.icon_empty_playlist, R.string.empty_title_playlists, R.string.empty_subtitle_astuce, R.string.empty_description_playlists);
  }

  @Override
  public int getLoaderId() {
    return R.id.loader_user_playlists;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    Analytics.getInstance(activity.getApplicationContext()).sendView(IAnalytics.Screen.PLAYLISTS, null);
  }

  @Override
  public QobuzRequest<GetUserPlaylistsResponse> getRequest(boolean force) {
    // The stored user login is what identifies whose playlists the request fetches.
    String userId = QobuzPreferences.getInstance(getActivity().getApplicationContext()).getUserLogin();
    GetUserPlaylistsRequest request = new GetUserPlaylistsRequest(getActivity().getApplicationContext(), this, userId);
    return request;
  }

  @Override
  protected CursorLoader createPlaylistsLoader() {
    CursorLoader loader = new CursorLoader(getActivity().getApplicationContext());
    loader.setUri(QobuzContent.Playlist.CONTENT_URI);
    loader.setProjection(QobuzContent.Playlist.PROJECTION);

    // Bit test on FLAGS: a value of 6 gives 6&2 = 2, so the row is kept, while 4 gives 4&2 = 0, so
    // it is excluded.
    String selection = "(" + QobuzContent.Playlist.Columns.FLAGS.getName() + "&2)!=0";

    loader.setSelection(selection);
    return loader;
  }

  @Override
  public void configureMenu(Context context, MenuInflater inflater, Menu menu) {
    QobuzState qobuzState = QobuzState.getInstance();
    // Both checks must pass, so the menu is hidden either in offline mode or without a connection.
    if (!qobuzState.isOffline(context) && ConnectionUtils.isOnline(context, false)) {
      inflater.inflate(R.menu.fragment_playlist, menu);
    }
  }

  @Override
  public boolean doMenuAction(int itemId) {
    switch (itemId) {
      case R.id.menu_add_playlist:
        createAddPlaylistDialog();
        break;
    }
    // Returns false in every case, even after the add-playlist dialog has been opened.
    return false;
  }

  protected void createAddPlaylistDialog() {
    QobuzUtils.addPlaylist(getActivity(), null);
  }

  @Override
  public void refresh(boolean userAction) {
    // Only user-triggered refreshes reach the base class; other refresh calls do nothing.
    if (userAction) {
      super.refresh(userAction);
    }
  }

}
