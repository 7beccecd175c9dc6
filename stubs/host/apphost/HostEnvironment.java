package apphost;

import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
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

	/** The application (one per test) whose test set the state: Robolectric runs no resetter of a shadow of ours. */
	private static Object sStateSetFor;

	@Implementation
	protected static String getExternalStorageState() {
		return sStateSetFor == RuntimeEnvironment.getApplication() ? ShadowEnvironment.getExternalStorageState() : Environment.MEDIA_MOUNTED;
	}

	@Resetter
	public static void reset() {
		sStateSetFor = null;
		ShadowEnvironment.reset();
	}

	public static void setExternalStorageState(String state) {
		sStateSetFor = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(state);
	}
}
