package com.zalnorex.utils;

import android.os.Environment;

import com.zalnorex.qobuz.utils.C4MLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds the storage volumes that are mounted now: the primary external storage and a removable
 * SD card.
 */
public class ExternalStorage {

	/**
	 * Key "sdCard": the primary external storage, when mounted. Key "externalSdCard": the first
	 * writable volume that vold mounted besides the primary one (a removable card); absent when
	 * there is none.
	 */
	public static Map<String, File> getAllStorageLocations() {
		Map<String, File> locations = new HashMap<String, File>();

		File primary = Environment.getExternalStorageDirectory();
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			locations.put("sdCard", primary);
		}
		String primaryPath = canonicalPath(primary);

		// Every line of /proc/mounts is "device mountPoint type options ...". Volumes that vold
		// mounts (SD cards, USB drives) have their device under /dev/block/vold/.
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/mounts"));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] fields = line.split(" ");
				if (fields.length < 2 || !fields[0].startsWith("/dev/block/vold/")) {
					continue;
				}
				File mountPoint = new File(fields[1]);
				if (!canonicalPath(mountPoint).equals(primaryPath) && mountPoint.isDirectory()
						&& mountPoint.canWrite()) {
					locations.put("externalSdCard", mountPoint);
					break;
				}
			}
		} catch (IOException e) {
			C4MLog.e("STORAGE", "Cannot read the mounted volumes: " + e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// nothing left to read
				}
			}
		}
		return locations;
	}

	private static String canonicalPath(File file) {
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			return file.getAbsolutePath();
		}
	}
}
