/*
 * Page of comments deserialized as a PaginatedObject of Comment. putInDatabase writes none of them
 * to the local database and returns false.
 */
package com.zalnorex.qobuz.web.responses;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zalnorex.qobuz.web.QobuzResponse;
import com.zalnorex.qobuz.web.entities.Comment;
import com.zalnorex.qobuz.web.entities.PaginatedObject;

public class GetCommentsResponse extends PaginatedObject<Comment> implements
		QobuzResponse {
	@Override
	public boolean putInDatabase(final Context context) throws RemoteException,
			OperationApplicationException {
		return false;
	}
}
