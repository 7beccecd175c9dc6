/*
 * Runs an Android foreground service that imports tracks to the device, driven by intents whose
 * actions are dispatched in onStartCommand. Static helpers build those intents. Album, playlist,
 * artist and single-track requests may first fetch metadata over the network, then turn into a
 * track-id list that is sent back to the service as an add-tracks intent. The service lazily
 * creates one import engine (mImport), registers itself as its ImportListener, and turns the
 * engine's callbacks into a progress notification, per-file error notifications and a final
 * summary. Pause, resume and toggle set a requested state that a one-second delayed runnable
 * reconciles with the actual state, and a ten-second watchdog restarts downloads when progress
 * stops.
 */
package com.zalnorex.qobuz.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.zalnorex.qobuz.analytics.Analytics;
import com.zalnorex.qobuz.analytics.IAnalytics;
import com.zalnorex.qobuz.data.entities.Album;
import com.zalnorex.qobuz.data.entities.Artist;
import com.zalnorex.qobuz.data.entities.Playlist;
import com.zalnorex.qobuz.data.entities.Track;
import com.zalnorex.qobuz.data.provider.DatabaseOperationsHelper;
import com.zalnorex.qobuz.utils.BaseForegroundService;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.utils.FileFormat;
import com.zalnorex.qobuz.utils.QobuzFile;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz.utils.QobuzState;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.requests.GetAlbumRequest;
import com.zalnorex.qobuz.web.requests.GetArtistRequest;
import com.zalnorex.qobuz.web.requests.GetPlaylistRequest;
import com.zalnorex.qobuz.web.requests.GetTrackRequest;
import com.zalnorex.qobuz.web.responses.GetAlbumResponse;
import com.zalnorex.qobuz.web.responses.GetArtistResponse;
import com.zalnorex.qobuz.web.responses.GetPlaylistResponse;
import com.zalnorex.qobuz.web.responses.GetTrackResponse;
import com.zalnorex.qobuz2.R;
import com.zalnorex.utils.ConnectionUtils;
import com.zalnorex.utils.ExternalStorage;
import com.zalnorex.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the command endpoint for the import intents and as the listener that receives
 * progress, add, remove and finish callbacks from the engine it owns.
 */
public class ImportService extends BaseForegroundService implements ImportListener {
    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();

    /**
     * Extra and action names. The public and protected ones may be used by other classes. The
     * private ones are reached only through the static helpers at the end of this class.
     */
    public static final String EXTRA_TRACK_LIST      = "trackList";
    private static final String EXTRA_TRACK_ID       = "trackId";
    private static final String EXTRA_PLAYLIST_ID    = "playlistId";
    private static final String EXTRA_ALBUM_ID       = "albumId";
    private static final String EXTRA_ARTIST_ID      = "artistId";
    /**
     * Resume starts the downloads directly. Pause only changes the requested state, and the
     * delayed reconcile runnable applies it.
     */
    public static final  String ACTION_RESUME_IMPORT = "com.zalnorex.qobuz.download.resumeImport";
    public static final  String ACTION_PAUSE_IMPORT  = "com.zalnorex.qobuz.download.pauseImport";

    /**
     * Allow and disallow only forward a flag to the engine. Finish and stop both end the service,
     * but only finish posts a summary notification.
     */
    protected static final String ACTION_ALLOW_DOWNLOAD          = "com.zalnorex.qobuz.download.allowDownload";
    protected static final String ACTION_IMPORT_FINISH           = "com.zalnorex.qobuz.download.finishImport";
    protected static final String ACTION_DISALLOW_DOWNLOAD       = "com.zalnorex.qobuz.download.disallowDownload";
    private static final   String ACTION_START_IMPORTING_TRACKS  = "com.zalnorex.qobuz.download.addTracks";
    private static final   String ACTION_START_IMPORTING_TRACK   = "com.zalnorex.qobuz.download.addTrack";
    private static final   String ACTION_IMPORT_ARTIST           = "com.zalnorex.qobuz.download.importArtist";
    private static final   String ACTION_IMPORT_ALBUM            = "com.zalnorex.qobuz.download.importAlbum";
    private static final   String ACTION_IMPORT_PLAYLIST         = "com.zalnorex.qobuz.download.importPlaylist";
    protected static final String ACTION_STOP_IMPORT             = "com.zalnorex.qobuz.download.stopImport";
    public static final    String ACTION_RESUME_IMPORT_IF_POSSIBLE = "com.zalnorex.qobuz.download.resumeImportIfPossible";

    /**
     * Remove-tracks carries the same track-list extra as add-tracks. Toggle is sent by the
     * pause/resume button on the progress notification.
     */
    private static final String ACTION_REMOVE_TRACKS = "com.zalnorex.qobuz.download.removeTracks";
    private static final String ACTION_TOGGLE_IMPORT = "com.zalnorex.qobuz.download.toggleImport";

    /**
     * Kept between builds so each rebuilt notification can reuse the first one's timestamp.
     */
    private Notification mNotification;
    private Notification mNotificationError;

    /**
     * @return the mInstance
     */
    public static ImportService getInstance() {
        // Null until the service has been constructed at least once.
        return mInstance;
    }

    /**
     * Lets the static jni_ entry points reach the running service and its engine without a
     * binding.
     */
    private static ImportService mInstance;

    public ImportService() {
        super();
        // Recorded on construction, so the static accessors see the most recently created
        // instance.
        mInstance = this;
    }

    /**
     * Created on the first onStartCommand and set back to null by releaseImport, so every use
     * outside onStartCommand checks it for null first.
     */
    private QobuzImport mImport;

    // Service status
    private boolean mBound;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
        public ImportService getService() {
            // Return this instance so clients can call public methods
            return ImportService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only flags the binding. Clients then call public methods through LocalBinder.getService.
        mBound = true;
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mBound = false;
        // When the last client leaves and the engine's queue is empty, the whole service shuts
        // down through stopImport.
        if (mImport != null && mImport.getImportListId().size() == 0)
            stopImport();

        // Returning true asks the system to call onRebind, not onBind, when a client binds again
        // later.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        C4MLog.d("DEBUG", "rebind");
        // Marks the service as bound again after onUnbind returned true.
        mBound = true;
    }

    /**
     * Will display Notification for import status
     */
    public void showServiceNotification(boolean isWorking) {

        // getNbImport returns 0 when there is no engine, so this guard also ensures mImport is
        // non-null before quality is read below. Nothing is shown while the count is zero.
        int nbImport = getNbImport();
        if (nbImport > 0) {
            C4MLog.e("IMPORTSERVICENOTIFICATION", "isWorking " + isWorking);
            String filetype = "";
            // Any format other than FLAC is labelled as MP3 in the title.
            if (mImport.quality == FileFormat.FLAC)
                filetype = " " + getString(R.string.flac);
            else
                filetype = " " + getString(R.string.mp3);
            NotificationCompat.Builder npb = new NotificationCompat.Builder(getApplicationContext());
            // A working import shows the format in its title. A paused one shows only the pause
            // title.
            if (isWorking) {
                npb.setContentTitle(getString(R.string.import_notification_title).toString() + filetype);
            } else {
                npb.setContentTitle(getString(R.string.imports_in_pause).toString());
            }

            // Tapping the notification opens the current-downloads screen through an implicit
            // action. NEW_TASK is needed because the launch does not come from an activity.
            Intent notificationIntent = new Intent("com.zalnorex.qobuz.ACTION_CURRENT_DOWNLOADS");
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            npb.setContentIntent(contentIntent);

            // Stop / Pause / Start
            Intent serviceIntent = new Intent(getApplicationContext(), ImportService.class);
            // Distinct request codes (1 and 2) and distinct actions keep the cancel and toggle
            // PendingIntents separate. FLAG_UPDATE_CURRENT refreshes each one on every rebuild.
            serviceIntent.setAction(ACTION_STOP_IMPORT);
            PendingIntent piStop = PendingIntent.getService(getApplicationContext(), 1, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            npb.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.import_cancel), piStop);

            Intent serviceIntent2 = new Intent(getApplicationContext(), ImportService.class);
            serviceIntent2.setAction(ACTION_TOGGLE_IMPORT);
            PendingIntent pi = PendingIntent.getService(getApplicationContext(), 2, serviceIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
            // The toggle button shows the opposite of the current state: pause while working, play
            // while paused.
            npb.addAction(isWorking ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                    isWorking ? getString(R.string.import_pause) : getString(R.string.import_resume), pi);

            // Progress bar
            npb.setProgress(nbImport, getNbAlreadyImported(), false);
            // The progress bar and this text use the same numbers: the engine's count as the
            // maximum, and errors plus successes as the position. For example, 10 queued with 2
            // failed and 5 done shows 7 of 10.
            npb.setContentInfo(getString(R.string.import_notif_message, getNbAlreadyImported(), nbImport));

            // The icon alone distinguishes an active import from a paused one.
            npb.setSmallIcon(isWorking ? android.R.drawable.stat_sys_download : android.R.drawable.stat_sys_download_done);

            // keep the original timestamp
            if (mNotification != null) {
                // Reusing the first timestamp keeps the notification from jumping in the shade on
                // every progress update.
                npb.setWhen(mNotification.when);
            }

            mNotification = npb.build();

            // Reposting under the same id replaces the previous notification and keeps the service
            // in the foreground.
            startForeground(R.id.notification_import_service, mNotification);
        }
    }

    /**
     * Posts the end-of-session summary as an ordinary notification under the id used by the
     * foreground one. With both counts at zero, it only cancels that id.
     */
    public void showFinalServiceNotification(int nbImport, int nbError) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // With nothing imported and nothing failed, no summary is shown at all.
        if (nbError == 0 && nbImport == 0) {
            mNotificationManager.cancel(R.id.notification_import_service);
        } else {

            NotificationCompat.Builder npb = new NotificationCompat.Builder(getApplicationContext());

            npb.setContentTitle(getString(R.string.import_notification_title_finish));

            String textImport = "";
            // The text is chosen by comparing the two arguments as given. Equal values pick the
            // only-errors plural. Zero errors picks the success plural. Otherwise the some-errors
            // plural uses nbError as its quantity and both counts as arguments, for example
            // nbImport 5 and nbError 2 give quantity 2 with arguments 2 and 5.
            if (nbImport == nbError)
                textImport = getResources().getQuantityString(R.plurals.import_is_finished_with_only_errors, nbError, nbError);
            else if (nbError == 0)
                textImport = getResources().getQuantityString(R.plurals.import_is_finished, nbImport, nbImport);
            else
                textImport = getResources().getQuantityString(R.plurals.import_is_finished_with_some_errors, nbError, nbError,
                        nbImport);

            npb.setTicker(textImport);
            npb.setContentText(textImport);
            npb.setSmallIcon(android.R.drawable.stat_sys_download_done);
            // Tapping the summary opens the imported-music screen instead of the download queue.
            Intent notificationIntent = new Intent("com.zalnorex.qobuz.ACTION_IMPORTED_MUSIC");
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            npb.setContentIntent(contentIntent);

            if (mNotification != null) {
                npb.setWhen(mNotification.when);
            }
            mNotification = npb.build();
            // Assigning replaces every flag the builder set with auto-cancel only, so the summary
            // disappears once tapped.
            mNotification.flags = Notification.FLAG_AUTO_CANCEL;
            // Posted with notify rather than startForeground. The finish path calls this after
            // stopImport has already removed the foreground notification.
            mNotificationManager.notify(R.id.notification_import_service, mNotification);
        }
    }

    /***
     *  Display a notification when an error occurred on a file
     * @param isWorking
     * @param file
     */
    public void showServiceNotificationOnError(boolean isWorking, QobuzFile file) {

        // urlData is expected to hold a JSON object with a "restrictions" array of objects, each
        // carrying a "code".
        C4MLog.d("showServiceNotificationOnError", file.urlData);

        StringBuilder sDescErr = new StringBuilder();

        try {

            // Malformed or missing JSON lands in the catch below. sDescErr then stays empty and
            // the generic message path is used.
            JSONObject jPendingData = new JSONObject(file.urlData);

            // Each restriction code becomes a readable reason when a matching string resource
            // exists.
            JSONArray jreasons = jPendingData.getJSONArray("restrictions");
            for (int i = 0; i < jreasons.length(); i++) {

                JSONObject jReason = jreasons.getJSONObject(i);

                String sCode = jReason.getString("code");
                Log.d("IMPORT error code", "code " + sCode);

                // get id associated with restriction code
                int iResource = getResources().getIdentifier(sCode.toLowerCase(Locale.US), "string",
                        getPackageName());
                // The code is lower-cased with Locale.US so the resource name does not depend on
                // the device language. Codes without a matching resource are skipped silently.
                if (iResource != 0) {
                    // Reasons are joined by a comma and a newline. Two known codes produce
                    // "first,\nsecond".
                    if (sDescErr.length() > 0)
                        sDescErr.append(",\n");

                    sDescErr.append(getString(iResource));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String sErr;
        // When at least one reason was found, the message names the track and lists the reasons.
        if (sDescErr.length() > 0) {
            sErr = getString(R.string.error_fmod_import_with_message,
                    Track.get(getApplicationContext(), file.trackId).title, sDescErr.toString());
        } else {

            // With no known reason, the message depends on storage: the no-SD-card text is used
            // when no "externalSdCard" location is found and the chosen download folder differs
            // from the default folder built on the next line.
            Map<String, File> externalLocations = ExternalStorage.getAllStorageLocations();
            QobuzPreferences prefs = QobuzPreferences.getInstance(getApplicationContext());

            CharSequence folder = prefs.getDownloadLocation();
            File extFile = new File(Environment.getExternalStorageDirectory(), "Qobuz/");

            // Both conditions must hold for the SD-card message. Otherwise the generic per-track
            // import error is shown.
            if (externalLocations.get("externalSdCard") == null
                    && !extFile.getAbsolutePath().equals(folder)) {
                sErr = getString(R.string.error_no_sdcard_import,
                        Track.get(getApplicationContext(), file.trackId).title);
            } else {
                sErr = getString(R.string.error_fmod_import, Track.get(getApplicationContext(), file.trackId).title);

            }
        }


        // Use NotificationCompat.Builder to set up our notification.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();

        // The big-text style lets the multi-line reason list expand fully instead of being cut to
        // one line.
        bigTextStyle.bigText(sErr);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(getApplicationContext())
                        .setContentTitle(getString(R.string.import_notification_title_finish))
                        .setContentText(sErr)
                        .setTicker(sErr)
                        .setWhen(System.currentTimeMillis())
                                //icon appears in device notification bar and right hand corner of notification
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setAutoCancel(true)
                        .setStyle(bigTextStyle);

        NotificationManager notificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Returns the notification as an Android OS notification object, ready to be displayed.

        mNotificationError = builder.build();
        // Auto-cancel is added on top of the builder's flags instead of replacing them.
        mNotificationError.flags |= Notification.FLAG_AUTO_CANCEL;

        // A separate id keeps error notifications from replacing the progress notification. Each
        // new error replaces the previous error notification.
        notificationManager.notify(R.id.notification_import_error, mNotificationError);

    }

    /**
     * Clears import flags on every track, album, playlist and playlist-track row through the
     * database helper. onlyImportStatus selects the fixed masks below. Otherwise each entity class
     * supplies its full import-state mask. Playlist tracks reuse the track mask.
     */
    public static void unflagAllTracks(Context ctx, boolean onlyImportStatus) {
        int trackMask;
        int albumMask;
        int playlistMask;
        if (onlyImportStatus) {
            // masks for the current import states only
            trackMask = 24;
            albumMask = 288;
            playlistMask = 384;

        } else {
            trackMask = Track.getImportStateMask();
            albumMask = Album.getImportStateMask();
            playlistMask = Playlist.getImportStateMask();
        }

        // The same arguments are passed to all four calls, so every table is cleared the same way.
        DatabaseOperationsHelper.unFlagTracks(ctx, trackMask, null, null, true);
        DatabaseOperationsHelper.unFlagAlbums(ctx, albumMask, null, null, true);
        DatabaseOperationsHelper.unFlagPlaylists(ctx, playlistMask, null, null, true);
        DatabaseOperationsHelper.unFlagPlaylistTracks(ctx, trackMask, null, null, true);

    }

    /**
     * mIsImporting is the state actually applied to the engine. askForImport is the state the user
     * last requested. The two differ only until changeStateRunnable reconciles them.
     */
    private boolean mIsImporting = false;
    private boolean askForImport = false;

    public void setIsImporting(boolean isImporting) {
        // Cancels any pending reconcile, because both fields are set to the same value here. It
        // also informs the engine, so mImport must already exist.
        changeStateHandler.removeCallbacks(changeStateRunnable);
        mIsImporting = isImporting;
        askForImport = isImporting;
        mImport.onImportStateListener(isImporting);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent can arrive when the system restarts the service. It is passed straight to
        // the base class with no import work.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        // Read on every command, so add, remove and stop all use the currently selected file
        // format.
        FileFormat format = QobuzPreferences.getInstance(this).getDownloadFileFormat();

        long trackId;
        long playlistId;

        // All adds and removes go to the same repository name, so files removed on stop match
        // those added.
        final String repository = "import";
        // Finish and stop take their result from stopImport (START_NOT_STICKY). Every other action
        // takes the base class result.
        int result;

        final String action = intent.getAction();

        // A fresh engine is created after stopImport has released the previous one.
        if (mImport == null) {
            mImport = new QobuzImport(getApplicationContext());
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        if (ACTION_START_IMPORTING_TRACKS.equals(action) ||
                ACTION_START_IMPORTING_TRACK.equals(action) ||
                ACTION_IMPORT_ALBUM.equals(action) ||
                ACTION_IMPORT_ARTIST.equals(action)) {

            // The warning toast appears on the first import request of a session. Finish and stop
            // reset the flag to true, and a missing key counts as true.
            if (sp != null && sp.getBoolean("isFirstImport", true)) {

                Toast.makeText(getApplicationContext(), R.string.play_and_import_warning, Toast.LENGTH_LONG).show();
                SharedPreferences.Editor e = sp.edit();
                e.putBoolean("isFirstImport", false);
                // commit writes synchronously, so the flag is stored before the next command is
                // handled.
                e.commit();
            }

        }

        if (ACTION_IMPORT_FINISH.equals(action)) {

            // Pausing first stops any transfers before locks are released and flags cleared.
            // stopImport then ends the service and drops the engine.
            mImport.pauseDownloads();

            SharedPreferences.Editor e = sp.edit();
            e.putBoolean("isFirstImport", true);
            e.commit();

            releaseLocks();
            // Only the current-import flags are cleared. The broader state masks are left
            // untouched.
            unflagAllTracks(getApplicationContext(), true);
            result = stopImport();
            if (mIsImporting) {
                mIsImporting = false;
                askForImport = false;
            }

            // Posted after stopImport, because stopForeground(true) there removes the notification
            // under this id. The summary would otherwise be wiped.
            showFinalServiceNotification(tracksImported.size(), tracksError.size());

            // Counters and sets are reset so a later session starts from zero.
            mNbImport = 0;
            tracksError.clear();
            tracksImported.clear();
        } else {
            // Toggling flips only the requested state and tells the engine at once. The real pause
            // or resume happens one second later. Each tap restarts the timer, so two quick taps
            // restore the original request and the runnable then finds nothing to do.
            if (ACTION_TOGGLE_IMPORT.equals(action)) {
                askForImport = !askForImport;

                // Analytics
                Analytics.getInstance(getApplicationContext()).sendEvent(IAnalytics.Category.IMPORT,
                        askForImport ? IAnalytics.Action.RESUME : IAnalytics.Action.PAUSE, null, null);

                mImport.onImportStateListener(askForImport);

                changeStateHandler.removeCallbacks(changeStateRunnable);
                changeStateHandler.postDelayed(changeStateRunnable, 1 * 1000);
            }

            // Pause always requests false. The delayed runnable pauses only if the import is
            // actually running.
            if (ACTION_PAUSE_IMPORT.equals(action)) {

                askForImport = false;

                // Analytics
                Analytics.getInstance(getApplicationContext()).sendEvent(IAnalytics.Category.IMPORT,
                        IAnalytics.Action.PAUSE, null, null);

                mImport.onImportStateListener(false);

                changeStateHandler.removeCallbacks(changeStateRunnable);
                changeStateHandler.postDelayed(changeStateRunnable, 1 * 1000);
            }

            // Stop clears everything: it pauses transfers, removes queued files from the
            // repository, resets both state fields, detaches this listener and shuts down. Toggle
            // and pause fall into the else branch below, where no action matches and only the base
            // result is returned.
            if (ACTION_STOP_IMPORT.equals(action)) {

                SharedPreferences.Editor e = sp.edit();
                e.putBoolean("isFirstImport", true);
                e.commit();

                C4MLog.d("SERVICEIMPORT", "ACTION_STOP_IMPORT");
                C4MLog.d("SERVICEIMPORT", "-->pauseDownloads");
                mImport.pauseDownloads();
                C4MLog.d("SERVICEIMPORT", "-->removeAllFiles");
                mImport.removeAllFiles(format.value, repository);
                C4MLog.d("SERVICEIMPORT", "-->setIsImporting(false)");
                setIsImporting(false);
                C4MLog.d("SERVICEIMPORT", "-->removeListener");
                // Detaching before stopImport means this service receives no further engine
                // callbacks once teardown starts.
                mImport.removeListener(this);
                C4MLog.d("SERVICEIMPORT", "-->releaseLocks");
                releaseLocks();
                C4MLog.d("SERVICEIMPORT", "-->stopImport");
                result = stopImport();
            } else {

                if (ACTION_START_IMPORTING_TRACKS.equals(action)) {
                    // Locks are taken, this service is registered as listener and the state is set
                    // to importing before the files are queued, so the first engine callback finds
                    // the service ready.
                    acquireLocks();
                    mImport.addListener(this);
                    setIsImporting(true);
                    showServiceNotification(true);

                    long[] trackList = intent.getLongArrayExtra(EXTRA_TRACK_LIST);

                    mImport.addFiles(format.value, repository, trackList);
                } else if (ACTION_START_IMPORTING_TRACK.equals(action)) {

                    // A missing extra yields 0, which prepareTrackImport ignores. The track is
                    // later re-sent as an add-tracks intent.
                    acquireLocks();

                    trackId = intent.getLongExtra(EXTRA_TRACK_ID, 0);
                    prepareTrackImport(trackId);
                } else if (ACTION_REMOVE_TRACKS.equals(action)) {

                    long[] trackList = intent.getLongArrayExtra(EXTRA_TRACK_LIST);
                    // Removal needs no locks and does not change the importing state.
                    mImport.removeFiles(format.value, repository, trackList);
                } else if (ACTION_RESUME_IMPORT.equals(action)) {

                    // Resume sets both state fields to true, then refreshes the notification
                    // before restarting the engine.
                    acquireLocks();

                    setIsImporting(true);

                    showServiceNotification(true);

                    mImport.resumeDownloads();
                } else if (ACTION_RESUME_IMPORT_IF_POSSIBLE.equals(action)) {
                    // Resume-if-possible does not resume directly. It re-sends
                    // ACTION_RESUME_IMPORT only when the device is not offline.
                    resumeImportIfPossible(getApplicationContext());
                } else if (ACTION_IMPORT_PLAYLIST.equals(action)) {
                    acquireLocks();

                    playlistId = intent.getLongExtra(EXTRA_PLAYLIST_ID, 0);

                    // An unknown playlist id gives a null Playlist, which preparePlaylistImport
                    // ignores.
                    preparePlaylistImport(Playlist.get(getApplicationContext(), playlistId));
                } else if (ACTION_IMPORT_ALBUM.equals(action)) {
                    acquireLocks();

                    // Albums are identified by a String id, unlike tracks, playlists and artists.
                    final String albumId = intent.getStringExtra(EXTRA_ALBUM_ID);

                    prepareAlbumImport(albumId);
                } else if (ACTION_IMPORT_ARTIST.equals(action)) {
                    acquireLocks();

                    long artistId = intent.getLongExtra(EXTRA_ARTIST_ID, 0);

                    // A missing artist gives null, which prepareArtistImport ignores.
                    prepareArtistImport(Artist.get(getApplicationContext(), artistId));
                } else if (ACTION_ALLOW_DOWNLOAD.equals(action)) {
                    // Forwards the connectivity decision made by updateDownloadAllowed to the
                    // engine.
                    mImport.cAllowDownload(true);
                } else if (ACTION_DISALLOW_DOWNLOAD.equals(action)) {
                    mImport.cAllowDownload(false);
                }

                result = super.onStartCommand(intent, flags, startId);
            }
        }

        return result;
    }

    /**
     * Releases the engine and drops the reference, so later calls see no engine and take their
     * null branches.
     */
    public void releaseImport() {
        if (mImport != null) {
            mImport.release();
            mImport = null;
        }
    }

    /**
     * Reads the engine's count field directly. Returns 0 when there is no engine, which also hides
     * the progress notification.
     */
    public int getNbImport() {
        int nb = 0;
        if (mImport != null) {
            C4MLog.d("mImport", mImport.mNbImport);
            nb = mImport.mNbImport;
        }

        return nb;
    }

    /**
     * Sums the two sets of distinct track ids. A track found in both sets counts twice.
     */
    public int getNbAlreadyImported() {
        return tracksError.size() + tracksImported.size();
    }

    /**
     * Both pending runnables are cancelled first so neither runs after the engine is released.
     * START_NOT_STICKY keeps the system from recreating the service after it is stopped.
     */
    public int stopImport() {
        progressHandler.removeCallbacks(progressCancel);
        changeStateHandler.removeCallbacks(changeStateRunnable);
        releaseLocks();
        releaseImport();
        stopForeground(true);
        stopSelf();
        return START_NOT_STICKY;
    }

    /**
     * Count of metadata requests in flight for isPreparing(). It is incremented before each
     * request and decremented when its last page completes or when it fails.
     */
    private int  mPreparing = 0;

    /**
     * Artists are always fetched from the network, with no local up-to-date check. Each completed
     * page sends its own add-tracks intent. The preparing counter drops only on the last page or
     * on failure.
     */
    protected void prepareArtistImport(Artist artist) {
        if (null == artist) {
            return;
        }

        QobuzRequest.QobuzRequestListener<GetArtistResponse> listener = new
                QobuzRequest.QobuzRequestListener<GetArtistResponse>() {
                    @Override
                    public void onRequestCompleted(
                            QobuzRequest<GetArtistResponse> request,
                            boolean isLast) {
                        GetArtistResponse result = request.getResult();
                        ArrayList<Long> tracks = new
                                ArrayList<Long>(result.tracks.items.length);
                        for (com.zalnorex.qobuz.web.entities.Track track : result.tracks.items) {
                            tracks.add(track.id);
                        }

                        // Each page is queued as soon as it arrives instead of waiting for the
                        // full list.
                        importTracks(getApplicationContext(), tracks);

                        if (isLast)
                            mPreparing--;
                    }

                    @Override
                    public boolean onRequestNotification(
                            QobuzRequest<GetArtistResponse> request,
                            QobuzRequest.RequestNotification notification) {
                        // Returning false declines every request notification.
                        return false;
                    }

                    @Override
                    public void onRequestFailed(
                            QobuzRequest<GetArtistResponse> request) {
                        mPreparing--;
                    }
                };

        // The counter is raised before execute, so isPreparing reports true before any callback
        // can run.
        mPreparing++;
        GetArtistRequest artistRequest = new GetArtistRequest(getApplicationContext(), listener,
                false, true, artist.getId());
        artistRequest.execute();
    }

    /**
     * Uses the locally stored album when it exists and is up to date. Otherwise it fetches the
     * album and queues its tracks from the response.
     */
    protected void prepareAlbumImport(final String albumId) {
        if (albumId == null) {
            return;
        }

        Album album = Album.get(getApplicationContext(), albumId);
        if (album == null || !album.isUpToDate()) {
            QobuzRequest.QobuzRequestListener<GetAlbumResponse> listener = new
                    QobuzRequest.QobuzRequestListener<GetAlbumResponse>() {
                        @Override
                        public void onRequestCompleted(
                                QobuzRequest<GetAlbumResponse> request,
                                boolean isLast) {
                            GetAlbumResponse result = request.getResult();
                            // A response without a track list queues nothing.
                            if (result == null || result.tracks == null) {
                                return;
                            }
                            if (result.tracks.items == null) {
                                return;
                            }

                            ArrayList<Long> tracks = new ArrayList<Long>(
                                    result.tracks.items.length);
                            for (com.zalnorex.qobuz.web.entities.Track track : result.tracks.items) {
                                tracks.add(track.id);
                            }

                            importTracks(getApplicationContext(), tracks);

                            if (isLast) {
                                mPreparing--;
                            }
                        }

                        @Override
                        public boolean onRequestNotification(
                                QobuzRequest<GetAlbumResponse> request,
                                QobuzRequest.RequestNotification notification) {
                            return false;
                        }

                        @Override
                        public void onRequestFailed(
                                QobuzRequest<GetAlbumResponse> request) {
                            mPreparing--;
                        }
                    };

            mPreparing++;
            GetAlbumRequest albumRequest = new GetAlbumRequest(getApplicationContext(), listener,
                    albumId);
            albumRequest.execute();

        } else {
            // The local path runs no request and leaves the preparing counter unchanged.
            importTracks(getApplicationContext(), album.getTrackIdList(getApplicationContext()));
        }
    }

    /**
     * A track already in the local database is queued at once. Otherwise it is requested, and the
     * callback reads it back from the database. importTrack ignores a null track.
     */
    protected void prepareTrackImport(final long trackId) {
        if (trackId == 0)
            return;

        Track track = Track.get(getApplicationContext(), trackId);
        if (track == null) {
            QobuzRequest.QobuzRequestListener<GetTrackResponse> listener = new
                                                                      QobuzRequest.QobuzRequestListener<GetTrackResponse>() {
                        @Override
                        public void onRequestCompleted(
                                QobuzRequest<GetTrackResponse> request,
                                boolean isLast) {
                            // The track is looked up again by id rather than taken from the
                            // response.
                            Track track = Track.get(getApplicationContext(), trackId);
                            importTrack(getApplicationContext(), track);

                            if (isLast) {
                                mPreparing--;
                            }
                        }

                        @Override
                        public boolean onRequestNotification(
                                QobuzRequest<GetTrackResponse> request,
                                QobuzRequest.RequestNotification notification) {
                            return false;
                        }

                        @Override
                        public void onRequestFailed(
                                QobuzRequest<GetTrackResponse> request) {
                            mPreparing--;
                        }
                    };

            mPreparing++;
            GetTrackRequest trackRequest = new GetTrackRequest(getApplicationContext(), listener,
                    trackId);
            trackRequest.execute();
        } else {
            importTrack(getApplicationContext(), track);
        }

    }

    /**
     * A playlist that is not up to date is refetched page by page, with each page queued
     * separately. Otherwise its stored track list is queued directly.
     */
    protected void preparePlaylistImport(Playlist playlist) {
        if (null == playlist)
            return;

        if (!playlist.isUpToDate()) {

            QobuzRequest.QobuzRequestListener<GetPlaylistResponse> listener = new
                    QobuzRequest.QobuzRequestListener<GetPlaylistResponse>() {
                        @Override
                        public void onRequestCompleted(
                                QobuzRequest<GetPlaylistResponse> request,
                                boolean isLast) {

                            GetPlaylistResponse result = request.getResult();
                            if (result == null || result.tracks == null) {
                                return;
                            }
                            if (result.tracks.items == null) {
                                return;
                            }

                            ArrayList<Long> tracks = new ArrayList<Long>(
                                    result.tracks.items.length);
                            for (com.zalnorex.qobuz.web.entities.Track track : result.tracks.items) {
                                tracks.add(track.id);
                            }
                            importTracks(getApplicationContext(), tracks);

                            if (isLast)
                                mPreparing--;
                        }

                        @Override
                        public boolean onRequestNotification(
                                QobuzRequest<GetPlaylistResponse> request,
                                QobuzRequest.RequestNotification notification) {
                            return false;
                        }

                        @Override
                        public void onRequestFailed(
                                QobuzRequest<GetPlaylistResponse> request) {
                            mPreparing--;
                        }
                    };

            mPreparing++;
            GetPlaylistRequest playlistRequest = new GetPlaylistRequest(getApplicationContext(),
                    listener, true, playlist.getId());
            playlistRequest.execute();
        } else {
            // Queues the stored track ids with no network request.
            importTracks(getApplicationContext(), playlist.getTrackIdList(getApplicationContext()));
        }
    }

    /**
     * Returns null, not an empty list, when no engine exists, so callers must check for null.
     */
    public List<Long> getImportListId() {
        return mImport != null ? mImport.getImportListId() : null;
    }

    public QobuzFile getQbFile(Long trackId) {
        return mImport != null ? mImport.getQbFile(trackId) : null;
    }

    /**
     * Registration is forwarded to the engine. Without an engine it does nothing, and the listener
     * is not kept for a later engine.
     */
    public void addImportListener(ImportListener importDelegate) {
        if (mImport != null) {
            mImport.addListener(importDelegate);

        }
    }

    public void removeImportListener(ImportListener importDelegate) {
        if (mImport != null) {
            mImport.removeListener(importDelegate);
        }
    }

    @Override
    public void onErrorOnFile(QobuzFile qFile) {
        showServiceNotificationOnError(mIsImporting, qFile);
        tracksError.add(qFile.trackId);
    }

    /**
     * Forwards progress and state lists from callers to the engine. Both do nothing when no engine
     * exists.
     */
    public void onFileProgressesChanged(List<QobuzFile> qbFiles) {
        if (mImport != null) {
            mImport.onFileProgressesChanged(qbFiles);
        }
    }

    public void onFileStateChanged(List<QobuzFile> qbFiles) {
        if (mImport != null)
            mImport.onFileStateChanged(qbFiles);
    }

    /**
     * Reports the requested state, so the UI reflects pause or resume right away, before the
     * one-second reconcile applies it.
     */
    public boolean isImporting() {
        return askForImport;
    }

    /**
     * True while any album, playlist, artist or track metadata request is still outstanding.
     */
    public boolean isPreparing() {
        return (mPreparing > 0);
    }

    /** Static helpers **/

    public static void importPlaylist(Context ctx, Playlist playlist) {
        // Each static helper builds an explicit intent and starts the service. A null argument
        // sends nothing.
        if (playlist != null) {
            Intent intent = new Intent(ctx, ImportService.class);
            intent.setAction(ImportService.ACTION_IMPORT_PLAYLIST);
            intent.putExtra(ImportService.EXTRA_PLAYLIST_ID, playlist.getId());
            ctx.startService(intent);
        }
    }

    @Deprecated
    public static void importAlbum(Context ctx, Album album) {
        // Sends the same intent as the String overload, using the album's id.
        if (album != null) {
            Intent intent = new Intent(ctx, ImportService.class);
            intent.setAction(ImportService.ACTION_IMPORT_ALBUM);
            intent.putExtra(ImportService.EXTRA_ALBUM_ID, album.getId());
            ctx.startService(intent);
        }
    }
    public static void importAlbum(Context ctx, final String albumId) {
        if (albumId != null) {
            Intent intent = new Intent(ctx, ImportService.class);
            intent.setAction(ImportService.ACTION_IMPORT_ALBUM);
            intent.putExtra(ImportService.EXTRA_ALBUM_ID, albumId);
            ctx.startService(intent);
        }
    }

    public static void importArtist(Context ctx, Artist artist) {
        if (artist != null) {
            Intent intent = new Intent(ctx, ImportService.class);
            intent.setAction(ImportService.ACTION_IMPORT_ARTIST);
            intent.putExtra(ImportService.EXTRA_ARTIST_ID, artist.getId());
            ctx.startService(intent);
        }
    }

    public static void importTracks(Context ctx, ArrayList<Long> trackIds) {
        // A null or empty list sends no intent, so the service never receives an empty add-tracks
        // command.
        if (trackIds != null && trackIds.size() > 0) {
            Intent intent = new Intent(ctx, ImportService.class);
            intent.setAction(ImportService.ACTION_START_IMPORTING_TRACKS);
            long[] longArray = Utils.asArray(trackIds);

            intent.putExtra(ImportService.EXTRA_TRACK_LIST, longArray);
            ctx.startService(intent);
        }
    }

    public static void importTrack(Context ctx, Track track) {
        // A known Track goes straight to add-tracks, skipping the metadata lookup that the Long
        // overload performs.
        if (track != null) {
            ArrayList<Long> trackList = new ArrayList<Long>(1);
            trackList.add(track.getId());
            importTracks(ctx, trackList);
        }
    }

    public static void importTrack(Context ctx, Long trackId) {
        // Sends a single id through ACTION_START_IMPORTING_TRACK, so the service resolves the
        // track before queueing it.
        if (trackId != null) {
            Intent intent = new Intent(ctx, ImportService.class);
            intent.setAction(ImportService.ACTION_START_IMPORTING_TRACK);
            intent.putExtra(ImportService.EXTRA_TRACK_ID, trackId);
            ctx.startService(intent);
        }
    }

    public static void removeTracks(Context ctx, ArrayList<Long> trackIds) {
        // Converts the list to a long array for the same extra that add-tracks uses.
        Intent intent = new Intent(ctx, ImportService.class);
        intent.setAction(ImportService.ACTION_REMOVE_TRACKS);
        long[] longArray = Utils.asArray(trackIds);
        intent.putExtra(ImportService.EXTRA_TRACK_LIST, longArray);
        ctx.startService(intent);
    }

    public static void removeTrack(Context ctx, Long trackId) {
        if (trackId != null) {
            ArrayList<Long> trackList = new ArrayList<Long>(1);
            trackList.add(trackId);
            removeTracks(ctx, trackList);
        }
    }

    public static void removeAlbum(Context ctx, Album album) {
        Intent intent = new Intent(ctx, ImportService.class);
        intent.setAction(ImportService.ACTION_REMOVE_TRACKS);
        // Uses the album's locally stored track ids, with no network request.
        ArrayList<Long> trackList = album.getTrackIdList(ctx);
        long[] longArray = Utils.asArray(trackList);
        intent.putExtra(ImportService.EXTRA_TRACK_LIST, longArray);
        ctx.startService(intent);
    }

    public static void removeArtist(Context ctx, Artist artist) {
        Intent intent = new Intent(ctx, ImportService.class);
        intent.setAction(ImportService.ACTION_REMOVE_TRACKS);
        // The artist supplies its track ids directly as an array.
        long[] longArray = artist.getTrackIdArray(ctx);
        intent.putExtra(ImportService.EXTRA_TRACK_LIST, longArray);
        ctx.startService(intent);
    }

    public static void removePlaylist(Context ctx, Playlist playlist) {
        Intent intent = new Intent(ctx, ImportService.class);
        intent.setAction(ImportService.ACTION_REMOVE_TRACKS);
        // Removes the playlist's locally stored track ids.
        ArrayList<Long> trackList = playlist.getTrackIdList(ctx);
        long[] longArray = Utils.asArray(trackList);
        intent.putExtra(ImportService.EXTRA_TRACK_LIST, longArray);
        ctx.startService(intent);

    }

    public static void cancelAllImport(Context ctx) {
        // Launch "Import" event
        Analytics.getInstance(ctx).sendEvent(IAnalytics.Category.IMPORT,
                IAnalytics.Action.CANCEL, null, null);
        Intent intent = new Intent(ctx, ImportService.class);
        intent.setAction(ImportService.ACTION_STOP_IMPORT);
        ctx.startService(intent);
    }

    public static void pauseImport(Context ctx) {

        // Only requests a pause. The service applies it after the one-second delay.
        Intent intent = new Intent(ctx, ImportService.class);
        intent.setAction(ImportService.ACTION_PAUSE_IMPORT);
        ctx.startService(intent);
    }

    public static void resumeImportIfPossible(Context ctx) {

        // When offline, a toast is shown instead and no resume intent is sent.
        if (!QobuzState.getInstance().isOffline(ctx)) {
            Intent intent = new Intent(ctx, ImportService.class);
            intent.setAction(ImportService.ACTION_RESUME_IMPORT);
            ctx.startService(intent);
        } else {
            QobuzUtils.showToast(ctx.getString(R.string.import_no_wifi_unactive), ctx,
                    Toast.LENGTH_SHORT);
        }
    }

    public static void toggleImport(Context ctx) {
        Intent intent = new Intent(ctx, ImportService.class);
        intent.setAction(ImportService.ACTION_TOGGLE_IMPORT);
        ctx.startService(intent);
    }

    /**
     * Downloads are allowed only when ConnectionUtils reports online for the given wifi-only
     * setting and offline mode is off. Both outcomes start the service with an intent.
     */
    public static void updateDownloadAllowed(Context context, Boolean importWifiOnly) {
        boolean offLine_selected = QobuzPreferences.getInstance(context).isOfflineMode();
        boolean isOnlineForImport = ConnectionUtils.isOnline(context, importWifiOnly);

        boolean bAllowDownload = isOnlineForImport && !offLine_selected;
        if (bAllowDownload) {
            Intent intent = new Intent(context, ImportService.class);
            intent.setAction(ImportService.ACTION_ALLOW_DOWNLOAD);
            context.startService(intent);
        } else {
            Intent intent = new Intent(context, ImportService.class);
            intent.setAction(ImportService.ACTION_DISALLOW_DOWNLOAD);
            context.startService(intent);
        }
    }

    public static void updateDownloadAllowed(Context context) {
        // Reads the wifi-only preference, then delegates to the overload above.
        boolean importWifiOnly = QobuzPreferences.getInstance(context).isImportInWifiOnly();
        updateDownloadAllowed(context, importWifiOnly);
    }

    /**
     * Written by importFinish and reset to zero when the import finishes.
     */
    int  mNbImport;

    /**
     * Track ids that failed or finished in the current session. They feed the progress count and
     * the final summary, and are cleared after the summary is posted.
     */
    HashSet<Long> tracksError  = new HashSet<Long>();
    HashSet<Long> tracksImported  = new HashSet<Long>();

    public static void jni_getFileUrl(QobuzFile qFile) {
        C4MLog.d("DEBUG", "test", qFile.trackId);
        // Forwards the URL request to the running engine. Does nothing when the service or its
        // engine does not exist.
        if (mInstance != null && mInstance.mImport != null) {
            mInstance.mImport.launchUrlRequest(qFile);
        }
    }

    public static void jni_getdownloadQueueCallback(QobuzFile[] list) {
        // Collects the queue's track ids and re-submits them through the normal add-tracks intent.
        // An empty queue sends nothing.
        ArrayList<Long> tracks = new ArrayList<Long>(list.length);
        for (QobuzFile file : list) {
            tracks.add(file.trackId);
        }

        if (tracks.size() > 0){
            C4MLog.d("DEBUG", "tracks added by library");
            importTracks(mInstance.getApplicationContext(), tracks);
        }
    }

    // Restarts the downloads when no progress was reported for a while
    Handler progressHandler = new Handler();
    /**
     * Runs ten seconds after the last progress report. While importing, it pauses the engine, asks
     * for a resume and re-arms itself every ten seconds until progress arrives or the import
     * stops. The Handler uses the looper of the thread that built the service.
     */
    Runnable progressCancel = new Runnable() {
        @Override
        public void run() {
            // Does nothing once the import is paused or stopped, so the watchdog then lapses.
            if (mIsImporting) {
                mImport.pauseDownloads();
                resumeImportIfPossible(getApplicationContext());
                progressHandler.postDelayed(progressCancel, 10 * 1000);
            }
        }
    };

    @Override
    public void onFileProgressesChanged() {
        if (mImport != null && mIsImporting) {



            showServiceNotification(mIsImporting);

            // restart the stall watchdog
            progressHandler.removeCallbacks(progressCancel);
            progressHandler.postDelayed(progressCancel, 10 * 1000);
        }

    }

    @Override
    public void onImportStateListener(Boolean isImporting) {

    }

    @Override
    public void onFileAdded(ArrayList<Long> QFileList) {

        // Refreshes the notification so its maximum picks up the newly added files.
        showServiceNotification(mIsImporting);
    }

    @Override
    public void onFilesDownloaded(ArrayList<Track> tracks) {

        // Recorded ids go into a set, so a track reported twice counts once in the summary.
        showServiceNotification(mIsImporting);

        for (Track track : tracks) {
            tracksImported.add(track.getId());
        }

    }

    @Override
    public void onFilesRemoved(long[] trackIdArray) {

        // Refreshes the notification after removals. If the count reaches zero, no notification is
        // rebuilt.
        showServiceNotification(mIsImporting);
    }

    @Override
    public void importFinish(int nbImport) {
        C4MLog.d("importFinish", nbImport);
        mNbImport = nbImport;

    }

    Handler changeStateHandler = new Handler();
    /**
     * Reconciles the requested and actual states one second after a toggle or pause. A running
     * import is paused and shown as paused. A paused one is resumed only through
     * resumeImportIfPossible, so when offline a toast appears and the states stay different.
     */
    Runnable changeStateRunnable = new Runnable() {
        @Override
        public void run() {
            C4MLog.d("DEBUGPAUSE", askForImport, mIsImporting);
            if (askForImport != mIsImporting) {
                if (mIsImporting) {
                    mImport.pauseDownloads();
                    setIsImporting(false);
                    showServiceNotification(false);
                } else {
                    resumeImportIfPossible(ImportService.this.getApplicationContext());
                }
            }

        }
    };

}
