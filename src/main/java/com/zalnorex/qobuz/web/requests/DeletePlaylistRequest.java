package com.zalnorex.qobuz.web.requests;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zalnorex.qobuz.data.provider.DatabaseOperationsHelper;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.web.QobuzHttpRequestWrapper;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.QobuzResponse;
import com.zalnorex.qobuz.web.WebserviceRequestInterface;
import com.zalnorex.qobuz.web.responses.DeletePlaylistResponse;
import com.zalnorex.utils.HttpRequestWrapper;

import org.json.JSONException;

public class DeletePlaylistRequest extends
		QobuzRequest<DeletePlaylistResponse> implements
        WebserviceRequestInterface.Playlist.Delete {

	Long mPlaylistId;

	public DeletePlaylistRequest(Context context,
			QobuzRequestListener<DeletePlaylistResponse> listener,
			Long playlistId) {
		super(context, DeletePlaylistResponse.class, listener);
		// playlistId must not be null. handleResult passes it to Long.toString(long), which
		// unboxes it.
		mPlaylistId = playlistId;
		mHttpRequest = new QobuzHttpRequestWrapper(context, _URL,
				HttpRequestWrapper.HttpMethod.GET, true);
		if (playlistId != null)
			mHttpRequest
					.addParam("playlist_id", Long.toString(playlistId));
	}

	@Override
	protected String getName() {
		return "playlistdelete";
	}

    @Override
    protected boolean handleResult(DeletePlaylistResponse result) throws JSONException, RemoteException, OperationApplicationException {
        // On success the playlist row is deleted through the content provider. A failure is
        // handled in onPostExecute.
        if (getException() == null) {
            mContext.getContentResolver().delete(QobuzContent.Playlist.CONTENT_URI,QobuzContent.Playlist.Columns.ID.getName()+"=?", new String[]{Long.toString(mPlaylistId)});
        }
        // Returns true in both cases, failures included.
        return true;
    }

    @Override
    protected void onPostExecute(QobuzResponse result) {
        // On any failure (offline, refused by the server, no network) the row is kept and only
        // flag 32 is cleared, so the playlist shows again.
        if (result == null || getException() != null) {
            DatabaseOperationsHelper.unFlagPlaylists(mContext, 32,QobuzContent.Playlist.Columns.ID.getName()+"=?", new String[]{Long.toString(mPlaylistId)}, true);
        }
        super.onPostExecute(result);
    }
}
