package com.zalnorex.widget.sectionlist;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * A ListView showing section headers for an adapter implementing {@link SectionListAdapter}: rows
 * of the same section id follow one header, and the header of the section at the top of the list
 * stays pinned there until the next section's header pushes it up.<br/>
 * The adapter's getSectionId and getSectionView are called with item positions (header views
 * added with addHeaderView not counted). Other adapters are shown as a plain ListView would.
 */
public class SectionListView extends ListView {

	private SectionAdapterWrapper mSectionAdapter;
	private View mPinnedHeader;

	public SectionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mPinnedHeader = null;
		if (adapter instanceof SectionListAdapter) {
			// Keep the adapter's section index reachable for the fast scroller
			mSectionAdapter = adapter instanceof SectionIndexer ? new IndexedSectionAdapterWrapper((SectionListAdapter) adapter)
					: new SectionAdapterWrapper((SectionListAdapter) adapter);
			super.setAdapter(mSectionAdapter);
		} else {
			mSectionAdapter = null;
			super.setAdapter(adapter);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mSectionAdapter == null || getChildCount() == 0) {
			return;
		}
		final SectionListAdapter adapter = mSectionAdapter.mAdapter;
		final int headerCount = getHeaderViewsCount();
		final int firstPosition = getFirstVisiblePosition() - headerCount;
		if (firstPosition < 0 || firstPosition >= adapter.getCount()) {
			// Header views (or footers) at the top: no section there
			return;
		}

		final int width = getWidth() - getPaddingLeft() - getPaddingRight();
		mPinnedHeader = adapter.getSectionView(firstPosition, mPinnedHeader, this);
		mPinnedHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		final int headerHeight = mPinnedHeader.getMeasuredHeight();
		mPinnedHeader.layout(0, 0, width, headerHeight);

		// The first row of the next section pushes the pinned header up
		int offset = 0;
		final long sectionId = adapter.getSectionId(firstPosition);
		for (int i = 1; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			final int position = firstPosition + i;
			if (child.getTop() >= headerHeight || position >= adapter.getCount()) {
				break;
			}
			if (adapter.getSectionId(position) != sectionId) {
				offset = Math.min(0, child.getTop() - headerHeight);
				break;
			}
		}

		final int saveCount = canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
		canvas.clipRect(0, 0, width, headerHeight);
		mPinnedHeader.draw(canvas);
		canvas.restoreToCount(saveCount);
	}

	/**
	 * A row: the section header (shown on the first row of a section) above the item view.<br/>
	 * Keyed tags are read from the item view, so that code reading the tags of a clicked row finds the item's.
	 */
	private static class SectionRow extends LinearLayout {

		private View mHeader;
		private View mItem;

		SectionRow(Context context) {
			super(context);
			setOrientation(VERTICAL);
		}

		/**
		 * @param header the header view, or null to hide the header
		 * @param item   the item view
		 */
		void bind(View header, View item) {
			if (header != null && header != mHeader) {
				if (mHeader != null) {
					removeView(mHeader);
				}
				mHeader = header;
				addView(header, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			if (mHeader != null) {
				mHeader.setVisibility(header != null ? VISIBLE : GONE);
			}
			if (item != mItem) {
				if (mItem != null) {
					removeView(mItem);
				}
				mItem = item;
				final ViewGroup.LayoutParams params = item.getLayoutParams();
				addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						params != null ? params.height : ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		}

		@Override
		public Object getTag(int key) {
			final Object tag = super.getTag(key);
			return tag == null && mItem != null ? mItem.getTag(key) : tag;
		}
	}

	/**
	 * Wraps the section adapter so that each row carries its section header when it starts a section
	 */
	private class SectionAdapterWrapper implements ListAdapter {

		final SectionListAdapter mAdapter;

		SectionAdapterWrapper(SectionListAdapter adapter) {
			mAdapter = adapter;
		}

		private boolean isFirstOfSection(int position) {
			return position == 0 || mAdapter.getSectionId(position - 1) != mAdapter.getSectionId(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final SectionRow row = convertView instanceof SectionRow ? (SectionRow) convertView : new SectionRow(getContext());
			final View item = mAdapter.getView(position, row.mItem, parent);
			View header = null;
			if (isFirstOfSection(position)) {
				header = mAdapter.getSectionView(position, row.mHeader, row);
			}
			row.bind(header, item);
			return row;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return mAdapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return mAdapter.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mAdapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mAdapter.unregisterDataSetObserver(observer);
		}

		@Override
		public int getCount() {
			return mAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mAdapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return mAdapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return mAdapter.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return mAdapter.isEmpty();
		}
	}

	/**
	 * The wrapper of an adapter that is also a SectionIndexer
	 */
	private class IndexedSectionAdapterWrapper extends SectionAdapterWrapper implements SectionIndexer {

		IndexedSectionAdapterWrapper(SectionListAdapter adapter) {
			super(adapter);
		}

		@Override
		public Object[] getSections() {
			return ((SectionIndexer) mAdapter).getSections();
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			return ((SectionIndexer) mAdapter).getPositionForSection(sectionIndex);
		}

		@Override
		public int getSectionForPosition(int position) {
			return ((SectionIndexer) mAdapter).getSectionForPosition(position);
		}
	}
}
