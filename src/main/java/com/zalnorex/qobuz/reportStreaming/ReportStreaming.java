package com.zalnorex.qobuz.reportStreaming;

import android.content.ContentValues;
import android.content.Context;

import com.zalnorex.qobuz.data.entities.Track;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.player.PlayingListTrack;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz.utils.QobuzState;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz.web.WebserviceRequestInterface;
import com.zalnorex.qobuz.web.requests.ReportStreamingEnd;
import com.zalnorex.qobuz.web.requests.ReportStreamingStart;
import com.zalnorex.utils.ConnectionUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records what the player plays as start and end events in the reportStreaming table and sends
 * them with ReportStreamingStart and ReportStreamingEnd. One listening is one start event, when
 * the track starts to progress, and one end event, with the listened seconds, when the track is
 * left or paused. A resume after a pause is a new listening.
 * Events stay stored while the app is offline and go with the next request, which sends the
 * oldest stored events of its type.
 */
public class ReportStreaming implements WebserviceRequestInterface.Track.ReportStreaming.TrackEvent {

	private static ReportStreaming mInstance;

	private Context mContext;

	/**
	 * Playing-list row being listened to; null when no listening is open.
	 */
	private PlayingListTrack mTrack;

	/**
	 * Wall-clock time (ms) at which the open listening started.
	 */
	private long mStartDate;

	/**
	 * Start event of the open listening; the end event is this plus the duration.
	 */
	private String mStartEvent;

	private ReportStreaming() {
	}

	public static ReportStreaming getInstance() {
		if (mInstance == null) {
			mInstance = new ReportStreaming();
		}
		return mInstance;
	}

	/**
	 * @param action WebserviceRequestInterface.Track.ReportStreaming.ReportStreamingType: start
	 *            (1) on every progress tick while track plays, end (2) when track is left.
	 */
	public void addReport(Context context, PlayingListTrack track, int action) {
		mContext = context.getApplicationContext();

		switch (action) {
		case WebserviceRequestInterface.Track.ReportStreaming.ReportStreamingType.start:
			if (mTrack != null && isSameEntry(mTrack, track)) {
				// Already reported by an earlier tick.
				return;
			}
			if (mTrack != null) {
				// The list moved on before the end of the previous track was reported.
				endListening();
			}
			startListening(track);
			break;
		case WebserviceRequestInterface.Track.ReportStreaming.ReportStreamingType.end:
			// A track paused before it was left has already ended its listening.
			if (mTrack != null && isSameEntry(mTrack, track)) {
				endListening();
			}
			break;
		}
	}

	/**
	 * Ends the listening of track, if open. The next progress tick after a resume starts a new
	 * one.
	 */
	public void pause(PlayingListTrack track) {
		if (mTrack != null && isSameEntry(mTrack, track)) {
			endListening();
		}
	}

	/**
	 * Same row of the playing list and same track (the row ids start again when the list is
	 * replaced).
	 */
	private boolean isSameEntry(PlayingListTrack first, PlayingListTrack second) {
		return first.mTrackId.equals(second.mTrackId) && first.getId().equals(second.getId());
	}

	private void startListening(PlayingListTrack playingListTrack) {
		QobuzPreferences prefs = QobuzPreferences.getInstance(mContext);
		Track track = playingListTrack.getTrack(mContext);

		mTrack = playingListTrack;
		mStartDate = System.currentTimeMillis();

		JSONObject event = new JSONObject();
		try {
			event.put(USER_ID, prefs.getCurrentUserId());
			event.put(TRACK_ID, playingListTrack.mTrackId);
			// In seconds, like the dates the web service sends. The end event carries the same
			// date, so both events of one listening share track and date.
			event.put(DATE, mStartDate / 1000);
			event.put(FORMAT_ID, playingListTrack.format.stringValue());
			event.put(INTENT, WebserviceRequestInterface.Track.ReportStreaming.IntentValues.STREAM);
			event.put(PURCHASE, track.isPurchased());
			event.put(SAMPLE, track.isSample(mContext));
			event.put(DEVICE_ID, prefs.getQobuzDeviceId());
			event.put(LOCAL, track.getImportState(mContext) == QobuzUtils.ImportState.IMPORTED);
			event.put(ONLINE, !QobuzState.getInstance().isLocaleOnly(mContext));
			event.put(CREDENTIAL_ID, prefs.getCredentialId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mStartEvent = event.toString();

		storeEvent(mStartEvent, WebserviceRequestInterface.Track.ReportStreaming.ReportStreamingType.start,
				mStartDate);
		if (canSend()) {
			new ReportStreamingStart(mContext, null).execute();
		}
	}

	private void endListening() {
		long endDate = System.currentTimeMillis();
		String endEvent = null;
		try {
			JSONObject event = new JSONObject(mStartEvent);
			event.put(DURATION, (endDate - mStartDate) / 1000);
			endEvent = event.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mTrack = null;
		mStartEvent = null;

		storeEvent(endEvent, WebserviceRequestInterface.Track.ReportStreaming.ReportStreamingType.end,
				endDate);
		if (canSend()) {
			new ReportStreamingEnd(mContext, null).execute();
		}
	}

	/**
	 * The row id is left to the database. date (ms) orders the rows and bounds the delete once
	 * they are sent.
	 */
	private void storeEvent(String event, int type, long date) {
		C4MLog.d("REPORT_STREAMING", "store event type", type, event);
		ContentValues values = new ContentValues();
		values.put(QobuzContent.ReportStreaming.Columns.TRACK_EVENT.getName(), event);
		values.put(QobuzContent.ReportStreaming.Columns.TRACK_EVENT_TYPE.getName(), type);
		values.put(QobuzContent.ReportStreaming.Columns.DATE.getName(), date);
		mContext.getContentResolver().insert(QobuzContent.ReportStreaming.CONTENT_URI, values);
	}

	/**
	 * Same test as the request itself makes before sending; checked here so that no failing
	 * request is made (and reported) while offline.
	 */
	private boolean canSend() {
		return !QobuzState.getInstance().isOffline(mContext) && ConnectionUtils.isOnline(mContext, false);
	}
}
