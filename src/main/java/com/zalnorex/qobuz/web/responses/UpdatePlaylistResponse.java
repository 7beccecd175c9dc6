/*
 * Response to a playlist update, read as a Playlist entity. Storing it goes straight to
 * Playlist.putInDatabase, which gives the result and any exceptions.
 */
package com.zalnorex.qobuz.web.responses;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zalnorex.qobuz.web.WebserviceResponseInterface;
import com.zalnorex.qobuz.web.entities.Playlist;

public class UpdatePlaylistResponse extends Playlist implements WebserviceResponseInterface.Playlist {
    @Override
    public boolean putInDatabase(Context ctx) throws RemoteException, OperationApplicationException {
        return super.putInDatabase(ctx);
    }
}
