/*
 * Stands in for the work of libqobuz, the native streaming and import library, and of the audio
 * engine it drives. stubs/native/qobuz.c forwards every native method of QobuzLib, QobuzPlayer and
 * QobuzImport to the static method of the same name here.
 *
 * Files: complete files live on disk only, as <trackId>_<formatId>.wav in <CachePath>/cache
 * (streaming) and <ImportPath>/import (imports); a file being fetched is <trackId>_<formatId>.part
 * beside them and has an entry in mFiles. Sounds (mSounds) play by the clock, since there is no
 * audio device: the position moves while a sound plays, unpaused, as far as its file has arrived.
 * Callbacks into the app are posted to the main looper, never made from inside the call that
 * caused them nor while holding this class's lock. Downloads run on their own threads (Download).
 */
package standin.natives;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zalnorex.qobuz.download.ImportService;
import com.zalnorex.qobuz.global.QobuzLib;
import com.zalnorex.qobuz.player.PlayerService;
import com.zalnorex.qobuz.utils.QobuzFile;
import com.zalnorex.qobuz.utils.QobuzPreferences;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NativeLib {

	private static final String CACHE = "cache";
	private static final String IMPORT = "import";
	private static final String COMPLETE = ".wav";
	private static final String PART = ".part";

	/** Open states answered by cGetState. */
	private static final int STATE_READY = 0; // the whole file is on disk
	private static final int STATE_LOADING = 1; // waiting for the file's URL
	private static final int STATE_ERROR = 2;
	private static final int STATE_CONNECTING = 3; // URL known, no audio yet
	private static final int STATE_BUFFERING = 4; // part of the file is on disk
	private static final int STATE_MAX = 5;
	private static final int STATE_FORCEINT = 0x10000; // the server answered with another format

	private static final double DEFAULT_CACHE_LIMIT = 1000 * 1000000.0;
	private static final String KEY_CACHE_LIMIT = "CacheLimitSize";
	private static final long REPORT_INTERVAL = 250;

	private static boolean mInitialised;
	private static int mGeneration;
	private static File mCacheDir;
	private static File mImportDir;
	private static double mCacheLimit = DEFAULT_CACHE_LIMIT;
	private static int mMaxDownloads = 1;
	private static boolean mOffline;
	private static boolean mDownloadAllowed = true;
	private static boolean mVolumeFullReported;
	private static int mNextSoundId = 1;
	private static final Map<Integer, Sound> mSounds = new HashMap<Integer, Sound>();
	private static final Map<String, RepositoryFile> mFiles = new LinkedHashMap<String, RepositoryFile>();
	private static Handler mHandler;

	private NativeLib() {
	}

	/* QobuzLib */

	public static String cGetLibVersion() {
		return "1.0-standin";
	}

	public static synchronized void cInit(String userId) {
		if (mInitialised) {
			return;
		}
		mInitialised = true;
		mGeneration++;
		loadSettings();
		// a partial cache file of an earlier run has no sound waiting for it
		for (File file : list(mCacheDir)) {
			if (file.getName().endsWith(PART)) {
				file.delete();
			}
		}
	}

	/**
	 * Folders from the path settings, recomputed from the storage folder when absent (the app
	 * removes them when the storage folder moves), and the cache limit. Files are not kept per
	 * user: the app deletes <root>/cache/cache and <root>/app/import whoever is logged in.
	 */
	private static void loadSettings() {
		String root = pathSetting("DownloadPath", QobuzPreferences.jni_getStorageDirectory());
		mCacheDir = new File(pathSetting("CachePath", root + "/cache"), CACHE);
		mImportDir = new File(pathSetting("ImportPath", root + "/app"), IMPORT);
		mCacheLimit = Double.parseDouble(QobuzPreferences.jni_getPreference(KEY_CACHE_LIMIT,
				Double.toString(DEFAULT_CACHE_LIMIT)));
	}

	private static String pathSetting(String key, String defaultValue) {
		String value = QobuzPreferences.jni_getPreference(key, defaultValue);
		QobuzPreferences.jni_setPreference(key, value);
		return value;
	}

	public static synchronized void cRelease() {
		if (!mInitialised) {
			return;
		}
		mInitialised = false;
		mGeneration++;
		for (RepositoryFile file : new ArrayList<RepositoryFile>(mFiles.values())) {
			if (CACHE.equals(file.mRepository)) {
				forget(file);
			} else {
				// an unfinished import stays on disk for cgetDownLoadQueue
				stopDownload(file);
			}
		}
		mFiles.clear();
		mSounds.clear();
	}

	public static synchronized void cSetCacheSize(double size) {
		// AbstractBaseActivity passes 30.0 at every start and PreferencesActivity the user's
		// choice in bytes: less than a megabyte is not a size in bytes and keeps the limit
		if (size < 1000000) {
			return;
		}
		mCacheLimit = size;
		QobuzPreferences.jni_setPreference(KEY_CACHE_LIMIT, Double.toString(size));
		trimCache();
	}

	public static synchronized double cGetCacheCurrentSize() {
		return size(mCacheDir);
	}

	public static synchronized double cGetImportCurrentSize() {
		return size(mImportDir);
	}

	public static synchronized double cGetCacheLimitSize() {
		return mCacheLimit;
	}

	public static synchronized double cGetImportLimitSize() {
		return size(mImportDir) + (mImportDir != null ? mImportDir.getUsableSpace() : 0);
	}

	public static synchronized void cSetMaxDownloads(int maxDownloads) {
		mMaxDownloads = Math.max(1, maxDownloads);
		startWaitingImports();
	}

	public static synchronized void cRemoveFiles(boolean allImported, boolean allCached) {
		for (RepositoryFile file : new ArrayList<RepositoryFile>(mFiles.values())) {
			if (IMPORT.equals(file.mRepository) ? allImported : allCached) {
				forget(file);
			}
		}
		if (allImported) {
			deleteContents(mImportDir);
		}
		if (allCached) {
			deleteContents(mCacheDir);
		}
		mVolumeFullReported = false;
	}

	public static synchronized void cResetSettings() {
		mMaxDownloads = 1;
		loadSettings();
	}

	public static synchronized void cGetLocalFiles(boolean includeDownloads, boolean includeCache) {
		List<QobuzFile> files = new ArrayList<QobuzFile>();
		if (includeDownloads) {
			addCompleteFiles(files, IMPORT);
		}
		if (includeCache) {
			addCompleteFiles(files, CACHE);
		}
		final QobuzFile[] answer = files.toArray(new QobuzFile[files.size()]);
		handler().post(new Runnable() {
			@Override
			public void run() {
				QobuzLib.jni_getLocalFilesCallback(answer);
			}
		});
	}

	public static synchronized void cSetOfflineMode(boolean offline) {
		if (offline == mOffline) {
			return;
		}
		mOffline = offline;
		if (offline) {
			for (RepositoryFile file : new ArrayList<RepositoryFile>(mFiles.values())) {
				if (CACHE.equals(file.mRepository)) {
					forget(file);
				}
			}
			holdImports();
		} else {
			startWaitingImports();
		}
	}

	/* QobuzPlayer */

	public static synchronized int cCreateSound(String url) {
		Sound sound = new Sound(mNextSoundId++, parameter(url, "_TEID="), (int) parameter(url, "_FMT="));
		mSounds.put(sound.mId, sound);
		if (!mInitialised || sound.mTrackId <= 0) {
			sound.mError = true;
		} else {
			bind(sound);
		}
		return sound.mId;
	}

	public static synchronized int cResetSound(int soundId, String url) {
		Sound old = mSounds.get(soundId);
		int id = cCreateSound(url);
		if (old != null) {
			Sound sound = mSounds.get(id);
			long now = now();
			old.advance(now);
			sound.mPlaying = old.mPlaying;
			sound.mPaused = old.mPaused;
			sound.mPosition = old.mPosition;
			sound.mVolume = old.mVolume;
			sound.mMuted = old.mMuted;
			sound.mParent = old.mParent;
			for (Sound other : mSounds.values()) {
				if (other.mParent == soundId) {
					other.mParent = id;
				}
			}
			cDeleteSound(soundId);
		}
		return id;
	}

	public static synchronized void cDeleteSound(int soundId) {
		Sound sound = mSounds.remove(soundId);
		if (sound == null) {
			return;
		}
		// a sound queued behind this one (gapless) starts now
		long now = now();
		for (Sound other : mSounds.values()) {
			if (other.mParent == soundId) {
				other.advance(now);
			}
		}
		RepositoryFile file = sound.mSource;
		if (file != null && sound.mFile == null && !file.mRemoved && soundsOn(file).isEmpty()) {
			forget(file);
		}
	}

	public static synchronized void cPlay(int soundId, boolean gapless, int parentId) {
		Sound sound = mSounds.get(soundId);
		if (sound != null) {
			sound.advance(now());
			sound.mPlaying = true;
			sound.mPaused = false;
			// a gapless sound waits for its parent to end; otherwise the parent plays no part here
			sound.mParent = gapless && parentId != soundId && mSounds.containsKey(parentId) ? parentId : 0;
		}
	}

	public static synchronized void cPause(int soundId) {
		Sound sound = mSounds.get(soundId);
		if (sound != null) {
			sound.advance(now());
			sound.mPaused = true;
		}
	}

	public static synchronized void cSetPosition(int soundId, int millis) {
		Sound sound = mSounds.get(soundId);
		if (sound != null) {
			sound.advance(now());
			sound.mPosition = Math.max(0, millis);
		}
	}

	public static synchronized int cGetPosition(int soundId) {
		Sound sound = mSounds.get(soundId);
		if (sound == null) {
			return 0;
		}
		sound.advance(now());
		return (int) sound.mPosition;
	}

	public static synchronized int cGetLength(int soundId) {
		Sound sound = mSounds.get(soundId);
		return sound != null ? sound.lengthMs() : 0;
	}

	public static synchronized boolean cGetPaused(int soundId) {
		Sound sound = mSounds.get(soundId);
		return sound != null && sound.mPaused;
	}

	public static synchronized boolean cGetPlaying(int soundId) {
		Sound sound = mSounds.get(soundId);
		return sound != null && sound.mPlaying;
	}

	public static synchronized boolean cGetStarving(int soundId) {
		Sound sound = mSounds.get(soundId);
		if (sound == null) {
			return false;
		}
		sound.advance(now());
		return sound.mPlaying && !sound.mPaused && sound.mParent == 0 && sound.mFile == null
				&& sound.mPosition >= sound.availableMs();
	}

	public static synchronized double cGetVolume(int soundId) {
		Sound sound = mSounds.get(soundId);
		return sound != null ? sound.mVolume : 0;
	}

	public static synchronized void cSetVolume(int soundId, float volume) {
		Sound sound = mSounds.get(soundId);
		if (sound != null) {
			sound.mVolume = volume;
		}
	}

	public static synchronized boolean cGetMuted(int soundId) {
		Sound sound = mSounds.get(soundId);
		return sound != null && sound.mMuted;
	}

	public static synchronized void cSetMuted(int soundId, boolean muted) {
		Sound sound = mSounds.get(soundId);
		if (sound != null) {
			sound.mMuted = muted;
		}
	}

	/** The part of the sound that is on disk, as one range of milliseconds. */
	public static synchronized float[] cGetRanges(int soundId) {
		Sound sound = mSounds.get(soundId);
		if (sound == null) {
			return new float[0];
		}
		return new float[] { 0, Math.min(sound.availableMs(), sound.lengthMs()) };
	}

	public static synchronized int cGetState(int soundId) {
		Sound sound = mSounds.get(soundId);
		if (sound == null) {
			return STATE_READY;
		} else if (sound.mError) {
			return STATE_ERROR;
		} else if (sound.mForceInt) {
			return STATE_FORCEINT;
		} else if (sound.mFile != null) {
			return STATE_READY;
		} else if (sound.mSource.mUrl == null) {
			return STATE_LOADING;
		}
		return sound.mSource.mByteRate == 0 ? STATE_CONNECTING : STATE_BUFFERING;
	}

	public static int cGetFmodStateError() {
		return STATE_ERROR;
	}

	public static int cGetFmodStateMax() {
		return STATE_MAX;
	}

	public static int cGetFmodStateForceInt() {
		return STATE_FORCEINT;
	}

	/** The URL answer for the sound's file (JSON), or "" before it came. */
	public static synchronized String cGetPendingData(int soundId) {
		Sound sound = mSounds.get(soundId);
		return sound != null ? sound.mPendingData : "";
	}

	public static synchronized boolean cGetCacheState(long trackId, int formatId) {
		return completeFile(trackId, formatId) != null;
	}

	/** The app's answer to jni_getFileUrl, for the player and for imports. */
	public static synchronized void cSetFileUrl(String repositoryName, long trackId, int formatId,
			int newFormatId, String httpUrl, String urlJson) {
		RepositoryFile file = mFiles.get(key(repositoryName, trackId, formatId));
		if (file == null || file.mUrl != null) {
			return;
		}
		String json = urlJson != null ? urlJson : "";
		file.mUrlData = json;
		for (Sound sound : soundsOn(file)) {
			sound.mPendingData = json;
		}
		if (httpUrl == null || httpUrl.length() == 0) {
			fail(file);
			return;
		}
		int fragment = httpUrl.indexOf('#');
		String url = fragment >= 0 ? httpUrl.substring(0, fragment) : httpUrl;
		if (newFormatId != formatId) {
			// the server has the track in another format only
			mFiles.remove(file.key());
			if (IMPORT.equals(file.mRepository)) {
				file.part().delete();
				file.mFormat = newFormatId;
				mFiles.put(file.key(), file);
			} else {
				file.mRemoved = true;
				List<Sound> sounds = soundsOn(file);
				RepositoryFile other = mFiles.get(key(CACHE, trackId, newFormatId));
				if (other == null && completeFile(trackId, newFormatId) == null) {
					other = newFile(CACHE, trackId, newFormatId);
					other.mUrlData = json;
				}
				if (other != null && other.mUrl == null) {
					other.mUrl = url;
				}
				// the sounds play the other format and ask (ForceInt) to be reset to it
				for (Sound sound : sounds) {
					sound.mFormat = newFormatId;
					sound.mForceInt = true;
					bind(sound);
				}
				if (other != null && soundsOn(other).isEmpty()) {
					forget(other);
				}
				return;
			}
		}
		file.mUrl = url;
		if (IMPORT.equals(file.mRepository)) {
			startWaitingImports();
		} else {
			fetch(file);
		}
	}

	/* QobuzImport */

	public static synchronized void cAddFile(String repositoryName, long trackId, int quality, String path) {
		if (!mInitialised) {
			return;
		}
		RepositoryFile file = null;
		for (RepositoryFile other : filesOf(repositoryName, trackId)) {
			if (other.mFormat == quality) {
				file = other;
			} else {
				forget(other);
			}
		}
		if (file == null) {
			// a part left in another format would come back in every download queue
			deleteTrackFiles(dir(repositoryName), trackId, quality, PART);
			file = newFile(repositoryName, trackId, quality);
			// an empty part file keeps the file in the queue across restarts
			try {
				file.part().getParentFile().mkdirs();
				file.part().createNewFile();
			} catch (IOException e) {
				// the download reports the storage problem
			}
		}
		file.mPaused = false;
		// an earlier URL answer may never have come: ask again
		file.mUrlAsked = false;
		if (file.mDownload == null) {
			file.mState = QobuzFile.STATE_PENDING;
		}
		report(file, true);
		startWaitingImports();
	}

	/** Answers with the unfinished imports, those of this run and those left on disk. */
	public static synchronized void cgetDownLoadQueue() {
		Map<Long, QobuzFile> queue = new LinkedHashMap<Long, QobuzFile>();
		for (RepositoryFile file : mFiles.values()) {
			if (IMPORT.equals(file.mRepository) && file.mState != QobuzFile.STATE_ERROR) {
				queue.put(file.mTrackId, file.toQobuzFile());
			}
		}
		File[] parts = list(mImportDir);
		Arrays.sort(parts, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.valueOf(a.lastModified()).compareTo(b.lastModified());
			}
		});
		for (File part : parts) {
			long[] name = parseName(part, PART);
			if (name != null && !queue.containsKey(name[0])) {
				queue.put(name[0], qobuzFile(IMPORT, name[0], (int) name[1], QobuzFile.STATE_STOPPED,
						(int) part.length(), 0, ""));
			}
		}
		final QobuzFile[] answer = queue.values().toArray(new QobuzFile[queue.size()]);
		handler().post(new Runnable() {
			@Override
			public void run() {
				ImportService.jni_getdownloadQueueCallback(answer);
			}
		});
	}

	public static synchronized void cAllowDownload(boolean allowed) {
		mDownloadAllowed = allowed;
		if (allowed) {
			startWaitingImports();
		} else {
			holdImports();
		}
	}

	public static synchronized void cPauseDownloads() {
		for (RepositoryFile file : filesOf(IMPORT, -1)) {
			if (file.mState == QobuzFile.STATE_PENDING || file.mState == QobuzFile.STATE_RUNNING) {
				stopDownload(file);
				file.mPaused = true;
				file.mState = QobuzFile.STATE_STOPPED;
				report(file, true);
			}
		}
	}

	public static synchronized void cResumeDownloads() {
		for (RepositoryFile file : filesOf(IMPORT, -1)) {
			file.mUrlAsked = false;
			if (file.mPaused) {
				file.mPaused = false;
				file.mState = QobuzFile.STATE_PENDING;
				report(file, true);
			}
		}
		startWaitingImports();
	}

	/** Cancels the file's download and deletes what there is of it, whatever its format. */
	public static synchronized void cRemoveFile(String repositoryName, long trackId, int formatId) {
		for (RepositoryFile file : filesOf(repositoryName, trackId)) {
			forget(file);
		}
		deleteTrackFiles(dir(repositoryName), trackId, -1, null);
		startWaitingImports();
	}

	/** Non-zero (DONE) only for a complete import of the track in that quality. */
	public static synchronized int cGetImportState(String repositoryName, long trackId, int quality) {
		File dir = dir(repositoryName);
		return dir != null && new File(dir, name(trackId, quality) + COMPLETE).isFile()
				? QobuzFile.STATE_DONE : QobuzFile.STATE_MISSING;
	}

	/* Downloads, called from their threads */

	static synchronized boolean onDownloadStarted(Download download, int loaded, int total) {
		RepositoryFile file = download.mFile;
		if (file.mDownload != download) {
			return false;
		}
		File dir = file.part().getParentFile();
		if (dir.exists() && dir.getUsableSpace() < total - loaded) {
			volumeFull(file.mRepository);
			fail(file);
			return false;
		}
		file.mLoaded = loaded;
		file.mTotal = total;
		file.mLastReport = System.currentTimeMillis();
		readHeader(file);
		report(file, true);
		return true;
	}

	static synchronized void onDownloadProgress(Download download, int loaded) {
		RepositoryFile file = download.mFile;
		if (file.mDownload != download) {
			return;
		}
		file.mLoaded = loaded;
		if (file.mByteRate == 0) {
			readHeader(file);
		}
		long time = System.currentTimeMillis();
		if (time - file.mLastReport >= REPORT_INTERVAL && loaded < file.mTotal) {
			file.mLastReport = time;
			report(file, false);
		}
	}

	static synchronized void onDownloadEnded(Download download, Exception error) {
		RepositoryFile file = download.mFile;
		if (file.mDownload != download || download.isCancelled()) {
			if (file.mRemoved && !mFiles.containsKey(file.key())) {
				download.mPart.delete();
			}
			return;
		}
		file.mDownload = null;
		File complete = file.complete();
		if (error != null || !download.mPart.renameTo(complete)) {
			File dir = complete.getParentFile();
			if (dir.exists() && dir.getUsableSpace() < file.mTotal - file.mLoaded) {
				volumeFull(file.mRepository);
			}
			fail(file);
			startWaitingImports();
			return;
		}
		mFiles.remove(file.key());
		mVolumeFullReported = false;
		file.mState = QobuzFile.STATE_DONE;
		file.mLoaded = (int) complete.length();
		file.mTotal = file.mLoaded;
		for (Sound sound : soundsOn(file)) {
			sound.setComplete(complete);
		}
		if (IMPORT.equals(file.mRepository)) {
			// one import per track: an earlier one in another format goes
			deleteTrackFiles(mImportDir, file.mTrackId, file.mFormat, null);
		}
		report(file, true);
		if (CACHE.equals(file.mRepository)) {
			trimCache();
		}
		startWaitingImports();
	}

	/* Tables */

	private static RepositoryFile newFile(String repository, long trackId, int format) {
		RepositoryFile file = new RepositoryFile(repository, trackId, format);
		mFiles.put(file.key(), file);
		return file;
	}

	/** Points a sound at its track's file: complete on disk, or the cache file being fetched. */
	private static void bind(Sound sound) {
		File complete = completeFile(sound.mTrackId, sound.mFormat);
		if (complete != null) {
			sound.setComplete(complete);
			complete.setLastModified(System.currentTimeMillis());
			return;
		}
		if (mOffline) {
			sound.mError = true;
			return;
		}
		RepositoryFile file = mFiles.get(key(CACHE, sound.mTrackId, sound.mFormat));
		if (file == null) {
			file = newFile(CACHE, sound.mTrackId, sound.mFormat);
			file.part().delete();
		}
		sound.mSource = file;
		if (sound.mPendingData.length() == 0) {
			sound.mPendingData = file.mUrlData;
		}
		fetch(file);
	}

	/** Gets a cache file what it lacks: its URL (asked again on each new sound), then its data. */
	private static void fetch(RepositoryFile file) {
		if (file.mUrl == null) {
			askUrl(file);
		} else if (file.mDownload == null) {
			startDownload(file);
		}
	}

	private static void startWaitingImports() {
		if (mOffline || !mDownloadAllowed) {
			return;
		}
		int running = 0;
		for (RepositoryFile file : filesOf(IMPORT, -1)) {
			if (file.mDownload != null) {
				running++;
			}
		}
		for (RepositoryFile file : filesOf(IMPORT, -1)) {
			if (running < mMaxDownloads && file.mState == QobuzFile.STATE_PENDING && !file.mPaused) {
				if (file.mUrl != null) {
					startDownload(file);
					running++;
				} else if (!file.mUrlAsked) {
					askUrl(file);
				}
			}
		}
	}

	/** Imports stop and wait (offline, or downloads not allowed); their partial files stay. */
	private static void holdImports() {
		for (RepositoryFile file : filesOf(IMPORT, -1)) {
			if (file.mDownload != null) {
				stopDownload(file);
				file.mState = QobuzFile.STATE_PENDING;
				report(file, true);
			}
		}
	}

	private static void startDownload(RepositoryFile file) {
		file.mState = QobuzFile.STATE_RUNNING;
		file.mDownload = new Download(file, file.mUrl, file.part(), file.mLastDownload);
		file.mLastDownload = file.mDownload;
		file.mDownload.start();
	}

	private static void stopDownload(RepositoryFile file) {
		if (file.mDownload != null) {
			file.mDownload.cancel();
			file.mDownload = null;
		}
	}

	/** Drops a file being fetched, with its partial data; sounds waiting for it fail. */
	private static void forget(RepositoryFile file) {
		stopDownload(file);
		mFiles.remove(file.key());
		file.mRemoved = true;
		file.part().delete();
		for (Sound sound : soundsOn(file)) {
			sound.mError = true;
		}
	}

	/** A cache file that can't be had is dropped; a failed import waits for cRemoveFile. */
	private static void fail(RepositoryFile file) {
		stopDownload(file);
		if (CACHE.equals(file.mRepository)) {
			forget(file);
		} else {
			file.mState = QobuzFile.STATE_ERROR;
			report(file, true);
		}
	}

	private static void readHeader(RepositoryFile file) {
		int[] header = Download.readWavHeader(file.part());
		if (header != null) {
			file.mByteRate = header[0];
			file.mDataOffset = header[1];
			long dataBytes = Math.min(header[2] & 0xffffffffL, file.mTotal - header[1]);
			file.mLengthMs = (int) (dataBytes * 1000 / header[0]);
		}
	}

	/** Deletes the least recently used cache files beyond the limit, except those of live sounds. */
	private static void trimCache() {
		double size = size(mCacheDir);
		if (size <= mCacheLimit) {
			return;
		}
		File[] files = list(mCacheDir);
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.valueOf(a.lastModified()).compareTo(b.lastModified());
			}
		});
		final List<QobuzFile> removed = new ArrayList<QobuzFile>();
		for (File file : files) {
			long[] name = parseName(file, COMPLETE);
			if (size > mCacheLimit && name != null && soundFor(name[0], (int) name[1]) == null) {
				long length = file.length();
				if (file.delete()) {
					size -= length;
					removed.add(qobuzFile(CACHE, name[0], (int) name[1], QobuzFile.STATE_MISSING, 0,
							(int) length, ""));
				}
			}
		}
		if (removed.size() > 0) {
			post(new Runnable() {
				@Override
				public void run() {
					QobuzLib.jni_onFilesRemoved(removed.toArray(new QobuzFile[removed.size()]));
				}
			});
		}
	}

	private static List<Sound> soundsOn(RepositoryFile file) {
		List<Sound> sounds = new ArrayList<Sound>();
		for (Sound sound : mSounds.values()) {
			if (sound.mSource == file && sound.mFile == null) {
				sounds.add(sound);
			}
		}
		return sounds;
	}

	private static Sound soundFor(long trackId, int format) {
		for (Sound sound : mSounds.values()) {
			if (sound.mTrackId == trackId && sound.mFormat == format) {
				return sound;
			}
		}
		return null;
	}

	/** Files being fetched in a repository, of one track or (trackId -1) of all. */
	private static List<RepositoryFile> filesOf(String repository, long trackId) {
		List<RepositoryFile> files = new ArrayList<RepositoryFile>();
		for (RepositoryFile file : mFiles.values()) {
			if (file.mRepository.equals(repository) && (trackId == -1 || file.mTrackId == trackId)) {
				files.add(file);
			}
		}
		return files;
	}

	/* Callbacks */

	private static Handler handler() {
		if (mHandler == null) {
			mHandler = new Handler(Looper.getMainLooper());
		}
		return mHandler;
	}

	/** Runs a callback on the main thread, unless the library was released meanwhile. */
	private static void post(final Runnable callback) {
		final int generation = mGeneration;
		handler().post(new Runnable() {
			@Override
			public void run() {
				if (isCurrent(generation)) {
					callback.run();
				}
			}
		});
	}

	private static synchronized boolean isCurrent(int generation) {
		return mInitialised && generation == mGeneration;
	}

	/** A file's state (stateChange) or progress, unless it is dropped or no sound wants it any more. */
	private static void report(final RepositoryFile file, final boolean stateChange) {
		final QobuzFile[] files = { file.toQobuzFile() };
		post(new Runnable() {
			@Override
			public void run() {
				if (isReportable(file)) {
					if (stateChange) {
						QobuzLib.jni_onFileStatesChanged(files);
					} else {
						QobuzLib.jni_onFileProgressesChanged(files);
					}
				}
			}
		});
	}

	private static synchronized boolean isReportable(RepositoryFile file) {
		return !file.mRemoved
				&& (IMPORT.equals(file.mRepository) || soundFor(file.mTrackId, file.mFormat) != null);
	}

	private static void askUrl(RepositoryFile file) {
		file.mUrlAsked = true;
		final QobuzFile request = file.toQobuzFile();
		final boolean cache = CACHE.equals(file.mRepository);
		post(new Runnable() {
			@Override
			public void run() {
				if (cache) {
					PlayerService.jni_getFileUrl(request);
				} else {
					ImportService.jni_getFileUrl(request);
				}
			}
		});
	}

	/** Once per out-of-space episode: each call opens a screen. */
	private static void volumeFull(final String repository) {
		if (mVolumeFullReported) {
			return;
		}
		mVolumeFullReported = true;
		post(new Runnable() {
			@Override
			public void run() {
				QobuzLib.jni_onVolumeFull(repository);
			}
		});
	}

	/* Disk */

	private static File dir(String repository) {
		return IMPORT.equals(repository) ? mImportDir : mCacheDir;
	}

	private static String key(String repository, long trackId, int format) {
		return repository + "/" + name(trackId, format);
	}

	private static String name(long trackId, int format) {
		return trackId + "_" + format;
	}

	/** {trackId, format} from "<trackId>_<format><extension>", or null. */
	private static long[] parseName(File file, String extension) {
		String name = file.getName();
		int separator = name.indexOf('_');
		if (!name.endsWith(extension) || separator < 1) {
			return null;
		}
		try {
			return new long[] { Long.parseLong(name.substring(0, separator)),
					Integer.parseInt(name.substring(separator + 1, name.length() - extension.length())) };
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** A complete copy of the track in that format, imported or cached, or null. */
	private static File completeFile(long trackId, int format) {
		for (File dir : new File[] { mImportDir, mCacheDir }) {
			if (dir != null) {
				File file = new File(dir, name(trackId, format) + COMPLETE);
				if (file.isFile()) {
					return file;
				}
			}
		}
		return null;
	}

	/** Deletes a track's files in a folder, complete or partial (extension null: both), in every format but keepFormat. */
	private static void deleteTrackFiles(File dir, long trackId, int keepFormat, String extension) {
		for (File file : list(dir)) {
			long[] name = parseName(file, extension != null ? extension : COMPLETE);
			if (name == null && extension == null) {
				name = parseName(file, PART);
			}
			if (name != null && name[0] == trackId && name[1] != keepFormat) {
				file.delete();
			}
		}
	}

	private static void addCompleteFiles(List<QobuzFile> files, String repository) {
		for (File file : list(dir(repository))) {
			long[] name = parseName(file, COMPLETE);
			if (name != null) {
				int length = (int) file.length();
				files.add(qobuzFile(repository, name[0], (int) name[1], QobuzFile.STATE_DONE, length, length, ""));
			}
		}
	}

	private static File[] list(File dir) {
		File[] files = dir != null ? dir.listFiles() : null;
		return files != null ? files : new File[0];
	}

	private static double size(File file) {
		if (file == null || !file.isDirectory()) {
			return file != null ? file.length() : 0;
		}
		double size = 0;
		for (File child : list(file)) {
			size += size(child);
		}
		return size;
	}

	private static void deleteContents(File dir) {
		for (File file : list(dir)) {
			deleteContents(file);
			file.delete();
		}
	}

	private static QobuzFile qobuzFile(String repository, long trackId, int format, int state, int loaded, int total,
			String urlData) {
		return new QobuzFile(trackId, format, repository, "", loaded, total, state, state, 0, 0, 0, 0, urlData, 0);
	}

	private static long now() {
		return SystemClock.uptimeMillis();
	}

	/** The number after key in "#_TEID=<trackId>&_FMT=<format>", or 0. */
	private static long parameter(String url, String key) {
		int start = url != null ? url.indexOf(key) : -1;
		if (start < 0) {
			return 0;
		}
		start += key.length();
		int end = start;
		while (end < url.length() && Character.isDigit(url.charAt(end))) {
			end++;
		}
		try {
			return Long.parseLong(url.substring(start, end));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** One file of a repository while it is fetched, waits, or failed (imports). */
	static final class RepositoryFile {
		final String mRepository;
		final long mTrackId;
		int mFormat;
		int mState = QobuzFile.STATE_PENDING;
		int mLoaded;
		int mTotal;
		String mUrl;
		String mUrlData = "";
		boolean mUrlAsked;
		boolean mPaused;
		boolean mRemoved;
		Download mDownload;
		Download mLastDownload;
		int mByteRate;
		int mDataOffset;
		int mLengthMs;
		long mLastReport;

		RepositoryFile(String repository, long trackId, int format) {
			mRepository = repository;
			mTrackId = trackId;
			mFormat = format;
		}

		String key() {
			return NativeLib.key(mRepository, mTrackId, mFormat);
		}

		File part() {
			return new File(dir(mRepository), name(mTrackId, mFormat) + PART);
		}

		File complete() {
			return new File(dir(mRepository), name(mTrackId, mFormat) + COMPLETE);
		}

		long bufferedMs() {
			return mByteRate == 0 ? 0 : Math.max(0, mLoaded - mDataOffset) * 1000L / mByteRate;
		}

		QobuzFile toQobuzFile() {
			return qobuzFile(mRepository, mTrackId, mFormat, mState, mLoaded, mTotal, mUrlData);
		}
	}

	/** A sound: a track in one format, played by the clock. */
	private static final class Sound {
		final int mId;
		final long mTrackId;
		int mFormat;
		RepositoryFile mSource;
		File mFile;
		int mLengthMs;
		boolean mPlaying;
		boolean mPaused;
		boolean mError;
		boolean mForceInt;
		boolean mMuted;
		float mVolume = 1;
		String mPendingData = "";
		/** The sound this one waits for (gapless), or 0. */
		int mParent;
		long mPosition;
		long mLastTick = now();

		Sound(int id, long trackId, int format) {
			mId = id;
			mTrackId = trackId;
			mFormat = format;
		}

		void setComplete(File file) {
			mFile = file;
			int[] header = Download.readWavHeader(file);
			if (header != null) {
				long dataBytes = Math.min(header[2] & 0xffffffffL, file.length() - header[1]);
				mLengthMs = (int) (dataBytes * 1000 / header[0]);
			}
		}

		int lengthMs() {
			return mFile != null || mSource == null ? mLengthMs : mSource.mLengthMs;
		}

		long availableMs() {
			return mFile != null ? Long.MAX_VALUE : mSource != null ? mSource.bufferedMs() : 0;
		}

		/**
		 * Moves the position by the time gone since the last look, as far as the data goes. A
		 * gapless sound stays at its start until its parent is deleted or has played its length.
		 */
		void advance(long now) {
			long elapsed = now - mLastTick;
			mLastTick = now;
			if (mParent != 0) {
				Sound parent = mSounds.get(mParent);
				if (parent != null) {
					parent.advance(now);
				}
				if (parent == null || parent.mFile != null && parent.mLengthMs > 0
						&& parent.mPosition >= parent.mLengthMs) {
					mParent = 0;
				}
				return;
			}
			if (!mPlaying || mPaused || mError || elapsed <= 0) {
				return;
			}
			long available = availableMs();
			if (mPosition < available) {
				mPosition = Math.min(mPosition + elapsed, available);
			}
		}
	}
}
