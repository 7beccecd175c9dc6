/*
 * Lists article rubrics with a GET call that has no parameters, ten per page, auto-paginated with
 * the rubrics list as the page object. The parsed result goes only to the base handler; this class
 * stores nothing.
 */
package com.zalnorex.qobuz.web.requests;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zalnorex.qobuz.web.QobuzHttpRequestWrapper;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.WebserviceRequestInterface;
import com.zalnorex.qobuz.web.entities.PaginatedObject;
import com.zalnorex.qobuz.web.responses.ListRubricsResponse;
import com.zalnorex.utils.HttpRequestWrapper;

import org.json.JSONException;

public class ListRubricsRequest extends QobuzRequest<ListRubricsResponse> implements
    WebserviceRequestInterface.Article.ListRubrics {

  public ListRubricsRequest(Context context,
      QobuzRequest.QobuzRequestListener<ListRubricsResponse> listener) {
    super(context, ListRubricsResponse.class, listener);
    mHttpRequest = new QobuzHttpRequestWrapper(context, _URL,
        HttpRequestWrapper.HttpMethod.GET, true);
  }

  @Override
  protected boolean handleResult(ListRubricsResponse result) throws JSONException, RemoteException,
      OperationApplicationException {
    return super.handleResult(result);
  }

  @Override
  protected boolean isAutoPaginated() {
    return true;
  }

  @Override
  protected int getPageLimit() {
    // Ten rubrics per page.
    return 10;
  }

  @Override
  protected PaginatedObject<?> getPage(ListRubricsResponse response) throws JSONException {
    // A null response gives no page object.
    return response != null ? response.rubrics : null;
  }

  @Override
  protected String getName() {
    return "articlelistRubrics";
  }
}
