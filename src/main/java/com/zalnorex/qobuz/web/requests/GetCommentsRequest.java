/*
 * Builds a GET request for the comments attached to one entity, given by id and type, ordered by
 * creation time with the newest first and with optional paging.
 */
package com.zalnorex.qobuz.web.requests;

import android.content.Context;

import com.zalnorex.qobuz.web.QobuzHttpRequestWrapper;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.WebserviceRequestInterface;
import com.zalnorex.qobuz.web.responses.GetCommentsResponse;
import com.zalnorex.utils.HttpRequestWrapper;

public class GetCommentsRequest extends QobuzRequest<GetCommentsResponse> implements WebserviceRequestInterface.Comment.Get {

    public GetCommentsRequest(Context context, QobuzRequestListener<GetCommentsResponse> listener, Object entityId, String entityType,Integer limit, Integer offset) {
        super(context, GetCommentsResponse.class, listener);
        mHttpRequest = new QobuzHttpRequestWrapper(context, _URL, HttpRequestWrapper.HttpMethod.GET, false);
        // Any object can serve as the id because only its toString() text is sent, so a Long 42
        // becomes "42"; a null id throws here, before the request is complete.
        mHttpRequest.addParam("commentable_id", entityId.toString());
        mHttpRequest.addParam("commentable_type", entityType);
        mHttpRequest.addParam("sort", "created_at");
        mHttpRequest.addParam("order", "desc");
        // Limit and offset are added only when non-null, so passing null for either leaves that
        // parameter out of the query.
        if(limit!= null)
            mHttpRequest.addParam("limit", Integer.toString(limit));
        if(offset != null)
            mHttpRequest.addParam("offset", Integer.toString(offset));
    }

    @Override
    protected String getName() {
        return "commentget";
    }

}
