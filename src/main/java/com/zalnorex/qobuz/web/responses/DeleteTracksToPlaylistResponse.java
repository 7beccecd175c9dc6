/*
 * Playlist returned after removing tracks. Unlike the add-tracks response, putInDatabase passes on
 * to the inherited Playlist.putInDatabase and returns that method's result.
 */
package com.zalnorex.qobuz.web.responses;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zalnorex.qobuz.web.WebserviceResponseInterface;
import com.zalnorex.qobuz.web.entities.Playlist;

public class DeleteTracksToPlaylistResponse extends Playlist implements
		WebserviceResponseInterface.Playlist {
	@Override
	public boolean putInDatabase(final Context context) throws RemoteException,
			OperationApplicationException {
		return super.putInDatabase(context);
	}
}
