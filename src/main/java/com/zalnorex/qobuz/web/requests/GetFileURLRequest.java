package com.zalnorex.qobuz.web.requests;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.zalnorex.qobuz.utils.FileFormat;
import com.zalnorex.qobuz.utils.QobuzFile;
import com.zalnorex.qobuz.web.QobuzHttpRequestWrapper;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.WebserviceRequestInterface;
import com.zalnorex.qobuz.web.responses.GetFileURLResponse;
import com.zalnorex.utils.HttpRequestWrapper;
import com.google.gson.GsonBuilder;

import org.json.JSONException;

/**
 * Resolves the URL for one track file and records, on that file, the format the server returned.
 */
public class GetFileURLRequest extends QobuzRequest<GetFileURLResponse> implements WebserviceRequestInterface.Track.GetFileURL{

    /**
     * The file is kept so handleResult updates this same object and callers can read it back
     * through getFile.
     */
    private final QobuzFile mFile;

    /**
     * Creates a new request to get the file's url
     * @param context
     * @param listener The listener that will receive the url
     * @param file The file to get the url for
     * @param intent the intent parameter of the request, may be null
     */
    public GetFileURLRequest(Context context, QobuzRequestListener<GetFileURLResponse> listener, QobuzFile file, String intent) {
        super(context, GetFileURLResponse.class, listener);
        mFile = file;
        
        //set up the request
        mHttpRequest = new QobuzHttpRequestWrapper(context, _URL, HttpRequestWrapper.HttpMethod.GET, true);
        // file must be non-null because its trackId is read right away.
        mHttpRequest.addParam("track_id", Long.toString(file.trackId));
        FileFormat format = file.getFormat();
        // DEFAULT means no preference, so format_id is sent only for an explicit format.
        if(format != FileFormat.DEFAULT) {
            //if the file format is defined, we specify it to the request
            mHttpRequest.addParam("format_id", format.stringValue());
        }
        if(intent != null) {
            mHttpRequest.addParam("intent", intent);
        }
    }

    @Override
    protected boolean handleResult(GetFileURLResponse result) throws JSONException,
            RemoteException, OperationApplicationException {
        boolean succeeded = false;
        // Success requires a format in the response. Without one, the file is left untouched and
        // nothing is stored.
        if(result != null && result.format != null) {
            //we update the file with the format returned by the server
            mFile.setNewFormat(result.format);
            
            //we put the response in the db
            result.putInDatabase(mContext);
            succeeded = true;
        }
        return succeeded;
    }

    @Override
    protected String getName() {
        return "trackgetFileUrl";
    }

    @Override
    protected void registerCustomDeserializers(GsonBuilder parser) {
        // Without this adapter, the response's format field would not be parsed into a FileFormat.
        parser.registerTypeAdapter(FileFormat.class, GetFileURLResponse.FileFormatDeserializer.getInstance());
    }

    public QobuzFile getFile() {
        return mFile;
    }
    
    //this request must be signed !
    @Override
    protected boolean isSigned() {
        return true;
    }
}
