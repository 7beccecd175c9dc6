/*
 * Sends screen views and events to a Google Analytics tracker whose id comes from the
 * ga_trackingId string resource, and does nothing while analytics are disabled. The enabled flag
 * is read from QobuzPreferences when the object is built and written back by setEnabled, so the
 * stored choice persists. Each event first sets the network-type custom dimension from the current
 * connectivity, then sends the event. The nested enums supply lowercase label and dimension
 * values.
 */
package com.zalnorex.qobuz.analytics;

import android.content.Context;

import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz2.R;
import com.zalnorex.utils.ConnectionUtils;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.Locale;

public class Analytics implements IAnalytics {

	static Analytics instance;

	/**
	 * Lazily creates one shared instance from the first context passed; contexts passed on later
	 * calls are not used.
	 */
	public static Analytics getInstance(Context context) {
		if (instance == null) {
			instance = new Analytics(context);
		}
		return instance;
	}

	private boolean mEnabled = true;

	private final GoogleAnalytics mGaInstance;
	private final Tracker mGaTracker;
	private final Context mContext;

	public Analytics(Context context) {
		this.mContext = context;

		this.mEnabled = QobuzPreferences.getInstance(this.mContext).isAnalyticsEnabled();

		// Get the GoogleAnalytics singleton.
		this.mGaInstance = GoogleAnalytics.getInstance(context);

		// Use the GoogleAnalytics singleton to get a Tracker.
		this.mGaTracker = mGaInstance.getTracker(context.getString(R.string.ga_trackingId));
	}

	public void setCustomDimension(CustomDimension key, Object value) {
		// The dimension's ordinal is used as its index, and the value is sent in its string form.
		if (this.mEnabled)
			this.mGaTracker.setCustomDimension(key.ordinal(), value.toString());
	}

	@Override
	public void sendView(Screen screen, String parameter) {
		if (!this.mEnabled) {
			return;
		}
		String value = screen.getValue();
		// A parameter is appended after a slash, so ALBUM with "42" is sent as "album/42".
		if (parameter != null) {
			value += "/" + parameter;
		}
		this.mGaTracker.sendView(value);
	}

	@Override
	public void sendEvent(Category category, Action action, Object label, Long value) {
		if (this.mEnabled) {
			// create connectivity label
			NetworkMode mode;
			// Not online maps to offline. Online with the true-flag check maps to wifi. Any other
			// online state maps to mobile, which is reported as "3g".
			if (!ConnectionUtils.isOnline(this.mContext)) {
				mode = NetworkMode.OFFLINE;
			} else if (ConnectionUtils.isOnline(this.mContext, true)) {
				mode = NetworkMode.WIFI;
			} else {
                mode = NetworkMode.MOBILE;
			}

			// The dimension is set before the event so that it goes out with it.
			this.setCustomDimension(CustomDimension.NETWORK_TYPE, mode.toString());
			this.mGaTracker.sendEvent(category.toString(), action.toString(), label != null ? label.toString() : null, value);

		}
	}

	@Override
	public void sendEvent(Category category, Action actionGroup, int actionCode, Object label, Long value) {
		if (this.mEnabled) {
			// create connectivity label
			NetworkMode mode;
			if (!ConnectionUtils.isOnline(this.mContext)) {
				mode = NetworkMode.OFFLINE;
			} else if (ConnectionUtils.isOnline(this.mContext, true)) {
				mode = NetworkMode.WIFI;
			} else {
                mode = NetworkMode.MOBILE;
			}

			this.setCustomDimension(CustomDimension.NETWORK_TYPE, mode.toString());
			// Code -1009 is reported under the timeout action. Any other code is appended to the
			// group's name, so HTTP_ with 404 becomes "http_404".
			if (actionCode == -1009) {
				this.mGaTracker.sendEvent(category.toString(), Action.TIMEOUT.toString(), label != null ? label.toString() : null, value);
			} else {
				this.mGaTracker.sendEvent(category.toString(), actionGroup.toString() + actionCode, label != null ? label.toString() : null, value);
			}
		}
	}

	public boolean isEnabled() {
		return this.mEnabled;
	}

	public void setEnabled(boolean enabled) {
		this.mEnabled = enabled;
		QobuzPreferences.getInstance(this.mContext).setAnalyticsEnabled(enabled);
	}

	// the ordinal is used as the custom dimension index
	public enum CustomDimension {
		/**
		 * DUMMY holds ordinal 0, so USER_CREDENTIALS maps to index 1; inserting or reordering
		 * constants changes the index each dimension is sent under.
		 */
		DUMMY,
		USER_CREDENTIALS,
		USER_TYPE,
		USER_AGE,
		USER_FREQUENCY,
		NETWORK_TYPE, // offline, 3g, wifi
		PLAYLIST_TYPE, // collaborative, public
		TRACK_QUALITY, // Flac, Mp3
		TRACK_TYPE, // Sample, Full
		TRACK_STATE // Streamed, Cached, Imported
	}

	public enum PlaylistType {
		PUBLIC,
		COLLABORATIVE;

		@Override
		public String toString() {
			return super.toString().toLowerCase(Locale.getDefault());
		}
	}

	public enum NetworkMode {
		/**
		 * Each mode carries its own label, returned by toString.
		 */
		OFFLINE("offline"),
		WIFI("wifi"),
		MOBILE("3g");

		private String value;

		private NetworkMode(String update) {
			this.value = update;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	public enum TrackState {
		STREAMED,
		CACHED,
		IMPORTED;

		@Override
		public String toString() {
			return super.toString().toLowerCase(Locale.getDefault());
		}
	}

	public enum TrackType {
		SAMPLE,
		FULL;

		@Override
		public String toString() {
			return super.toString().toLowerCase(Locale.getDefault());
		}
	}

	public enum TrackQuality {
		FLAC,
		MP3;

		@Override
		public String toString() {
			return super.toString().toLowerCase(Locale.getDefault());
		}
	}

	public enum UserType {
		FACEBOOK,
		REGULAR;

		@Override
		public String toString() {
			return super.toString().toLowerCase(Locale.getDefault());
		}
	}

}
