/*
 * Stores app settings, login details and playback state in the default SharedPreferences through
 * one process-wide instance, and reads them back with fixed fallbacks. Most accessors turn a
 * string resource into the key, so renaming a resource moves the stored value. getInstance must
 * run before any jni_ method, because those static methods read the static instance directly.
 * setCurrentUserId moves the auth token between the default store and a per-user file, and three
 * id lists are cached in fields alongside the comma-joined strings that persist them. Every write
 * calls commit(), which finishes the write before returning.
 */
package com.zalnorex.qobuz.utils;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.zalnorex.qobuz.analytics.Analytics;
import com.zalnorex.qobuz.sync.AccountAuthenticator;
import com.zalnorex.qobuz.web.requests.LoginRequest;
import com.zalnorex.qobuz.widget.RepeatToggleButton;
import com.zalnorex.qobuz2.R;

import java.io.File;
import java.util.ArrayList;

public class QobuzPreferences {

    /**
     * Replaced on every getInstance call, so resource lookups and account queries use whichever
     * context was passed most recently.
     */
    private Context mContext;
    /**
     * Assigned only once, from the first context given to getInstance, and never replaced after
     * that.
     */
    private SharedPreferences     mPreferences;
    /**
     * Lazily filled by getQobuzAccount and set back to null by setCurrentUserId, so the next read
     * looks up the account for the new id.
     */
    private Account               mQobuzAccount;
    /**
     * Parsed cache of the stored label-id string; null means it is not loaded yet or the key was
     * removed.
     */
    private ArrayList<Long>       mIncludedLabelIds;
    private ArrayList<Long>       mIncludedSupplierIds;
    private ArrayList<Long>       mExcludedGenreIds;

    /**
     * Created lazily by getInstance; the jni_ methods dereference it without a null check.
     */
    private static QobuzPreferences instance;
    /**
     * Prefix for per-user preference files; user id 42 maps to the file "UserPreference42", and no
     * user (-1) maps to "UserPreference-1".
     */
    private static final String USER_PREFERENCE_PREFIX = "UserPreference";

    /**
     * Enum names become part of raw keys, for example "sort_" + FAVORITE + ALBUM gives
     * "sort_FAVORITEALBUM", so renaming a constant orphans the values already saved.
     */
    public enum FilterType {
        FAVORITE, PURCHASE, IMPORT, PLAYLISTS, DISCOGRAPHY
    }

    public enum EntityType {
        ARTIST, ALBUM, TRACK, PLAYLIST
    }

    /**
     * Returns the single instance, creating it on first use; the store is bound to the first
     * context passed, while mContext is overwritten with ctx on every call.
     */
    public static QobuzPreferences getInstance(Context ctx) {
        if (instance == null) {
            instance = new QobuzPreferences();
        }

        if (instance.mPreferences == null) {
            instance.mPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        }
        instance.mContext = ctx;
        return instance;
    }

    /**
     * Clears only the default store; the cached account and id lists in the fields, and the
     * per-user files, are left as they were.
     */
    public void deletePreferences() {
        mPreferences.edit().clear().commit();
    }

    /**
     * Writes first-run defaults only while no user id is stored (-1); once an id exists, later
     * calls change nothing.
     */
    public void initDefaultSettings() {
        if (getCurrentUserId() == -1) {
            SharedPreferences.Editor editor = mPreferences.edit();
            // Numeric settings go in as strings because their getters read them with getString and
            // parse them, as getMaxDownloadCount does with "1".
            editor.putString(mContext.getString(R.string.pref_key_cache_max_size_mb), "1000");
            editor.putString(mContext.getString(R.string.pref_key_cache_max_size_percent), "10");
            editor.putString(mContext.getString(R.string.pref_key_max_download_count), "1");
            editor.putBoolean(mContext.getString(R.string.pref_key_streaming), true);
            editor.putBoolean(mContext.getString(R.string.pref_key_display_cache_in_local), true);
            editor.commit();
            C4MLog.d("PREF", "Set default settings");
        }
    }

    /**
     * Looks up the account once for the current user id and caches it; if the id is -1 that value
     * is still passed to the lookup.
     */
    public Account getQobuzAccount() {
        if (mQobuzAccount == null) {
            long id = getCurrentUserId();
            mQobuzAccount = AccountAuthenticator.getQobuzAccount(mContext, id);
        }
        return mQobuzAccount;
    }

    public void setEmail(String email) {
        String key = mContext.getString(R.string.pref_key_acra_email);
        mPreferences.edit().putString(key, email).commit();
    }

    /**
     * A null id is ignored, so the previous stored value stays.
     */
    public void setCredentialId(Long id) {
        if (id != null) {
            String key = mContext.getString(R.string.pref_key_credential_id);
            mPreferences.edit().putLong(key, id).commit();
        }
    }

    /**
     * The default -1 is boxed, so the result is never null; -1 means no credential id is stored.
     */
    public Long getCredentialId() {
        String key = mContext.getString(R.string.pref_key_credential_id);
        return mPreferences.getLong(key, -1);
    }

    public void setCredentialDescription(String description) {
        String key = mContext.getString(R.string.pref_key_credential_decription);
        mPreferences.edit().putString(key, description).commit();
    }

    public void setCredentialLabel(String description) {
        String key = mContext.getString(R.string.pref_key_credential_label);
        mPreferences.edit().putString(key, description).commit();
    }

    /**
     * Falls back to the literal "none" when nothing is stored.
     */
    public String getCredentialLabel() {
        String key = mContext.getString(R.string.pref_key_credential_label);
        return mPreferences.getString(key, "none");
    }

    public void setCredentialShortLabel(String description) {
        String key = mContext.getString(R.string.pref_key_credential_short_label);
        mPreferences.edit().putString(key, description).commit();
    }

    public String getCredentialShortLabel() {
        String key = mContext.getString(R.string.pref_key_credential_short_label);
        return mPreferences.getString(key, "none");
    }

    /**
     * Falls back to an empty string, unlike the label getters, which fall back to "none".
     */
    public String getCredentialDescription() {
        String key = mContext.getString(R.string.pref_key_credential_decription);
        return mPreferences.getString(key, "");
    }

    public void setLosslessAllowed(boolean allowed) {
        String key = mContext.getString(R.string.pref_key_lossless_allowed);
        mPreferences.edit().putBoolean(key, allowed).commit();
    }

    public boolean isLosslessAllowed() {
        String key = mContext.getString(R.string.pref_key_lossless_allowed);
        return mPreferences.getBoolean(key, false);
    }

    /**
     * The fallback here is false, but initDefaultSettings stores true on first run, so false is
     * only seen when that step has not run.
     */
    public boolean isStreamingEnabled() {
        String key = mContext.getString(R.string.pref_key_streaming);
        return mPreferences.getBoolean(key, false);
    }

    public void setQobuzDeviceId(String id) {
        String key = mContext.getString(R.string.pref_key_qobuz_device_id);
        mPreferences.edit().putString(key, id).commit();
    }

    public String getQobuzDeviceId() {
        String key = mContext.getString(R.string.pref_key_qobuz_device_id);
        return mPreferences.getString(key, null);
    }

    public void setAuthToken(String authToken) {
        String key = mContext.getString(R.string.pref_key_auth_token);
        mPreferences.edit().putString(key, authToken).commit();
    }

    public String getAuthToken() {
        String key = mContext.getString(R.string.pref_key_auth_token);
        return mPreferences.getString(key, null);
    }

    public void setLogin(String login) {
        String key = mContext.getString(R.string.pref_key_login);
        mPreferences.edit().putString(key, login).commit();
    }

    public String getUserLogin() {
        String key = mContext.getString(R.string.pref_key_login);
        return mPreferences.getString(key, null);
    }

    /**
     * -1 is the marker for no logged-in user, and initDefaultSettings and requestCurrentUserId
     * test for it.
     */
    public long getCurrentUserId() {
        String key = mContext.getString(R.string.pref_key_user_id);
        return mPreferences.getLong(key, -1);
    }

    /**
     * If no id is stored, it runs the login request through executeBlocking and then reads the
     * store again; if the id is still unset, -1 is returned.
     */
    public long requestCurrentUserId() {
        long userId = getCurrentUserId();
        if (userId == -1) {
            C4MLog.d("PREF", "Lauch authenticated login request to get user id");
            new LoginRequest(mContext, null).executeBlocking(true);
            userId = getCurrentUserId();
        }
        return userId;
    }

    /**
     * Order matters: saving must come first, while the stored id is still the old user's, so the
     * current token goes into the old user's file. Switching from 42 to 7 copies the token into
     * UserPreference42, then makes 7 the current id with the token from UserPreference7.
     */
    public void setCurrentUserId(long userId) {
        saveUserPreferences(getCurrentUserId());
        loadUserPreferences(userId);
        mQobuzAccount = null;
    }

    /**
     * The quality is stored as a numeric string, default "5", and is parsed before mapping; a
     * non-numeric stored string throws NumberFormatException.
     */
    public FileFormat getStreamingFileFormat() {
        String key = mContext.getString(R.string.pref_key_streaming_quality);
        int formatKey = Integer.parseInt(mPreferences.getString(key, "5"));
        return FileFormat.fromValue(formatKey);
    }

    /**
     * Same parsing and default as the streaming format, but it reads the download-quality key.
     */
    public FileFormat getDownloadFileFormat() {
        String key = mContext.getString(R.string.pref_key_download_quality);
        int formatKey = Integer.parseInt(mPreferences.getString(key, "5"));
        return FileFormat.fromValue(formatKey);
    }

    /**
     * Returns a boxed Boolean that is never null, because the primitive result, default false, is
     * autoboxed.
     */
    public Boolean isOfflineMode() {
        String key = mContext.getString(R.string.pref_key_offline_mode);
        boolean formatKey = mPreferences.getBoolean(key, false);
        return formatKey;
    }

    public void setOfflineMode(boolean activated) {
        String key = mContext.getString(R.string.pref_key_offline_mode);
        mPreferences.edit().putBoolean(key, activated).commit();
    }

    /**
     * Called from setCurrentUserId after the outgoing user's token is saved; it reads the incoming
     * user's per-user file.
     */
    protected void loadUserPreferences(long userId) {
        String userIdKey = mContext.getString(R.string.pref_key_user_id);
        String authTokenKey = mContext.getString(R.string.pref_key_auth_token);

        SharedPreferences pref = mContext.getSharedPreferences(USER_PREFERENCE_PREFIX + userId, Context.MODE_PRIVATE);

        // make sure default settings are defined
        initDefaultSettings();

        // initDefaultSettings runs before the new id is written, so defaults are applied only when
        // the previous stored id was -1. A missing per-user token gives null, and putString with
        // null removes the key.
        mPreferences.edit().putLong(userIdKey, userId)
                .putString(authTokenKey, pref.getString(authTokenKey, null)).commit();
    }

    /**
     * Copies only the auth token from the default store into the given user's file; a null token
     * removes that key from the file.
     */
    protected void saveUserPreferences(long userId) {
        String authTokenKey = mContext.getString(R.string.pref_key_auth_token);
        SharedPreferences pref = mContext.getSharedPreferences(USER_PREFERENCE_PREFIX + userId, Context.MODE_PRIVATE);
        pref.edit().putString(authTokenKey, mPreferences.getString(authTokenKey, null)).commit();
    }

    /**
     * The stored flag is negated on read, so the default true gives false, and a stored false
     * gives true.
     */
    public boolean isImportInWifiOnly() {
        String key = mContext.getString(R.string.pref_key_import_connection_type);
        boolean connection = mPreferences.getBoolean(key, true);
        return !connection;
    }

    public void setImportInWifiOnly(boolean importin3g) {
        String key = mContext.getString(R.string.pref_key_import_connection_type);
        mPreferences.edit().putBoolean(key, importin3g).commit();
    }

    public boolean isGaplessEnabled() {
        String key = mContext.getString(R.string.pref_key_gapless);
        boolean gapless = mPreferences.getBoolean(key, false);
        return gapless;
    }

    /**
     * Any positive stored duration counts as enabled; the absent default 0 means crossfade is off.
     */
    public boolean isCrossfadeEnabled() {
        String key = mContext.getString(R.string.pref_key_crossfade);
        Integer crossfade = mPreferences.getInt(key, 0);
        return crossfade > 0;
    }

    /**
     * Returns the raw stored int, 0 when absent, with no range checks.
     */
    public int getCrossfadeDuration() {
        String key = mContext.getString(R.string.pref_key_crossfade);
        Integer crossfade = mPreferences.getInt(key, 0);
        return crossfade;
    }

    public void setCrossfadeDuration(int duration) {
        String key = mContext.getString(R.string.pref_key_crossfade);
        mPreferences.edit().putInt(key, duration).commit();
    }

    /**
     * The enum ordinal is stored, so reordering PlayingListContext changes what saved values mean;
     * an ordinal outside values() throws ArrayIndexOutOfBoundsException.
     */
    public PlayingListContext getPlayingListContext() {
        String key = mContext.getString(R.string.pref_key_playinglist_context);
        // Return the last use value, or a MIXTE value if there is no value
        int connection = mPreferences.getInt(key, PlayingListContext.MIXTE.ordinal());
        return PlayingListContext.values()[connection];
    }

    /**
     * Passing null removes the key, so the getter falls back to MIXTE.
     */
    public void setPlayingListContext(PlayingListContext context) {
        String key = mContext.getString(R.string.pref_key_playinglist_context);
        if (context == null) {
            mPreferences.edit().remove(key).commit();
        } else {
            mPreferences.edit().putInt(key, context.ordinal()).commit();
        }
    }

    public String getPlayingListContextId() {
        String key = mContext.getString(R.string.pref_key_playinglist_context_id);
        return mPreferences.getString(key, null);
    }

    /**
     * Null removes the key, so the getter returns its null fallback.
     */
    public void setPlayingListContextId(String id) {
        String key = mContext.getString(R.string.pref_key_playinglist_context_id);
        if (id == null) {
            mPreferences.edit().remove(key).commit();
        } else {
            mPreferences.edit().putString(key, id).commit();
        }
    }

    /**
     * Falls back to 1, not 0 or null, when no track id is stored.
     */
    public Long getCurrentPlayingListTrackId() {
        String key = mContext.getString(R.string.pref_key_playinglist_currentPlayingListTrackId);
        Long currentPlayingListTrackId = mPreferences.getLong(key, 1);
        return currentPlayingListTrackId;
    }

    /**
     * Null removes the key, which brings back the getter's fallback of 1.
     */
    public void setCurrentPlayingListTrackId(Long currentPlayingListTrackId) {
        String key = mContext.getString(R.string.pref_key_playinglist_currentPlayingListTrackId);
        if (currentPlayingListTrackId == null) {
            mPreferences.edit().remove(key).commit();
        } else {
            mPreferences.edit().putLong(key, currentPlayingListTrackId).commit();
        }
    }

    /**
     * Like the track id, the index falls back to 1 when nothing is stored.
     */
    public Long getCurrentPlayingIndex() {
        String key = mContext.getString(R.string.pref_key_playinglist_currentIndex);
        Long currentPLayingIndex = mPreferences.getLong(key, 1);
        return currentPLayingIndex;
    }

    /**
     * Null removes the stored index, so the next read gives 1.
     */
    public void setCurrentPlayingIndex(Long currentIndex) {
        String key = mContext.getString(R.string.pref_key_playinglist_currentIndex);
        if (currentIndex == null) {
            mPreferences.edit().remove(key).commit();
        } else {
            mPreferences.edit().putLong(key, currentIndex).commit();
        }
    }

    /**
     * Falls back to 0 when absent; the result is boxed and never null.
     */
    public Integer getCurrentTrackProgress() {
        String key = mContext.getString(R.string.pref_key_track_current_progress);
        Integer progress = mPreferences.getInt(key, 0);
        return progress;
    }

    /**
     * Null removes the key, so the next read returns 0.
     */
    public void setCurrentTrackProgress(Integer progress) {
        String key = mContext.getString(R.string.pref_key_track_current_progress);
        if (progress == null) {
            mPreferences.edit().remove(key).commit();
        } else {
            mPreferences.edit().putInt(key, progress).commit();
        }
    }

    /**
     * Falls back to false when the setting was never stored.
     */
    public boolean limitDownloadIn3g() {
        String key = mContext.getString(R.string.pref_key_max_download_count_3g);
        boolean limitDownload3g = mPreferences.getBoolean(key, false);
        return limitDownload3g;
    }

    /**
     * Stored as a string and parsed on each call; the fallback "1" matches the value
     * initDefaultSettings writes.
     */
    public int getMaxDownloadCount() {
        String key = mContext.getString(R.string.pref_key_max_download_count);
        String maxDownloadCount = mPreferences.getString(key, "1");
        return Integer.parseInt(maxDownloadCount);
    }

    public boolean getShuffleMode() {
        String key = mContext.getString(R.string.pref_key_playinglist_shuffle_mode);
        boolean shuffleMode = mPreferences.getBoolean(key, false);
        return shuffleMode;
    }

    public void setShuffleMode(boolean shuffleMode) {
        String key = mContext.getString(R.string.pref_key_playinglist_shuffle_mode);
        mPreferences.edit().putBoolean(key, shuffleMode).commit();
    }

    /**
     * Stored as the enum's int value, not its ordinal; 0 is passed to fromValue when nothing is
     * stored.
     */
    public RepeatToggleButton.Repeat getRepeatMode() {
        String key = mContext.getString(R.string.pref_key_playinglist_repeat_mode);
        return RepeatToggleButton.Repeat.fromValue(mPreferences.getInt(key, 0));
    }

    /**
     * Reads repeatMode.value, so a null argument throws NullPointerException.
     */
    public void setRepeatMode(RepeatToggleButton.Repeat repeatMode) {
        String key = mContext.getString(R.string.pref_key_playinglist_repeat_mode);
        mPreferences.edit().putInt(key, repeatMode.value).commit();
    }

    /**
     * Falls back to true, the same value initDefaultSettings writes.
     */
    public Boolean getDisplayCacheInLocalMusic() {
        String key = mContext.getString(R.string.pref_key_display_cache_in_local);
        boolean getCache = mPreferences.getBoolean(key, true);
        return getCache;
    }

    public void setCredentialColor(String logo) {
        String key = mContext.getString(R.string.pref_key_credential_color);
        mPreferences.edit().putString(key, logo).commit();
    }

    /**
     * Falls back to the black colour string "#000000".
     */
    public String getCredentialColor() {
        String key = mContext.getString(R.string.pref_key_credential_color);
        return mPreferences.getString(key, "#000000");
    }

    public void setFacebookAccessToken(String accessToken) {
        String key = mContext.getString(R.string.pref_key_facebook_access_token);
        mPreferences.edit().putString(key, accessToken).commit();
    }

    public String getFacebookAccessToken() {
        String key = mContext.getString(R.string.pref_key_facebook_access_token);
        return mPreferences.getString(key, null);
    }

    /**
     * The Long is unboxed for putLong, so passing null throws NullPointerException.
     */
    public void setFacebookUserID(Long userId) {
        String key = mContext.getString(R.string.pref_key_facebook_user_id);
        mPreferences.edit().putLong(key, userId).commit();
    }

    /**
     * Falls back to 0, which is boxed, so the result is never null.
     */
    public Long getFacebookUserID() {
        String key = mContext.getString(R.string.pref_key_facebook_user_id);
        return mPreferences.getLong(key, 0);
    }

    public void setFacebookAccessTokenExpires(String accessTokenExpires) {
        String key = mContext.getString(R.string.pref_key_facebook_access_token_expires);
        mPreferences.edit().putString(key, accessTokenExpires).commit();
    }

    public String getFacebookAccessTokenExpires() {
        String key = mContext.getString(R.string.pref_key_facebook_access_token_expires);
        return mPreferences.getString(key, null);
    }

    /**
     * Reads from a raw key built from the two enum names instead of a resource key; defaultValue
     * is returned when that pair has never been set.
     */
    public int getSort(FilterType filterType, EntityType entity, int defaultValue) {
        return mPreferences.getInt("sort_" + filterType + entity, defaultValue);
    }

    /**
     * Negative values are ignored, so the previous sort for that pair stays stored.
     */
    public void setSort(FilterType filterType, EntityType entity, int sort) {
        if (sort >= 0) {
            mPreferences.edit().putInt("sort_" + filterType + entity, sort).commit();
        }
    }

    /**
     * The key depends only on the filter, for example "displayAlbum_PLAYLISTS", so all entity
     * types share one display value.
     */
    public int getAlbumDisplay(FilterType filterType, int defaultValue) {
        return mPreferences.getInt("displayAlbum_" + filterType, defaultValue);
    }

    /**
     * Negative display values are ignored and the stored value is left unchanged.
     */
    public void setAlbumDisplay(FilterType filterType, int display) {
        if (display >= 0) {
            mPreferences.edit().putInt("displayAlbum_" + filterType, display).commit();
        }
    }

    public boolean isAnalyticsEnabled() {
        String key = mContext.getString(R.string.pref_key_analytics);
        // Analytics counts as enabled until something stores false.
        return mPreferences.getBoolean(key, true);
    }

    public void setAnalyticsEnabled(boolean enabled) {
        String key = mContext.getString(R.string.pref_key_analytics);
        mPreferences.edit().putBoolean(key, enabled).commit();
    }

    public int getAnalyticsUserAge() {
        String key = mContext.getString(R.string.pref_key_analytics_age);
        return mPreferences.getInt(key, 0);
    }

    public void setAnalyticsUserAge(int age) {
        String key = mContext.getString(R.string.pref_key_analytics_age);
        mPreferences.edit().putInt(key, age).commit();
    }

    /**
     * Falls back to 0 when no day has been stored.
     */
    public Long getAnalyticsLastDay() {
        String key = mContext.getString(R.string.pref_key_analytics_last_day);
        return mPreferences.getLong(key, 0);
    }

    /**
     * Unboxes the Long for putLong, so null throws NullPointerException.
     */
    public void setAnalyticsLastDay(Long date) {
        String key = mContext.getString(R.string.pref_key_analytics_last_day);
        mPreferences.edit().putLong(key, date).commit();
    }

    /**
     * Falls back to the string form of Analytics.UserType.REGULAR when no type is stored.
     */
    public String getAnalyticsUserType() {
        String key = mContext.getString(R.string.pref_key_analytics_user_type);
        return mPreferences.getString(key, Analytics.UserType.REGULAR.toString());
    }

    public void setAnalyticsUserType(String usezType) {
        String key = mContext.getString(R.string.pref_key_analytics_user_type);
        mPreferences.edit().putString(key, usezType).commit();
    }

    public void setExpirationDate(long date) {
        String key = mContext.getString(R.string.pref_key_expiration_date);
        mPreferences.edit().putLong(key, date).commit();
    }

    public long getExpirationDate() {
        String key = mContext.getString(R.string.pref_key_expiration_date);
        return mPreferences.getLong(key, 0);
    }

    /**
     * Rebuilds the cache and stores the ids comma-joined, so {3, 17} becomes "3,17" and an empty
     * array becomes "". Null removes the key and clears the cache, so the next read gives an empty
     * list.
     */
    public void setIncludedLabelIds(long[] includedLabelIds) {
        String key = mContext.getString(R.string.pref_key_included_label_ids);
        if (includedLabelIds != null) {
            mIncludedLabelIds = new ArrayList<Long>(includedLabelIds.length);
            for (long l : includedLabelIds) {
                mIncludedLabelIds.add(l);
            }
            mPreferences.edit().putString(key, TextUtils.join(",", mIncludedLabelIds.toArray())).commit();
        } else {
            mPreferences.edit().remove(key).commit();
            mIncludedLabelIds = null;
        }
    }

    /**
     * Parses the stored string once and then returns the cached list itself, so changes a caller
     * makes to it are visible here but are not saved. It is never null: an absent key or an empty
     * string gives an empty list, because TextUtils.split returns an empty array for "".
     */
    public ArrayList<Long> getIncludedLabelIds() {
        if (mIncludedLabelIds == null) {
            String key = mContext.getString(R.string.pref_key_included_label_ids);
            String str = mPreferences.getString(key, null);
            mIncludedLabelIds = new ArrayList<Long>();
            if (str != null) {
                String[] strings = TextUtils.split(str, ",");
                for (String string : strings) {
                    mIncludedLabelIds.add(Long.parseLong(string));
                }
            }
        }
        return mIncludedLabelIds;
    }

    /**
     * Same write and cache rules as the label ids, applied to the supplier-id key.
     */
    public void setIncludedSupplierIds(long[] includedSupplierIds) {
        String key = mContext.getString(R.string.pref_key_included_supplier_ids);
        if (includedSupplierIds != null) {
            mIncludedSupplierIds = new ArrayList<Long>(includedSupplierIds.length);
            for (long l : includedSupplierIds) {
                mIncludedSupplierIds.add(l);
            }
            mPreferences.edit().putString(key, TextUtils.join(",", mIncludedSupplierIds.toArray())).commit();
        } else {
            mPreferences.edit().remove(key).commit();
            mIncludedSupplierIds = null;
        }
    }

    /**
     * Same lazy parsing as getIncludedLabelIds, so it never returns null and returns the shared
     * cached list.
     */
    public ArrayList<Long> getIncludedSupplierIds() {
        if (mIncludedSupplierIds == null) {
            String key = mContext.getString(R.string.pref_key_included_supplier_ids);
            String str = mPreferences.getString(key, null);
            mIncludedSupplierIds = new ArrayList<Long>();
            if (str != null) {
                String[] strings = TextUtils.split(str, ",");
                for (String string : strings) {
                    mIncludedSupplierIds.add(Long.parseLong(string));
                }
            }
        }
        return mIncludedSupplierIds;
    }

    /**
     * Same write and cache rules as the label ids; null removes the key and clears the cache.
     */
    public void setExcludedGenreIds(long[] excludedGenreIds) {
        String key = mContext.getString(R.string.pref_key_excluded_genre_ids);
        if (excludedGenreIds != null) {
            mExcludedGenreIds = new ArrayList<Long>(excludedGenreIds.length);
            for (long l : excludedGenreIds) {
                mExcludedGenreIds.add(l);
            }
            mPreferences.edit().putString(key, TextUtils.join(",", mExcludedGenreIds.toArray())).commit();
        } else {
            mPreferences.edit().remove(key).commit();
            mExcludedGenreIds = null;
        }
    }

    /**
     * Unlike the other two id getters, it builds the list only when a string is stored, so an
     * absent key returns null, and the store is read again on each call until a value exists.
     */
    public ArrayList<Long> getExcludedGenreIds() {
        if (mExcludedGenreIds == null) {
            String key = mContext.getString(R.string.pref_key_excluded_genre_ids);
            String str = mPreferences.getString(key, null);
            if (str != null) {
                mExcludedGenreIds = new ArrayList<Long>();
                String[] strings = TextUtils.split(str, ",");
                for (String string : strings) {
                    mExcludedGenreIds.add(Long.parseLong(string));
                }
            }
        }
        return mExcludedGenreIds;
    }

    public void setCredentialMobileStreamingAvailable(boolean isMobileStreamingAvailable) {
        String key = mContext.getString(R.string.pref_key_credential_mobile_streamming_available);
        mPreferences.edit().putBoolean(key, isMobileStreamingAvailable).commit();
    }

    /**
     * Falls back to false when the credential flag was never stored.
     */
    public boolean getCredentialMobileStreamingAvailable() {
        String key = mContext.getString(R.string.pref_key_credential_mobile_streamming_available);
        return mPreferences.getBoolean(key, false);
    }

    /**
     * Falls back to 0 when no timestamp has been stored.
     */
    public long getAdsTimeStamp() {
        String key = mContext.getString(R.string.pref_key_ads_time_stamp);
        return mPreferences.getLong(key, 0);
    }

    public void setAdsTimeStamp(long date) {
        String key = mContext.getString(R.string.pref_key_ads_time_stamp);
        mPreferences.edit().putLong(key, date).commit();
    }

    /**
     * Returns null when no location is chosen; jni_getStorageDirectory then falls back to external
     * storage.
     */
    public String getDownloadLocation() {
        String key = mContext.getString(R.string.pref_key_download_location);
        return mPreferences.getString(key, null);
    }

    /**
     * The path is logged before it is stored; null removes the key.
     */
    public void setDownloadLocation(String path) {
        C4MLog.d("PREFERENCESDL", "setDownloadLocation : " + path);
        String key = mContext.getString(R.string.pref_key_download_location);
        mPreferences.edit().putString(key, path).commit();
    }

    /**
     * Paired with the setter overload of the same name; the key comes from
     * R.string.clear_cache_on_update and falls back to true.
     */
    public boolean clearCacheOnUpdate() {
        String key = mContext.getString(R.string.clear_cache_on_update);
        return mPreferences.getBoolean(key, true);
    }

    public void clearCacheOnUpdate(boolean clear) {
        String key = mContext.getString(R.string.clear_cache_on_update);
        mPreferences.edit().putBoolean(key, clear).commit();
    }

    /**
     * Falls back to null when no language code is stored.
     */
    public String getLanguageCode() {
        String key = mContext.getString(R.string.pref_key_language_code);
        return mPreferences.getString(key, null);
    }

    public void setLanguageCode(String path) {
        String key = mContext.getString(R.string.pref_key_language_code);
        mPreferences.edit().putString(key, path).commit();
    }

    /**
     * Falls back to null when no country code is stored.
     */
    public String getCountryCode() {
        String key = mContext.getString(R.string.pref_key_country_code);
        return mPreferences.getString(key, null);
    }

    public void setCountryCode(String path) {
        String key = mContext.getString(R.string.pref_key_country_code);
        mPreferences.edit().putString(key, path).commit();
    }

    /***
     * jni interface to set a preference
     */
    public static void jni_setPreference(String name, String value) {
        // The name is used as a raw key in the same store as the resource-keyed settings, and the
        // value is always stored as a String. It needs getInstance to have run first, and a null
        // name throws on contains. Only names containing "Path" are logged.
        if (name.contains("Path")) {
            C4MLog.d("PREFERENCESDL", "Lib set preference : " + name + " : " + value);
        }
        instance.mPreferences.edit().putString(name, value).commit();
    }

    /**
     * Returns the stored string or defaultValue, logging the request and the result only for names
     * containing "Path"; like the setter, it depends on instance already existing.
     */
    public static String jni_getPreference(String name, String defaultValue) {
        if (name.contains("Path")) {
            C4MLog.d("PREFERENCESDL", "Lib get preference : " + name + " default: " + defaultValue);
        }
        String path = instance.mPreferences.getString(name, defaultValue);
        if (name.contains("Path")) {
            C4MLog.d("PREFERENCESDL", "Lib get preference : " + name + " return value: " + path);
        }
        return path;
    }

    /**
     * A saved location wins unless it is null or empty. Otherwise it uses the app's external files
     * directory, and when that is null, as getExternalFilesDir returns when shared storage is
     * unavailable, it uses a "Qobuz" folder under the top-level external storage directory.
     */
    public static String jni_getStorageDirectory() {
        String savedLocation = instance.getDownloadLocation();
        if (!TextUtils.isEmpty(savedLocation)) {
            C4MLog.d("PREFERENCESDL", "return selected files dir : " + savedLocation);
            return savedLocation;
        } else {
            File externalFilesDir = instance.mContext.getExternalFilesDir(null);
            if (externalFilesDir == null) {
                externalFilesDir = new File(Environment.getExternalStorageDirectory(), "Qobuz/");
            }
            // java.io.File normalizes away the trailing slash from "Qobuz/", so the returned path
            // ends in "Qobuz".
            String path = externalFilesDir.getAbsolutePath();
            C4MLog.d("PREFERENCESDL", "return default files dir : " + path);
            return path;
        }
    }

}
