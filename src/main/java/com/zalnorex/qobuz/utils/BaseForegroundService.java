package com.zalnorex.qobuz.utils;

import android.app.Service;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

/**
 * Base of the services that keep working in the background (playback, import): while they work
 * they hold a partial wake lock, so the CPU keeps running with the screen off, and a Wi-Fi lock,
 * so the radio stays up for streaming and downloads.
 */
public abstract class BaseForegroundService extends Service {

	private PowerManager.WakeLock mWakeLock;
	private WifiManager.WifiLock mWifiLock;

	/**
	 * Called on every command that starts work; a lock already held is kept as it is.
	 */
	protected void acquireLocks() {
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
			mWakeLock.setReferenceCounted(false);
		}
		if (!mWakeLock.isHeld()) {
			mWakeLock.acquire();
		}

		if (mWifiLock == null) {
			WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, getClass().getName());
			mWifiLock.setReferenceCounted(false);
		}
		if (!mWifiLock.isHeld()) {
			mWifiLock.acquire();
		}
	}

	/**
	 * Safe to call when nothing is held.
	 */
	protected void releaseLocks() {
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		if (mWifiLock != null && mWifiLock.isHeld()) {
			mWifiLock.release();
		}
	}

	@Override
	public void onDestroy() {
		// A service that is destroyed while working must not keep the device awake.
		releaseLocks();
		super.onDestroy();
	}
}
