/*
 * Posts a new comment on an entity: the constructor builds a POST request to _URL carrying the
 * entity id, its type and the text, and the reply is parsed into a CreateCommentResponse under the
 * name commentcreate.
 */
package com.zalnorex.qobuz.web.requests;

import android.content.Context;

import com.zalnorex.qobuz.web.QobuzHttpRequestWrapper;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.WebserviceRequestInterface;
import com.zalnorex.qobuz.web.responses.CreateCommentResponse;
import com.zalnorex.utils.HttpRequestWrapper;

public class CreateCommentRequest extends
        QobuzRequest<CreateCommentResponse> implements
        WebserviceRequestInterface.Comment.Create {

    /**
     * entityId must not be null, as its toString gives the commentable_id value; entityType and
     * content are passed on as given.
     */
    public CreateCommentRequest(Context context, QobuzRequestListener<CreateCommentResponse> listener, Object entityId, String entityType, String content){
        super(context,CreateCommentResponse.class, listener);
        mHttpRequest= new QobuzHttpRequestWrapper(context,_URL, HttpRequestWrapper.HttpMethod.POST, true);
        mHttpRequest.addParam("commentable_id",entityId.toString());
        mHttpRequest.addParam("commentable_type",entityType);
        mHttpRequest.addParam("content",content);
    }

    @Override
    protected String getName() {
        return "commentcreate";
    }



}
