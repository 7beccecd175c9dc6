package com.zalnorex.qobuz.download;

import com.zalnorex.qobuz.data.entities.Track;
import com.zalnorex.qobuz.utils.QobuzFile;

import java.util.ArrayList;

/**
 * Listens to import events.
 */
public interface ImportListener {
    /**
     * Notifies changes in files progresses.
     **/
    public void onFileProgressesChanged();
    /**
     * Notifies that some files have been downloaded.
     **/
    public void onFilesDownloaded(ArrayList<Track> files);
    /**
     * Notifies that some files have been deleted
     **/
    public void onFilesRemoved(long[] files);
    /**
     * Notifies that files have been added in the queue
     * @param tracks Identifiers of the added tracks
     **/
    public void onFileAdded(ArrayList<Long> tracks);
    /**
     * Callback to get the state of the import service.
     * @param running true if the import service is currently running, false otherwise.
     **/
    public void onImportStateListener(Boolean running);
    /**
     * Notifies that something went wrong with this file.
     **/
    public void onErrorOnFile(QobuzFile qfile);
    /**
     * Notifies that the import service has finished, with its result state in parameter.
     **/
    public void importFinish(int importSeviceFinishErrorState);
}
