/*
 * Builds a GET search for a query string, optionally starting from an offset. A non-null response
 * is written into the local database through SearchResponse.putInDatabase, and that call's boolean
 * becomes the result.
 */
package com.zalnorex.qobuz.web.requests;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zalnorex.qobuz.web.QobuzHttpRequestWrapper;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.WebserviceRequestInterface;
import com.zalnorex.qobuz.web.responses.SearchResponse;
import com.zalnorex.utils.HttpRequestWrapper;

import org.json.JSONException;

public class SearchRequest extends QobuzRequest<SearchResponse> implements WebserviceRequestInterface.Search.GetResults {

	public SearchRequest(Context context, QobuzRequest.QobuzRequestListener<SearchResponse> listener, String query) {
		super(context, SearchResponse.class, listener);
		mHttpRequest = new QobuzHttpRequestWrapper(context, _URL, HttpRequestWrapper.HttpMethod.GET, true);
		mHttpRequest.addParam("query", query);
	}
	
	/**
	 * Same request as the one above with an offset parameter added, for fetching a later page.
	 */
	public SearchRequest(Context context, QobuzRequest.QobuzRequestListener<SearchResponse> listener, String query, int offset) {
		this(context, listener, query);
		mHttpRequest.addParam("offset", Integer.toString(offset));
	}
	
	public void addOffsetParam(int offset) {
		mHttpRequest.addParam("offset", Integer.toString(offset));
	}

	@Override
	protected boolean handleResult(SearchResponse result)
			throws JSONException, RemoteException, OperationApplicationException {
		boolean res = false;
		
		// A null result leaves res false, so the request reports failure without touching the
		// database.
		if (result != null) {
			res = result.putInDatabase(mContext);
		}
		
		return res;
	}
	
	/**
	 * Automatic pagination is off and the page size reported is 48; further pages come from the
	 * offset parameter.
	 */
	@Override
	protected boolean isAutoPaginated() {
		return false;
	}
	
	@Override
	public int getPageLimit() {
		return 48;
	}

	@Override
	protected String getName() {
		return "searchgetResults";
	}
}
