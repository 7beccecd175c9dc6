/*
 * Builds the side menu from a JSON array in a raw resource: each entry becomes a MenuItem, and
 * MenuAdapter renders it as a header or item row through configureCell. Each section header also
 * gets a copy cell in a stacked container. MenuScrollListener shows those copies as their real
 * rows scroll under the top of the list, so passed sections stay pinned. Row clicks and
 * pinned-header clicks go to the OnMenuActionListener with the item's id and extras. changeState
 * marks entries that are unavailable offline; the adapter then refuses clicks on them and draws
 * them disabled.
 */
package com.zalnorex.qobuz.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.zalnorex.qobuz.MainActivity;
import com.zalnorex.qobuz.utils.C4MLog;
import com.zalnorex.qobuz.utils.QobuzPreferences;
import com.zalnorex.qobuz.utils.QobuzUtils;
import com.zalnorex.qobuz2.R;
import com.zalnorex.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list fragment showing the application menu, built from a JSON resource.
 * Section headers scrolled out of view are stacked at the top of the list.
 */
public class MenuFragment extends SherlockListFragment {
	/**
	 * Menu ids matching the "id" field of the JSON entries; NONE is also given to entries with no
	 * id, and rows with it trigger no menu action.
	 */
	public static final int NONE = -1;
	public static final int PROFILE = 1;
	public static final int FAVORITES = 2;
	public static final int PLAYLISTS = 3;
	public static final int PURCHASE = 4;
	public static final int IMPORTED = 5;
	public static final int PLAYINGLIST = 6;
	public static final int DISCOVER = 7;
	public static final int MAGAZINE = 8;
	public static final int HIFI_MAGAZINE = 9;
	public static final int PARAMETERS = 10;
	public static final int QOBUZ_UNIVERSE = 11;

	/**
	 * A callback interface notified of menu item selections.
	 */
	public interface OnMenuActionListener {
		/**
		 * Receives the chosen item's id and its extras bundle; recheck is true when the row that
		 * was already checked is clicked again.
		 */
		public void onItemClick(int itemId, Bundle outData, boolean recheck);
		public void onScrollChanged();
	}

	private OnMenuActionListener mListener;
	/**
	 * Ids that refuse clicks and are drawn disabled; filled by changeState.
	 */
	private final ArrayList<Integer> mNotClickable = new ArrayList<>();
	/**
	 * List position of the checked row, restored when a row that must not stay checked is clicked.
	 */
	private int mCurrentCheckedPosition = 0;
	/**
	 * Holds one pinned copy per section header, in the same order as mSectionItems, ahead of the
	 * container's last child.
	 */
	ViewGroup stackedCells;
	/**
	 * Section headers in menu order; the index of each equals the index of its pinned copy in
	 * stackedCells, which onScroll relies on.
	 */
	private final ArrayList<MenuItem> mSectionItems = new ArrayList<>(5);

	/**
	 * Mandatory constructor for instantiating the fragment.
	 */
	public MenuFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_menu, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		C4MLog.d("MENU", "on view created");
		super.onViewCreated(view, savedInstanceState);

		// History button
		view.findViewById(R.id.ib_history).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.showSearchHistory(getActivity());
			}
		});
		
		ArrayList<MenuItem> menuItems;
		// A malformed menu, or an entry without a title, throws JSONException and leaves the list
		// without an adapter; the catch only prints the trace.
		String strMenu = Utils.readFromfile(R.raw.menu, getActivity().getApplicationContext());
		try {
			JSONArray jMenuArray = new JSONArray(strMenu);
			final int itemCount = jMenuArray.length();
			menuItems = new ArrayList<>(itemCount);
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            stackedCells = (ViewGroup) view.findViewById(R.id.layout_stacked_cell_container);
            for (int i = 0; i < itemCount; i++) {
				final MenuItem item = new MenuItem(jMenuArray.getJSONObject(i));
				// Stores the item's list position, which MenuScrollListener compares with the
				// visible row range.
				item.sectionPosition = i;
				menuItems.add(item);

				if (item.sectionHeader) {
                    mSectionItems.add(item);
                    View cell = inflater.inflate(R.layout.cell_menu_category, stackedCells, false);
                    cell.setVisibility(View.INVISIBLE);
                    // Inserting before the last child keeps that child after all pinned cells and
                    // keeps the pinned cells in header order, so child k matches mSectionItems
                    // entry k.
                    stackedCells.addView(cell, stackedCells.getChildCount() - 1);
					// Configured as a header (view type 0); the list adapter isn't set yet here,
					// so the disabled overlay stays as inflated.
					configureCell(cell, 0, item, null, null, i);
					// A pinned NONE header scrolls the list back to the top. A pinned PROFILE
					// header or unclickable entry stays clickable but disabled, so it swallows
					// taps instead of passing them to the rows beneath. Any other pinned header
					// reports its item like a row click, with recheck false.
					if (item.id == NONE || item.id == PROFILE || mNotClickable.contains(item.id)) {
						if (item.id == NONE) {
							cell.setOnClickListener(new View.OnClickListener() {
					            @Override
					            public void onClick(View view) {
					        		getListView().smoothScrollToPosition(0);
					            }
					        });
						} else {
							cell.setClickable(true);
							cell.setEnabled(false);
						}
					} else {
						cell.setOnClickListener(new View.OnClickListener() {
				            @Override
				            public void onClick(View view) {
				        		if (mListener != null) mListener.onItemClick(item.id, item.extras, false);
				            }
				        });
					}
				}
			}

			// Look for shadow
            ImageView shadow = (ImageView) stackedCells.findViewById(R.id.imageView_stacked_shadow);

			MenuAdapter adapter = new MenuAdapter(getActivity(), menuItems);
			setListAdapter(adapter);

			getListView().setOnScrollListener(new MenuScrollListener(shadow));

			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().onSearchRequested();
				}
			};
			// Enable search button
			View searchButton = view.findViewById(R.id.button_search);
			searchButton.setOnClickListener(onClickListener);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the reference to the pinned-cell container along with the fragment.
		if (stackedCells != null) {
            stackedCells = null;
		}
	}

	private void configureCell(View cell, int viewType, MenuItem item, MenuItem nextItem, MenuItem previousItem, int itemPosition) {
		// The holder is cached in the cell's tag, so recycled cells skip the view lookups.
		MenuItemViewHolder holder = (MenuItemViewHolder) cell.getTag(R.id.tag_holder);
		if (holder == null) {
			holder = new MenuItemViewHolder(cell);
		}
		
		// iconResId is 0 when the entry has no icon or the name doesn't resolve, and then the icon
		// is hidden.
		if (item.iconResId > 0) {
			holder.icon.setImageResource(item.iconResId);
            holder.icon.setVisibility(View.VISIBLE);
		} else {
            holder.icon.setVisibility(View.GONE);
		}
		
		if (holder.shadowTop != null) {
			if (nextItem != null && nextItem.sectionHeader) {
                holder.shadowTop.setVisibility(View.VISIBLE);
			} else {
                holder.shadowTop.setVisibility(View.GONE);
			}
			
			if (previousItem != null && previousItem.sectionHeader) {
                holder.shadowTop.setVisibility(View.VISIBLE);
			} else {
                holder.shadowTop.setVisibility(View.GONE);
			}
		}
		
		// The profile row shows the stored login in upper case and, where the layout has a
		// subtitle, the credential description and color; with no stored login the cell keeps its
		// previous text.
		if (item.id == PROFILE) {
			QobuzPreferences qobuzPref = QobuzPreferences.getInstance(getActivity().getApplicationContext());
			String userLogin = qobuzPref.getUserLogin();
			if (userLogin != null) {
				SpannableString title = QobuzUtils.makeCustomFontString(getActivity().getApplicationContext(), userLogin.toUpperCase(), "Novecentowide-DemiBold.ttf");
				holder.title.setText(title);
				
				if (holder.subtitle != null) {
					holder.subtitle.setText(qobuzPref.getCredentialDescription());
					holder.subtitle.setTextColor(Integer.decode(qobuzPref.getCredentialColor()) - 16777216);
                    holder.subtitle.setVisibility(View.VISIBLE);
				}
			}
		} else {
			// Headers (type 0) get the custom font; items show the plain title.
			switch (viewType) {
			case 0:
				SpannableString title = QobuzUtils.makeCustomFontString(getActivity().getApplicationContext(), item.title, "Novecentowide-DemiBold.ttf");
				holder.title.setText(title);
				break;
			case 1:
				holder.title.setText(item.title);
				break;
			default:
				break;
			}
			
			if (holder.subtitle != null) {
                holder.subtitle.setVisibility(View.GONE);
			}
		}
		
		// The overlay shows when the adapter's isOnline is false for this position.
		if (holder.disabled != null && getListAdapter() != null) {
            holder.disabled.setVisibility(((MenuAdapter)getListAdapter()).isOnline(itemPosition) ? View.INVISIBLE : View.VISIBLE);
		}
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);
		C4MLog.d("DEBUG", "onListItemClick");

		MenuItem item = ((MenuAdapter)listView.getAdapter()).getItem(position);
		// Clicking the row that is already checked is passed on as a refresh request.
		boolean refreshRequested = (mCurrentCheckedPosition == position);
		
		// id is the adapter's item id, which is the menu id. These two rows never keep the check
		// mark: it goes back to the previously checked row, and mCurrentCheckedPosition stays
		// unchanged. For example, with row 2 checked, clicking the PARAMETERS row leaves row 2
		// checked.
		if (id == PARAMETERS || id == PLAYINGLIST) {
			// Un-check item
			listView.setItemChecked(position, false);
			
			listView.setItemChecked(mCurrentCheckedPosition, true);
		} else {
			mCurrentCheckedPosition = position;
		}
		
		if (mListener != null && item.id != NONE && !mNotClickable.contains(item.id)) {
			mListener.onItemClick(item.id, item.extras, refreshRequested);
		}
	}

	/**
	 * This method allows call from other Activities to force check one item.
	 * 
	 * 
	 * @param itemPosition
	 *            the menu item to check
	 */
	public void checkItem(int itemPosition) {
		if (isAdded()) {
			C4MLog.d("MENU", "force check item " + itemPosition);
			// Acts only once the list has rows; for position 0 or below, the previously checked
			// row is also unchecked.
			if (getListView().getChildCount() > 0) {
				if (itemPosition > 0) {
					getListView().setItemChecked(itemPosition, true);
					
				} else {
					getListView().setItemChecked(itemPosition, true);
					getListView().setItemChecked(mCurrentCheckedPosition, false);
				}
				mCurrentCheckedPosition = itemPosition;

				getListView().postInvalidate();
			}
		}
	}

	/**
	 * Clears all checked items of the menu list.
	 */
	public void uncheckAll() {
		if (isAdded()) {
			C4MLog.d("MENU", "uncheck all");
            getListView().clearChoices();
	        mCurrentCheckedPosition = 0;

			getView().requestLayout();
		}
	}

	/**
	 * Sets the listener notified of menu item clicks.
	 */
	public void setOnItemClickListener(OnMenuActionListener listener) {
		mListener = listener;
	}

	class MenuItemViewHolder {
		TextView title;
		TextView subtitle;
		ImageView icon;
		ImageView shadowTop;
		View disabled;
		
		public MenuItemViewHolder(View cell) {
			title = (TextView) cell.findViewById(R.id.textview_title);
			subtitle = (TextView) cell.findViewById(R.id.textView_subtitle);
			icon = (ImageView) cell.findViewById(R.id.iv_logo);
			shadowTop = (ImageView) cell.findViewById(R.id.imageview_shadow_top);
			disabled = cell.findViewById(R.id.view_disabled);
			cell.setTag(R.id.tag_holder, this);
		}
	}
	
	class MenuAdapter extends BaseAdapter {
		private static final int TYPE_SECTION = 0;
		private static final int TYPE_ITEM = 1;
		
		private final List<MenuItem> mMenuItems;
		private final LayoutInflater mInflater;

		public MenuAdapter(Context context, List<MenuItem> menuItems) {
			mMenuItems = menuItems;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public boolean isEnabled(int position) {
			long id = getItemId(position);

			// In offline mode only IMPORTED, PARAMETERS, PLAYINGLIST and PLAYLISTS stay enabled;
			// PROFILE, NONE and ids in mNotClickable are never enabled.
			return ((id == IMPORTED
					|| id == PARAMETERS
					|| id == PLAYINGLIST
					|| id == PLAYLISTS
					|| !QobuzPreferences.getInstance(getActivity().getApplicationContext()).isOfflineMode())
					&& id != PROFILE
					&& id != NONE
					&& !mNotClickable.contains((int) id));
		}
		
		public boolean isOnline(int position) {
			long id = getItemId(position);

			// Unlike isEnabled, PROFILE and NONE count as online, so those rows are not drawn
			// disabled unless listed in mNotClickable; this value drives the overlay, not click
			// handling.
			return ((id == IMPORTED
					|| id == PROFILE
					|| id == NONE
					|| id == PARAMETERS
					|| id == PLAYINGLIST
					|| id == PLAYLISTS
					|| !QobuzPreferences.getInstance(getActivity().getApplicationContext()).isOfflineMode())
					&& !mNotClickable.contains((int) id));
		}
		
		@Override
		public int getCount() {
			return mMenuItems.size();
		}

		@Override
		public MenuItem getItem(int position) {
			// Out-of-range positions give null, which getView passes as the missing neighbour of
			// the first and last rows.
			return (position < mMenuItems.size() && position >= 0) ? mMenuItems.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).id;
		}
		
		@Override
		public int getViewTypeCount() {
			// Two view types let the ListView recycle header and item cells separately, so a
			// recycled convertView already has the layout for its type.
			return 2;
		}
		
		@Override 
		public int getItemViewType(int position) {
			return (getItem(position).sectionHeader) ? TYPE_SECTION : TYPE_ITEM;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View cell = convertView;

			// A cell is inflated only when none is recycled; configureCell fills it in either
			// case.
			if (cell == null) {
				int viewType = getItemViewType(position);
				switch (viewType) {
				case TYPE_SECTION:
					cell = mInflater.inflate(R.layout.cell_menu_category, parent, false);
					break;
				case TYPE_ITEM:
					cell = mInflater.inflate(R.layout.cell_menu_item, parent, false);
					break;
				default:
					break;
				}
			}
			MenuItem item = getItem(position);
			MenuItem nextItem = getItem(position + 1);
			MenuItem previousItem = getItem(position -1);
			configureCell(cell, getItemViewType(position), item, nextItem, previousItem, position);

			return cell;
		}
	}
	
	class MenuItem {
		public Bundle extras;
		public boolean sectionHeader;
		public String title;
		public int id;
		public int iconResId;
		public int sectionPosition;
		
		public MenuItem(JSONObject object) throws JSONException {
			Context context = getActivity().getApplicationContext();
			// A missing id becomes NONE; a missing title throws.
			id = object.optInt("id", NONE);
			title = object.getString("title");
			String logo = object.optString("icon", null);
			if (logo != null) {
				// getIdentifier returns 0 for an unknown drawable name.
				iconResId = context.getResources().getIdentifier(logo, "drawable", context.getPackageName());
			}
			sectionHeader = object.optBoolean("section", false);
			JSONObject bundle = object.optJSONObject("bundle");
			// Each key of the optional bundle object is read with getString and stored as a String
			// extra.
			if (bundle != null) {
				extras = new Bundle(bundle.length());
				Iterator<String> keys = bundle.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					String data = bundle.getString(key);
					extras.putString(key, data);
				}
			}
		}
	}

	private class MenuScrollListener implements AbsListView.OnScrollListener {
		ImageView mShadow;

		public MenuScrollListener(ImageView shadow) {
			mShadow = shadow;
		}

		@Override
		public void onScrollStateChanged(AbsListView listView, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Walks the section headers, with stackPosition k. A header above the first visible
			// row has its pinned copy shown, and one below the visible rows has it gone. A visible
			// header is pinned once its top is less than k cell heights, where the k earlier
			// pinned cells would cover it. For example, with 48-pixel cells the third header (k =
			// 2) is pinned when its top is less than 96.
			int stackPosition = 0;
			int index = 0;

			for (MenuItem item : mSectionItems) {
                View stackCell = stackedCells.getChildAt(stackPosition);

                if (item.sectionPosition < firstVisibleItem) {

                    stackCell.setVisibility(View.VISIBLE);
					index++;
					// The shadow follows the first pinned cell: shown while it is pinned, hidden
					// when the first header is visible and not pinned.
					if (stackPosition == 0) {
                       mShadow.setVisibility(View.VISIBLE);
					}
				} else if (item.sectionPosition >= firstVisibleItem + visibleItemCount) {
                    stackCell.setVisibility(View.GONE);
				} else {
					// The header's row view is found by its offset from the first visible row.
					View cell = listView.getChildAt(item.sectionPosition - firstVisibleItem);
					if (cell.getTop() < cell.getHeight() * stackPosition) {

                        stackCell.setVisibility(View.VISIBLE);
						index++;
						if (stackPosition == 0) {
                           mShadow.setVisibility(View.VISIBLE);
						}
					} else {
                        stackCell.setVisibility(View.GONE);
						if (stackPosition == 0) {
                           mShadow.setVisibility(View.INVISIBLE);
						}
					}
				}
				stackPosition++;
				
				getView().requestLayout();
			}
		}
	}

	public void changeState(Boolean offline) {
		// Does nothing before the adapter is set.
		final MenuAdapter adapter = (MenuAdapter) getListAdapter();
		if (adapter != null) {
			mNotClickable.clear();
			// In offline mode these ids are refused; online the list stays empty.
			// notifyDataSetChanged then rebinds the rows, redrawing their overlays from the new
			// state.
			if (offline) {
				C4MLog.d("DEBUG", "isOffline");
				mNotClickable.add(FAVORITES);
				mNotClickable.add(DISCOVER);
				mNotClickable.add(MAGAZINE);
				mNotClickable.add(HIFI_MAGAZINE);
				mNotClickable.add(QOBUZ_UNIVERSE);
			} else {
				C4MLog.d("DEBUG", "isNotOffline");
			}
			C4MLog.d("DEBUG", "menu update" + mNotClickable.size());
			adapter.notifyDataSetChanged();
		}
	}
}
