/*
 * Fetches the user's purchased albums and tracks with a GET call, fifty per page, optionally
 * asking for a flat listing, and stores every page through putInDatabase. getPage decides which of
 * the two lists drives pagination.
 */
package com.zalnorex.qobuz.web.requests;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zalnorex.qobuz.web.QobuzHttpRequestWrapper;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.WebserviceRequestInterface;
import com.zalnorex.qobuz.web.entities.PaginatedObject;
import com.zalnorex.qobuz.web.responses.GetUserPurchasesResponse;
import com.zalnorex.utils.HttpRequestWrapper;

import org.json.JSONException;

public class GetUserPurchasesRequest extends
    QobuzRequest<GetUserPurchasesResponse> implements
    WebserviceRequestInterface.Purchase.GetUserPurchases {

  public GetUserPurchasesRequest(Context context,
      QobuzRequest.QobuzRequestListener<GetUserPurchasesResponse> listener, boolean flat) {
    super(context, GetUserPurchasesResponse.class, listener);
    mHttpRequest = new QobuzHttpRequestWrapper(context, _URL,
        HttpRequestWrapper.HttpMethod.GET, true);
    // The flat parameter is sent only when requested; false sends nothing, not flat=0.
    if (flat) {
      mHttpRequest.addParam("flat", "1");
    }
  }

  @Override
  protected boolean handleResult(GetUserPurchasesResponse result) throws JSONException,
      RemoteException, OperationApplicationException {
    // Only putInDatabase runs here, with no call to super.handleResult; a null result gives false.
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
  protected PaginatedObject<?> getPage(GetUserPurchasesResponse response) throws JSONException {
    PaginatedObject<?> page = null;
    if (response != null) {
      // If one list is missing, the other is used. With both present the larger total wins and a
      // tie keeps albums, so albums 40 and tracks 40 picks albums. If both are null, null is
      // returned.
      if (response.albums == null) {
        page = response.tracks;
      } else if (response.tracks == null) {
        page = response.albums;
      } else if (response.albums.total < response.tracks.total) {
        page = response.tracks;
      } else {
        page = response.albums;
      }
    }

    return page;
  }

  @Override
  protected String getName() {
    return "purchasegetUserPurchases";
  }
}
