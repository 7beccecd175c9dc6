/*
 * Playlist returned after adding tracks to a playlist. It keeps the playlist fields from the
 * reply, and putInDatabase writes nothing and returns true.
 */
package com.zalnorex.qobuz.web.responses;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zalnorex.qobuz.web.WebserviceResponseInterface;
import com.zalnorex.qobuz.web.entities.Playlist;

public class AddTracksToPlaylistResponse extends Playlist implements
        WebserviceResponseInterface.Playlist {
    @Override
    public boolean putInDatabase(final Context context) throws RemoteException,
            OperationApplicationException {
        return true;
    }
}
