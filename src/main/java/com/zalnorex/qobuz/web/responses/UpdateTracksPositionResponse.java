/*
 * Response typed as the Artist entity while declared as a playlist response. Storing it defers
 * unchanged to Artist.putInDatabase and returns its result.
 */
package com.zalnorex.qobuz.web.responses;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zalnorex.qobuz.web.WebserviceResponseInterface;

public class UpdateTracksPositionResponse extends com.zalnorex.qobuz.web.entities.Artist implements WebserviceResponseInterface.Playlist {

    @Override
    public boolean putInDatabase(Context ctx) throws RemoteException, OperationApplicationException {
        return super.putInDatabase(ctx);
    }
}
