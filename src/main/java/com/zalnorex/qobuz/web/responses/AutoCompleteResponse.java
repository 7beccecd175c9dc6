/*
 * List of AutoComplete entries deserialized directly from a JSON array reply. putInDatabase stores
 * nothing locally and returns false, so the entries exist only in this object.
 */
package com.zalnorex.qobuz.web.responses;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zalnorex.qobuz.web.QobuzResponse;
import com.zalnorex.qobuz.web.entities.AutoComplete;

import java.util.ArrayList;

public class AutoCompleteResponse extends ArrayList<AutoComplete> implements
		QobuzResponse {

	@Override
	public boolean putInDatabase(Context context) throws RemoteException,
			OperationApplicationException {
		return false;
	}
}
