package apphost;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Host part of the device's storage: a device has its shared storage mounted from boot on, where
 * Robolectric starts with none. A test may still change the state through ShadowEnvironment.
 */
@Implements(Environment.class)
public class HostEnvironment extends ShadowEnvironment {

	private static boolean sStateSet;

	@Implementation
	protected static String getExternalStorageState() {
		return sStateSet ? ShadowEnvironment.getExternalStorageState() : Environment.MEDIA_MOUNTED;
	}

	@Resetter
	public static void reset() {
		sStateSet = false;
		ShadowEnvironment.reset();
	}

	public static void setExternalStorageState(String state) {
		sStateSet = true;
		ShadowEnvironment.setExternalStorageState(state);
	}
}
