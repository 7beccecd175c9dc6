/*
 * Builds a GET request for artists similar to a given one, with a required limit and an optional
 * offset. The artists section of the response is the page the base class reads, isAutoPaginated
 * returns false, and the result is stored in the database.
 */
package com.zalnorex.qobuz.web.requests;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zalnorex.qobuz.web.QobuzHttpRequestWrapper;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.WebserviceRequestInterface;
import com.zalnorex.qobuz.web.entities.PaginatedObject;
import com.zalnorex.qobuz.web.responses.GetSimilarArtistsResponse;
import com.zalnorex.utils.HttpRequestWrapper;

import org.json.JSONException;

public class GetSimilarArtistsRequest extends QobuzRequest<GetSimilarArtistsResponse> implements WebserviceRequestInterface.Artist.GetSimilarArtists {
    
    /**
     * Final and always equal to the limit sent to the server, so the page size the base class sees
     * matches the one requested.
     */
    private final int mLimit;
    
    public GetSimilarArtistsRequest(Context context, QobuzRequestListener<GetSimilarArtistsResponse> listener, Long artist_id, int limit) {
        super(context, GetSimilarArtistsResponse.class, listener);
        mHttpRequest = new QobuzHttpRequestWrapper(context, _URL, HttpRequestWrapper.HttpMethod.GET,true);
        mHttpRequest.addParam("artist_id", Long.toString(artist_id));
        mHttpRequest.addParam("limit", Integer.toString(limit));
        mLimit = limit;
    }

    public GetSimilarArtistsRequest(Context context, QobuzRequestListener<GetSimilarArtistsResponse> listener, Long artist_id, int limit, int offset) {
        // Delegates to the first constructor and only adds an offset; the four-argument form sends
        // no offset parameter at all.
        this(context, listener, artist_id, limit);
        mHttpRequest.addParam("offset", Integer.toString(offset));
    }

    @Override
    protected boolean handleResult(GetSimilarArtistsResponse result) throws JSONException, RemoteException, OperationApplicationException {
        return result.putInDatabase(mContext);
    }

    @Override
    protected PaginatedObject<?> getPage(GetSimilarArtistsResponse result) throws JSONException {
        return (result != null) ? result.artists : null;
    }
    
    @Override
    protected boolean isAutoPaginated() {
        return false;
    }
    
    @Override
    protected int getPageLimit() {
        return mLimit;
    }

    @Override
    protected String getName() {
        return "artistgetSimilarArtists";
    }

}
