/*
 * Requests one page of the latest articles for a rubric with a GET call, paging by hand: the
 * caller passes the offset, and the limit comes from getPageLimit. The response goes only to the
 * base handler; nothing is stored here.
 */
package com.zalnorex.qobuz.web.requests;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zalnorex.qobuz.web.QobuzHttpRequestWrapper;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.WebserviceRequestInterface;
import com.zalnorex.qobuz.web.entities.PaginatedObject;
import com.zalnorex.qobuz.web.responses.ListLastArticlesResponse;
import com.zalnorex.utils.HttpRequestWrapper;

import org.json.JSONException;

public class ListLastArticlesRequest extends QobuzRequest<ListLastArticlesResponse> implements
    WebserviceRequestInterface.Article.ListLastArticles {

  public ListLastArticlesRequest(Context context,
      QobuzRequest.QobuzRequestListener<ListLastArticlesResponse> listener, Long rubricId,
      int offset) {
    super(context, ListLastArticlesResponse.class, listener);
    mHttpRequest = new QobuzHttpRequestWrapper(context, _URL,
        HttpRequestWrapper.HttpMethod.GET, true);
    // rubricId is unboxed for Long.toString, so a null value throws a NullPointerException.
    mHttpRequest.addParam("rubric_ids", Long.toString(rubricId));
    // The limit is read from getPageLimit, here 10, so an offset of 20 sends limit=10 and
    // offset=20.
    mHttpRequest.addParam("limit", Integer.toString(getPageLimit()));
    mHttpRequest.addParam("offset", Long.toString(offset));
  }

  @Override
  protected boolean handleResult(ListLastArticlesResponse result) throws JSONException,
      RemoteException, OperationApplicationException {
    return super.handleResult(result);
  }

  @Override
  protected boolean isAutoPaginated() {
    // Not auto-paginated, because each instance targets only the offset given to its constructor.
    return false;
  }

  @Override
  public int getPageLimit() {
    return 10;
  }

  @Override
  protected PaginatedObject<?> getPage(ListLastArticlesResponse response) throws JSONException {
    return response != null ? response.articles : null;
  }

  @Override
  protected String getName() {
    return "articlelistLastArticles";
  }
}
