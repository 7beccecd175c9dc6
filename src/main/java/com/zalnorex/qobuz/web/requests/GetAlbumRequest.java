/*
 * Fetches one album by id together with its tracks, with automatic paging and a page limit of 50,
 * and writes it to the local database. getPage tells the base request that the track list is the
 * paginated part. handleResult first runs the base handling, then stores the album and sets flag 8
 * on its row.
 */
package com.zalnorex.qobuz.web.requests;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zalnorex.qobuz.data.provider.DatabaseOperationsHelper;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.web.QobuzHttpRequestWrapper;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.WebserviceRequestInterface;
import com.zalnorex.qobuz.web.entities.PaginatedObject;
import com.zalnorex.qobuz.web.responses.GetAlbumResponse;
import com.zalnorex.utils.HttpRequestWrapper;

import org.json.JSONException;

/**
 * Provides a way to get an album using its id.
 * 
 */
public class GetAlbumRequest extends
		QobuzRequest<GetAlbumResponse> implements
        WebserviceRequestInterface.Album.Get {

	/**
	 * Constructor of the request.
	 * 
	 * @param context
	 *            Current context.
	 * @param listener
	 *            Webservice response listener.
	 * @param albumId
	 *            Album's id to get.
	 */
	public GetAlbumRequest(Context context,
			QobuzRequestListener<GetAlbumResponse> listener, String albumId) {
		super(context, GetAlbumResponse.class, listener);
		mHttpRequest = new QobuzHttpRequestWrapper(context, _URL,
				HttpRequestWrapper.HttpMethod.GET, true);
		mHttpRequest.addParam("album_id", albumId);
	}

    @Override
    protected boolean isAutoPaginated() {
        return true;
    }

    @Override
    protected int getPageLimit() {
        return 50;
    }

    /**
     * Returns the tracks list as the paginated part, or null when there is no result.
     */
    @Override
    protected PaginatedObject<?> getPage(GetAlbumResponse result) throws JSONException {
        return result != null ? result.tracks : null;
    }

    @Override
	protected boolean handleResult(GetAlbumResponse result) throws JSONException, RemoteException, OperationApplicationException {

		// The base handling's return value is ignored; only the database write decides the result.
		super.handleResult(result);
        boolean resultOK = false;
		if (result != null) {
			// The outcome of putInDatabase becomes the return value, so a null result gives false.
			resultOK = result.putInDatabase(mContext);
			
			String selection = QobuzContent.Album.Columns.ID.getName() + "=?";
			Object[] selectionArgs = new Object[]{result.id};
			// Flag 8 is set on the row selected by the response's own id, not by the id passed to
			// the constructor.
			DatabaseOperationsHelper.flagAlbums(mContext, 
					8, selection, selectionArgs, false);			
		}
        return resultOK;

	}

	@Override
	protected String getName() {
		return "albumget";
	}
}
