/*
 * Lists purchased artists on top of the shared artist list behaviour. The loader keeps artists
 * whose FLAGS have bit 4 set, optionally filtered by name. The adapter type follows the current
 * sort, with an alphabetical adapter for ALPHA. The sort choice is saved under the PURCHASE/ARTIST
 * preference keys, and analytics events go to the PURCHASES category.
 */
package com.zalnorex.qobuz.fragments;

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

import com.zalnorex.qobuz.adapters.AbstractCursorAdapter;
import com.zalnorex.qobuz.adapters.CursorAlphaFavoriteArtistAdapter;
import com.zalnorex.qobuz.adapters.CursorFavoriteArtistAdapter;
import com.zalnorex.qobuz.analytics.Analytics;
import com.zalnorex.qobuz.analytics.IAnalytics;
import com.zalnorex.qobuz.data.provider.QobuzContent;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz2.R;

public class PurchasedArtistListFragment extends AbstractArtistListFragment {

  @Override
  void initDefaultEmptyView() {
    configureEmptyView(R.drawable.icon_empty_purchase, R.string.empty_title_purchase, R.string.empty_subtitle_astuce, R.string.empty_description_purchase);
  }

  @Override
  protected int getLoaderId() {
    return R.id.loader_purchased_artists;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    EditText et = (EditText) view.findViewById(R.id.editText_search);
    et.setHint(R.string.purchase_filter_hint);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    CursorLoader cl = (CursorLoader) super.onCreateLoader(id, args);

    // Bit 4 test: FLAGS 4 or 6 keep the artist, and 2 excludes it.
    String selection = "(" + QobuzContent.Artist.Columns.FLAGS.getName() + "&4)!=0";
    // Apply filtering
    if (!TextUtils.isEmpty(mFilterString)) {
      String[] filterArgs = new String[1];
      // "%name%" matches the text anywhere in the artist name; the value is bound through the
      // single placeholder.
      String filterString = "%" + mFilterString + "%";
      filterArgs[0] = filterString;
      selection = selection + " AND " + QobuzContent.Artist.Columns.NAME.getName() + " LIKE ?";
      cl.setSelectionArgs(filterArgs);
    }
    // Unlike the purchased album list, this overwrites whatever selection the base loader set
    // instead of ANDing with it.
    cl.setSelection(selection);

    return cl;
  }

  @Override
  protected AbstractCursorAdapter getAdapter(Cursor c) {
    // The alphabetical adapter is used only for Sort.ALPHA, and every other sort gets the plain
    // favorite-artist adapter.
    return (mSort == Sort.ALPHA) ? new CursorAlphaFavoriteArtistAdapter(getActivity(), c) : new CursorFavoriteArtistAdapter(getActivity(), c);
  }

  @Override
  Sort getDateOrder() {
    return Sort.PURCHASED_AT;
  }

  @Override
  protected int getGenreFilterType() {
    return 4;
  }

  @Override
  protected void checkSortRadio(RadioGroup sortRadio, int defaultValue) {
    if (getActivity() != null) {
      int filterPosition = QobuzPreferences.getInstance(getActivity()
          .getApplicationContext()).getSort(QobuzPreferences.FilterType.PURCHASE,
          QobuzPreferences.EntityType.ARTIST, defaultValue);
      // The saved value is used directly as the index of the radio child to check.
      RadioButton rb = (RadioButton) sortRadio.getChildAt(filterPosition);
      rb.setChecked(true);
    }
  }

  @Override
  protected void saveCheckedSortRadio(int checkedPosition) {
    QobuzPreferences.getInstance(getActivity().getApplicationContext())
        .setSort(QobuzPreferences.FilterType.PURCHASE, QobuzPreferences.EntityType.ARTIST, checkedPosition);
  }

  @Override
  protected void sendFilterAnalytics(String filterString) {
    // The filter text is sent as the label of a VIEW_ARTIST_LIST event.
    Analytics.getInstance(getActivity().getApplicationContext())
        .sendEvent(IAnalytics.Category.PURCHASES, IAnalytics.Action.VIEW_ARTIST_LIST, filterString,
            null);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item, Object extraInfo) {
    Analytics analytics = Analytics.getInstance(getActivity().getApplicationContext());
    if (analytics.isEnabled()) {
      String label = "artist";
      IAnalytics.Category category = IAnalytics.Category.PURCHASES;
      // Only the add and remove favorite actions produce events here, and other items are left to
      // the base class.
      switch (item.getItemId()) {
        case R.id.menu_add_to_favorite:
          analytics.sendEvent(category, IAnalytics.Action.ADD_FAVORITE, label, null);
          break;
        case R.id.menu_remove_from_favorite:
          analytics.sendEvent(category, IAnalytics.Action.REMOVE_FAVORITE, label, null);
          break;
      }
    }

    return super.onContextItemSelected(item, extraInfo);
  }

  @Override
  public void onListItemClick(AbsListView l, View v, int position, long id) {
    Analytics analytics = Analytics.getInstance(getActivity().getApplicationContext());
    // The open event is sent before the base class handles the click.
    analytics.sendEvent(IAnalytics.Category.PURCHASES, IAnalytics.Action.OPEN, "artist", null);
    super.onListItemClick(l, v, position, id);
  }
}
