/*
 * Settings screen that builds its preference list from an XML resource in onCreate and then
 * attaches listeners to the entries. Each listener reports the change to analytics and pushes the
 * new value into the player service, the import service or the shared library object. The service
 * handles come from two connections that are bound in onStart and unbound in onStop, and the
 * listeners null-check a handle before using it. The library object is initialised in onResume and
 * released in onPause, and the storage move and reset paths also release and re-initialise it
 * around their file work. File deletion and the storage copy run in AsyncTasks behind a progress
 * dialog, and cache and import sizes reach the screen through refreshSize.
 */
package com.zalnorex.qobuz;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.zalnorex.qobuz.analytics.Analytics;
import com.zalnorex.qobuz.analytics.IAnalytics;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.data.provider.SuggestionsProvider;
import com.zalnorex.qobuz.download.ImportService;
import com.zalnorex.qobuz.download.ImportServiceConnection;
import com.zalnorex.qobuz.global.QobuzLib;
import com.zalnorex.qobuz.player.PlayerService;
import com.zalnorex.qobuz.player.PlayerServiceConnection;
import com.zalnorex.qobuz.utils.AppStateMonitor;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.utils.MemoryUsage;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz.widget.SeekBarPreference;
import com.zalnorex.qobuz2.R;
import com.zalnorex.utils.ConnectionUtils;
import com.zalnorex.utils.ExternalStorage;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.acra.ACRA;

/**
 * This activity is responsible for displaying the application preferences
 */
public class PreferencesActivity extends SherlockPreferenceActivity {
	/**
	 * Intent extra key. When present, onCreate opens a non-cancelable warning whose OK button
	 * cancels all pending imports. Only the key's presence is checked, not its value.
	 */
	public static final String EXTRA_WARN_LOW_SPACE = "warnLowSpace";
	/**
	 * Intent extra key. When present, onCreate runs cleanCacheOnUpdate before the rest of the
	 * screen is set up. As with the low-space key, only presence matters.
	 */
	public static final String EXTRA_CLEAN_CACHE = "cleanCache";

	/**
	 * Shared library object, fetched in onCreate. It is paired with initLibrary in onResume and
	 * releaseLibrary in onPause, and the storage and reset code call the same pair.
	 */
	private QobuzLib mQobuzLib;
	/**
	 * Assigned by clearCache and clearImport during onCreate. refreshSize writes both summaries,
	 * so both fields must be set before onResume calls it.
	 */
	Preference		 removeAllCache, removeAllImports;
	/**
	 * Both connections are created with the activity and bound in onStart. In this class
	 * getPlayerService and getImportService are null-checked before use, because a service may not
	 * be connected yet.
	 */
	protected PlayerServiceConnection mPlayerServiceConnection = new PlayerServiceConnection();
	protected ImportServiceConnection mImportServiceConnection = new ImportServiceConnection();

	/** {@inheritDoc} */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Records the screen view with analytics before any UI is built.
		Analytics.getInstance(getApplicationContext()).sendView(IAnalytics.Screen.SETTINGS, null);

		setTitle(getString(R.string.pref_title_activity_settings));
		
        // Runs before the preferences are inflated. Whatever the user answers in the prompt it
        // opens, the activity finishes, and an empty cache folder finishes it immediately.
        if(getIntent().hasExtra(EXTRA_CLEAN_CACHE)) {
            cleanCacheOnUpdate();
        }

		if(getIntent().hasExtra(EXTRA_WARN_LOW_SPACE)) {
			// setCancelable(false) means the dialog can only be closed with OK, and OK cancels
			// every import through the static ImportService call.
			new AlertDialog.Builder(this).setCancelable(false).setMessage(R.string.preferences_low_space_warning_popup_message)
					.setPositiveButton(android.R.string.ok, new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							ImportService.cancelAllImport(getApplicationContext());
						}
					}).show();
		}

		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The saved language and country override the configuration locale only when both are
		// non-null and either one differs. Example: a saved fr and FR on a device running en_US
		// gives new Locale(fr, FR). This is applied before the XML preferences are inflated.
		QobuzPreferences pref = QobuzPreferences.getInstance(getApplicationContext());
		String countryCode = pref.getCountryCode();
		String languageCode = pref.getLanguageCode();

		Resources res = getResources();
		Configuration conf = res.getConfiguration();
		Locale currentLocale = conf.locale;

		// Force the user's locale if the current one differs
		if (countryCode != null && languageCode != null
				&& (!countryCode.equals(currentLocale.getCountry()) || !languageCode.equals(currentLocale.getLanguage()))) {
			C4MLog.d("LOCALE","Wrong app locale : " + countryCode+languageCode+" current:"+currentLocale.getCountry()+currentLocale.getLanguage() );
			conf.locale = new Locale(languageCode, countryCode);
			res.updateConfiguration(conf, res.getDisplayMetrics());
		}
		
		// Tints the action bar according to whether the device is online when the screen is
		// created. offlineMode repeats this with the offline flag whenever its checkbox changes.
		QobuzUtils.updateTitleBarColorFromConnectionState(this, ConnectionUtils.isOnline(getApplicationContext()));

		// update the title with a specific font
		SpannableString spannedTitle = QobuzUtils.makeCustomFontString(this, getTitle().toString().toUpperCase(Locale.getDefault()),
				"Novecentowide-DemiBold.ttf");

		// The title was uppercased with the default locale and wrapped in a span that uses a
		// bundled font file. It replaces the plain title set above.
		getSupportActionBar().setTitle(spannedTitle);

		mQobuzLib = QobuzLib.getInstance(getApplicationContext());

		// Must come before any findPreference call. Every setup method below looks up keys defined
		// in this resource and casts the result without a null check.
		addPreferencesFromResource(R.xml.preferences);
		PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		final QobuzPreferences qobuzPref = QobuzPreferences.getInstance(getApplicationContext());
		
		Bundle b = getIntent().getExtras();
		// A reset extra set to true wipes the stored files, stops the services and points storage
		// back to the internal location through clearAllOnErrorSdcard. It then closes the screen
		// at once, so none of the listeners below are attached.
		if (b != null && b.getBoolean("reset", false) == true) {
			clearAllOnErrorSdcard();
			finish();
			return;
		}
		
		// The title shows the login. The summary is the credential description, coloured by a span
		// whose colour is Integer.decode of the stored string minus 0x01000000. The stored string
		// must therefore be something Integer.decode accepts, such as a 0x- or #-prefixed hex
		// number, or NumberFormatException is thrown here.
		Preference prefNickname = (Preference) findPreference(getString(R.string.pref_key_nickname));
		prefNickname.setTitle(qobuzPref.getUserLogin());
		SpannableString s = new SpannableString(qobuzPref.getCredentialDescription());
		s.setSpan(new ForegroundColorSpan(Integer.decode(qobuzPref.getCredentialColor())-0x01000000),0,s.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		prefNickname.setSummary(s);
		

		// Display names indexed in parallel with the entry values of both quality lists.
		// findIndexOfValue supplies the position that picks the summary.
		final String[] formatNames = getResources().getStringArray(R.array.format_names);

		// Custom preference change listener used for update quality preferences
		// summaries
		Preference.OnPreferenceChangeListener formatPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// One listener serves both the streaming and the download quality list, and the
				// preference key picks the branch. It relies on newValue being one of the list's
				// entry values, because findIndexOfValue returns -1 otherwise.
				ListPreference lp = (ListPreference) preference;
				lp.setSummary(formatNames[lp.findIndexOfValue((String) newValue)]);
				
				Analytics analytics = Analytics.getInstance(getApplicationContext());
				Integer quality = Integer.valueOf((String) newValue);
				// Analytics label: quality code 5 is reported as MP3 and every other code as FLAC.
				// Example: newValue "5" gives MP3 and "6" gives FLAC.
				String qualityString = (quality == 5? Analytics.TrackQuality.MP3 : Analytics.TrackQuality.FLAC).toString();
				// Streaming quality is applied to playback at once through a static PlayerService
				// call, so this branch does not need the bound connection.
				if (preference.getKey().contentEquals(getString(R.string.pref_key_streaming_quality))) {
					// instantly set quality for the current track if something is playing
					PlayerService.qualityChange(getApplicationContext(), quality);
					
					analytics.sendEvent(IAnalytics.Category.SETTINGS, IAnalytics.Action.STREAMING_QUALITY, qualityString, null);
				} else {
					// Download quality branch. The import service may still be unbound, and a null
					// handle simply skips the warning.
					ImportService importService = mImportServiceConnection.getImportService();
					analytics.sendEvent(IAnalytics.Category.SETTINGS, IAnalytics.Action.IMPORT_QUALITY, qualityString, null);

					// warn the user if qualities have been changed while
					// imports
					// are being processed
					if (importService != null && importService.getImportListId() != null && importService.getImportListId().size() > 0) {
						// Shown only when the import service reports a non-empty id list. The new
						// quality is accepted either way, since the listener returns true.
						new AlertDialog.Builder(PreferencesActivity.this).setTitle(R.string.pref_title_quality_change)
								.setMessage(R.string.pref_dialog_quality_change).setPositiveButton(android.R.string.ok, null)
								.show();
					}
				}
				// True lets the list persist the new value.
				return true;
			}
		};

		// register the preference change listener for streaming quality
		// preference
		// and update its summary
		ListPreference streamingQualityPreference = (ListPreference) findPreference(getString(R.string.pref_key_streaming_quality));
		// The initial summary is set only when a value is stored and found among the entries.
		// Otherwise the summary from the XML stays.
		CharSequence streamingQualityPreferenceValue = streamingQualityPreference.getValue();
		if (streamingQualityPreferenceValue != null) {
			int index = streamingQualityPreference.findIndexOfValue(streamingQualityPreferenceValue.toString());
			if (index != -1) {
				streamingQualityPreference.setSummary(formatNames[index]);
			}
		}
		streamingQualityPreference.setOnPreferenceChangeListener(formatPreferenceChangeListener);
		
		
		// register the preference change listener for download quality
		// preference
		// and update its summary
		ListPreference downloadQualityPreference = (ListPreference) findPreference(getString(R.string.pref_key_download_quality));
		// Same initial-summary rule for the download list, which shares the listener above.
		CharSequence downloadQualityPreferenceValue = downloadQualityPreference.getValue();
		if (downloadQualityPreferenceValue != null) {
			int index = downloadQualityPreference.findIndexOfValue(downloadQualityPreferenceValue.toString());
			if (index != -1) {
				downloadQualityPreference.setSummary(formatNames[index]);
			}
		}
		downloadQualityPreference.setOnPreferenceChangeListener(formatPreferenceChangeListener);
		
		// Each setup call looks up its preferences by key and attaches listeners, so all of them
		// depend on addPreferencesFromResource having run.
		changeImportConnection();
		musicTransition();
		contactUs();
		facebook();
		twitter();
		share();
		clearImport();
		clearCache();
		clearAll();
		offlineMode();
		displayVersion();
		reinit();
		thanks();
		conditions();
		displayCache();
		playStreaming();

		
		externalStorage();

	}
	
    /**
     * Fills the download location list and wires the move of stored files. The candidate values
     * are the app's external files directory, or a folder under primary external storage when that
     * directory is unavailable, plus a folder under the card when ExternalStorage reports an
     * externalSdCard entry.
     */
    private void externalStorage() {
        Map<String, File> externalLocations = ExternalStorage.getAllStorageLocations();

        // Stays empty when no removable card is found. It is only used as an entry value when
        // sdCard is non-null.
        String externalSdCardLocation = "";
        File sdCard = externalLocations.get("externalSdCard");
        if (sdCard != null) {
            externalSdCardLocation = sdCard.getPath() + "/Qobuz";
        }

        // getExternalFilesDir returns null when shared storage is not available, hence the
        // fallback folder. clearAllOnErrorSdcard and the listener below compute the internal
        // location the same way.
        File qobuzDir = getExternalFilesDir(null);
        if(qobuzDir == null) {
            qobuzDir = new File(Environment.getExternalStorageDirectory(), "Qobuz/");
        }
        
        String internalSdCardLocation = qobuzDir.getAbsolutePath();

        C4MLog.d("PARAMS","external locations -> internal:"+internalSdCardLocation, "external:"+ externalSdCardLocation);

        final ListPreference storage = (ListPreference) findPreference(PreferencesActivity.this.getString(R.string.pref_key_download_location));

        CharSequence path = QobuzPreferences.getInstance(getApplicationContext())
                .getDownloadLocation();
        C4MLog.d("PARAMS","saved path "+path);

        // The summary shows the raw saved path unless it equals the internal location. A null path
        // and the internal location both get the fixed sdcard label.
        if(path != null 
                && !path.equals(internalSdCardLocation)
                ) {
            storage.setSummary(path);
        } else {
            storage.setSummary(R.string.pref_value_location_sdcard);
        }

        // Three cases. With a card, both locations are offered. Without a card but with a saved
        // non-internal path, the stored folder cannot be offered, so only internal is listed and
        // the user is asked whether to reset. Otherwise the list is disabled.
        if(sdCard != null) {
            storage.setEntryValues(new String [] { internalSdCardLocation, externalSdCardLocation });
            final String s0 = PreferencesActivity.this.getString(R.string.pref_value_location_sdcard);
            final String s1 = PreferencesActivity.this.getString(R.string.pref_value_location_external_sdcard);
            storage.setEntries(new String [] { s0, s1 });
        } else if(path != null 
                && !path.equals(internalSdCardLocation)
                ) {
            storage.setEntryValues(new String [] { internalSdCardLocation });
            final String s0 = PreferencesActivity.this.getString(R.string.pref_value_location_sdcard);
            storage.setEntries(new String [] { s0 });

            // Left enabled, so picking the lone internal entry reaches the listener, whose second
            // check repeats the reset confirmation for this case.
            storage.setEnabled(true);

            // ALERT
            AlertDialog.Builder dialog = new AlertDialog.Builder(PreferencesActivity.this);
            // OK only closes the dialog. The change button opens a second confirmation before
            // anything is wiped.
            dialog.setTitle(R.string.error_popup_information_title)
                  .setMessage(R.string.sdcard_error_popup_message2)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                      }
                  })
                  .setNegativeButton(R.string.error_popup_change_button, new DialogInterface.OnClickListener() {

                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          // CONFIRM
                          AlertDialog.Builder confirmDialog = new AlertDialog.Builder(PreferencesActivity.this);
                          confirmDialog.setTitle(R.string.error_popup_information_title)
                                       .setMessage(R.string.popup_message_error_confirmation)
                                       .setPositiveButton(R.string.popup_message_error_confirm,
                                               new DialogInterface.OnClickListener() {
                                                   @Override
                                                   public void onClick(DialogInterface dialog, int which) {
                                                       // Wipes the files and resets the location to
                                                       // internal, then calls externalStorage again. That
                                                       // rebuilds the entries and summary and registers a
                                                       // fresh listener.
                                                       clearAllOnErrorSdcard();
                                                       externalStorage();
                                                   }
                                               })
                                       .setNegativeButton(R.string.popup_message_error_cancel, null);
                          confirmDialog.show();
                      }
                  });
            dialog.show();
        } else {
            storage.setEnabled(false);
        }

        // The return value decides whether the list stores newValue: false keeps the old selection
        // and true lets it be saved. The copy runs later in an AsyncTask, so returning true does
        // not mean the copy has succeeded.
        storage.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Set while something is playing or an import is running. In either case a dialog
                // explains it and the change is refused with false.
                boolean bIsPlaying = false;
                PlayerService playerService = mPlayerServiceConnection.getPlayerService();
                if (playerService != null) {
                    C4MLog.d("PlayerService","isPlaying");
                    if (playerService.isPlaying()) {
                        C4MLog.d("PlayerService","isPlaying","yes");
                        bIsPlaying = true;
                    }
                } else {
                    C4MLog.d("PlayerService", "isnull");
                }
                ImportService importService = mImportServiceConnection.getImportService();
                if(importService != null) {
                    if(importService.isImporting()) {
                        bIsPlaying = true;
                    }
                }

                if (bIsPlaying) {
                    AlertDialog.Builder isPlayingDialog = new AlertDialog.Builder(PreferencesActivity.this);
                    isPlayingDialog.setTitle(R.string.error_popup_information_title);
                    isPlayingDialog.setMessage(R.string.dialog_message_is_playing_or_importing);
                    isPlayingDialog.setPositiveButton(android.R.string.ok, null);
                    isPlayingDialog.show();
                    return false;
                }

                // Read before anything is written, so the copy source is the folder currently in
                // use and not the newly selected one.
                final String oldPath = QobuzPreferences.jni_getStorageDirectory();

                // Uses the sdCard and path values captured when externalStorage ran, not values
                // read now. In the unreachable-card case it only offers the reset and refuses the
                // change.
                if(sdCard == null
                        && path != null 
                        && !path.equals(internalSdCardLocation)
                        )
                {
                    // CONFIRM
                    AlertDialog.Builder confirmDialog = new AlertDialog.Builder(PreferencesActivity.this);
                    confirmDialog.setTitle(R.string.error_popup_information_title)
                    .setMessage(R.string.popup_message_error_confirmation)
                    .setPositiveButton(R.string.popup_message_error_confirm,
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            clearAllOnErrorSdcard();
                            externalStorage();
                        }
                    })
                    .setNegativeButton(R.string.popup_message_error_cancel, null);
                    confirmDialog.show();
                    return false;
                }

                // COPY OLD TO NEW

                String newpath = (String) newValue;

                Log.d("PARAMS","oldPath="+oldPath+" newpath="+newpath);
                // A case-insensitive match counts as no change: true is returned and nothing is
                // copied.
                if (oldPath.equalsIgnoreCase(newpath)) {
                    return true;
                }

                try {
                    File newPath = new File(newpath);
                    File oldPath0 = new File(oldPath);
                    // The source must exist as a directory. Otherwise the same information and
                    // reset dialogs as at setup are shown, and the change is refused.
                    if(oldPath0 == null || 
                            !oldPath0.exists() ||
                            !oldPath0.isDirectory()) {
                        // ALERT
                        AlertDialog.Builder wrongSdDialog = new AlertDialog.Builder(PreferencesActivity.this);
                        wrongSdDialog.setTitle(R.string.error_popup_information_title)
                        .setMessage(R.string.erro_message_wrong_sd)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setNegativeButton(R.string.error_popup_change_button,
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // CONFIRM
                                AlertDialog.Builder confirmDialog = new AlertDialog.Builder(PreferencesActivity.this);
                                confirmDialog.setTitle(R.string.error_popup_information_title)
                                .setMessage(R.string.popup_message_error_confirmation)
                                .setPositiveButton(R.string.popup_message_error_confirm,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            	clearAllOnErrorSdcard();
                                            	externalStorage();
                                            }
                                        })
                                        .setNegativeButton(R.string.popup_message_error_cancel, null);
                                confirmDialog.show();
                            }
                        });
                        wrongSdDialog.show();
                        return false;
                    }
                    // Any existing folder at the target is deleted with all its content and then
                    // recreated empty. If it cannot be created, IOException is thrown and caught
                    // below, which refuses the change.
                    if (newPath.exists()) {
                        deleteRecursive(newPath);
                    }

                    if (!newPath.exists()) {
                        if (!newPath.mkdirs()) {
                            throw new IOException("Cannot create dir " + newPath.getAbsolutePath());
                        }
                    }

                    // Compares the total size of the old folder with the free space at the target.
                    // Example: 800 MB of stored files against 500 MB free refuses the move. The
                    // toast names internal memory when the target equals the app's files
                    // directory, and the card otherwise.
                    long oldPathSize = MemoryUsage.getDirectorySize(oldPath0);

                    long newPathSize = newPath.getFreeSpace();

                    if (oldPathSize > newPathSize) {
                        mQobuzLib.initLibrary(getClass().getName()+"storage on preference change");
                        
                        File qobuzDir = getExternalFilesDir(null);
                        if(qobuzDir == null) {
                        	qobuzDir = new File(Environment.getExternalStorageDirectory(), "Qobuz/");
                        }
                        if (qobuzDir.getAbsolutePath().contentEquals(newpath)) {
                        	QobuzUtils.showToast(R.string.your_intern_memory_is_not_enough_space_available,getApplicationContext(),Toast.LENGTH_SHORT);
                        } else {
                        	QobuzUtils.showToast(R.string.your_sd_card_is_not_enough_space_available,getApplicationContext(),Toast.LENGTH_SHORT);
                        }
                        return false;
                    }

                    // Saved before the copy starts. If the copy fails, doInBackground writes the
                    // old path back.
                    QobuzPreferences.getInstance(getApplicationContext()).setDownloadLocation(newpath);

                    // Receives the old and new folders, in that order, through execute.
                    new AsyncTask<File, Void, Boolean>() {
                        private ProgressDialog	pd;
                        @Override
                        protected void onPreExecute() {
                            // A non-cancelable progress dialog covers the screen while files move.
                            // The player and import are stopped and the library is released on the
                            // UI thread before doInBackground starts.
                            pd = new ProgressDialog(PreferencesActivity.this);
                            pd.setCancelable(false);
                            pd.setMessage(PreferencesActivity.this.getString(R.string.pref_progress_move_files));
                            pd.show();
                            
                            PlayerService playerService = mPlayerServiceConnection.getPlayerService();
                            if (playerService != null) {
                            		C4MLog.d("PREFERENCES", "release player");
                                playerService.stopPlayerService(true);
                            }
                            ImportService importService = mImportServiceConnection.getImportService();
                            if (importService != null) {
                            		C4MLog.d("PREFERENCES", "release import");
                                importService.stopImport();
                            }
                            C4MLog.d("PREFERENCES", "release pref");
                            // release library
                            mQobuzLib.releaseLibrary(getClass().getName()+"onPreExecute");
                        }

                        @Override
                        protected Boolean doInBackground(File... params) {
                            // params[0] is the source and params[1] the target, matching the order
                            // passed to execute.
                            File oldPath = params[0];
                            File newPath = params[1];
                            boolean copied = true;
                            try {
                                copyDirectory(oldPath, newPath);
                            } catch (IOException e) {
                                e.printStackTrace();
                                copied = false;
                            }
                            // The old directory is deleted only after a complete copy. Otherwise the
                            // previous location is saved again and the task returns false, so
                            // onPostExecute leaves the summary as it was and keeps the activity open.
                            if (copied) {
                                deleteRecursive(oldPath);
                            } else {
                                QobuzPreferences.getInstance(getApplicationContext()).setDownloadLocation(oldPath.getPath());
                            }

                            // Removes the stored cache, import and download path keys in their
                            // per-user form, prefixed with the user id (for example 42_CachePath
                            // for user 42), and in their plain form. initLibrary is then called
                            // again, after the release in onPreExecute.
                            SharedPreferences prefs = PreferenceManager
                                    .getDefaultSharedPreferences(getApplicationContext());

                            long userId = QobuzPreferences.getInstance(getApplicationContext()).getCurrentUserId();
                            prefs.edit()
                            .remove(userId+"_CachePath")
                            .remove(userId+"_ImportPath")
                            .remove(userId+"_DownloadPath")
                            .remove("CachePath")
                            .remove("ImportPath")
                            .remove("DownloadPath")
                            .commit();
                            mQobuzLib.initLibrary(getClass().getName()+"doInBackground");
                            return copied;
                        }
                        @Override
                        protected void onPostExecute(Boolean result) {
                            // On success the summary follows the same label rule as at setup, the
                            // screen closes and a toast confirms. On failure the screen stays
                            // open. The progress dialog is dismissed in both cases.
                            if(result) {
                                if(!newpath.equals(internalSdCardLocation)) {
                                    storage.setSummary(newpath);
                                } else {
                                    storage.setSummary(R.string.pref_value_location_sdcard);
                                }
                                
                                finish();
                                QobuzUtils.showToast(R.string.preferences_updated_successfuly, getApplicationContext(), 0);
                            }
                            pd.dismiss();
                        }
                    }.execute(new File[] { oldPath0, newPath });


                } catch (IOException e) {
                    // Covers IOException raised in the synchronous part, such as failing to create
                    // the target folder. The change is refused.
                    e.printStackTrace();
                    return false;
                }

                // Stores the new value in the list while the copy continues in the background.
                return true;
            }
        });
    }
	
	/**
	 * Offers to empty the cache folder under the storage directory. When it holds files, cancel
	 * closes the screen, and confirm clears the library's cache through removeFiles(false, true),
	 * deletes the folder in the background and then closes. An empty folder closes the screen at
	 * once, and a missing folder leaves it open.
	 */
	public void cleanCacheOnUpdate() {
		final String path = QobuzPreferences.jni_getStorageDirectory() + "/cache/cache";
		File file = new File(path);
		
		if (file.exists()) {
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				if (files.length > 0) {
					new AlertDialog.Builder(PreferencesActivity.this).setTitle(R.string.clear_cache_on_update_title).setMessage(R.string.clear_cache_on_update_message)
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setPositiveButton(R.string.clear_cache_on_update_positive, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final ProgressDialog progressDialog = new ProgressDialog(PreferencesActivity.this);
                            progressDialog.show();
                            
                            // The library call runs on the UI thread before the background delete
                            // of the same folder.
                            mQobuzLib.removeFiles(false, true);

                            final String path = QobuzPreferences.jni_getStorageDirectory();

                            C4MLog.d("MYPATH=", path);
                            C4MLog.d("MYPATH=", path);

                            new AsyncTask<Void, Void, Void>() {

                                @Override
                                protected Void doInBackground(Void... params) {
                                    File file = new File(path + "/cache/cache");
                                    deleteRecursive(file);

                                    return null;
                                }
                                @Override
                                protected void onPostExecute(Void result) {
                                    progressDialog.dismiss();
                                    finish();
                                }
                            }.execute();
								
						}
					}).show();
				} else {
					finish();
				}
			}
		}
	}

	/**
	 * Depth-first delete: children go first because File.delete fails on a non-empty directory.
	 * Failures are only logged and nothing is returned, so a partly deleted tree can remain.
	 */
	void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			C4MLog.d("DELETE", "IN FOLDER", fileOrDirectory.getName());
			for (File child : fileOrDirectory.listFiles()) {
				deleteRecursive(child);
			}
		}
		if (fileOrDirectory.delete()) {
			C4MLog.d("DELETE", fileOrDirectory.getName());
		} else {
			C4MLog.d("DELETE", "FAILED", fileOrDirectory.getName());
		}
	}

	/**
	 * Recursively mirrors sourceLocation into targetLocation, creating directories as needed and
	 * overwriting existing target files. The first IOException stops the whole walk and
	 * propagates, leaving the files copied so far in place.
	 */
	private void copyDirectory(File sourceLocation, File targetLocation) throws IOException {
		if (sourceLocation.isDirectory()) {
			C4MLog.d("COPY", "<DIRECTORY", targetLocation.getName(), ">");
			if (!targetLocation.exists()) {
				if (!targetLocation.mkdirs()) {
					throw new IOException("Cannot create dir " + targetLocation.getAbsolutePath());
				}
			}

			String[] children = sourceLocation.list();
			for (int i = 0; i < children.length; i++) {
				copyDirectory(new File(sourceLocation, children[i]), new File(targetLocation, children[i]));
			}
			C4MLog.d("COPY", "</DIRECTORY", targetLocation.getName(), ">");
		} else {

			// make sure the target directory exists
			File directory = targetLocation.getParentFile();
			// The parent is also created in the file case, so copying a single file works even
			// when its target folder does not exist yet.
			if (directory != null && !directory.exists() && !directory.mkdirs()) {
				throw new IOException("Cannot create dir " + directory.getAbsolutePath());
			}

			// The nested finally blocks close the output and then the input, even when a read or
			// write throws.
			InputStream in = new FileInputStream(sourceLocation);
			try {
				OutputStream out = new FileOutputStream(targetLocation);
				try {
					// Copy the bits from input stream to output stream
					byte[] buf = new byte[1024];
					int len;
					// Copies in 1024-byte chunks until read returns -1. Example: a 2500-byte file
					// is written as chunks of 1024, 1024 and 452.
					while ((len = in.read(buf)) > 0) {

						out.write(buf, 0, len);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			C4MLog.d("COPY", "<FILE", targetLocation.getName(), "/>");
		}
	}
	
	/**
	 * The streaming checkbox only reports its new state to analytics. Returning true lets the
	 * preference store it.
	 */
	private void playStreaming() {
		CheckBoxPreference displayCache = (CheckBoxPreference) findPreference(getString(R.string.pref_key_streaming));
		displayCache.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Boolean display = (Boolean) newValue;
				
				Analytics.getInstance(getApplicationContext()).sendEvent(IAnalytics.Category.SETTINGS, IAnalytics.Action.PLAY_STREAMING, display ? "on" : "off", null);
				return true;
			}
		});
	}
	
	/**
	 * Same pattern for the option to show cached items among local content: an analytics event,
	 * then the preference stores the value.
	 */
	private void displayCache() {
		CheckBoxPreference displayCache = (CheckBoxPreference) findPreference(getString(R.string.pref_key_display_cache_in_local));
		displayCache.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Boolean display = (Boolean) newValue;
				
				Analytics.getInstance(getApplicationContext()).sendEvent(IAnalytics.Category.SETTINGS, IAnalytics.Action.DISPLAY_CACHE, display ? "on" : "off", null);
				return true;
			}
		});
	}

	// Method for the thanks page
	protected void thanks() {
		// Opens a bundled HTML page in the in-app web view. The false flag is passed through to
		// WebViewActivity.getIntent.
		Preference thanks = findPreference(getString(R.string.pref_key_thanks));
		thanks.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = WebViewActivity.getIntent(PreferencesActivity.this, "file:///android_res/raw/thanks.html", false);

				startActivity(intent);
				return true;
			}
		});
	}

	// Method for the conditions of use
	protected void conditions() {
		// Same as thanks, with the bundled conditions page.
		Preference conditions = findPreference(getString(R.string.pref_key_conditions));
		conditions.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = WebViewActivity.getIntent(PreferencesActivity.this, "file:///android_res/raw/cgu.html", false);

				startActivity(intent);
				return true;
			}
		});
	}

	// Method called to manage the import while using 3G
	private void changeImportConnection() {
		// Each time the screen is created, the checkbox is set to the inverse of the stored
		// Wi-Fi-only flag, replacing whatever the preference itself had stored.
		CheckBoxPreference importConnectionPreference = (CheckBoxPreference) findPreference(getString(R.string.pref_key_import_connection_type));
		// updating checkbox
		importConnectionPreference.setChecked(!QobuzPreferences.getInstance(getApplicationContext()).isImportInWifiOnly());
		importConnectionPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The new checkbox value is passed directly to setImportInWifiOnly.
				Boolean importIn3g = (Boolean) newValue;
				QobuzPreferences.getInstance(getApplicationContext()).setImportInWifiOnly(importIn3g);
				Analytics.getInstance(getApplicationContext()).sendEvent(IAnalytics.Category.SETTINGS, IAnalytics.Action.IMPORT_3G, importIn3g ? "off" : "on",
						null);
				return true;
			}
		});
	}

	// Method for managing the music transition
	private void musicTransition() {
		// Crossfade length and gapless playback exclude each other. A crossfade of 1 or more
		// unchecks gapless, and checking gapless sets the crossfade to 0.
		final SeekBarPreference crossfadeModePreference = (SeekBarPreference) findPreference(getString(R.string.pref_key_crossfade));
		final CheckBoxPreference gaplessModePreference = (CheckBoxPreference) findPreference(getString(R.string.pref_key_gapless));
		int firstValue = crossfadeModePreference.getCurrentValue();
		// The plural unit text is picked from the current value through the locale's plural rules,
		// and the summary switches between the inactive text for 0 and the active text for
		// anything else.
		String rightText = getResources().getQuantityString(R.plurals.preference_unity_crossfade, firstValue);
		crossfadeModePreference.setRightText(rightText);

		if (firstValue == 0) {
			crossfadeModePreference.setSummary(R.string.preference_crossfade_unactif);
		} else {
			crossfadeModePreference.setSummary(R.string.preference_crossfade_actif);
		}
		crossfadeModePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Integer value = (Integer) newValue;
				
				// Analytics reports on for any value of 1 or more and off for 0.
				Analytics.getInstance(getApplicationContext()).sendEvent(IAnalytics.Category.SETTINGS, IAnalytics.Action.CROSSFADE, value >= 1 ? "on" : "off", null);
				// Set gapless off if the crossfade is greater or equals to 1
				if ((value >= 1) && gaplessModePreference.isChecked()) {
					gaplessModePreference.setChecked(false);
				}
				String rightText = getResources().getQuantityString(R.plurals.preference_unity_crossfade, value);
				crossfadeModePreference.setRightText(rightText);

				if (value == 0) {
					crossfadeModePreference.setSummary(R.string.preference_crossfade_unactif);
				} else {
					crossfadeModePreference.setSummary(R.string.preference_crossfade_actif);
				}

				return true;
			}
		});
		gaplessModePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Boolean value = (Boolean) newValue;
				
				Analytics.getInstance(getApplicationContext()).sendEvent(IAnalytics.Category.SETTINGS, IAnalytics.Action.GAPLESS, value ? "on" : "off", null);
				if (value) {
					// The seek bar goes to 0 and the summary is set explicitly to the inactive
					// text. Turning gapless off leaves the crossfade untouched.
					crossfadeModePreference.changeValue(0);
					crossfadeModePreference.setSummary(R.string.preference_crossfade_unactif);
				}
				return true;
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up button finishes the screen. Any other item goes to the superclass.
		boolean ret = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}

	// Reset of the user preferences
	private void reinit() {
		// Full reset after confirmation. The click handler returns false, which reports the click
		// as not consumed; the confirmation dialog is shown either way.
		Preference reinit = findPreference(getString(R.string.pref_key_re_init));
		reinit.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				OnClickListener listener = new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final ProgressDialog progressDialog = new ProgressDialog(PreferencesActivity.this);
						progressDialog.setTitle(getString(R.string.cleanning_application));
						progressDialog.show();
						// Posting to a Handler lets the progress dialog appear before the long
						// reset runs on the main thread.
						Handler handler = new Handler();
						// the runnable is executed after the dialog
						// has been shown
						handler.post(new Runnable() {

							@Override
							public void run() {
								Analytics.getInstance(getApplicationContext()).sendEvent(IAnalytics.Category.SETTINGS, IAnalytics.Action.LOGOUT, null, null);
								
								// Order: remove the account, stop the player and import, delete
								// and reinitialise the preferences, cancel imports and wipe files
								// and library settings, clear notifications and the content
								// tables, then restart at the splash screen.
								QobuzPreferences pref = QobuzPreferences.getInstance(getApplicationContext());
								Account qobuzAccount = pref.getQobuzAccount();
								if (qobuzAccount != null) {
									AccountManager.get(getApplicationContext()).removeAccount(qobuzAccount, null, null);
								}

								PlayerService playerService = mPlayerServiceConnection.getPlayerService();
								if (playerService != null) {
									playerService.stopPlayerService(true);
								}
								ImportService importService = mImportServiceConnection.getImportService();
								if (importService != null) {
									importService.stopImport();
								}

								pref.deletePreferences();
								pref.initDefaultSettings();

								ImportService.cancelAllImport(getApplicationContext());
								mQobuzLib.removeFiles(true, true);
								mQobuzLib.resetSettings();

								NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
								notificationManager.cancelAll();

								ContentResolver contentResolver = getContentResolver();
								contentResolver.delete(QobuzContent.Playlist.CONTENT_URI, null, null);
								contentResolver.delete(QobuzContent.Owner.CONTENT_URI, null, null);
								contentResolver.delete(QobuzContent.PlaylistTrack.CONTENT_URI, null, null);
								contentResolver.delete(QobuzContent.Track.CONTENT_URI, null, null);
								contentResolver.delete(QobuzContent.Album.CONTENT_URI, null, null);
								contentResolver.delete(QobuzContent.Artist.CONTENT_URI, null, null);
								contentResolver.delete(QobuzContent.Label.CONTENT_URI, null, null);
								contentResolver.delete(QobuzContent.Genre.CONTENT_URI, null, null);
								contentResolver.delete(QobuzContent.URLCache.CONTENT_URI, null, null);
								contentResolver.delete(QobuzContent.PlayinglistTrack.CONTENT_URI, null, null);
								// reinitialize the suggestion content provider
								contentResolver.delete(SuggestionsProvider.SUGGESTIONS_URI, null, null);
								contentResolver.delete(SuggestionsProvider.QOBUZ_SUGGESTIONS_URI, null, null);

								// returns to the splash screen
								Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
								// NEW_TASK together with CLEAR_TASK discards every activity in the
								// task, so back cannot return to a screen that holds the old
								// state.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);

								progressDialog.dismiss();
								finish();
							}
						});

					}
				};
				new AlertDialog.Builder(PreferencesActivity.this).setTitle(R.string.pref_dialog_title_re_init_app)
						.setMessage(R.string.pref_dialog_message_re_init_app).setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, null).show();
				return false;
			}
		});
	}

	// Opens the customer service contact page
	protected void contactUs() {
		// Logs the event, then opens the contact page in the in-app web view through the
		// EXTRA_WEBSITE_URL extra.
		Preference contactUs = findPreference(getString(R.string.pref_key_contact));
		contactUs.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Analytics.getInstance(getApplicationContext()).sendEvent(IAnalytics.Category.SETTINGS, IAnalytics.Action.SEND_FEEDBACK, null, null);

				Intent intent = new Intent(PreferencesActivity.this, WebViewActivity.class);
				intent.putExtra("EXTRA_WEBSITE_URL", "http://www.musicstore.example/store-router/help/contact");
				startActivity(intent);
				return true;
			}

		});
	}

	// Facebook method
	protected void facebook() {
		// Same pattern as contactUs, opening the Facebook page in the in-app web view.
		Preference facebook = findPreference(getString(R.string.pref_key_qobuz_fb));
		facebook.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Analytics.getInstance(getApplicationContext()).sendEvent(IAnalytics.Category.SETTINGS, IAnalytics.Action.FOLLOW_FACEBOOK, null, null);

				Intent intent = new Intent(PreferencesActivity.this, WebViewActivity.class);
				intent.putExtra("EXTRA_WEBSITE_URL", "https://facebook.com/musicstore");
				startActivity(intent);
				return true;
			}
		});
	}

	// Twitter method
	protected void twitter() {
		// Same pattern as contactUs, opening the Twitter page in the in-app web view.
		Preference twitter = findPreference(getString(R.string.pref_key_qobuz_twitter));
		twitter.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Analytics.getInstance(getApplicationContext()).sendEvent(IAnalytics.Category.SETTINGS, IAnalytics.Action.FOLLOW_TWITTER, null, null);

				Intent intent = new Intent(PreferencesActivity.this, WebViewActivity.class);
				intent.putExtra("EXTRA_WEBSITE_URL", "https://twitter.com/musicstore");
				startActivity(intent);
				return true;
			}
		});
	}

	// Sharing the application
	protected void share() {
		// Builds an email intent whose body is the raw mail resource, read byte by byte.
		// ByteArrayOutputStream.toString decodes it with the platform default charset, and the
		// result is converted from HTML. A read error is only logged, and whatever was read so far
		// is still sent.
		Preference share = findPreference(getString(R.string.pref_key_share_app));
		share.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Analytics.getInstance(getApplicationContext()).sendEvent(IAnalytics.Category.SETTINGS, IAnalytics.Action.SHARE_APPLICATION, null, null);

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.pref_recommendation_mail_subject));

				final InputStream rawtext = PreferencesActivity.this.getResources().openRawResource(R.raw.mail);

				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

				try {
					int c = rawtext.read();
					while (c != -1) {
						byteArrayOutputStream.write(c);
						c = rawtext.read();
					}
					rawtext.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(byteArrayOutputStream.toString()));
				// The message/rfc822 type targets mail clients in the chooser.
				intent.setType("message/rfc822");
				startActivity(intent);
				return true;
			}
		});
	}

	// Maximum of simultaneous downloads on 3G
	protected void maxDownloadIn3g(String[] maxDownloadsValues, ListPreference maxDownloadsPreference) {
		// Sets a fixed limit of one download in the library; neither argument is read.
		mQobuzLib.setMaxDownloads(1);
	}

	// Change cache size
	protected void changeCacheSize() {
		// Text entry is limited to digits, and the summary shows the stored value in megabytes.
		final EditTextPreference cacheSizePreference = (EditTextPreference) findPreference(getString(R.string.pref_key_cache_max_size_mb));
		cacheSizePreference.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		cacheSizePreference.setSummary(getString(R.string.pref_summary_cache_size, cacheSizePreference.getText()));
		cacheSizePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				try {
					// The value is in megabytes and must be positive. Example: 500 sends 500000000
					// bytes to the library and refreshes the display. Non-numeric text is reported
					// to ACRA and, like 0 or a negative number, refused with false.
					int size = Integer.parseInt((String) newValue);
					if (size > 0) {
						preference.setSummary(getString(R.string.pref_summary_cache_size, newValue));
						mQobuzLib.cSetCacheSize(size * 1000000);
						refreshSize(-1, size, -1, -1);
						return true;
					}
				} catch (NumberFormatException e) {
					ACRA.getErrorReporter().handleException(e);
				}
				return false;
			}
		});
	}

	/**
	 * Deletes all imports after confirmation. Pending imports are cancelled, the library drops its
	 * import files through removeFiles(true, false), and the import folder is deleted in the
	 * background. The import size is then shown as 0 without asking the library.
	 */
	protected void clearImport() {
		removeAllImports = findPreference(getString(R.string.pref_key_delete_all_imports));
		removeAllImports.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						final ProgressDialog progressDialog = new ProgressDialog(PreferencesActivity.this);
                        progressDialog.show();
                        ImportService.cancelAllImport(getApplicationContext());
                        mQobuzLib.removeFiles(true, false);

                        final String path = QobuzPreferences.jni_getStorageDirectory();
                        C4MLog.d("MYPATH=", path);
                        new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected Void doInBackground(Void... params) {
                                File file = new File(path + "/app/import");
                                deleteRecursive(file);

                                return null;
                            }
                            @Override
                            protected void onPostExecute(Void result) {
                                progressDialog.dismiss();
                                refreshSize(-1, -1, 0, -1);
                            }
                        }.execute();
					}
				};
				new AlertDialog.Builder(PreferencesActivity.this).setTitle(R.string.pref_title_delete_all_imports)
						.setMessage(R.string.pref_dialog_message_delete_all_imports)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, null).setCancelable(true).show();
				return true;
			}
		});
	}

	/**
	 * Same flow as clearImport, but for the cache. It calls removeFiles(false, true), deletes the
	 * cache folder, and shows 0 for the cache size.
	 */
	protected void clearCache() {
		removeAllCache = findPreference(getString(R.string.pref_key_delete_all_cache));
		removeAllCache.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					    final ProgressDialog progressDialog = new ProgressDialog(PreferencesActivity.this);
                        progressDialog.show();
                        mQobuzLib.removeFiles(false, true);

                        final String path = QobuzPreferences.jni_getStorageDirectory();

                        C4MLog.d("MYPATH=", path);
                        C4MLog.d("MYPATH=", path);

                        new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected Void doInBackground(Void... params) {
                                File file = new File(path + "/cache/cache");
                                deleteRecursive(file);

                                return null;
                            }
                            @Override
                            protected void onPostExecute(Void result) {
                                progressDialog.dismiss();
                                refreshSize(0, -1, -1, -1);
                            }
                        }.execute();


					}
				};
				new AlertDialog.Builder(PreferencesActivity.this).setTitle(R.string.pref_title_delete_all_cache)
						.setMessage(R.string.pref_dialog_message_delete_all_cache)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, null).setCancelable(true).show();
				return true;
			}
		});
	}

	/**
	 * Combines both flows and also logs an analytics event. removeFiles(true, true) runs, both
	 * folders are deleted in the background, and both sizes are shown as 0.
	 */
	protected void clearAll() {
		Preference removeAllFiles = findPreference(getString(R.string.pref_key_delete_all_files));
		removeAllFiles.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final ProgressDialog progressDialog = new ProgressDialog(PreferencesActivity.this);
						progressDialog.show();
	                    Analytics.getInstance(getApplicationContext()).sendEvent(IAnalytics.Category.SETTINGS, IAnalytics.Action.RESET_CACHE, null, null);

	                    ImportService.cancelAllImport(getApplicationContext());
	                    mQobuzLib.removeFiles(true, true);

	                    final String path = QobuzPreferences.jni_getStorageDirectory();

	                    C4MLog.d("MYPATH=", path);

	                    new AsyncTask<Void, Void, Void>() {

	                        @Override
	                        protected Void doInBackground(Void... params) {
	                            File file = new File(path + "/app/import");
	                            deleteRecursive(file);
	                            
	                            File file2 = new File(path + "/cache/cache");
	                            deleteRecursive(file2);

	                            return null;
	                        }
	                        @Override
	                        protected void onPostExecute(Void result) {
	                            progressDialog.dismiss();
	                            refreshSize(0, -1, 0, -1);
	                        }
	                    }.execute();
					}
				};
				new AlertDialog.Builder(PreferencesActivity.this).setTitle(R.string.pref_title_delete_all_files)
						.setMessage(R.string.pref_dialog_message_delete_all_files)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, null).setCancelable(true).show();
				return true;
			}
		});
	}

    /**
     * Resets storage to the internal location after a card problem. The library is released before
     * the stored path keys are removed, and initialised again only after the internal location has
     * been saved.
     */
    public void clearAllOnErrorSdcard() {
        ImportService.cancelAllImport(getApplicationContext());

        mQobuzLib.removeFiles(true, true);

        PlayerService playerService = mPlayerServiceConnection.getPlayerService();
        if (playerService != null) {
            playerService.stopPlayerService(true);
        }
        ImportService importService = mImportServiceConnection.getImportService();
        if (importService != null) {
            importService.stopImport();
        }

        mQobuzLib.releaseLibrary(getClass().getName()+"clearAllOnErrorSdcard");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        QobuzPreferences pref = QobuzPreferences.getInstance(getApplicationContext());
        long userId = pref.getCurrentUserId();
        // The same key set the storage move clears: the per-user keys prefixed with the current
        // user id, and the plain ones.
        prefs.edit()
        .remove(userId+"_CachePath")
        .remove(userId+"_ImportPath")
        .remove(userId+"_DownloadPath")
        .remove("CachePath")
        .remove("ImportPath")
        .remove("DownloadPath")
        .commit();


        File qobuzDir = getExternalFilesDir(null);
        if(qobuzDir == null) {
            qobuzDir = new File(Environment.getExternalStorageDirectory(), "Qobuz/");
        }

        String internalSdCardLocation = qobuzDir.getAbsolutePath();

        QobuzPreferences.getInstance(getApplicationContext()).setDownloadLocation(internalSdCardLocation);

        mQobuzLib.initLibrary(getClass().getName()+"clearAllOnErrorSdcard");
    }

	// Display the version of the application
	protected void displayVersion() {
		// The summaries show the version name and code from the package manager, and the library's
		// version. NameNotFoundException for the app's own package is only logged.
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = getString(R.string.version, packageInfo.versionName, packageInfo.versionCode);

			Preference appVersion = findPreference(getString(R.string.pref_key_app_version));
			appVersion.setSummary(version);

			Preference libVersion = findPreference(getString(R.string.pref_key_lib_version));
			libVersion.setSummary(mQobuzLib.getLibVersion());
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	// Activate or desactivate offline mode
	protected void offlineMode() {
		final CheckBoxPreference offlineModePreference = (CheckBoxPreference) findPreference(getString(R.string.pref_key_offline_mode));

		// Days left before expiration are written at setup only when offline mode is already on;
		// the listener recomputes them on every change. Example: 3.5 days left is 302400000 ms,
		// which divided by 86400000 gives 3. An expired date gives 0.
		if (offlineModePreference.isChecked()) {
			Long currentTimeStamp = new Date().getTime();
	        Long expiredTimeStamp = QobuzPreferences.getInstance(getApplicationContext()).getExpirationDate();
	        Long nbDaysms = expiredTimeStamp - currentTimeStamp;
	        int nbDays = 0;
	        if (nbDaysms > 0) {
	        	nbDays = (int) (nbDaysms/(1000L * 60L * 60L * 24L));
	        }
	        offlineModePreference.setSummaryOn(getString(R.string.pref_summary_offline_on, nbDays));
		}
		
		offlineModePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				Long currentTimeStamp = new Date().getTime();
		        Long expiredTimeStamp = QobuzPreferences.getInstance(PreferencesActivity.this.getApplicationContext()).getExpirationDate();
		        Long nbDaysms = expiredTimeStamp - currentTimeStamp;
		        int nbDays = 0;
		        if (nbDaysms > 0) {
		        	nbDays = (int) (nbDaysms/(1000L * 60L * 60L * 24L));
		        }
		        offlineModePreference.setSummaryOn(getString(R.string.pref_summary_offline_on, nbDays));
		        
		        // The new state goes to the player through a static call. Imports are paused only
		        // when going offline, then download permission is rechecked, image network loads
		        // are blocked or allowed, and the title bar is retinted.
		        Boolean offlineMode = (Boolean) newValue;
		        Analytics.getInstance(PreferencesActivity.this.getApplicationContext()).sendEvent(IAnalytics.Category.SETTINGS, IAnalytics.Action.OFFLINE_MODE, offlineMode ? "on" : "off", null);
		        
		        PlayerService.setOfflineMode(getApplicationContext(), offlineMode);
				if (offlineMode) {
					ImportService.pauseImport(getApplicationContext());
				}
				ImportService.updateDownloadAllowed(getApplicationContext());
				ImageLoader.getInstance().denyNetworkDownloads(offlineMode);
				QobuzUtils.updateTitleBarColorFromConnectionState(PreferencesActivity.this, ConnectionUtils.isOnline(getApplicationContext()), offlineMode);

				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		// Initialised on every resume and released in onPause. The sizes are then read from the
		// library, since every argument is -1.
		mQobuzLib.initLibrary(getClass().getName()+"onResume");

		// Update current cache and import sizes
		refreshSize(-1,-1,-1,-1);

		super.onResume();
	}

	/**
	 * A current size of -1 means ask the library, which reports bytes that are divided by 1000000
	 * and truncated: 2500000000 bytes shows 2500. Any other value is shown as given, as the delete
	 * handlers do with 0. Only the two current sizes are displayed.
	 */
	protected void refreshSize(int cacheCurrentSize, int cacheLimitSize, int importCurrentSize, int importLimitSize) {
		final int cacheSize = (cacheCurrentSize != -1 ? cacheCurrentSize : (int) (mQobuzLib.cGetCacheCurrentSize() / 1000000));
		removeAllCache.setSummary(getString(R.string.repository_size, cacheSize));
		
		final int importSize = (importCurrentSize != -1 ? importCurrentSize : (int) (mQobuzLib.cGetImportCurrentSize() / 1000000));
		removeAllImports.setSummary(getString(R.string.repository_size, importSize));
	}

	@Override
	protected void onPause() {
		// Releases what onResume initialised, before the superclass pause.
		mQobuzLib.releaseLibrary(getClass().getName()+"onPause");
		super.onPause();
	}

    @Override
    protected void onStart() {
        super.onStart();
        // Both services are bound with BIND_AUTO_CREATE. A listener can run before a connection
        // reports its service, which is why the handles are null-checked.
        bindService(new Intent(getApplicationContext(), PlayerService.class), mPlayerServiceConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(getApplicationContext(), ImportService.class), mImportServiceConnection, Context.BIND_AUTO_CREATE);
        // Paired with the decrement in onStop.
        AppStateMonitor.count++;
    }
    
    @Override
    protected void onStop() {
        AppStateMonitor.count--;
        super.onStop();
        // Unbinds only the connections that report being bound.
        if (mPlayerServiceConnection.isBound()) {
            unbindService(mPlayerServiceConnection);
        }
        if (mImportServiceConnection.isBound()){
            unbindService(mImportServiceConnection);
        }
    }
}
