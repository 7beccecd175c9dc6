/*
 * Fetches one track by id with a GET call, then passes the parsed response to the base handler and
 * to its own putInDatabase so the track is stored locally. It is a single request, not paginated.
 */
package com.zalnorex.qobuz.web.requests;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zalnorex.qobuz.web.QobuzHttpRequestWrapper;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.WebserviceRequestInterface;
import com.zalnorex.qobuz.web.responses.GetTrackResponse;
import com.zalnorex.utils.HttpRequestWrapper;

import org.json.JSONException;

public class GetTrackRequest extends QobuzRequest<GetTrackResponse> implements
    WebserviceRequestInterface.Track.Get {

  public GetTrackRequest(Context context,
      QobuzRequest.QobuzRequestListener<GetTrackResponse> listener, Long trackId) {
    super(context, GetTrackResponse.class, listener);
    mHttpRequest =
        new QobuzHttpRequestWrapper(context, _URL, HttpRequestWrapper.HttpMethod.GET, false);
    // The boxed id is converted with toString, so a null trackId throws a NullPointerException
    // here, before any request is sent.
    mHttpRequest.addParam("track_id", trackId.toString());
  }

  @Override
  protected boolean isAutoPaginated() {
    return false;
  }

  @Override
  protected boolean handleResult(GetTrackResponse result) throws JSONException, RemoteException,
      OperationApplicationException {
    super.handleResult(result);
    // A null result skips storage and reports false.
    return result != null ? result.putInDatabase(mContext) : false;
  }

  @Override
  protected String getName() {
    return "trackget";
  }
}
