package com.zalnorex.qobuz.web.requests;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zalnorex.qobuz.web.QobuzHttpRequestWrapper;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.WebserviceRequestInterface;
import com.zalnorex.qobuz.web.entities.PaginatedObject;
import com.zalnorex.qobuz.web.responses.GetArtistResponse;
import com.zalnorex.utils.HttpRequestWrapper;

import org.json.JSONException;

public class GetArtistRequest extends QobuzRequest<GetArtistResponse> implements WebserviceRequestInterface.Artist.Get {

    /**
     * Auto-pagination stays on only for the basic constructor. The limit and offset constructors
     * both turn it off because they pin a page themselves.
     */
    private boolean mAutoPaginated = true;
    /**
     * This is the page size reported to the base class. The basic constructor does not send it as
     * a "limit" parameter.
     */
    private int mLimit = 20;

    /**
     * Builds a request to get an artist's information
     * @param context
     * @param listener a listener that will be called when the request completes
     * @param getAlbums true if the response should provide the artist's albums
     * @param getTracks true if the response should provide the artist's tracks
     * @param artistId the artist's id
     */
    public GetArtistRequest(Context context, QobuzRequestListener<GetArtistResponse> listener, boolean getAlbums, boolean getTracks, Long artistId) {
        super(context, GetArtistResponse.class, listener);
        mHttpRequest = new QobuzHttpRequestWrapper(context, _URL, HttpRequestWrapper.HttpMethod.GET, true);
        // artistId is unboxed by Long.toString, so it must be non-null.
        mHttpRequest.addParam("artist_id", Long.toString(artistId));
        // extra is a comma-separated list. Both flags give "albums,tracks", a single flag gives
        // just that name, and neither flag leaves the parameter out.
        String extra = null;
        if(getAlbums) {
            extra = "albums";
        }
        if(getTracks) {
            if(extra != null) {
                extra += "," + "tracks";
            }
            else {
                extra = "tracks";
            }
        }
        if(extra != null) {
            mHttpRequest.addParam("extra", extra);
        }
    }
    /**
     * Builds a request to get an artist's information If the request is paginated
     * @param context
     * @param listener a listener that will be called when the request completes
     * @param getAlbums true if the response should provide the artist's albums
     * @param getTracks true if the response should provide the artist's tracks
     * @param artistId the artist's id
     * @param limit 
     */
    public GetArtistRequest(Context context, QobuzRequestListener<GetArtistResponse> listener, boolean getAlbums, boolean getTracks, Long artistId, int limit) {
        this(context, listener, getAlbums, getTracks, artistId);
        // The limit is sent to the server and also kept as the page size, so getPageLimit matches
        // the page actually requested.
        mLimit = limit;
        mHttpRequest.addParam("limit", Integer.toString(limit));
        mAutoPaginated = false;
    }
    
    /**
     * Builds a request to get an artist's albums
     * @param context
     * @param listener a listener that will be called when the request completes
     * @param getAlbums true if the response should provide the artist's albums
     * @param artistId the artist's id
     * @param offset
     */
    public GetArtistRequest(Context context, QobuzRequestListener<GetArtistResponse> listener, boolean getAlbums, Long artistId, int offset) {
        // This constructor sends no limit, so getPageLimit keeps the default 20.
        this(context, listener, getAlbums, false, artistId);
        mHttpRequest.addParam("offset", Long.toString(offset));
        mAutoPaginated = false;
    }
    
    @Override
    protected boolean isAutoPaginated() {
        return mAutoPaginated;
    }
    
    @Override
    protected int getPageLimit() {
        return mLimit;
    }

    /**
     * The page is whichever list is present. When both are present, the larger total wins and ties
     * go to albums. For example, albums.total 12 and tracks.total 40 picks tracks.
     */
    @Override
    protected PaginatedObject<?> getPage(GetArtistResponse result) throws JSONException {
        if(result != null) {
            if(result.albums == null) {
                return result.tracks;
            }
            else if(result.tracks == null) {
                return result.albums;
            }
            else {
                return (result.albums.total < result.tracks.total) ? result.tracks : result.albums;
            }
        }
        return null;
    }

    @Override
    protected boolean handleResult(GetArtistResponse result) throws JSONException,
            RemoteException, OperationApplicationException {
        // A null result counts as failure and writes nothing to the database.
        return (result != null) ? result.putInDatabase(mContext) : false;
    }

    @Override
    protected String getName() {
        return "artistget";
    }

}
