/*
 * Holds the page of articles parsed from the JSON field "articles" in a public field.
 * putInDatabase stores nothing and always returns false, so the articles are only kept in memory.
 */
package com.zalnorex.qobuz.web.responses;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zalnorex.qobuz.web.QobuzResponse;
import com.zalnorex.qobuz.web.entities.Article;
import com.zalnorex.qobuz.web.entities.PaginatedObject;
import com.google.gson.annotations.SerializedName;

public class ListLastArticlesResponse implements QobuzResponse {

	@SerializedName ("articles")
	public PaginatedObject<Article> articles;


	@Override
	public boolean putInDatabase(Context ctx) throws RemoteException, OperationApplicationException {
		return false;
	}
}
