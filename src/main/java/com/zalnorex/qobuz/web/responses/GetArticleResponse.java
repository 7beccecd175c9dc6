/*
 * Article returned by the article request. putInDatabase is overridden so it stores nothing and
 * returns false.
 */
package com.zalnorex.qobuz.web.responses;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zalnorex.qobuz.web.entities.Article;

public class GetArticleResponse extends Article {
	@Override
	public boolean putInDatabase(final Context context) throws RemoteException,
			OperationApplicationException {
		return false;
	}
}
