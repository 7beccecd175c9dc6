/*
 * Builds a GET request for the rating of one entity, given by its id and type; the id is sent as
 * its toString() text, so it must not be null.
 */
package com.zalnorex.qobuz.web.requests;

import android.content.Context;

import com.zalnorex.qobuz.web.QobuzHttpRequestWrapper;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.WebserviceRequestInterface;
import com.zalnorex.qobuz.web.responses.GetRatingResponse;
import com.zalnorex.utils.HttpRequestWrapper;

public class GetRatingRequest extends QobuzRequest<GetRatingResponse> implements WebserviceRequestInterface.Rating.Get {

    public GetRatingRequest(Context context, QobuzRequestListener<GetRatingResponse> listener, Object entityId, String entityType) {
        super(context, GetRatingResponse.class, listener);
        mHttpRequest = new QobuzHttpRequestWrapper(context, _URL, HttpRequestWrapper.HttpMethod.GET, true);
        mHttpRequest.addParam("entity_id", entityId.toString());
        // No paging or result hooks are overridden, so all handling of the response is left to the
        // parent class.
        mHttpRequest.addParam("entity_type", entityType);
}


    @Override
    protected String getName() {
        return "ratingget";
    }

}
