package com.zalnorex.qobuz.download;

import android.content.Context;
import android.content.Intent;

import com.zalnorex.qobuz.data.entities.Track;
import com.zalnorex.qobuz.data.provider.DatabaseOperationsHelper;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.global.QobuzLib;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.utils.FileFormat;
import com.zalnorex.qobuz.utils.QobuzFile;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.requests.GetFileURLRequest;
import com.zalnorex.qobuz.web.responses.GetFileURLResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * QobuzImport : specialized to request url of the file requested for download in the C lib,
 * this is called from the C lib
 *
 */

public class QobuzImport implements QobuzRequest.QobuzRequestListener<GetFileURLResponse> {

    private final Context mContext;
    private final List<ImportListener> mListeners = new ArrayList<ImportListener>();

    /**
     * True while one item has been handed to the lib and has not yet finished or been removed.
     */
    private boolean mImporting = false; // an import is in progress
    private final Set<Long> mFlaggedDownloadingTrackList = new HashSet<Long>();
    /**
     * Counts files added in the current batch. It is decremented on removal and reset to zero when
     * the batch finishes.
     */
    int mNbImport = 0; // nmb total files to import
    int mNbAlreadyImported = 0; // nmb files already downloaded

    /**
     * Items waiting to be handed to the lib, in insertion order. mQueueMap indexes the same items
     * by track id.
     */
    private final ArrayList<QueueItem> mImportItemQueue = new ArrayList<QueueItem>(); // to be added to the lib
    private final Map<Long, QueueItem> mQueueMap = new HashMap<Long, QueueItem>(); // to be added to the lib

    // latest file states reported by the lib
    private final Map<Long, QobuzFile> mQbFileMap;
    /**
     * Track ids of the current batch, both waiting and running, until they finish or are removed.
     */
    private final List<Long> mTrackIdList;
    private final Map<Long, GetFileURLRequest> mUrlRequests;
    private final Map<Long, GetFileURLResponse> mUrls;
    private QueueItem mCurrentImportItem;
    HashSet<Long> tracksError = new HashSet<Long>();
    FileFormat quality;

    public QobuzImport(Context pContext) {
        mContext = pContext;
        mQbFileMap = new HashMap<>();
        mUrlRequests = new HashMap<>();
        mUrls = new HashMap<>();
        mTrackIdList = new ArrayList<>();
        QobuzLib.getInstance(pContext).initLibrary(getClass().getName() + "QobuzImport");

        // load the download queue from the lib
        cgetDownLoadQueue();
    }

    /**
     * Adds files to the import queue and starts the next import if possible.
     *
     * @param repositoryName name of the repository or the user
     * @param trackIds        qobuz id of the file to add
     * @param formatId       {@link FileFormat}
     */
    protected synchronized void addFiles(int formatId, String repositoryName, long[] trackIds) {
        ArrayList<Long> addedTracks = new ArrayList<>();
        for (long id : trackIds) {
            // mTrackIdList holds every track of the batch, waiting or running, so a track that is
            // already in it is not added twice.
            if (!mTrackIdList.contains(id)) { // cheching that the file is not alraady in the array of file
                int state = cGetImportState(repositoryName, id, formatId);
                // A non-zero state means the lib already knows this file, so it is neither counted
                // nor queued.
                if (state == 0) { // to get it added in the lib
                    mNbImport++;
                    addedTracks.add(id);
                    mTrackIdList.add(id);
                    QueueItem queueItem = new QueueItem(id, repositoryName, formatId);
                    mImportItemQueue.add(queueItem);
                    mQueueMap.put(id, queueItem);
                }
            }
        }
        if (addedTracks.size() > 0) {
            for (ImportListener listener : mListeners) {
                listener.onFileAdded(addedTracks);
            }
        }
        // Runs even when addedTracks is empty. The lossless argument is true only when formatId
        // equals the FLAC value.
        ImportStateManager.getInstance(mContext).flagTracks(addedTracks, Track.FLAG_DOWNLOAD_QUEUE, formatId == FileFormat.FLAC.value);
        deQueue();

    }

    /**
     * Dequeue and launch the import of an item
     *
     * @return if there was an item to import
     */
    private boolean deQueue() {
        boolean dequeued = false;
        // Only one item is handed to the lib at a time. Callers must set mImporting to false
        // before calling this to move on to the next item.
        if (!mImporting && mImportItemQueue.size() > 0) {
            QueueItem queueItem = mImportItemQueue.get(0);
            // Removed from both the list and the map, so mQueueMap only ever holds items that are
            // still waiting.
            mImportItemQueue.remove(0);
            mQueueMap.remove(queueItem.trackId);
            // An empty path is passed to the lib.
            cAddFile(queueItem.repositoryName, queueItem.trackId, queueItem.formatId, "");
            mImporting = true;
            mCurrentImportItem = queueItem;
            dequeued = true;
        }
        return dequeued;
    }

    /**
     * Remove an array of files
     *
     * @param repositoryName name of the repository or the user
     * @param trackIds        qobuz id of the file to remove
     * @param formatId       {@link FileFormat}
     */
    protected synchronized void removeFiles(int formatId, String repositoryName, long[] trackIds) {
        /*
            For each file : cRemoveFile
            flag trackIdList as "download canceled"
            notify listeners
         */
        Set<Long> removedTrackIds = new HashSet<>(trackIds.length);
        boolean current = false;
        for (long id : trackIds) {
            // Checked before removeFile, because removeFile clears mCurrentImportItem when it
            // matches, and after that the current item could no longer be recognised.
            if (mCurrentImportItem != null && mCurrentImportItem.trackId == id) {
                current = true;
            }
            removeFile(formatId, repositoryName, id, true);
            removedTrackIds.add(id);
        }
        ImportStateManager.getInstance(mContext).flagTracks(removedTrackIds, 0, null);
        for (ImportListener listener : mListeners) {
            listener.onFilesRemoved(trackIds);
        }
        // If nothing is left, the batch ends as in checkState. If only the running item was
        // removed, the slot is freed so the next waiting item starts. Otherwise the running import
        // continues.
        if (mImporting) {
            if (mTrackIdList.size() == 0) {
                mImporting = false;
                Intent i = new Intent(mContext, ImportService.class);
                i.setAction("com.zalnorex.qobuz.download.finishImport");
                mContext.startService(i);
                for (ImportListener listener : mListeners) {
                    listener.importFinish(mNbImport);
                }
                mNbImport = 0;
                mNbAlreadyImported = 0;
            } else if (current) {
                mImporting = false;
                deQueue();
            }
        }

    }

    protected native void cAddFile(String repositoryName, long trackId, int quality, String path);

    protected native void cgetDownLoadQueue();

    protected native void cAllowDownload(boolean state);

    protected native void cResumeDownloads();

    protected native void cPauseDownloads();

    protected native void cSetFileUrl(String repositoryName, long trackId, int format, int newFormat, String url, String response);

    protected native void cRemoveFile(String repositoryName, long trackId, int formatId);

    // getter on the status of the file id in file to see if it is already there
    protected native int cGetImportState(String repositoryName, long trackId, int quality);

    public synchronized void onImportStateListener(boolean dowloading) {
        for (ImportListener listener : mListeners) {
            listener.onImportStateListener(dowloading);
        }
    }

    /**
     * Removes a file correctly, called by {@link #removeFiles(int, String, long[])}
     * and {@link #removeAllFiles(int, String)}
     *
     * @param repositoryName name of the repository or the user
     * @param trackId         qobuz id of the file to remove
     * @param formatId       {@link FileFormat}
     * @param notify         not used
     */
    protected void removeFile(int formatId, String repositoryName, Long trackId, boolean notify) {
        // Guarded so the counter never goes below zero when a track is removed that was not
        // counted in this batch.
        if (mNbImport > 0) {
            mNbImport--;
        }
        C4MLog.d("TESTIMPORT", "remove file id " + trackId + " in repo " + repositoryName);
        cRemoveFile(repositoryName, trackId, formatId);
        // trackId is a Long, so this removes the matching element rather than the element at that
        // index.
        mTrackIdList.remove(trackId); // no more in the list of the track
        mQbFileMap.remove(trackId);
        mFlaggedDownloadingTrackList.remove(trackId);
        // A waiting item is dropped from the queue as well, so deQueue will not hand it to the lib
        // later.
        QueueItem item = mQueueMap.get(trackId);
        if (item != null) {
            mQueueMap.remove(trackId);
            mImportItemQueue.remove(item);
        }

        if (mCurrentImportItem != null && mCurrentImportItem.trackId == trackId) {
            mCurrentImportItem = null;
        }
    }

    /**
     * Removes every file. As in #removeFiles,
     * flags are removed and listeners are notified.
     *
     * @param repositoryName name of the repository
     * @param formatId       {@link FileFormat}
     */
    protected synchronized void removeAllFiles(int formatId, String repositoryName) {
        // Copy the ids into an array first, because removeFile takes each id out of mTrackIdList
        // and iterating that list directly while it shrinks would throw a
        // ConcurrentModificationException.
        long[] fsdId = new long[mTrackIdList.size()];
        int i = 0;
        for (Long id : mTrackIdList) {
            fsdId[i++] = id;
        }
        Set<Long> removedTrackIds = new HashSet<>(fsdId.length);
        boolean current = false;

        for (long id : fsdId) {
            if (mCurrentImportItem != null && mCurrentImportItem.trackId == id) {
                current = true;
                removeFile(formatId, repositoryName, id, true);
            } else {
                removeFile(formatId, repositoryName, id, false);
            }
            removedTrackIds.add(id);
        }

        ImportStateManager.getInstance(mContext).flagTracks(removedTrackIds, 0, null);
        for (ImportListener listener : mListeners) {
            listener.onFilesRemoved(fsdId);
        }
        if (mImporting) {
            if (mTrackIdList.size() == 0) {
                mImporting = false;
                Intent intent = new Intent(mContext, ImportService.class);
                intent.setAction("com.zalnorex.qobuz.download.finishImport");
                mContext.startService(intent);
                for (ImportListener listener : mListeners) {// update the UI
                    listener.importFinish(mNbImport);
                }
                mNbImport = 0;
                mNbAlreadyImported = 0;
            } else if (current) {
                mImporting = false;
                deQueue();
            }
        }
    }

    protected void resumeDownloads() {
        cResumeDownloads();
    }

    protected void pauseDownloads() {
        cPauseDownloads();
    }

    /**
     * Launches a URL Request
     *
     */
    protected void launchUrlRequest(QobuzFile qobuzFile) {
        C4MLog.d("QOBUZIMPORT", "launch URL request", qobuzFile.trackId);
        Track track = Track.get(mContext, qobuzFile.trackId);
        if (track != null) {
            final GetFileURLRequest r = new GetFileURLRequest(mContext, this, qobuzFile, "import");

            // Keyed by track id and kept until the request completes or fails, so release can
            // cancel requests that are still pending.
            mUrlRequests.put(track.getId(), r); // adding track is to the list of the URLs Map
            r.execute();
        }
    }

    /**
     * A track URL request is completed
     */
    @Override
    public void onRequestCompleted(final QobuzRequest<GetFileURLResponse> request,
                                   boolean fromCache) {
        GetFileURLResponse result = request.getResult();

        if (result != null) {
            mUrls.put(result.trackId, result);

            QobuzFile qbFile = ((GetFileURLRequest) request).getFile();
            C4MLog.d("QOBUZIMPORT", "GetFileUrl Complete !");

            C4MLog.d("QOBUZIMPORT", "-- formats :", qbFile.getFormat(), qbFile.getNewFormat());
            C4MLog.d("QOBUZIMPORT", "-- track id " + result.trackId + "url " + result.getUrl());

            FileFormat fMp3 = qbFile.getFormat();
            FileFormat fFlac = qbFile.getNewFormat();

            // The URL must be non-null and not the literal text "null", and a mime type must be
            // present. Otherwise an empty URL is passed to the lib so it receives the failure.
            if (result.getUrl() != null && !"null".equals(result.getUrl()) && result.mimeType != null) {
                ImportStateManager.getInstance(mContext).flagTrack(qbFile.trackId, Track.FLAG_DOWNLOADING, qbFile.getFormat() == FileFormat.FLAC);
                cSetFileUrl(qbFile.repositoryName, result.trackId, fMp3.value, fFlac.value, result.getUrl(), result.toString());
            } else {
                C4MLog.d("QOBUZIMPORT", "fileurl error");
                ImportStateManager.getInstance(mContext).flagTrack(qbFile.trackId, 0, false);
                cSetFileUrl(qbFile.repositoryName, result.trackId, fMp3.value, fFlac.value, "", result.toString());
            }

        }
        // Drops the map entry whose value is this request, whether or not a result came back.
        mUrlRequests.values().remove(request);
    }

    /**
     * A track URL request has failed
     */
    @Override
    public void onRequestFailed(final QobuzRequest<GetFileURLResponse> request) {
        C4MLog.d("DEBUG", "error!!in file");
        QobuzFile qbf = ((GetFileURLRequest) request).getFile();

        FileFormat fMp3 = qbf.getFormat();
        FileFormat fFlac = qbf.getNewFormat();

        cSetFileUrl(qbf.repositoryName, qbf.trackId, fMp3.value, fFlac.value, "", "");
        ImportStateManager.getInstance(mContext).flagTrack(qbf.trackId, 0, fMp3 == FileFormat.FLAC);
        mUrlRequests.values().remove(request);
    }

    @Override
    public boolean onRequestNotification(final QobuzRequest<GetFileURLResponse> request,
                                         QobuzRequest.RequestNotification notification) {
        // nothing to do for now
        return false;
    }

    /**
     * Called by the C lib when file states have changed
     *
     * @param qbfs a list of the curent files being downloaded in the Libs struct
     */

    public synchronized void onFileStateChanged(List<QobuzFile> qbfs) {

        // Native state and progress callbacks both run checkState while holding this object's
        // lock.
        checkState(qbfs);
    }

    /**
     * Called by the C lib when file progresses has changed
     *
     * @param qbfs a list of the curent files being downloaded in the Libs struct
     */
    protected synchronized void onFileProgressesChanged(List<QobuzFile> qbfs) {
        checkState(qbfs);
    }

    public void checkState(List<QobuzFile> qbfs) {
        for (QobuzFile qbf : qbfs) {
            mQbFileMap.put(qbf.trackId, qbf); // current qbf status
            C4MLog.d("QOBUZIMPORT2", "file progress changed, state : ", qbf.downloadState);
        }

        ArrayList<Track> dones = new ArrayList<>(); // tracks that are finished (done, failed or missing)
        ArrayList<Long> doneIds = new ArrayList<>(); // ids of the finished tracks

        Set<Long> trackQueuedIds = new HashSet<>(dones.size());
        Set<Long> trackQueuedIds2 = new HashSet<>(dones.size());
        Set<Long> trackRemovedIds = new HashSet<>(dones.size());


        // Finished, failed and missing tracks are only collected here and taken out of
        // mTrackIdList after the loop, because removing from the list while iterating over it
        // would throw a ConcurrentModificationException.
        for (Long id : mTrackIdList) { // all track_ids files still working on :
            QobuzFile qbf = mQbFileMap.get(id);
            if (qbf != null) {
                int state = qbf.downloadState;
                Track trackToCheck = Track.get(mContext, id);

                if (state == QobuzFile.STATE_DONE) {
                    /**
                     * file is done
                     */

                    if (trackToCheck != null) dones.add(trackToCheck);
                    doneIds.add(id);
                    mNbAlreadyImported++;
                    trackQueuedIds.add(id);
                    flagTrackQuality(mContext, qbf.getNewFormat() == FileFormat.FLAC, id);
                } else {
                    if (state == QobuzFile.STATE_RUNNING) {
                        /**
                         file is downloading
                         */
                        if (quality == null || quality != qbf.getNewFormat()) {
                            quality = qbf.getNewFormat();

                        }
                        C4MLog.d("QOBUZIMPORT", "current quality : " + qbf.getNewFormat());
                        // Each track is flagged as running only once, on the first callback that
                        // reports it running. Later progress callbacks for the same track skip
                        // this step.
                        if (!mFlaggedDownloadingTrackList.contains(id)) {
                            trackQueuedIds2.add(id);

                            flagTrackQuality(mContext, qbf.getNewFormat() == FileFormat.FLAC, id);
                        }
                    } else {
                        if (state == QobuzFile.STATE_ERROR) {
                            C4MLog.d("QOBUZIMPORT1", "onFileProgressesChanged we have an error", qbf.trackId);
                            tracksError.add(qbf.trackId);
                            trackRemovedIds.add(qbf.trackId);
                            for (ImportListener listener : mListeners) {
                                listener.onErrorOnFile(qbf);
                            }
                            // A file in error is removed from the lib, its flags are cleared, and
                            // it is listed as finished so it leaves mTrackIdList.
                            cRemoveFile(qbf.repositoryName, qbf.trackId, qbf.getFormat().value);
                            if (trackToCheck != null) dones.add(trackToCheck);
                            doneIds.add(id);
                        } else {
                            if (state == QobuzFile.STATE_MISSING) {
                                if (trackToCheck != null) dones.add(trackToCheck);
                                doneIds.add(id);
                            }
                        }
                    }

                }
            }

        }
        mFlaggedDownloadingTrackList.addAll(trackQueuedIds2);

        ImportStateManager.getInstance(mContext).flagTracks(trackQueuedIds, Track.FLAG_DOWNLOADED, null);
        ImportStateManager.getInstance(mContext).flagTracks(trackQueuedIds2, Track.FLAG_DOWNLOADING, null);
        ImportStateManager.getInstance(mContext).flagTracks(trackRemovedIds, 0, null);

        if (doneIds.size() > 0) {
            for (Long doneId : doneIds) {// if the filed is done
                mTrackIdList.remove(doneId);
                mQbFileMap.remove(doneId);
                mFlaggedDownloadingTrackList.remove(doneId);
            }
            for (ImportListener listener : mListeners) {
                listener.onFilesDownloaded(dones);
            }
        }

        C4MLog.d("QOBUZIMPORT2", " ---", "ok " +dones.size());
        // When any tracked file has finished, the single import slot is freed and the next queued
        // item is started. If the queue is empty, the batch is over: the service is told to finish
        // and the counters are reset for the next batch.
        if (mImporting && doneIds.size() > 0) {
            mImporting = false;
            // check if we musy dequeue and start a new import... if not we are done
            if (!deQueue()) {
                Intent i = new Intent(mContext, ImportService.class);
                i.setAction("com.zalnorex.qobuz.download.finishImport");
                mContext.startService(i);
                for (ImportListener listener : mListeners) {
                    listener.importFinish(mNbImport);
                }
                mNbImport = 0;
                mNbAlreadyImported = 0;
            }
        } else {
            // Listeners get a plain progress update when no file finished or no import is active.
            for (ImportListener listener : mListeners) {
                listener.onFileProgressesChanged();
            }
        }

    }
    /**
     * Sets flag 512 on the track row with this id when the file is lossless, and clears it
     * otherwise.
     */
    public static void flagTrackQuality(Context context, boolean lossless, long id) {
        C4MLog.d("QUALITY","flagTrackQuality lossless="+lossless);
        String where = QobuzContent.Track.Columns.ID.getName() + "=?";
        Object[] selectionArgs = {Long.toString(id)};
        if (lossless) {
            DatabaseOperationsHelper.flagTracks(context, Track.FLAG_QUALITY_LOSSLESS, where, selectionArgs, false);
        } else {
            DatabaseOperationsHelper.unFlagTracks(context, Track.FLAG_QUALITY_LOSSLESS, where, selectionArgs, false);
        }
    }

    /**
     * Adds a listener to be notified of {@link QobuzImport} calls
     *
     * @param pListener an interface implementation
     */
    protected synchronized void addListener(ImportListener pListener) {
        // A new listener is told at once whether an import is already running.
        mListeners.add(pListener);

        // Notify what is already downloading
        onImportStateListener(mImporting);
    }

    /**
     * Removes a listener to avoid retaining calls for nothing
     *
     * @param pListener an interface implementation
     */
    protected synchronized void removeListener(ImportListener pListener) {
        mListeners.remove(pListener);
    }

    /**
     * Returns the live list, so callers see later changes and anything they do to it affects this
     * import.
     */
    protected List<Long> getImportListId() {
        return mTrackIdList;
    }

    protected QobuzFile getQbFile(Long id) {
        return mQbFileMap.get(id);
    }

    /**
     * Calls the Lib to release the concerned library.
     * Clear maps and lists
     */
    protected synchronized void release() {
        // Pending requests are cancelled before the map is cleared, so none of their callbacks
        // arrive after the state is emptied.
        for (GetFileURLRequest request : mUrlRequests.values()) {
            request.cancel(true);
        }
        mListeners.clear();
        mUrlRequests.clear();
        mUrls.clear();
        mQbFileMap.clear();
        mTrackIdList.clear();
        QobuzLib.getInstance(mContext).releaseLibrary(getClass().getName() + ".release");
    }

    /**
     * One pending request to the lib: a track, the repository it belongs to, and the requested
     * format id.
     */
    private class QueueItem {
        long trackId;
        String repositoryName;
        int formatId;

        public QueueItem(long trackId, String repositoryName, int formatId) {
            this.trackId = trackId;
            this.repositoryName = repositoryName;
            this.formatId = formatId;
        }
    }

}
