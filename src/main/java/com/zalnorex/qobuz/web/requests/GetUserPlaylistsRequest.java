/*
 * Fetches a user's playlists by username with a POST call, fifty per page, and stores each page
 * through putInDatabase after the base handler runs. As a QobuzRequestDelete it reports a playlist
 * id for each response item. Its delete step removes local playlists, and their track links, whose
 * ids fall outside the kept id set.
 */
package com.zalnorex.qobuz.web.requests;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.text.TextUtils;

import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.web.QobuzHttpRequestWrapper;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.QobuzRequestDelete;
import com.zalnorex.qobuz.web.QobuzResponseItem;
import com.zalnorex.qobuz.web.WebserviceRequestInterface;
import com.zalnorex.qobuz.web.entities.PaginatedObject;
import com.zalnorex.qobuz.web.entities.Playlist;
import com.zalnorex.qobuz.web.responses.GetUserPlaylistsResponse;
import com.zalnorex.utils.HttpRequestWrapper;

import org.json.JSONException;

public class GetUserPlaylistsRequest extends
    QobuzRequestDelete<GetUserPlaylistsResponse> implements
    WebserviceRequestInterface.Playlist.GetUserPlaylists {

  public GetUserPlaylistsRequest(Context context,
      QobuzRequest.QobuzRequestListener<GetUserPlaylistsResponse> listener, String username) {
    super(context, GetUserPlaylistsResponse.class, listener);
    mHttpRequest = new QobuzHttpRequestWrapper(context, _URL,
        HttpRequestWrapper.HttpMethod.POST, true);
    mHttpRequest.addParam("username", username);
  }

  @Override
  protected boolean handleResult(GetUserPlaylistsResponse result) throws JSONException,
      RemoteException, OperationApplicationException {
    super.handleResult(result);
    // A null result skips storage and reports false.
    return result != null ? result.putInDatabase(mContext) : false;
  }

  @Override
  protected boolean isAutoPaginated() {
    return true;
  }

  @Override
  protected int getPageLimit() {
    return 50;
  }

  @Override
  protected PaginatedObject<?> getPage(GetUserPlaylistsResponse response) throws JSONException {
    // The playlists list is the only one paged here; a null response yields no page.
    return response != null ? response.playlists : null;
  }

  @Override
  protected String getName() {
    return "playlistgetUserPlaylists";
  }

  @Override
  public void delete() {
    // Delete useless content
    if (mKeepthisObject.size() > 0) {
      // The kept ids are Longs joined without quoting, so ids {12, 40} give not in (12,40). The
      // same list is applied to both tables, so no track link remains for a removed playlist.
      String ids = TextUtils.join(",", mKeepthisObject.toArray(new Long[0]));
      mContext.getContentResolver()
          .delete(
              QobuzContent.Playlist.CONTENT_URI,
              QobuzContent.Playlist.Columns.ID.getName() + " not in (" + ids + ")",
              null);

      mContext.getContentResolver().delete(QobuzContent.PlaylistTrack.CONTENT_URI,
          QobuzContent.PlaylistTrack.Columns.PLAYLIST_ID.getName() + " not in ("
              + ids + ")", null);
    } else {
      // If not found then delete all playlists and their track links
      mContext.getContentResolver().delete(QobuzContent.Playlist.CONTENT_URI, null, null);
      mContext.getContentResolver().delete(QobuzContent.PlaylistTrack.CONTENT_URI, null, null);
    }
  }

  @Override
  public Long getItemId(QobuzResponseItem item) {
    // Each item is cast to Playlist, so any other QobuzResponseItem passed here throws a
    // ClassCastException.
    return ((Playlist) item).id;
  }

}
