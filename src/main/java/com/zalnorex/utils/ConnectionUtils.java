/*
 * Static helpers that check the active network through ConnectivityManager. They can report
 * whether it is connected (optionally only over Wi-Fi), report its kind as one of four int
 * constants, log its details, and register a receiver for connectivity-change broadcasts. Each
 * call looks up the service and the active NetworkInfo again, so results reflect the moment of the
 * call. A missing service or no active network counts as offline.
 */
package com.zalnorex.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalnorex.qobuz.utils.C4MLog;

public class ConnectionUtils {

	/**
	 * Results of getConnectionType; OFFLINE also covers a missing service and an active network
	 * that is not yet connected.
	 */
	public final static int CONNECTION_TYPE_OFFLINE	= 0;
	public final static int CONNECTION_TYPE_WIFI	= 1;
	public final static int CONNECTION_TYPE_MOBILE	= 2;
	public final static int CONNECTION_TYPE_OTHER	= 3;
	

	public static boolean isOnline(Context context, boolean wifiOnly) {
		final ConnectivityManager mConnectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		if (mConnectivity !=null)
		{
	        NetworkInfo networkInfo = mConnectivity.getActiveNetworkInfo();
	        // A network that is still connecting counts as offline here.
	        if (networkInfo != null && networkInfo.isConnected()) {
	        	// In Wi-Fi-only mode a connected mobile network falls through to false. For
	        	// example, on mobile data isOnline(ctx, true) returns false while isOnline(ctx,
	        	// false) returns true.
	        	if (wifiOnly)
	        	{
		        	if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) 
		        	{
		        		return true;
		        	}
	        	}
	        	else 
	        	{
        			return true;
	        	}
	        } 
		}
        return false;
	}

	public static boolean isOnline(Context context) 
	{
		// Any connected network type counts.
		return isOnline(context, false);
	}

	public static int getConnectionType(Context context) {
		final ConnectivityManager mConnectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		if (mConnectivity !=null)
		{
	        NetworkInfo networkInfo = mConnectivity.getActiveNetworkInfo();
	        if (networkInfo != null && networkInfo.isConnected()) {
				switch (networkInfo.getType()) {
				case ConnectivityManager.TYPE_MOBILE:
					return CONNECTION_TYPE_MOBILE;
				case ConnectivityManager.TYPE_WIFI:
					return CONNECTION_TYPE_WIFI;
				// Any other connected type, such as ethernet, is reported as OTHER rather than
				// offline.
				default:
					return CONNECTION_TYPE_OTHER;
				}
			}
		}
		return CONNECTION_TYPE_OFFLINE;
	}
	
	
	/**
	 * Logs under the tag "NETWORK" through C4MLog. It returns without logging when the service is
	 * missing and logs a short "No connection" block when there is no active network.
	 */
	public static void dumpNetworkInfo(final Context context) {
		NetworkInfo aNetworkInfo = null;
		final ConnectivityManager mConnectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		if (mConnectivity == null)
		{
			return;
		}
	    aNetworkInfo = mConnectivity.getActiveNetworkInfo();
		final String	strTag = "NETWORK";
		if (aNetworkInfo != null)
		{
			C4MLog.i(strTag, " ---------------- ConnectionMonitor ----------------");
			C4MLog.i(strTag, "                   aNetworkInfo.getTypeName()              = " + aNetworkInfo.getTypeName()  );
			C4MLog.i(strTag, "                   aNetworkInfo.getSubtypeName()           = " + aNetworkInfo.getSubtypeName() );
			C4MLog.i(strTag, "                   aNetworkInfo.getReason()                = " + aNetworkInfo.getReason()  );
			C4MLog.i(strTag, "                   aNetworkInfo.getExtraInfo()             = " + aNetworkInfo.getExtraInfo() );
			C4MLog.i(strTag, "                   aNetworkInfo.getState()                 = " + aNetworkInfo.getState() );
			C4MLog.i(strTag, "                   aNetworkInfo.getDetailedState()         = " + aNetworkInfo.getDetailedState() );
			C4MLog.i(strTag, "                   aNetworkInfo.isAvailable()              = " + aNetworkInfo.isAvailable() );
			C4MLog.i(strTag, "                   aNetworkInfo.isConnected()              = " + aNetworkInfo.isConnected() );
			C4MLog.i(strTag, "                   aNetworkInfo.isConnectedOrConnecting()  = " + aNetworkInfo.isConnectedOrConnecting() );
			C4MLog.i(strTag, "                   aNetworkInfo.isFailover()               = " + aNetworkInfo.isFailover() );
			C4MLog.i(strTag, "                   aNetworkInfo.isRoaming()                = " + aNetworkInfo.isRoaming() );
			C4MLog.i(strTag, " ---------------------------------------------------");
		}
		else 
		{
			C4MLog.i(strTag, " ---------------- ConnectionMonitor ----------------");
			C4MLog.i(strTag, "                   No connection at all");
			C4MLog.i(strTag, " ---------------------------------------------------");
		}
    }

	
	// register receiver for network connection changed
	public static void registerReceiver( final Context context, final BroadcastReceiver receiver)
	{
		// The receiver is called for each connectivity broadcast until it is unregistered on the
		// same context, which is up to the caller.
		final IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(receiver, intentFilter);
	}
}
