/*
 * Builds a GET request for a featured album list, filtered by an optional type and by one or more
 * genre ids, and paged by limit and offset. The albums section of the response is the page the
 * base class reads, and the result is written to the database.
 */
package com.zalnorex.qobuz.web.requests;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.text.TextUtils;

import com.zalnorex.qobuz.web.QobuzHttpRequestWrapper;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.WebserviceRequestInterface;
import com.zalnorex.qobuz.web.entities.PaginatedObject;
import com.zalnorex.qobuz.web.responses.GetFeaturedAlbumResponse;
import com.zalnorex.utils.HttpRequestWrapper;

import java.util.ArrayList;

import org.json.JSONException;

public class GetFeaturedAlbumRequest extends QobuzRequest<GetFeaturedAlbumResponse> implements WebserviceRequestInterface.Album.GetFeatured {

    /**
     * Page size returned by getPageLimit; both constructors overwrite it with their limit
     * argument, so a built request never reports the default 5.
     */
    private int mLimit = 5;

    public GetFeaturedAlbumRequest(Context context, QobuzRequestListener<GetFeaturedAlbumResponse> listener, String type, Long genre_id, int limit, int offset) {
        super(context, GetFeaturedAlbumResponse.class, listener);
        mHttpRequest = new QobuzHttpRequestWrapper(context, _URL, HttpRequestWrapper.HttpMethod.GET, true);
        if(type != null) mHttpRequest.addParam("type", type);
        if(genre_id != null) mHttpRequest.addParam("genre_id", Long.toString(genre_id));
        mHttpRequest.addParam("limit", Integer.toString(limit));
        mHttpRequest.addParam("offset", Long.toString(offset));
        mLimit = limit;
    }
    
    public GetFeaturedAlbumRequest(Context context, QobuzRequestListener<GetFeaturedAlbumResponse> listener, String type, ArrayList<Long> genreIds, int limit, int offset) {
        // The cast selects the single-genre constructor, because a bare null would match both the
        // Long and the ArrayList parameter; no genre_id is added there, and this constructor then
        // adds its own, joining a list such as [3, 7] into "3,7".
        this(context, listener, type, (Long)null, limit, offset);
        if(genreIds != null) {
            mHttpRequest.addParam("genre_id", TextUtils.join(",", genreIds.toArray()));
        }
    }
    
    @Override
    protected boolean handleResult(GetFeaturedAlbumResponse result) throws JSONException, RemoteException, OperationApplicationException {
        return result.putInDatabase(mContext);
    }

    @Override
    protected PaginatedObject<?> getPage(GetFeaturedAlbumResponse result) throws JSONException {
        return (result != null) ? result.albums : null;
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
        return "albumgetFeatured";
    }

}
