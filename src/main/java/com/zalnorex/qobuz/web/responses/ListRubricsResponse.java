/*
 * Holds the page of rubrics parsed from the JSON field "rubrics" in a public field. putInDatabase
 * stores nothing and always returns false, so the rubrics are never written.
 */
package com.zalnorex.qobuz.web.responses;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zalnorex.qobuz.web.QobuzResponse;
import com.zalnorex.qobuz.web.entities.PaginatedObject;
import com.zalnorex.qobuz.web.entities.Rubric;
import com.google.gson.annotations.SerializedName;

public class ListRubricsResponse implements QobuzResponse {

	@SerializedName ("rubrics")
	public PaginatedObject<Rubric> rubrics;


	@Override
	public boolean putInDatabase(Context ctx) throws RemoteException, OperationApplicationException {
		return false;
	}
}
