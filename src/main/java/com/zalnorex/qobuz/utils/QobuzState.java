package com.zalnorex.qobuz.utils;

import android.content.Context;

import com.zalnorex.utils.ConnectionUtils;

/**
 * <p>This utility class holds the application state and provides getters to the caller.</p>
 */
public class QobuzState {
    private static QobuzState mInstance = null;

    private QobuzState() {

    }

    /**
     * Created on the first call; every later call returns that same instance.
     */
    public static QobuzState getInstance() {
        if (mInstance == null) {
            mInstance = new QobuzState();
        }
        return mInstance;
    }

    /**
     * Indicates if the app is in offline mode.
     */
    public boolean isOffline(Context ctx) {
        return QobuzPreferences.getInstance(ctx).isOfflineMode();
    }

    /**
     * Indicates if the app is in offline mode, if it has no access to the network at all
     * or if streaming is disabled.<br/>
     * If so, the UI should only display the tracks that are available locally.
     */
    public boolean isLocaleOnly(Context ctx) {
        // Any one of these three conditions is enough to restrict the UI to local tracks.
        return isOffline(ctx)
                || !ConnectionUtils.isOnline(ctx)
                || !QobuzPreferences.getInstance(ctx).isStreamingEnabled();
    }

    public boolean isDownloadAllowed(Context ctx) {
        boolean wifiOnly = QobuzPreferences.getInstance(ctx).isImportInWifiOnly();
        // Downloads need offline mode off and a connection; the Wi-Fi-only import preference is
        // passed on to the connection check.
        return !isOffline(ctx)
                && ConnectionUtils.isOnline(ctx, wifiOnly);
    }

}
