/*
 * Builds a GET request for the featured catalog, paged by limit and offset and optionally
 * restricted to a list of genres. The response can carry up to four sections: albums, articles,
 * artists and playlists. Both result hooks gather the non-null sections and sort them by total,
 * and getPage returns the first entry after sorting as the page the base class works on.
 * isAutoPaginated returns false, and handleResult stores the whole response.
 */
package com.zalnorex.qobuz.web.requests;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.text.TextUtils;

import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.web.QobuzHttpRequestWrapper;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.WebserviceRequestInterface;
import com.zalnorex.qobuz.web.entities.PaginatedObject;
import com.zalnorex.qobuz.web.responses.GetFeaturedCatalogResponse;
import com.zalnorex.utils.HttpRequestWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;

public class GetFeaturedCatalogRequest extends QobuzRequest<GetFeaturedCatalogResponse> implements WebserviceRequestInterface.Catalog.GetFeatured {

    /**
     * Set from the constructor's limit and returned by getPageLimit, which this class declares
     * public.
     */
    private int mLimit = 5;

    public GetFeaturedCatalogRequest(Context context, QobuzRequestListener<GetFeaturedCatalogResponse> listener, int limit, int offset) {
        super(context, GetFeaturedCatalogResponse.class, listener);
        mHttpRequest = new QobuzHttpRequestWrapper(context, _URL, HttpRequestWrapper.HttpMethod.GET, true);
        mHttpRequest.addParam("offset", Long.toString(offset));
        mHttpRequest.addParam("limit", Integer.toString(limit));
        mLimit = limit;
    }
    
    public GetFeaturedCatalogRequest(Context context, QobuzRequestListener<GetFeaturedCatalogResponse> listener, ArrayList<Long> genreIds, int limit, int offset) {
        this(context, listener, limit, offset);
        if(genreIds != null) {
            // Genres go in a genre_ids parameter, joined with commas, so [4, 9] becomes "4,9"; a
            // null list adds nothing.
            mHttpRequest.addParam("genre_ids", TextUtils.join(",", genreIds.toArray()));
        }
    }
    
    @Override
    protected String getName() {
        return "cataloggetFeatured";
    }
    
    @Override
    protected boolean handleResult(GetFeaturedCatalogResponse result) throws JSONException, RemoteException, OperationApplicationException {
        if(result != null) { 
            ArrayList<PaginatedObject<?>> paginatedObjects = new ArrayList<PaginatedObject<?>>();
                if(result.albums!= null)
                paginatedObjects.add(result.albums);
                if(result.articles!= null)
                paginatedObjects.add(result.articles);
                if(result.artists!= null)
                paginatedObjects.add(result.artists);
                if(result.playlists!= null)
                paginatedObjects.add(result.playlists);
                // Sorts by total in ascending order. The comparator returns only 1 or -1 and never
                // 0, so sections with equal totals get no fixed order. Here the order only affects
                // the debug log below.
                Collections.sort(paginatedObjects, new Comparator<PaginatedObject<?>>() {
                    public int compare(PaginatedObject<?> emp1, PaginatedObject<?> emp2) {
                        return emp1.total > emp2.total ? 1 :-1 ;
                    } } );
                for(PaginatedObject<?> object : paginatedObjects) {
                    C4MLog.d("DEBUG", "total" + object.total);
                }
            // Storage is left to the response object; a null result returns false without touching
            // the database.
            return result.putInDatabase(mContext);
        }

        return false;
    }
    
    @Override
    protected boolean isAutoPaginated() {
        return false;
    }
    
    @Override
    public int getPageLimit() {
        return mLimit;
    }

    @Override
    protected PaginatedObject<?> getPage(GetFeaturedCatalogResponse result) throws JSONException {
        if(result != null) { 
            ArrayList<PaginatedObject<?>> paginatedObjects = new ArrayList<PaginatedObject<?>>();
                if(result.albums!= null)
                paginatedObjects.add(result.albums);
                if(result.articles!= null)
                paginatedObjects.add(result.articles);
                if(result.artists!= null)
                paginatedObjects.add(result.artists);
                if(result.playlists!= null)
                paginatedObjects.add(result.playlists);
                Collections.sort(paginatedObjects, new Comparator<PaginatedObject<?>>() {
                    public int compare(PaginatedObject<?> emp1, PaginatedObject<?> emp2) {
                        return emp1.total > emp2.total ? 1 :-1 ;
                    } } );
                for(PaginatedObject<?> object : paginatedObjects) {
                    C4MLog.d("DEBUG", "total" + object.total);
                }
                // After the ascending sort, the first entry is the section with the smallest
                // total. With albums at 40 and artists at 12, for example, the artists section is
                // returned as the page.
                return paginatedObjects.get(0);
            }
            return null;
    }

}
