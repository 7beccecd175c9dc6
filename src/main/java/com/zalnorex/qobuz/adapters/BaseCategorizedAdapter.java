/*
 * Backs a list whose rows are described by Item objects, each tagged with a category index and a
 * QobuzViewType. Subclasses supply the category titles through getCategories and fill cells
 * through configureCell. setItems must run before the list asks for any row, since it stores the
 * items and precomputes the first row of each category. getView inflates a layout chosen by view
 * type only when no recycled view is given, then hands the view to configureCell. The
 * CategorizedAdapter methods answer category lookups from the stored arrays.
 */
package com.zalnorex.qobuz.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalnorex.qobuz2.R;
import com.zalnorex.widget.listindicator.CategorizedAdapter;

import java.util.ArrayList;

/**
 * Base class for categorized adapters. It allows to know the current category
 * of an item
 * 
 */
public abstract class BaseCategorizedAdapter extends BaseAdapter implements
		CategorizedAdapter {
	private ArrayList<Item> mItems;
	private String[] mCategories;
	/**
	 * Position of the first item of each category, indexed by category number; filled by setItems
	 * and readable by subclasses.
	 */
	protected int[] mCategoryIndexes;
	private final LayoutInflater mInflater;
	protected Context mContext;

	/**
	 * The kinds of cells this adapter can inflate.
	 */
	protected enum QobuzViewType {
		/**
		 * Each constant's ordinal is the Android view type in getItemViewType, and
		 * getViewTypeCount reads the count from values(), so adding a constant keeps both in step.
		 */
		ALBUM_COVER, ALBUM_HEADER, ALBUM_DETAILS, ACTIONS, TRACK, REWARDS, ALBUM_ROW, SECTION_HEADER, PLAIN_TEXT, RATING, COMMENT_TOP, COMMENT_BOTTOM, COMMENT_MIDDLE, COMMENT_UNIQUE, ARTIST_BIO, SHOW_MORE, ALBUM_DISC_HEADER
	}

	/**
	 * An item is a abstract cell mapping.
	 */
	protected static final class Item {
		public final int category;
		public QobuzViewType viewType;
		/**
		 * Free per-cell payload that this class never reads.
		 */
		public Object extraInfo;

		public Item(final int cat, final QobuzViewType type) {
			category = cat;
			viewType = type;
		}
	}

	/**
	 * Creates a new adapter using the given {@link Context}.
	 * 
	 * @param context
	 *            The {@link Context} to use when inflating cells.
	 */
	public BaseCategorizedAdapter(final Context context) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
	}

	/**
	 * Requires that all items fill category indexes
	 */
	public void setItems(final ArrayList<Item> items) {
		mItems = items;
		// Titles are fetched again on every call, and the index table is sized to their count, so
		// the item categories must lie in 0..length-1 or the loop below throws
		// ArrayIndexOutOfBoundsException.
		mCategories = getCategories();
		mCategoryIndexes = new int[mCategories.length];
		// Walking from the last item down lets the smallest position win, so each slot ends up
		// holding the first row of its category. Example: categories 0, 0, 1, 1 at positions 0 to
		// 3 give {0, 2}. A category with no item keeps 0.
		for (int i = items.size() - 1; i >= 0; i--) {
			final Item item = items.get(i);
			mCategoryIndexes[item.category] = i;
		}
	}

	public ArrayList<Item> getItems() {
		return mItems;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final View getView(final int position, final View convertView,
			final ViewGroup parent) {
		// A recycled view is reused without inflating. Because getItemViewType returns the view
		// type ordinal, the list only hands back views of the same type, so the layout already
		// matches. The third argument tells configureCell whether the view was recycled.
		View v = convertView;
		if (v == null) {
			v = inflateCell(position, parent);
		}
		configureCell(v, position, convertView != null);
		return v;
	}

	/**
	 * Inflate an appropriate cell for this position.
	 * 
	 * @param position
	 * @param parent
	 */
	private View inflateCell(final int position, final ViewGroup parent) {
		View v = null;
		final Item i = getItem(position);
		// Each view type maps to exactly one layout; inflating with attachToRoot false uses parent
		// only for layout params and leaves attaching the view to the list.
		switch (i.viewType) {
		case ALBUM_COVER:
			v = mInflater.inflate(R.layout.cell_album_full_cover, parent, false);
			break;
		case ALBUM_HEADER:
			v = mInflater.inflate(R.layout.cell_album_header, parent, false);
			break;
		case ALBUM_DETAILS:
			v = mInflater.inflate(R.layout.cell_album_details, parent, false);
			break;
		case ACTIONS:
			v = mInflater.inflate(R.layout.cell_album_actions, parent, false);
			break;
		case TRACK:
			v = mInflater.inflate(R.layout.cell_album_track, parent, false);
			break;
		case REWARDS:
			v = mInflater.inflate(R.layout.cell_album_rewards, parent, false);
			break;
		case ALBUM_ROW:
			v = mInflater.inflate(R.layout.cell_generic_album_row, parent,
					false);
			break;
		case SECTION_HEADER:
			v = mInflater.inflate(R.layout.cell_generic_section_header, parent,
					false);
			break;
		case PLAIN_TEXT:
			v = mInflater.inflate(R.layout.cell_generic_plain_text, parent,
					false);
			break;
		case RATING:
			v = mInflater.inflate(R.layout.cell_album_rating, parent, false);
			break;
		case COMMENT_TOP:
			v = mInflater.inflate(R.layout.cell_album_comment_top, parent,
					false);
			break;
		case COMMENT_BOTTOM:
			v = mInflater.inflate(R.layout.cell_album_comment_bottom, parent,
					false);
			break;
		case COMMENT_MIDDLE:
			v = mInflater.inflate(R.layout.cell_album_comment_middle, parent,
					false);
			break;
		case COMMENT_UNIQUE:
			v = mInflater.inflate(R.layout.cell_album_comment_unique, parent,
					false);
			break;
		case ARTIST_BIO:
			v = mInflater.inflate(R.layout.cell_artist_bio, parent, false);
			break;
		case SHOW_MORE:
			v = mInflater.inflate(R.layout.cell_generic_view_more_album_comment,
					parent, false);
			break;
		case ALBUM_DISC_HEADER:
			v = mInflater.inflate(R.layout.cell_album_disc_header, parent,
					false);
			break;
		}
		return v;
	}

	/**
	 * Configure the cell for this position.
	 * 
	 * @param view
	 * @param position
	 * @param convertViewNotNull
	 */
	protected abstract void configureCell(View view, int position,
			boolean convertViewNotNull);

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the list ask isEnabled for each row.
		return false;
	}

	@Override
	public boolean isEnabled(final int position) {
		final Item item = getItem(position);
		// Only these types respond to clicks; details, rewards, album rows, section headers, plain
		// text, comments and disc headers are disabled.
		switch (item.viewType) {
		case ALBUM_COVER:
		case ALBUM_HEADER:
		case ACTIONS:
		case TRACK:
		case RATING:
		case ARTIST_BIO:
		case SHOW_MORE:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Get the different categories.
	 */
	protected abstract String[] getCategories();

	@Override
	public final int getViewTypeCount() {
		return QobuzViewType.values().length;
	}

	@Override
	public final int getItemViewType(final int position) {
		return getItem(position).viewType.ordinal();
	}

	@Override
	public final Item getItem(final int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(final int position) {
		// The position serves as the id, so ids shift when items are inserted or removed.
		return position;
	}

	@Override
	public final int getCount() {
		return mItems.size();
	}

	@Override
	public final int getCategory(final int itemPosition) {
		return getItem(itemPosition).category;
	}

	@Override
	public final int getCategoryCount() {
		return mCategories.length;
	}

	@Override
	public String getCategoryTitle(final int category) {
		return mCategories[category];
	}

	@Override
	public final int getCategoryFirstIndex(final int category) {
		// Served from the table built by setItems; a category with no items reads 0.
		return mCategoryIndexes[category];
	}
	
	@Override
	public int getCategoryIconResource(final int category) {
		// Returns 0 for every category; subclasses may override it to supply an icon.
		return 0;
	}
}
