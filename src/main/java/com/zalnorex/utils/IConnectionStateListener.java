/*
 * Callback that receives whether the device is online, together with the network details.
 */
package com.zalnorex.utils;

import android.net.NetworkInfo;

public interface IConnectionStateListener {

	public abstract void connectionStateChanged(final boolean isOnline, final NetworkInfo networkInfo);

}
