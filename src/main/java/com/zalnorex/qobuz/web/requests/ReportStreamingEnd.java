/*
 * Collects up to 100 stored streaming events whose TRACK_EVENT_TYPE is 2, oldest first, and posts
 * them as one JSON array in the events parameter. The constructor reads the rows and remembers the
 * newest DATE in the batch. Once the server answers without an exception, handleResult deletes
 * every type 2 row dated at or before that DATE, so sent events are not posted again.
 */
package com.zalnorex.qobuz.web.requests;

import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.web.QobuzHttpRequestWrapper;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.WebserviceRequestInterface;
import com.zalnorex.qobuz.web.responses.ReportStreamingResponse;
import com.zalnorex.utils.HttpRequestWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Send content events to Qobuz
 * 
 */
public class ReportStreamingEnd extends QobuzRequest<ReportStreamingResponse> implements WebserviceRequestInterface.Track.ReportStreamingEnd {

	/**
	 * DATE of the last row in the batch, set by the constructor and used by handleResult as the
	 * upper bound of the delete.
	 */
	Long date;
	
	public ReportStreamingEnd(Context context, QobuzRequest.QobuzRequestListener<ReportStreamingResponse> listener) {
		super(context, ReportStreamingResponse.class, listener);
		
		Cursor cursor = mContext.getContentResolver().query(QobuzContent.ReportStreaming.CONTENT_URI, QobuzContent.ReportStreaming.PROJECTION, QobuzContent.ReportStreaming.Columns.TRACK_EVENT_TYPE.getName() + "=?", new String[] {Integer.toString(2)}, QobuzContent.ReportStreaming.Columns.DATE.getName() + " ASC LIMIT 0, 100");
		try {
			JSONArray events = new JSONArray();
			// Rows are sorted by DATE ascending, so the last row holds the newest date; with dates
			// 10, 20 and 30 this stores 30.
			if (cursor.moveToLast()) {
				date = cursor.getLong(cursor.getColumnIndex(QobuzContent.ReportStreaming.Columns.DATE.getName()));
			}
			if (cursor.moveToFirst()) {
				do {
					String event = cursor.getString(cursor.getColumnIndex(QobuzContent.ReportStreaming.Columns.TRACK_EVENT.getName()));
					// Rows with a null event are skipped; the others are parsed and added to the
					// array in date order.
					if (event != null) {
						JSONObject eventJSON = new JSONObject(event);
						events.put(eventJSON);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
			
			mHttpRequest = new QobuzHttpRequestWrapper(context, _URL, HttpRequestWrapper.HttpMethod.POST, true);
			mHttpRequest.addParam("events", events.toString());
			C4MLog.d("reportStreamingEndSend", events.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	protected boolean handleResult(ReportStreamingResponse result) throws JSONException, RemoteException, OperationApplicationException {
		// No exception: delete the sent events
		if (getException() == null) {
			mContext.getContentResolver().delete(QobuzContent.ReportStreaming.CONTENT_URI, QobuzContent.ReportStreaming.Columns.DATE.getName() + "<=? AND " + QobuzContent.ReportStreaming.Columns.TRACK_EVENT_TYPE.getName() + "=?", new String[] {Long.toString(date), Integer.toString(2)});
		}
		
		return super.handleResult(result);
	}

	@Override
	protected String getName() {
		return "trackreportStreamingEnd";
	}
}
