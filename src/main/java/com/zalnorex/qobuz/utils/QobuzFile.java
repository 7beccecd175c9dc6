/*
 * Holds one track's stored file record: its format code, download progress in bytes, file and
 * download states, and listening statistics. A new format can be recorded without altering the
 * stored formatId, and readers see the pending one through getNewFormat.
 */
package com.zalnorex.qobuz.utils;

public class QobuzFile {
    public long trackId;
    private final int formatId;
    private int newFormatId = -1;
    public final String repositoryName;
    public final String metadata;
    public int loadedBytes;
    public int totalBytes;

    /**
     * Apart from MISSING, each state is a distinct power of two.
     */
    public static int STATE_MISSING = 0, STATE_STOPPED = 1, STATE_PENDING = 2, STATE_RUNNING = 4, STATE_ERROR = 8, STATE_DONE = 16;

    public int fileState;
    public int downloadState;
    public int position;
    public long lastListening;
    public int listeningCount;
    public long lastAdd;
    public String urlData;
    public int statusCode;


    public QobuzFile(long trackId, int formatId, String repositoryName, String metadata, int loadedBytes, int totalBytes, int fileState, int downloadState, int position, long lastListening, int listeningCount, long lastAdd, String urlData, int statusCode){
        this.trackId = trackId;
        this.formatId = formatId;
        this.repositoryName = repositoryName;
        this.metadata = metadata;
        this.loadedBytes = loadedBytes;
        this.totalBytes = totalBytes;

        this.fileState = fileState;
        this.downloadState = downloadState;
        this.position = position;
        this.lastListening = lastListening;
        this.listeningCount = listeningCount;
        this.lastAdd = lastAdd;
        this.urlData = urlData;
        this.statusCode = statusCode;
    }

    public FileFormat getFormat() {
        // Any code other than MP3's 5 reads as FLAC, unlike FileFormat.fromValue, which reads
        // unknown codes as MP3.
        return formatId == FileFormat.MP3.value ? FileFormat.MP3 : FileFormat.FLAC;
    }

    public FileFormat getNewFormat() {
        // A negative newFormatId, such as the initial -1, means no change is pending, so the
        // stored format is returned.
        return newFormatId >= 0 ? (newFormatId == FileFormat.MP3.value ? FileFormat.MP3 : FileFormat.FLAC) : getFormat();
    }

    public void setNewFormat(FileFormat format) {
        newFormatId = format.value;
    }

    public boolean isComplete() {
        // Also true when both counts are still zero.
        return loadedBytes == totalBytes;
    }
}
