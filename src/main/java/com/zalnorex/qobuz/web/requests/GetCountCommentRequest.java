/*
 * Builds a GET request for the comment count of one entity, given by its id and type, using the
 * same two parameters as the comment list request.
 */
package com.zalnorex.qobuz.web.requests;

import android.content.Context;

import com.zalnorex.qobuz.web.QobuzHttpRequestWrapper;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.WebserviceRequestInterface;
import com.zalnorex.qobuz.web.responses.GetCountCommentResponse;
import com.zalnorex.utils.HttpRequestWrapper;

public class GetCountCommentRequest extends QobuzRequest<GetCountCommentResponse> implements WebserviceRequestInterface.Comment.Count {

    /**
     * The constructor is protected, so only classes in this package or subclasses can create this
     * request.
     */
    protected GetCountCommentRequest(Context context, QobuzRequestListener<GetCountCommentResponse> listener, Object entityId, String entityType) {
        super(context, GetCountCommentResponse.class, listener);
        mHttpRequest = new QobuzHttpRequestWrapper(context, _URL, HttpRequestWrapper.HttpMethod.GET, false);
        mHttpRequest.addParam("commentable_id", entityId.toString());
        mHttpRequest.addParam("commentable_type", entityType);
    }

    @Override
    protected String getName() {
        return "commentcount";
    }

}
