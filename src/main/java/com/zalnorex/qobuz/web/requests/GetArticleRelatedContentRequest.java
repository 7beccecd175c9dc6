/*
 * Requests the content related to one article: the constructor sends article_id in a GET call to
 * _URL, the reply is parsed into a GetArticleRelatedContentResponse, and handling is left entirely
 * to the base request.
 */
package com.zalnorex.qobuz.web.requests;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zalnorex.qobuz.web.QobuzHttpRequestWrapper;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.WebserviceRequestInterface;
import com.zalnorex.qobuz.web.responses.GetArticleRelatedContentResponse;
import com.zalnorex.utils.HttpRequestWrapper;

import org.json.JSONException;

public class GetArticleRelatedContentRequest   extends
        QobuzRequest<GetArticleRelatedContentResponse> implements
        WebserviceRequestInterface.Article.GetRelatedContent {

    /**
     * article_id is added as given, with no null check.
     */
    public GetArticleRelatedContentRequest(Context context, QobuzRequestListener<GetArticleRelatedContentResponse> listener, String article_id){
        super(context,GetArticleRelatedContentResponse.class, listener);
        mHttpRequest= new QobuzHttpRequestWrapper(context, _URL,HttpRequestWrapper.HttpMethod.GET, true);
        mHttpRequest.addParam("article_id",article_id);
    }

    /**
     * Only delegates to the base handling and adds no behavior of its own.
     */
    @Override
    protected boolean handleResult(GetArticleRelatedContentResponse result) throws JSONException, RemoteException, OperationApplicationException {

        return super.handleResult(result);
    }

    /**
     * Names the call articlegetRelatedContent for the base request.
     */
    @Override
    protected String getName() {
        return "articlegetRelatedContent";
    }
}
