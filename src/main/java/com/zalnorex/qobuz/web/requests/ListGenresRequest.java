/*
 * Lists genres with a POST call, fifty per page, either at the top level or as the children of one
 * parent, and stores each page after the base handler runs. As a QobuzRequestDelete it reports
 * each genre's id. For top-level listings only, it unflags local genres whose id is outside the
 * kept set.
 */
package com.zalnorex.qobuz.web.requests;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.text.TextUtils;

import com.zalnorex.qobuz.data.provider.DatabaseOperationsHelper;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.web.QobuzHttpRequestWrapper;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.QobuzRequestDelete;
import com.zalnorex.qobuz.web.QobuzResponseItem;
import com.zalnorex.qobuz.web.WebserviceRequestInterface;
import com.zalnorex.qobuz.web.entities.Genre;
import com.zalnorex.qobuz.web.entities.PaginatedObject;
import com.zalnorex.qobuz.web.responses.ListGenresResponse;
import com.zalnorex.utils.HttpRequestWrapper;

import org.json.JSONException;

public class ListGenresRequest extends QobuzRequestDelete<ListGenresResponse>
    implements WebserviceRequestInterface.Genre.List {

  /**
   * Public and true by default. The constructor clears it when a parentId is given, which makes
   * delete do nothing.
   */
  public boolean mRequestTopGenres = true;

  public ListGenresRequest(Context context,
      QobuzRequest.QobuzRequestListener<ListGenresResponse> listener, Long parentId) {
    super(context, ListGenresResponse.class, listener);
    mHttpRequest = new QobuzHttpRequestWrapper(context, _URL,
        HttpRequestWrapper.HttpMethod.POST, true);
    // Without a parentId, no parent_id parameter is sent.
    if (parentId != null) {
      mHttpRequest.addParam("parent_id", parentId.toString());
      mRequestTopGenres = false;
    }
  }

  @Override
  protected boolean handleResult(ListGenresResponse result) throws JSONException, RemoteException,
      OperationApplicationException {
    super.handleResult(result);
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
  protected PaginatedObject<?> getPage(ListGenresResponse response) throws JSONException {
    return response != null ? response.genres : null;
  }

  @Override
  protected String getName() {
    return "genrelist";
  }

  @Override
  public void delete() {
    // Only a top-level listing may unflag genres the server no longer returns
    if (mRequestTopGenres) {
      String selection = null;
      // Ids {4, 9} give the selection <id column> not in (4,9). An empty kept set leaves the
      // selection null, and it is passed to unFlagGenres as it is.
      if (mKeepthisObject.size() > 0) {
        String ids = TextUtils.join(",", mKeepthisObject.toArray(new Long[0]));
        selection = new StringBuilder().append(QobuzContent.Genre.Columns.ID.getName())
            .append(" not in (").append(ids).append(")").toString();
      }

      DatabaseOperationsHelper.unFlagGenres(mContext, 1,
          selection, null, true);
    }
  }

  @Override
  public Long getItemId(QobuzResponseItem item) {
    // Each item is cast to Genre, so any other item type throws a ClassCastException.
    return ((Genre) item).id;
  }

}
