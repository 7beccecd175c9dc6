/*
 * Builds a GET request for one article by id, optionally asking the server to sanitize it, and
 * passes the parsed response to the base request class unchanged.
 */
package com.zalnorex.qobuz.web.requests;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zalnorex.qobuz.web.QobuzHttpRequestWrapper;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.WebserviceRequestInterface;
import com.zalnorex.qobuz.web.responses.GetArticleResponse;
import com.zalnorex.utils.HttpRequestWrapper;

import org.json.JSONException;

public class GetArticleRequest extends QobuzRequest<GetArticleResponse> implements WebserviceRequestInterface.Article.Get {

    /**
     * Builds a request to get the details of an article
     * @param context
     * @param listener
     * @param article_id
     * @param sanitize
     */
    public GetArticleRequest(Context context, QobuzRequestListener<GetArticleResponse> listener, String article_id, boolean sanitize) {
        super(context, GetArticleResponse.class, listener);
        mHttpRequest = new QobuzHttpRequestWrapper(context, _URL, HttpRequestWrapper.HttpMethod.GET, true);
        mHttpRequest.addParam("article_id", article_id);
        // The flag is sent only when true, as sanitize=1; when false the parameter is left out
        // entirely rather than sent as 0.
        if(sanitize)
            mHttpRequest.addParam("sanitize", Integer.toString(1));
    }

    @Override
    protected boolean handleResult(GetArticleResponse result) throws JSONException,
            RemoteException, OperationApplicationException {
        // Adds no handling of its own, so what happens to the article is whatever the parent class
        // does with the result.
        return super.handleResult(result);
    }

    @Override
    protected String getName() {
        return "articleget";
    }

}
