/*
 * Wraps two native libraries behind a process-wide singleton that keeps the first Context it is
 * given. Callers pair initLibrary with releaseLibrary. The first init starts the native side for
 * the current user and sets offline mode, and the last release shuts it down. setMaxDownloads and
 * removeFiles do nothing while the count is zero. The native side calls back into the static jni_
 * methods, which split file reports by repository ("import" or "cache"), pass progress to the
 * import and player services when they are running, and update track flags in the database.
 * getLocalFiles stores a one-shot listener that jni_getLocalFilesCallback fills and then clears.
 */
package com.zalnorex.qobuz.global;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;

import com.zalnorex.qobuz.PreferencesActivity;
import com.zalnorex.qobuz.data.entities.Track;
import com.zalnorex.qobuz.data.provider.DatabaseOperationsHelper;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.download.ImportService;
import com.zalnorex.qobuz.download.ImportStateManager;
import com.zalnorex.qobuz.download.QobuzImport;
import com.zalnorex.qobuz.player.PlayerService;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.utils.FileFormat;
import com.zalnorex.qobuz.utils.QobuzFile;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.utils.ConnectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Qobuz library wrapper
 */
public class QobuzLib {

	/**
	 * Set only by the first getInstance call, so any later context is ignored. Every static
	 * callback reads it, so those callbacks need getInstance to have run first.
	 */
	private static Context mContext;
	private final static String REPOSITORY_IMPORT = "import";
	private final static String REPOSITORY_CACHE  = "cache";

	/**
	 * Built once; it holds the listener that the static local-files callback reaches through this
	 * reference.
	 */
	static private QobuzLib qobuzLib = null;
	private GetLocalFilesListener mLocalFilesListener;
	/** The retain count is the number of objects currently using the class */
	private Integer retainCount = 0;
	private final Object retainLock = new Object();
	/**
	 * Created on the thread of the first getInstance call, so it is bound to that thread's Looper.
	 */
	static private Handler handler;

	private QobuzLib() {
		// Both libraries load once per process, in this order, because the constructor runs only
		// for the first getInstance.
		System.loadLibrary("fmodex");
		System.loadLibrary("qobuz");
	}

	public static QobuzLib getInstance(Context context) {
		if (qobuzLib == null) {
			mContext = context;
			qobuzLib = new QobuzLib();
			handler = new Handler();
		}
		return qobuzLib;
	}

	public Integer getRetainCount() {
		return retainCount;
	}

	/**
	 * Each call must be matched by one releaseLibrary call; callerName is only logged.
	 */
	public void initLibrary(String callerName) { // keep track of library usage
		C4MLog.d("libretain", "init", callerName);
		synchronized (retainLock) {
			C4MLog.d("LIB", "retain lib (retain count : " + retainCount + ")");
			// Only the step from 0 to 1 starts the native library. The preference is written
			// before cInit, and offline mode is turned on when the device is not online or the
			// user chose offline mode.
			if (retainCount == 0) {
				String userId = Long.toString(QobuzPreferences.getInstance(mContext).getCurrentUserId());
				QobuzPreferences.jni_setPreference("NoSoftwareFormatInit", "1");
				C4MLog.d("LIB", "init lib");
				cInit(userId);
				setOfflineMode(!ConnectionUtils.isOnline(mContext) || QobuzPreferences.getInstance(mContext).isOfflineMode() ? true : false);
			}
			retainCount++;
		}
	}

	public void releaseLibrary(String callerName) {
		C4MLog.d("libretain", "release", callerName);
		synchronized (retainLock) {
			C4MLog.d("LIB", "release lib (retain count : " + retainCount + ")");
			// A release at count zero is ignored, so the count never goes negative. cRelease runs
			// only on the step from 1 to 0.
			if (retainCount != 0) {
				retainCount--;

				if (retainCount == 0) {
					cRelease();
				}
			}
		}
	}

	public void setMaxDownloads(int maxDownloads) {
		synchronized (retainLock) {
			// Guarded by the retain count so the native call only reaches a library that has been
			// started.
			if (retainCount > 0) {
				cSetMaxDownloads(maxDownloads);
			}
		}
	}

	public void removeFiles(boolean allImported, boolean allCached) {
		synchronized (retainLock) {
			if (retainCount > 0) {
				// Database flags are cleared before the native side deletes the files. Cached
				// entries are cleared with flag value 64 in the playing-list, playlist and album
				// tables as well.
				if (allImported) {
					ImportService.unflagAllTracks(mContext, false);
				}
				if (allCached) {
					DatabaseOperationsHelper.unFlagTracks(mContext, Track.FLAG_CACHED, null, null,
							true);
					DatabaseOperationsHelper.unFlagPlayingListTracks(mContext, 64,
							null, null, true);
					DatabaseOperationsHelper.unFlagPlaylistTracks(mContext, 64,
							null, null, true);
					DatabaseOperationsHelper.unFlagAlbums(mContext, 64, null,
							null, true);
				}
				cRemoveFiles(allImported, allCached);
			}
		}
	}

	public void resetSettings() {
		cResetSettings();
	}

	public void getLocalFiles(GetLocalFilesListener listener, boolean includeImported,
							  boolean includeCache) {
		// A second call before the callback arrives replaces this listener, and only the latest
		// one is notified.
		mLocalFilesListener = listener;
		cGetLocalFiles(includeImported, includeCache);
	}

	/**
	 * Unboxed for the native call, so a null argument throws NullPointerException.
	 */
	public void setOfflineMode(Boolean offlineMode) {
		cSetOfflineMode(offlineMode);
	}

	/* binding methods */

	public native void cSetCacheSize(double cacheSize);

	public native double cGetCacheCurrentSize();

	public native double cGetImportCurrentSize();

	public native double cGetCacheLimitSize();

	public native double cGetImportLimitSize();

	public native String cGetLibVersion();

	private native void cInit(String userId);

	private native void cRelease();

	public String getLibVersion() {
		return cGetLibVersion();
	}

	private native void cSetMaxDownloads(int maxDownloads);

	private native void cRemoveFiles(boolean allImported, boolean allCached);

	private native void cResetSettings();

	private native void cGetLocalFiles(boolean includeDownloads, boolean includeCache);

	private native void cSetOfflineMode(boolean isOffline);

	/* callbacks */

	public static void jni_onFileStatesChanged(QobuzFile[] files) {
		// Files are sorted by repository name; files from any other repository go to neither list.
		List<QobuzFile> importFiles = new ArrayList<QobuzFile>(files.length);
		List<QobuzFile> playerFiles = new ArrayList<QobuzFile>(files.length);
		for (QobuzFile file : files) {
			if (REPOSITORY_IMPORT.equals(file.repositoryName)) {
				importFiles.add(file);
			} else if (REPOSITORY_CACHE.equals(file.repositoryName)) {
				playerFiles.add(file);
			}
		}
		// Either service may be absent (null) when it is not running. Unlike
		// jni_onFileProgressesChanged, these calls are made even when a list is empty.
		ImportService importService = ImportService.getInstance();
		if (importService != null) {
			importService.onFileProgressesChanged(importFiles);
			importService.onFileStateChanged(importFiles);
		}
		PlayerService playerService = PlayerService.getInstance();
		if (playerService != null) {
			playerService.onFileProgressesChanged(playerFiles);
		}
		HashSet<Long> fullTracksIds = new HashSet<Long>(files.length);
		HashSet<Long> sampleTracksIds = new HashSet<Long>(files.length);
		// Only complete cache files count. A full track goes into fullTracksIds and a sample into
		// sampleTracksIds, but only when the player confirms it holds that format. The quality
		// flag keeps bit 0x200 of an imported track, otherwise it is true only for FLAC.
		for (QobuzFile file : files) {
			Track track = Track.get(mContext, file.trackId);
			if (track != null) {
				if (!track.isSample(mContext) && file.isComplete()
						&& QobuzLib.REPOSITORY_CACHE.equals(file.repositoryName)) {
					if (playerService != null && playerService.trackIsInCache(file.trackId, file.getFormat().value)) {
						fullTracksIds.add(file.trackId);
					}
					if (track.getImportState(mContext) == QobuzUtils.ImportState.IMPORTED) {
						QobuzImport.flagTrackQuality(mContext, (track.flag & 0x200) != 0,
								file.trackId);
					} else {
						QobuzImport.flagTrackQuality(mContext, file.getFormat() == FileFormat.FLAC,
								file.trackId);
					}
				} else if (file.isComplete()
						&& QobuzLib.REPOSITORY_CACHE.equals(file.repositoryName)) {
					if (playerService != null && playerService.trackIsInCache(file.trackId, file.getFormat().value)) {
						sampleTracksIds.add(file.trackId);
					}

					if (track.getImportState(mContext) == QobuzUtils.ImportState.IMPORTED) {
						QobuzImport.flagTrackQuality(mContext, (track.flag & 0x200) != 0,
								file.trackId);
					} else {
						QobuzImport.flagTrackQuality(mContext, file.getFormat() == FileFormat.FLAC,
								file.trackId);
					}
				}
			}

		}
		// Builds a clause such as "<id column> IN (5,9)" for ids {5, 9}. The call is skipped when
		// the set is empty.
		if (fullTracksIds.size() > 0) {
			DatabaseOperationsHelper.flagTracks(mContext, Track.FLAG_CACHED, QobuzContent.Track.Columns.ID
					.getName()
					+ " IN ("
					+ TextUtils.join(",", fullTracksIds.toArray()) + ")", null, true);
		}
		if (sampleTracksIds.size() > 0) {
			DatabaseOperationsHelper.flagTracks(mContext, Track.FLAG_SAMPLE_CACHED, QobuzContent.Track.Columns.ID
					.getName()
					+ " IN ("
					+ TextUtils.join(",", sampleTracksIds.toArray()) + ")", null, true);
		}
	}

	public static void jni_onFilesRemoved(QobuzFile[] files) {
		// Only cache-repository removals clear flags; removals from the import repository are only
		// logged.
		HashSet<Long> tracksIds = new HashSet<Long>(files.length);
		for (QobuzFile file : files) {
			C4MLog.d("jni_onFilesRemoved", "remove track", file.trackId);
			if (REPOSITORY_CACHE.equals(file.repositoryName)) {
				C4MLog.d("jni_onFilesRemoved", "remove trackfrom cache");
				tracksIds.add(file.trackId);
			}
		}
		if (tracksIds.size() > 0) {
			DatabaseOperationsHelper.unFlagTracks(mContext, Track.FLAG_CACHED, QobuzContent.Track.Columns.ID
					.getName()
					+ " IN ("
					+ TextUtils.join(",", tracksIds.toArray()) + ")", null, true);
			// The same ids are also cleared, with flag value 64, in the playing-list table.
			DatabaseOperationsHelper.unFlagPlayingListTracks(mContext, 64,
					QobuzContent.Track.Columns.ID.getName() + " IN (" + TextUtils.join(",", tracksIds.toArray()) + ")",
					null, true);
		}
	}

	public static void jni_onFileProgressesChanged(QobuzFile[] files) {
		List<QobuzFile> importFiles = new ArrayList<QobuzFile>(files.length);
		List<QobuzFile> playerFiles = new ArrayList<QobuzFile>(files.length);
		for (QobuzFile file : files) {
			if (REPOSITORY_IMPORT.equals(file.repositoryName)) {
				importFiles.add(file);
			} else if (REPOSITORY_CACHE.equals(file.repositoryName)) {
				playerFiles.add(file);
			}
		}
		ImportService importService = ImportService.getInstance();
		// Services are only called with non-empty lists.
		if (importService != null && importFiles.size() > 0) {
			importService.onFileProgressesChanged(importFiles);
		}
		PlayerService playerService = PlayerService.getInstance();
		if (playerService != null && playerFiles.size() > 0) {
			playerService.onFileProgressesChanged(playerFiles);
		}
	}

	/**
	 * Synchronized on the class. The cached flag is cleared on every track before the listener
	 * check, so the clear happens even when no listener is waiting.
	 */
	public static synchronized void jni_getLocalFilesCallback(QobuzFile[] files) {
		C4MLog.d("DEBUG", "jni_getLocalFilesCallback " + files.length);
		DatabaseOperationsHelper.unFlagTracks(mContext, Track.FLAG_CACHED, null, null,
				false);
		if (qobuzLib.mLocalFilesListener != null) {
			HashSet<Long> tracksIds = new HashSet<Long>(files.length);
			HashSet<Long> importIds = new HashSet<Long>(files.length);
			HashMap<Long, QobuzFile> filesMap = new HashMap<Long, QobuzFile>(files.length);
			for (QobuzFile file : files) {
				if (file.isComplete()) {
					C4MLog.d("DEBUG", "track id " + file.trackId, "repositoryname " + file.repositoryName);
					// Removes duplicates per track id, and the import copy wins. Cache then import
					// for track 7: the import replaces the cached entry and 7 leaves tracksIds.
					// Import then cache: the cache copy is skipped.
					QobuzFile localFile = filesMap.get(file.trackId);
					if (localFile == null || REPOSITORY_CACHE.equals(localFile.repositoryName)) {
						filesMap.put(file.trackId, file);
						if (REPOSITORY_IMPORT.equals(file.repositoryName)) {
							importIds.add(file.trackId);
							tracksIds.remove(file.trackId);

							QobuzImport.flagTrackQuality(mContext, file.getFormat() == FileFormat.FLAC,
									file.trackId);
						} else if (REPOSITORY_CACHE.equals(file.repositoryName)) {
							Track currentTrack = Track.get(mContext, file.trackId);
							// Sample tracks from the cache stay in filesMap but are not flagged as
							// cached.
							if (currentTrack != null && !currentTrack.isSample(mContext)) {
								tracksIds.add(file.trackId);
								QobuzImport.flagTrackQuality(mContext, file.getFormat() == FileFormat.FLAC,
										file.trackId);
							}
						}
					}
				}
			}
			DatabaseOperationsHelper.flagTracks(mContext, Track.FLAG_CACHED, QobuzContent.Track.Columns.ID
					.getName()
					+ " IN ("
					+ TextUtils.join(",", (tracksIds).toArray()) + ")", null, true);
			ImportStateManager.getInstance(mContext).flagTracks(importIds, Track.FLAG_DOWNLOADED, null);
			ImportStateManager.getInstance(mContext).flagTracks(tracksIds, Track.FLAG_CACHED,
					null);

			// Selects tracks whose flags have bit 32 set and that are not among the imported ids;
			// their flags are then reset to 0.
			String where = "(" + QobuzContent.Track.Columns.FLAGS.getName() + "&32)!=0 AND "
					+ QobuzContent.Track.Columns.ID.getName() + " NOT IN (" + TextUtils.join(",", importIds.toArray())
					+ ")";
			Cursor cursor = mContext.getContentResolver().query(QobuzContent.Track.CONTENT_URI,
					QobuzContent.Track.PROJECTION, where, null, null);
			HashSet<Long> errorIds = new HashSet<Long>(cursor.getCount());
			int idColumnIndex = cursor.getColumnIndex(QobuzContent.Track.Columns.ID.getName());
			while (cursor.moveToNext()) {
				errorIds.add(cursor.getLong(idColumnIndex));
			}
			cursor.close();
			if (errorIds.size() > 0) {
				ImportStateManager.getInstance(mContext).flagTracks(errorIds, 0, null);
			}
			// The listener is cleared after one delivery, so each getLocalFiles call is answered
			// at most once.
			qobuzLib.mLocalFilesListener.onLocalFiles(filesMap);
			qobuzLib.mLocalFilesListener = null;
		}
	}

	public static void jni_onVolumeFull(String repositoryName) {
		C4MLog.d("onVolumeFull", "is full", repositoryName);

		// FLAG_ACTIVITY_NEW_TASK lets an activity start from a context that is not an Activity.
		// repositoryName is only logged.
		Intent intent = new Intent(mContext, PreferencesActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("warnLowSpace", true);
		mContext.startActivity(intent);
	}

	/* listeners */

	public interface GetLocalFilesListener {

		/**
		 * Keyed by track id with one complete file per track, preferring the import repository.
		 */
		public void onLocalFiles(Map<Long, QobuzFile> files);
	}
}
