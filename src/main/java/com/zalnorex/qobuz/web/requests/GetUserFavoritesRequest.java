/*
 * Downloads the user's favorite albums, artists and tracks page by page, fifty at a time, and
 * mirrors them into the local database. Each page's ids go into three sets that live for the whole
 * request, so by the last page the sets hold every id the server returned. getPage picks the list
 * that drives pagination. When that list reports its final page, handleResult unflags local rows
 * that are missing from the sets, then stores the page.
 */
package com.zalnorex.qobuz.web.requests;

import android.content.Context;
import android.content.OperationApplicationException;
import android.database.DatabaseUtils;
import android.os.RemoteException;
import android.text.TextUtils;

import com.zalnorex.qobuz.data.provider.DatabaseOperationsHelper;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.web.QobuzHttpRequestWrapper;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.WebserviceRequestInterface;
import com.zalnorex.qobuz.web.entities.Album;
import com.zalnorex.qobuz.web.entities.Artist;
import com.zalnorex.qobuz.web.entities.PaginatedObject;
import com.zalnorex.qobuz.web.entities.Track;
import com.zalnorex.qobuz.web.responses.GetUserFavoritesResponse;
import com.zalnorex.utils.HttpRequestWrapper;

import java.util.HashSet;

import org.json.JSONException;

public class GetUserFavoritesRequest extends
    QobuzRequest<GetUserFavoritesResponse> implements
    WebserviceRequestInterface.Favorite.GetUserFavorites {

  /**
   * Ids seen so far across all pages. Album ids are strings and the other two are longs, which is
   * why albums are quoted and escaped below while artists and tracks are joined directly.
   */
  private final HashSet<String> mAlbumIds;
  private final HashSet<Long> mArtistIds;
  private final HashSet<Long> mTrackIds;
  private final Context mContext;

  public GetUserFavoritesRequest(Context context,
      QobuzRequest.QobuzRequestListener<GetUserFavoritesResponse> listener, long userId) {
    super(context, GetUserFavoritesResponse.class, listener);
    mAlbumIds = new HashSet<String>();
    mArtistIds = new HashSet<Long>();
    mTrackIds = new HashSet<Long>();
    mHttpRequest = new QobuzHttpRequestWrapper(context, _URL,
        HttpRequestWrapper.HttpMethod.GET, true);
    mHttpRequest.addParam("user_id", Long.toString(userId));
    mContext = context;
  }

  @Override
  protected boolean handleResult(GetUserFavoritesResponse result) throws JSONException,
      RemoteException, OperationApplicationException {
    if (result != null) {
      if (result.albums != null) {
        for (Album album : result.albums.items) {
          mAlbumIds.add(album.id);
        }
      }
      if (result.artists != null) {
        for (Artist artist : result.artists.items) {
          mArtistIds.add(artist.id);
        }
      }
      if (result.tracks != null) {
        for (Track track : result.tracks.items) {
          mTrackIds.add(track.id);
        }
      }

      // On the last page, unflag every local favorite that the server no longer returned
      PaginatedObject<?> page = getPage(result);
      if (page != null && page.isFinalPage()) {
        // Example: collected album ids "a1" and "b2" give <id column> NOT IN ('a1','b2').
        // appendEscapedSQLString quotes each value, and HashSet iteration decides their order.
        StringBuilder albumSelection = new StringBuilder(QobuzContent.Album.Columns.ID.getName())
            .append(" NOT IN (");
        if (mAlbumIds.isEmpty()) {
          // With no album ids collected, the IN list gets one quoted literal so that it is not
          // empty and the statement still parses.
          albumSelection.append("''");
        } else {
          boolean first = true;
          for (String albumId : mAlbumIds) {
            if (!first) {
              albumSelection.append(',');
            }
            DatabaseUtils.appendEscapedSQLString(albumSelection, String.valueOf(albumId));
            first = false;
          }
        }
        String selection = albumSelection.append(")").toString();
        DatabaseOperationsHelper.unFlagAlbums(mContext, 16,
            selection, null, true);
        // Artist and track ids are numbers, so they are joined with commas without quoting; ids
        // {3, 7} give NOT IN (3,7).
        selection = QobuzContent.Artist.Columns.ID.getName() + " NOT IN (" + TextUtils
            .join(",", mArtistIds.toArray()) + ")";
        DatabaseOperationsHelper.unFlagArtists(mContext, 2,
            selection, null, true);
        selection = QobuzContent.Track.Columns.ID.getName() + " NOT IN (" + TextUtils
            .join(",", mTrackIds.toArray()) + ")";
        DatabaseOperationsHelper.unFlagTracks(mContext, 128,
            selection, null, true);
      }

      // Every page is stored, final or not. On the last page this happens after the unflag step.
      return result.putInDatabase(mContext);
    }
    return false;
  }

  @Override
  protected int getPageLimit() {
    return 50;
  }

  @Override
  protected boolean isAutoPaginated() {
    return true;
  }

  @Override
  protected PaginatedObject<?> getPage(GetUserFavoritesResponse response) throws JSONException {
    PaginatedObject<?> page = null;
    if (response != null) {
      page = response.albums;
      // Chooses the list with the largest total. The comparisons are strict, so a tie keeps albums
      // over tracks and tracks over artists. Example: albums total 30, tracks 120 and artists 10
      // picks tracks.
      if (response.tracks != null && (page == null || page.total < response.tracks.total)) {
        page = response.tracks;
      }
      if (response.artists != null && (page == null || page.total < response.artists.total)) {
        page = response.artists;
      }
    }

    return page;
  }

  @Override
  protected String getName() {
    return "favoritegetUserFavorites";
  }
}
