package com.zalnorex.qobuz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalnorex.qobuz.data.entities.Track;
import com.zalnorex.qobuz.utils.QobuzPreferences;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import apphost.AndroidHost;

/**
 * What the tests of imports, storage and settings read on the device: the app's folders and
 * track rows, the notifications shown, the network the device is on, the server's pace.
 */
final class Devices {

	private Devices() {
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The app's import folder, under the storage folder it names. */
	static File importDir() {
		return new File(QobuzPreferences.jni_getStorageDirectory(), "app/import");
	}

	/** The app's streaming cache folder. */
	static File cacheDir() {
		return new File(QobuzPreferences.jni_getStorageDirectory(), "cache/cache");
	}

	/** The names of the files in a folder, sorted (none when it is missing). */
	static List<String> files(File dir) {
		String[] names = dir.list();
		List<String> list = names == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(names));
		Collections.sort(list);
		return list;
	}

	/**
	 * Lets device time pass (at most 15 s, downloads run in real time) until the folder holds
	 * these files; the files it holds then.
	 */
	static List<String> awaitFiles(AndroidHost host, File dir, List<String> expected) {
		for (int i = 0; i < 30 && !files(dir).equals(expected); i++) {
			host.waitMs(500);
		}
		return files(dir);
	}

	static Track track(long id) {
		return Track.get(app(), id);
	}

	/** The notifications shown, as "title / text" lines. */
	static String notifications() {
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		List<String> lines = new ArrayList<String>();
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			lines.add(notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
					+ notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		return String.join("\n", lines);
	}

	/** The notification shown under this id. */
	static Notification notification(int id) {
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(id);
	}

	/** The device joins a network of this type (ConnectivityManager.TYPE_*), as the system tells apps. */
	static void network(int type) {
		ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** The replacement server sends audio at this pace from now on (0: at once). */
	static void audioRate(int bytesPerSecond) throws IOException {
		Sessions.post("/debug/audioRate?bytesPerSecond=" + bytesPerSecond);
	}
}
