/*
 * Stores a newly created playlist. It inserts the playlist row from its own fields, then marks
 * that row with flag value 2 through DatabaseOperationsHelper. Last, it starts a
 * GetPlaylistRequest for the same id.
 */
package com.zalnorex.qobuz.web.responses;

import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zalnorex.qobuz.data.provider.DatabaseOperationsHelper;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.web.WebserviceResponseInterface;
import com.zalnorex.qobuz.web.entities.Playlist;
import com.zalnorex.qobuz.web.requests.GetPlaylistRequest;

public class CreatePlaylistResponse extends Playlist implements WebserviceResponseInterface.Playlist {
	@Override
	public boolean putInDatabase(final Context context) throws RemoteException,
			OperationApplicationException {
		C4MLog.d("database", "put in database");
		ContentResolver contentResolver = context.getContentResolver();
		
		contentResolver.insert(QobuzContent.Playlist.CONTENT_URI,
				getContentValues(false));

		String where = new StringBuilder(QobuzContent.Playlist.Columns.ID.getName())
				.append("=?")
				.toString();
		Object whereParams[] = { id };

		// This runs after the insert so the id filter can match the row just written.
		DatabaseOperationsHelper.flagPlaylists(context, 2, where,
				whereParams, true);

        new GetPlaylistRequest(context, null, true, id).execute();

		return true;
	}
}
