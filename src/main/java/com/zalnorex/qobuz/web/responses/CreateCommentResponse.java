/*
 * Comment returned after creating a comment. putInDatabase overrides Comment so that nothing is
 * written and false is returned.
 */
package com.zalnorex.qobuz.web.responses;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zalnorex.qobuz.web.entities.Comment;

public class CreateCommentResponse extends Comment {
	@Override
	public boolean putInDatabase(final Context context) throws RemoteException,
			OperationApplicationException {
		return false;
	}
}
