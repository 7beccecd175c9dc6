/*
 * Shows the user's purchased tracks as one page of the track-list screens, narrowing the shared
 * track query to rows with the purchase flag and, when set, a title filter. The base list fragment
 * builds the loader and calls back here for the loader id, empty view, date sort, genre filter
 * type and saved sort choice, which QobuzPreferences keeps per purchase/track pair. When analytics
 * is enabled, menu actions and row clicks first send a Purchases event. They then always pass on
 * to the base class, so the action itself never depends on tracking.
 */
package com.zalnorex.qobuz.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zalnorex.qobuz.analytics.Analytics;
import com.zalnorex.qobuz.analytics.IAnalytics;
import com.zalnorex.qobuz.data.entities.Track;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.utils.FileFormat;
import com.zalnorex.qobuz.utils.PlayingListContext;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz2.R;

public class PurchasedTrackListFragment extends AbstractTrackListFragment {
    // ////////////////
    // LIFECYCLE

    @Override
    void initDefaultEmptyView() {
        // Empty state shown when no purchased track matches, with the purchase icon, title, hint
        // subtitle and description.
        configureEmptyView(R.drawable.icon_empty_purchase,
                        R.string.empty_title_purchase, R.string.empty_subtitle_astuce,
                        R.string.empty_description_purchase);
    }

    // //////////////
    // ROUTINES

    @Override
    protected PlayingListContext getPlayingListContext() {
        return PlayingListContext.PURCHASE;
    }

    @Override
    protected int getLoaderId() {
        return R.id.loader_purchased_tracks;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The super call runs first so the shared search field exists before its hint is replaced
        // with the purchase-specific one.
        super.onViewCreated(view, savedInstanceState);
        ((EditText) view.findViewById(R.id.editText_search)).setHint(R.string.purchase_filter_hint);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Starts from the loader the base class builds and only narrows its selection; the cast
        // assumes the base returns a CursorLoader.
        CursorLoader cl = (CursorLoader) super.onCreateLoader(id, args);

        // only tracks carrying the purchase flag (bit 4)
        String selection = "(" + QobuzContent.Track.Columns.FLAGS.getName() + "&4)!=0";

        if (!TextUtils.isEmpty(mFilterString)) {
            // The filter text is wrapped in % so LIKE matches it anywhere in the title, e.g.
            // "love" becomes "%love%". It is bound through a ? argument rather than pasted into
            // the SQL, so quotes in the text do not break the query.
            String queryString = "%" + mFilterString + "%";
            selection += " AND " + QobuzContent.Track.Columns.TITLE.getName() + " LIKE ?";
            // This sets the selection arguments to exactly this one value, matching the single ?
            // added above.
            cl.setSelectionArgs(new String[] { queryString });
        }

        String superSelection = cl.getSelection();
        if (!TextUtils.isEmpty(superSelection)) {
            // The base selection is kept and ANDed with this clause in parentheses; a base of
            // "x=1" with a filter gives "x=1 AND ((flags&4)!=0 AND title LIKE ?)" with the real
            // column names.
            cl.setSelection(superSelection + " AND (" + selection + ")");
        } else {
            cl.setSelection(selection);
        }

        return cl;
    }

    @Override
    AbstractTrackListFragment.Sort getDateOrder() {
        // Date sorting on this list orders tracks by when they were purchased.
        return AbstractTrackListFragment.Sort.PURCHASED_AT;
    }

    @Override
    protected int getGenreFilterType() {
        // Same genre filter type value as the parent PurchasesFragment returns.
        return 4;
    }

    @Override
    protected void checkSortRadio(RadioGroup sortRadio, int defaultValue) {
        // Skipped while detached, since preferences need the application context. The stored
        // value, with defaultValue as the fallback, is used as a child index of the radio group,
        // so it must lie within its button count.
        if (getActivity() != null) {
            QobuzPreferences prefs = QobuzPreferences
                            .getInstance(getActivity().getApplicationContext());
            int checkedRadioPosition = prefs.getSort(QobuzPreferences.FilterType.PURCHASE,
                            QobuzPreferences.EntityType.TRACK, defaultValue);
            ((RadioButton) sortRadio.getChildAt(checkedRadioPosition)).setChecked(true);
        }
    }

    @Override
    protected void saveCheckedSortRadio(int checkedPosition) {
        QobuzPreferences prefs = QobuzPreferences
                        .getInstance(getActivity().getApplicationContext());
        // Stores the chosen position under the same purchase/track key that checkSortRadio reads
        // back.
        prefs.setSort(QobuzPreferences.FilterType.PURCHASE, QobuzPreferences.EntityType.TRACK,
                        checkedPosition);

    }

    @Override
    protected void sendFilterAnalytics(String filterString) {
        Analytics lAnalytics = Analytics.getInstance(getActivity().getApplicationContext());
        // The filter text is sent as the label of a view-track-list event in the Purchases
        // category.
        lAnalytics.sendEvent(IAnalytics.Category.PURCHASES, IAnalytics.Action.VIEW_TRACK_LIST,
                        filterString, null);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item, Object extras) {
        final Context appContext = getActivity().getApplicationContext();
        Analytics lAnalytics = Analytics.getInstance(appContext);
        // Nothing is tracked when analytics is off; the menu action still runs through the super
        // call at the end.
        if (lAnalytics.isEnabled()) {
            // Every event from this menu uses the label "track".
            String eventName = "track";
            Analytics.TrackQuality trackQuality;
            final IAnalytics.Category category = IAnalytics.Category.PURCHASES;

            switch (item.getItemId()) {
                case R.id.menu_enqueue:
                    lAnalytics.sendEvent(category, IAnalytics.Action.ADD_TO_PLAYER, eventName, null);
                    break;
                case R.id.menu_add_to_favorite:
                    lAnalytics.sendEvent(category, IAnalytics.Action.ADD_FAVORITE, eventName, null);
                    break;
                case R.id.menu_remove_from_favorite:
                    lAnalytics.sendEvent(category, IAnalytics.Action.REMOVE_FAVORITE, eventName,
                                    null);
                    break;
                case R.id.menu_add_to_playlist:
                    lAnalytics.sendEvent(category, IAnalytics.Action.ADD_TO_PLAYLIST, eventName,
                                    null);
                    break;
                case R.id.menu_more_information:
                    lAnalytics.sendEvent(category, IAnalytics.Action.SEE_DETAILS, eventName, null);
                    break;
                case R.id.menu_import: {
                    // For an import, the reported quality is the one the download will use, read
                    // from the download file format preference: FLAC maps to FLAC and any other
                    // format to MP3.
                    final FileFormat fileFormat = QobuzPreferences.getInstance(appContext)
                                    .getDownloadFileFormat();
                    trackQuality = (fileFormat == FileFormat.FLAC) ? Analytics.TrackQuality.FLAC
                                    : Analytics.TrackQuality.MP3;
                    lAnalytics.setCustomDimension(Analytics.CustomDimension.TRACK_QUALITY,
                                    trackQuality);
                    lAnalytics.sendEvent(category, IAnalytics.Action.IMPORT, eventName, null);
                }
                break;
                case R.id.menu_unimport: {
                    // For removing an import, quality comes from the track itself, so extras must
                    // be the Track of the chosen row: lossless reports FLAC, otherwise MP3.
                    final Track track = (Track) extras;
                    final boolean isLossless = track.isLossless();
                    trackQuality = (isLossless) ? Analytics.TrackQuality.FLAC
                                    : Analytics.TrackQuality.MP3;
                    lAnalytics.setCustomDimension(Analytics.CustomDimension.TRACK_QUALITY,
                                    trackQuality);
                    lAnalytics.sendEvent(category, IAnalytics.Action.UNIMPORT, eventName, null);
                }
                break;

                default:
                    // Other menu items send no event.
                    ;
            }
        }

        // Always reached, so the base class performs the action whatever analytics did.
        return super.onContextItemSelected(item, extras);
    }

    @Override
    public void onListItemClick(AbsListView l, View v, int position, long id) {
        final Context appContext = getActivity().getApplicationContext();
        Analytics lAnalytics = Analytics.getInstance(appContext);
        if (lAnalytics.isEnabled()) {
            // The track is loaded by its row id only when analytics is on, so a disabled tracker
            // costs no lookup.
            final Track track = Track.get(appContext, id);

            Analytics.TrackState trackQuality;
            final QobuzUtils.ImportState importState = track.getImportState(appContext);
            // Import state sets the quality dimension: IMPORTED and CACHED map to their own
            // values, while NOT_IMPORTED and any other state count as STREAMED.
            switch (importState) {
                case IMPORTED:
                    trackQuality = Analytics.TrackState.IMPORTED;
                    lAnalytics.setCustomDimension(Analytics.CustomDimension.TRACK_QUALITY,
                                    trackQuality);
                    break;
                case CACHED:
                    trackQuality = Analytics.TrackState.CACHED;
                    lAnalytics.setCustomDimension(Analytics.CustomDimension.TRACK_QUALITY,
                                    trackQuality);
                    break;
                case NOT_IMPORTED:
                default:
                    trackQuality = Analytics.TrackState.STREAMED;
                    lAnalytics.setCustomDimension(Analytics.CustomDimension.TRACK_QUALITY,
                                    trackQuality);
                    break;
            }

            // A sample track is reported as SAMPLE and anything else as FULL; both dimensions are
            // set before the play event is sent.
            final Analytics.TrackType trackType = track.isSample(appContext)
                            ? Analytics.TrackType.SAMPLE
                                            : Analytics.TrackType.FULL;
            lAnalytics.setCustomDimension(Analytics.CustomDimension.TRACK_TYPE, trackType);

            lAnalytics.sendEvent(IAnalytics.Category.PURCHASES, IAnalytics.Action.PLAY, "track",
                            null);

        }

        // The base class handles the click whether or not analytics ran.
        super.onListItemClick(l, v, position, id);
    }

    @Override
    protected void sendGenreAnalytics() {
        Analytics lAnalytics = Analytics.getInstance(getActivity().getApplicationContext());
        lAnalytics.sendEvent(IAnalytics.Category.IMPORTED_MUSIC,
                        IAnalytics.Action.FILTER_TRACK_GENRE, null, null);
    }
}
