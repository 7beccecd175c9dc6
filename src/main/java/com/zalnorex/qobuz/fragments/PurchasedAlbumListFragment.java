/*
 * Lists purchased albums on top of the shared album list behaviour. The loader keeps the base
 * class's selection and ANDs in a FLAGS bit-4 test plus an optional title filter. Sort and
 * view-mode choices are saved and restored under the PURCHASE/ALBUM preference keys, and the
 * stored index selects a radio child. Context-menu actions, list opens, filters and genre
 * filtering are reported as analytics under the PURCHASES category. The base class still performs
 * each action.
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
import com.zalnorex.qobuz.data.entities.Album;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.utils.FileFormat;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz2.R;

public class PurchasedAlbumListFragment extends AbstractAlbumListFragment {
  @Override
  void initDefaultEmptyView() {
    configureEmptyView(R.drawable.icon_empty_purchase, R.string.empty_title_purchase, R.string.empty_subtitle_astuce, R.string.empty_description_purchase);
  }

  @Override
  protected int getLoaderId() {
    return R.id.loader_purchased_albums;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    EditText et = (EditText) view.findViewById(R.id.editText_search);
    et.setHint(R.string.purchase_filter_hint);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // The base loader supplies the URI, projection, sort and possibly a selection; this method
    // narrows that selection further.
    CursorLoader cl = (CursorLoader) super.onCreateLoader(id, args);

    // Keeps rows whose FLAGS have bit 4 set, so 5 (5&4 = 4) is kept and 3 (3&4 = 0) is excluded.
    String selection = "(" + QobuzContent.Album.Columns.FLAGS.getName() + "&4)!=0";
    // Apply filtering
    if (!TextUtils.isEmpty(mFilterString)) {
      String[] filterArgs = new String[1];
      // Wildcards on both sides make "jazz" become "%jazz%", which matches the text anywhere in
      // the title; the user text is bound as an argument, so % or _ typed in it still act as
      // wildcards.
      String filterString = "%" + mFilterString + "%";
      filterArgs[0] = filterString;
      selection = selection + " AND " + QobuzContent.Album.Columns.TITLE.getName() + " LIKE ?";
      cl.setSelectionArgs(filterArgs);
    }
    // Add filter to selection
    String origSelection = cl.getSelection();
    if (!TextUtils.isEmpty(origSelection)) {
      // Base "X" with filter "f" becomes "X AND ((FLAGS&4)!=0 AND TITLE LIKE ?)", and the
      // parentheses keep the inner condition grouped.
      selection = origSelection + " AND (" + selection + ")";
    }
    cl.setSelection(selection);

    return cl;
  }

  @Override
  Sort getDateOrder() {
    return Sort.PURCHASED_AT;
  }

  @Override
  protected int getGenreFilterType() {
    // Same value as the FLAGS mask used in the selection above.
    return 4;
  }

  @Override
  protected void checkSortRadio(RadioGroup sortRadio, int defaultValue) {
    if (getActivity() != null) {
      int filterPosition = QobuzPreferences.getInstance(getActivity()
          .getApplicationContext()).getSort(QobuzPreferences.FilterType.PURCHASE,
          QobuzPreferences.EntityType.ALBUM, defaultValue);
      // The saved sort value is used as a child index, so it depends on the radio buttons staying
      // in the saved order.
      RadioButton rb = (RadioButton) sortRadio.getChildAt(filterPosition);
      rb.setChecked(true);
    }
  }

  @Override
  protected void checkViewModeRadio(RadioGroup viewMode) {
    if (getActivity() != null) {
      int mode = QobuzPreferences.getInstance(getActivity()
          .getApplicationContext()).getAlbumDisplay(QobuzPreferences.FilterType.PURCHASE,
          0);
      RadioButton rb = (RadioButton) viewMode.getChildAt(mode);
      rb.setChecked(true);
    }
  }

  @Override
  protected void saveCheckedSortRadio(int checkedPosition) {
    QobuzPreferences.getInstance(getActivity().getApplicationContext())
        .setSort(QobuzPreferences.FilterType.PURCHASE, QobuzPreferences.EntityType.ALBUM, checkedPosition);
  }

  @Override
  protected void saveCheckedViewModeRadio(int checkedPosition) {
    QobuzPreferences.getInstance(getActivity().getApplicationContext())
        .setAlbumDisplay(QobuzPreferences.FilterType.PURCHASE, checkedPosition);
  }

  @Override
  protected void sendFilterAnalytics(IAnalytics.Action action, String filterString) {
    Analytics.getInstance(getActivity().getApplicationContext())
        .sendEvent(IAnalytics.Category.PURCHASES, action, filterString, null);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item, Object extraInfo) {
    Context context = getActivity().getApplicationContext();
    Analytics analytics = Analytics.getInstance(context);
    // Events are sent only when analytics is enabled, and the call is passed to the base class
    // either way.
    if (analytics.isEnabled()) {
      String label = "album";
      IAnalytics.Category category = IAnalytics.Category.PURCHASES;
      switch (item.getItemId()) {
        case R.id.menu_enqueue:
          analytics.sendEvent(category, IAnalytics.Action.ADD_TO_PLAYER, label, null);
          break;
        case R.id.menu_add_to_favorite:
          analytics.sendEvent(category, IAnalytics.Action.ADD_FAVORITE, label, null);
          break;
        case R.id.menu_remove_from_favorite:
          analytics.sendEvent(category, IAnalytics.Action.REMOVE_FAVORITE, label, null);
          break;
        case R.id.menu_add_to_playlist:
          analytics.sendEvent(category, IAnalytics.Action.ADD_TO_PLAYLIST, label, null);
          break;
        case R.id.menu_import:
          FileFormat fileFormat = QobuzPreferences.getInstance(context).getDownloadFileFormat();
          // FLAC when the download format preference is FLAC, and MP3 for any other format.
          Analytics.TrackQuality quality = (fileFormat == FileFormat.FLAC) ? Analytics.TrackQuality.FLAC : Analytics.TrackQuality.MP3;
          analytics.setCustomDimension(Analytics.CustomDimension.TRACK_QUALITY, quality);
          analytics.sendEvent(category, IAnalytics.Action.IMPORT,
              label, null);
          break;
        case R.id.menu_unimport:
          // extraInfo must be an Album here; its lossless flag decides the quality dimension sent
          // with the event.
          boolean isLossless = ((Album) extraInfo).isLossless();
          analytics.setCustomDimension(Analytics.CustomDimension.TRACK_QUALITY, isLossless ? Analytics.TrackQuality.FLAC : Analytics.TrackQuality.MP3);
          analytics.sendEvent(category, IAnalytics.Action.UNIMPORT,
              label, null);
          break;
      }
    }

    return super.onContextItemSelected(item, extraInfo);
  }

  @Override
  public void onListItemClick(AbsListView l, View v, int position, long id) {
    Analytics analytics = Analytics.getInstance(getActivity().getApplicationContext());
    analytics.sendEvent(IAnalytics.Category.PURCHASES, IAnalytics.Action.OPEN, "album", null);
    // The open event is sent before the base class handles the click.
    super.onListItemClick(l, v, position, id);
  }

  /**
   * Album analytics methods
   */
  @Override
  protected void sendGenreAnalytics() {
    Analytics analytics = Analytics.getInstance(getActivity().getApplicationContext());
    analytics.sendEvent(IAnalytics.Category.PURCHASES, IAnalytics.Action.FILTER_ALBUM_GENRE,
        null, null);
  }

}
