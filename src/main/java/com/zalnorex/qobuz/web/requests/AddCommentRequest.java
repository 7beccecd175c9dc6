/*
 * Sends a new comment for an entity as a GET call: the constructor points a request wrapper at
 * _URL with the entity id, entity type and comment text as parameters, and the reply is read as a
 * Comment.
 */
package com.zalnorex.qobuz.web.requests;

import android.content.Context;

import com.zalnorex.qobuz.web.QobuzHttpRequestWrapper;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.WebserviceRequestInterface;
import com.zalnorex.qobuz.web.entities.Comment;
import com.zalnorex.utils.HttpRequestWrapper;

public class AddCommentRequest extends
        QobuzRequest<Comment> implements
        WebserviceRequestInterface.Comment.Create {

    /**
     * entityId must not be null, since its toString result becomes the commentable_id value.
     */
    protected AddCommentRequest(Context context, QobuzRequestListener<Comment> listener, Object entityId, String entityType, String content){
        super(context, Comment.class, listener);
        mHttpRequest= new QobuzHttpRequestWrapper(context,_URL, HttpRequestWrapper.HttpMethod.GET, true);
        mHttpRequest.addParam("commentable_id",entityId.toString());
        mHttpRequest.addParam("commentable_type",entityType);
        mHttpRequest.addParam("content",content);
    }

    @Override
    protected String getName() {
        return "commentcreate";
    }
}
