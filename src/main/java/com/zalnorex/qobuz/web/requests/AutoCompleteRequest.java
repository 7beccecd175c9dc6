/*
 * Asks the catalog for autocomplete suggestions to a query string: the constructor sends the query
 * as the only parameter of a GET request, getPageLimit returns 5 for the base request's paging,
 * and result handling is left to the base request.
 */
package com.zalnorex.qobuz.web.requests;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zalnorex.qobuz.web.QobuzHttpRequestWrapper;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.WebserviceRequestInterface;
import com.zalnorex.qobuz.web.responses.AutoCompleteResponse;
import com.zalnorex.utils.HttpRequestWrapper;

import org.json.JSONException;

public class AutoCompleteRequest extends
		QobuzRequest<AutoCompleteResponse> implements
        WebserviceRequestInterface.Catalog.Autocomplete {

	/**
	 * The query is passed on unchanged, with no null or empty check.
	 */
	public AutoCompleteRequest(Context context,
			QobuzRequestListener<AutoCompleteResponse> listener, String query) {
		super(context, AutoCompleteResponse.class, listener);
		mHttpRequest = new QobuzHttpRequestWrapper(context, _URL,
				HttpRequestWrapper.HttpMethod.GET, true);
		mHttpRequest.addParam("query", query);
	}

    /**
     * Adds nothing to the base handling and only passes the result on.
     */
    @Override
    protected boolean handleResult(AutoCompleteResponse result) throws JSONException, RemoteException, OperationApplicationException {
        return super.handleResult(result);
    }

    /**
     * Returns 5 as this request's page limit in place of the base request's value.
     */
    @Override
    protected int getPageLimit() {
        return 5;
    }

    @Override
	protected String getName() {
		return "catalogautocomplete";
	}

}
