/*
 * Static helpers shared by activities: formatting (id lists, durations, custom-font spans), action
 * bar styling and progress, toasts, dialogs for creating playlists and sharing, and display of
 * notifications attached to server requests. Most methods take the calling Context or Activity and
 * act on it directly, with no state of their own. The one shared state is the static toast, which
 * every showToast call cancels and replaces. Playlist creation chains methods: addPlaylist may
 * open addPlaylistDialogError, which calls addPlaylist again, and the request's notifications are
 * routed to displayRequestNotification.
 */
package com.zalnorex.qobuz.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.zalnorex.qobuz.analytics.Analytics;
import com.zalnorex.qobuz.analytics.IAnalytics;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.web.QobuzRequest;
import com.zalnorex.qobuz.web.requests.CreatePlaylistRequest;
import com.zalnorex.qobuz.web.responses.CreatePlaylistResponse;
import com.zalnorex.qobuz2.R;
import com.zalnorex.widget.text.TypefaceSpan;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Locale;

public class QobuzUtils {

    /**
     * The last toast shown by either showToast overload, kept so the next call can cancel it; it
     * is static, so all callers share it.
     */
    static Toast toast;

    /**
     * Font file names handed to TypefaceSpan by makeCustomFontString; setActivityTitle uses
     * DEMI_BOLD for titles.
     */
    public static final String DEMI_BOLD = "Novecentowide-DemiBold.ttf";
    public static final String MEDIUM = "Novecentowide-Medium.ttf";

    public static enum ImportState {
        IMPORTED,
        IMPORT_SCHEDULED,
        DOWNLOADING,
        NOT_IMPORTED,
        CACHED

    }

    /**
     * Joins the ids with ";" and no trailing separator, so {3, 7, 9} gives "3;7;9" and a single id
     * gives just that id. A null array gives "", as does an empty one because the loop never runs;
     * a null element is appended as the text "null".
     */
    public static String getCSVFromDbIds(Long[] _dbIds) {
        if (_dbIds != null) {
            StringBuffer result = new StringBuffer();
            for (int i = 0; i < _dbIds.length; i++) {
                Long song_db_id = _dbIds[i];
                result.append(song_db_id);
                // The separator is written only between elements, which is why the last index is
                // excluded.
                if (i < _dbIds.length - 1) {
                    result.append(";");
                }
            }
            return result.toString();
        }
        return "";
    }

    /**
     * Reads the offline-mode choice from preferences so callers only need to pass the network
     * state.
     */
    public static void updateTitleBarColorFromConnectionState(Activity _containerActivity, boolean _connected) {
        boolean offLine_selected = QobuzPreferences.getInstance(_containerActivity).isOfflineMode();
        updateTitleBarColorFromConnectionState(_containerActivity, _connected, offLine_selected);
    }

    public static void updateTitleBarColorFromConnectionState(Activity _containerActivity, boolean _connected, boolean _offLineModeSelected) {
        // The gray background is chosen when there is no connection or the user picked offline
        // mode; only connected and not offline gives the normal one.
        boolean moka = !_connected || _offLineModeSelected;
        Drawable drawable = _containerActivity.getResources().getDrawable(moka ? R.drawable.ab_bg_gray : R.drawable.ab_bg_normal);
        ActionBar supportActionBar = null;

        // Only the two Sherlock activity types expose an action bar here; for any other Activity
        // supportActionBar stays null and nothing changes.
        if (_containerActivity instanceof SherlockFragmentActivity) {
            supportActionBar = ((SherlockFragmentActivity) _containerActivity).getSupportActionBar();
        } else if (_containerActivity instanceof SherlockPreferenceActivity) {
            supportActionBar = ((SherlockPreferenceActivity) _containerActivity).getSupportActionBar();
        }
        if (supportActionBar != null) {
            supportActionBar.setBackgroundDrawable(drawable);
            // Setting the title again makes the action bar refresh it
            CharSequence current_bar_title = supportActionBar.getTitle();
            if (!TextUtils.isEmpty(current_bar_title)) {
                supportActionBar.setTitle(current_bar_title);
            }
        }
    }

    /**
     * The duration is in seconds. For 3725: min = 62 and sec = 5, then since 62 >= 60, hours = 1
     * and min = 2, giving duration_hours with (1, 2, 5). For 59: min = 0 and sec = 59, formatted
     * with the duration string.
     */
    public static String getTimeFromDuration(Context context, int duration) {
        int min = duration / 60;
        int sec = duration % 60;
        int hours = 0;
        if (min >= 60) {
            hours = min / 60;
            min = min % 60;
        }

        return hours > 0
                ? context.getString(R.string.duration_hours, hours, min, sec)
                : context.getString(R.string.duration, min, sec);
    }

    /**
     * Same split as getTimeFromDuration, but the seconds are computed and then dropped: 3725 gives
     * (1, 2) with the hours format and 150 gives (2) with the minutes-only format, so no rounding
     * takes place.
     */
    public static String getTimeFromDurationWithoutSecond(Context context, int duration) {
        int min = duration / 60;
        int sec = duration % 60;
        int hours = 0;
        if (min >= 60) {
            hours = min / 60;
            min = min % 60;
        }

        return hours > 0
                ? context.getString(R.string.duration_hours_without_second, hours, min)
                : context.getString(R.string.duration_without_second, min);
    }

    /**
     * Shows a dialog asking for a playlist name and, on OK, creates a playlist holding trackIds on
     * the server. Cancel closes the dialog with no request.
     */
    public static void addPlaylist(final Context activityContext, final ArrayList<Long> trackIds) {
        final EditText input = new EditText(activityContext);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                final String value = input.getText().toString();

                // An empty name opens the error dialog, which calls addPlaylist again, so the user
                // is asked until a name is given or the dialog is cancelled. A name of only spaces
                // is not empty and is sent as is.
                if (value.length() == 0) {
                    addPlaylistDialogError(activityContext, trackIds);
                } else {
                    CreatePlaylistRequest request = new CreatePlaylistRequest(activityContext,
                            new QobuzRequest.QobuzRequestListener<CreatePlaylistResponse>() {

                                @Override
                                public void onRequestCompleted(QobuzRequest<CreatePlaylistResponse> request, boolean lastPage) {
                                    // The analytics event and the success toast happen only once
                                    // the last page has been reported, so a response in several
                                    // pages gives one toast.
                                    if (lastPage) {
                                        Analytics analytics = Analytics.getInstance(activityContext);
                                        if (analytics.isEnabled()) {
                                            analytics.sendEvent(IAnalytics.Category.PLAYLISTS,
                                                    IAnalytics.Action.CREATE, null, null);
                                        }
                                        String message = activityContext.getResources().getString(R.string.track_playlist_created_with_track, value);

                                        showToast(message, activityContext, Toast.LENGTH_SHORT);
                                    }

                                }

                                @Override
                                public void onRequestFailed(QobuzRequest<CreatePlaylistResponse> request) {
                                    // Any failure gets the same generic message resource, whatever
                                    // the cause.
                                    showToast(R.string.error_default_offline_mode_error, activityContext, Toast.LENGTH_SHORT);
                                }

                                @Override
                                public boolean onRequestNotification(QobuzRequest<CreatePlaylistResponse> request, QobuzRequest.RequestNotification notification) {
                                    // The cast means activityContext must really be an Activity
                                    // whenever the server attaches a notification to this request.
                                    displayRequestNotification((Activity) activityContext, notification);
                                    return true;
                                }
                            },
                            value, null, null, null, null, trackIds);
                    request.execute();
                }
            }
        };

        AlertDialog dialog = new AlertDialog.Builder(activityContext)
                .setTitle(R.string.playlist_add)
                .setMessage(R.string.playlist_name)
                .setView(input)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // Asks for the soft keyboard to be shown at once so the user can type the name straight
        // away.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Before showing, the shared toast is cancelled, so quick repeated calls replace each other
     * instead of queueing.
     */
    public static void showToast(String s, Context ctx, int duration) {
        // Only one toast is shown at a time
        if (toast != null) toast.cancel();
        String message = s;
        // Raw network error messages are replaced by a readable one
        if (s.contains("connexion to http")) {
            message = ctx.getString(R.string.error_player_network);
        }
        toast = Toast.makeText(ctx, message, duration);
        // Placed at the bottom center, raised by the mini_player_height dimension.
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, ctx.getResources().getDimensionPixelSize(R.dimen.mini_player_height));
        toast.show();
    }

    /**
     * Same as the String overload but takes a string resource id, and does no message replacement.
     */
    public static void showToast(int s, Context ctx, int duration) {
        // Only one toast is shown at a time
        if (toast != null) toast.cancel();
        toast = Toast.makeText(ctx, s, duration);
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, ctx.getResources().getDimensionPixelSize(R.dimen.mini_player_height));
        toast.show();
    }

    /**
     * Tells the user the name was not accepted; OK restarts addPlaylist with the same track ids,
     * so the selection is not lost.
     */
    protected static void addPlaylistDialogError(final Context activityContext, final ArrayList<Long> trackIds) {
        new AlertDialog.Builder(activityContext)
                .setTitle(R.string.playlist_add)
                .setMessage(R.string.playlist_name_error)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        addPlaylist(activityContext, trackIds); // ask again
                    }
                })
                .show();
    }

    /**
     * Applies the font span to the whole text, from 0 to its length.
     */
    public static SpannableString makeCustomFontString(Context context, String string, String font) {
        SpannableString s = new SpannableString(string);
        s.setSpan(new TypefaceSpan(context, font), 0, s.length(), 0x21);
        return s;
    }

    /** Compute a list of genre ids filtered to be displayed on the device.
     *
     * @param filterType flags matched against QobuzContent.Genre.Columns.FILTERED
     */
    public static ArrayList<Long> getFilteredGenreIdList(Context ctx, int filterType) {
        // Bitwise test on the FILTERED column: with filterType 2, rows whose FILTERED is 2, 3 or 6
        // match and rows with 1 or 4 do not. A filterType of 0 matches no row.
        String selection = "(" + QobuzContent.Genre.Columns.FILTERED.getName() + "&" + filterType + ")"
                + "!=0";
        // Sorted by POSITION, so the ids come back in display order.
        Cursor c = ctx.getContentResolver().query(QobuzContent.Genre.CONTENT_URI,
                QobuzContent.Genre.PROJECTION,
                selection,
                null,
                QobuzContent.Genre.Columns.POSITION.getName());
        // The column index is looked up once, outside the loop.
        int idColId = c.getColumnIndex(QobuzContent.Genre.Columns.ID.getName());
        ArrayList<Long> ids = new ArrayList<Long>(c.getCount());
        while (c.moveToNext()) {
            long id = c.getLong(idColId);
            ids.add(id);
        }
        // The cursor is closed after reading every row, before the list is returned.
        c.close();
        return ids;
    }

    /** Compute a comma separated String of filtered genre ids to be used in sql queries.
     *
     * @param filterType flags matched against QobuzContent.Genre.Columns.FILTERED
     */
    public static String getFilteredGenreIds(Context ctx, int filterType) {
        // Joins the ids from getFilteredGenreIdList with commas, e.g. [4, 12] gives "4,12"; with
        // no match the result is "".
        ArrayList<Long> ids = getFilteredGenreIdList(ctx, filterType);
        return TextUtils.join(",", ids.toArray(new Long[ids.size()]));
    }

    /**
     * Shows or hides a loading indicator on the Activity; a null Activity changes nothing.
     */
    public static void setActivityProgress(Activity context, boolean loading) {
        if (context != null) {
            View progressBar = context.findViewById(R.id.progressBar_action_bar);
            // If the layout has its own progressBar_action_bar view, that view shows loading and
            // the window's indeterminate progress is always turned off so the two are never shown
            // together.
            if (progressBar != null) {
                C4MLog.d("progresbar", loading);
                progressBar.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
                context.setProgressBarIndeterminateVisibility(false);
            } else {
                C4MLog.d("progresbarpasla", loading);
                if (loading) {
                    context.setProgressBarIndeterminate(true);
                }
                context.setProgressBarIndeterminateVisibility(loading);
            }
        }
        C4MLog.d("context", loading);
    }

    /**
     * A non-null title is upper-cased with the default locale and drawn in DEMI_BOLD; a null title
     * is passed to the action bar unchanged.
     */
    public static void setActivityTitle(SherlockFragmentActivity context, String title, String subtitle) {
        if (title == null) {
            context.getSupportActionBar().setTitle(title);
        } else {
            SpannableString title_span = makeCustomFontString(context.getApplicationContext(),
                    title.toUpperCase(Locale.getDefault()), DEMI_BOLD);
            context.getSupportActionBar().setTitle(title_span);
        }
        // The subtitle is set exactly as given on both branches, without the custom font or
        // upper-casing.
        if (subtitle == null) {
            context.getSupportActionBar().setSubtitle(subtitle);
        } else {
            context.getSupportActionBar().setSubtitle(subtitle);
        }
    }

    /**
     * Offers two share choices in a list dialog; the order they are added in decides what index
     * the click handler gets.
     */
    public static void shareItem(final Activity context, final String subject, final String text, final String title, final String url, final String imageUrl) {
        final ArrayList<String> share = new ArrayList<String>();
        share.add(context.getString(R.string.share_facebook));
        share.add(context.getString(R.string.share_other));

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, android.R.id.text1, share);

        new AlertDialog.Builder(context).setAdapter(adapter, new AlertDialog.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Index 0 is the Facebook entry. It uses title, text, url and imageUrl but not
                // subject; any other index uses the plain-text chooser, which uses subject and
                // text only.
                if (which == 0) {
                    final FacebookConnector facebookConnector = new FacebookConnector(context.getApplicationContext(), context);
                    facebookConnector.setCallbackFacebookConnect(new FacebookConnector.CallbackFacebookConnect() {

                        @Override
                        public void sessionIsOpen(Session session, SessionState state) {
                            Bundle bundle = new Bundle();
                            bundle.putString(FacebookConnector.EXTRA_MESSAGE, text);
                            facebookConnector.publishStory(context, title, text, url, imageUrl);
                        }

                        @Override
                        public void sessionIsClosed() {
                        }

                        @Override
                        public void requestMeCompleted(GraphUser user, Response r) {
                        }

                        @Override
                        public void openSessionFailed(Exception exception) {
                        }
                    });
                    // The session is opened asking for the publish_actions permission, which
                    // publishing the story needs.
                    ArrayList<String> permissions = new ArrayList<String>();
                    permissions.add("publish_actions");
                    facebookConnector.openSessionFacebook(permissions);
                } else {
                    // The generic share goes through a chooser with a title, so the user picks the
                    // target app each time.
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share_popup_title)));
                }
            }
        }).show();
    }

    /**
     * The work is posted to the UI thread because it shows toasts and dialogs, so callers such as
     * request listeners can call it from any thread.
     */
    public static void displayRequestNotification(final Activity context, final QobuzRequest.RequestNotification notification) {
        context.runOnUiThread(new Runnable() {

            public void run() {
                AlertDialog.Builder dialogBuilder;
                // The type string picks the display: "notification" gives a long toast, "error" a
                // dialog, "prompt" a dialog with OK, "update" a dialog that can open the store
                // page. Any other type shows nothing.
                if ("notification".equals(notification.type)) {
                    showToast(notification.content, context, Toast.LENGTH_LONG);
                } else if ("error".equals(notification.type)) {
                    dialogBuilder = new AlertDialog.Builder(context);
                    dialogBuilder.setMessage(notification.content);
                    // Cancelling the error dialog, for example with back, finishes the whole
                    // Activity, not just the dialog.
                    dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            context.finish();
                        }
                    });
                    dialogBuilder.show();
                } else if ("prompt".equals(notification.type)) {
                    dialogBuilder = new AlertDialog.Builder(context);
                    dialogBuilder.setMessage(notification.content);
                    dialogBuilder.setPositiveButton(android.R.string.ok, null);
                    dialogBuilder.show();
                } else if ("update".equals(notification.type)) {
                    dialogBuilder = new AlertDialog.Builder(context);
                    dialogBuilder.setMessage(notification.content);
                    dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent goStore = new Intent(Intent.ACTION_VIEW);
                            goStore.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.zalnorex.qobuz"));
                            // The NEW_TASK flag opens the store page in its own task, apart from
                            // the app's task.
                            goStore.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(goStore);
                        }
                    });
                    dialogBuilder.setNegativeButton(android.R.string.cancel, null);
                    dialogBuilder.show();
                }
            }
        });
    }
}
