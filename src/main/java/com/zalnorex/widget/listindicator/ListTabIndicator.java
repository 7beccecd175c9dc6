package com.zalnorex.widget.listindicator;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnorex.compat.IcsLinearLayout;
import com.zalnorex.widget.R;

/**
 * A TabPageIndicator is a TabIndicator that we can use to synchronize the tabs with the currently displayed content. Each tab can represent a category
 * of the displayed content and switching it will cause the content to move to that category.<br/>
 * <br/>
 * The ListTabIndicator must be used along with a {@link android.widget.ListView} with a {@link com.zalnorex.widget.listindicator.CategorizedAdapter} to display the content.
 */
public class ListTabIndicator extends HorizontalScrollView implements AbsListView.OnScrollListener {

	private static final CharSequence EMPTY_TITLE = "";
	private boolean mAnimateList = true;
	private OnCategoryChangedListener mCategoryChangedListener;
	private AbsListView.OnScrollListener mListener;
	private AbsListView mListView;
	private int mMaxTabWidth;
	private boolean mSelectingTab = false;
	private int mSelectedTabIndex;
	private Runnable mTabSelector;
	private OnTabReselectedListener mTabReselectedListener;
	private final IcsLinearLayout mTabLayout;
	private final OnClickListener mTabClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {

			TabView tabView = (TabView) view;
			final int oldSelected = mSelectedTabIndex;
			final int newSelected = tabView.getIndex();

			// Mark the coming list scroll as triggered by the tab selection
			mSelectingTab = true;
			setCurrentItem(newSelected, true, true);

			// oldSelected is read before setCurrentItem overwrites it, so reselection is detected
			// only when the same tab is clicked again.
			if (oldSelected == newSelected && mTabReselectedListener != null) {
				mTabReselectedListener.onTabReselected(newSelected);
			}
		}
	};

	/**
	 * Constructor of the view
	 *
	 * @param context the view's context
	 */
	public ListTabIndicator(Context context) {
		this(context, null);
	}

	/**
	 * Constructor of the view
	 *
	 * @param context the view's context
	 * @param attrs   the view attributes
	 */
	public ListTabIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Constructor of the view
	 *
	 * @param context  the view's context
	 * @param attrs    the view attributes
	 * @param defStyle the view style
	 */
	public ListTabIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);

		mTabLayout = new IcsLinearLayout(context, R.attr.ltiTabPageIndicatorStyle);
		addView(mTabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ListTabIndicator, defStyle, 0);
			// Index 0: animateList
			mAnimateList = a.getBoolean(0, true);
			a.recycle();
		}
	}

	/**
	 * Set the listener that will be notified when a selected tab is selected again.
	 *
	 * @param listener the listener
	 */
	public void setOnTabReselectedListener(OnTabReselectedListener listener) {
		mTabReselectedListener = listener;
	}

	/**
	 * Set the listener that will be notified when the category changes
	 *
	 * @param categoryChangedListener the listener
	 */
	public void setOnCategoryChangedListener(OnCategoryChangedListener categoryChangedListener) {
		mCategoryChangedListener = categoryChangedListener;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final boolean lockedExpanded = widthMode == MeasureSpec.EXACTLY;
		// Filling the viewport only under an exact width lets the weighted tabs stretch across the
		// whole view.
		setFillViewport(lockedExpanded);

		final int childCount = mTabLayout.getChildCount();
		// Tab widths are capped so that many tabs scroll instead of shrinking. With 1000 px
		// available, three or more tabs cap at 400 px each and two tabs at 500 px. A single tab or
		// an unspecified width mode gives -1, which TabView treats as no cap.
		if (childCount > 1 && (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST)) {
			if (childCount > 2) {
				mMaxTabWidth = (int) (MeasureSpec.getSize(widthMeasureSpec) * 0.4f);
			} else {
				mMaxTabWidth = MeasureSpec.getSize(widthMeasureSpec) / 2;
			}
		} else {
			mMaxTabWidth = -1;
		}

		final int oldWidth = getMeasuredWidth();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int newWidth = getMeasuredWidth();

		// Only the tab strip is recentred here; updateScroll is false, so the list does not move.
		if (lockedExpanded && oldWidth != newWidth) {
			// Recenter the tab display if we're at a new (scrollable) size.
			setCurrentItem(mSelectedTabIndex, false, true);
		}
	}

	private void animateToTab(final int position) {
		final View tabView = mTabLayout.getChildAt(position);
		// Only the latest pending selector is kept, so rapid selections do not stack scrolls.
		if (mTabSelector != null) {
			removeCallbacks(mTabSelector);
		}
		mTabSelector = new Runnable() {

			@Override
			public void run() {
				// This centres the tab. A tab at left 500 and 200 px wide, in a 600 px view,
				// scrolls to 500 - (600 - 200) / 2 = 300.
				final int scrollPos = tabView.getLeft() - (getWidth() - tabView.getWidth()) / 2;
				smoothScrollTo(scrollPos, 0);
				mTabSelector = null;
			}
		};
		// Posting defers the scroll until after layout has given the tab its position.
		post(mTabSelector);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A selector cancelled on detach is posted again here so the pending centring still
		// happens.
		if (mTabSelector != null) {
			// Re-post the selector we saved
			post(mTabSelector);
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mTabSelector != null) {
			removeCallbacks(mTabSelector);
		}
	}

	private void addTab(int index, CharSequence text, int iconResId) {
		final TabView tabView = new TabView(getContext());
		tabView.mIndex = index;
		tabView.setFocusable(true);
		tabView.setOnClickListener(mTabClickListener);
		tabView.setText(text);

		// An icon resource of 0 means the category has no icon.
		if (iconResId != 0) {
			tabView.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
		}

		// A zero width with weight 1 gives each tab an equal share of the space.
		mTabLayout.addView(tabView, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Update the page indicator if the scrolling wasn't triggered by the indicator itself
		if (!mSelectingTab && !isInEditMode()) {

			CategorizedAdapter adapter = (CategorizedAdapter) view.getAdapter();

			if (adapter != null && totalItemCount > 0) {
				// Test if the first visible item is fully visible
				View child = view.getChildAt(0);
				if (child != null) {
					final float visibilityOffset = getContext().getResources().getDimension(R.dimen.lti__category_visibility_offset);
					// If the first child's bottom is within the offset, it is mostly scrolled out,
					// so the next item's category is used. The incremented position is also what
					// mListener receives.
					if (child.getBottom() < visibilityOffset) {
						// If not, then consider next item
						firstVisibleItem++;
					}
				}
				// Set the current item
				int category = adapter.getCategory(firstVisibleItem);
				if (category != mSelectedTabIndex) {
					setCurrentItem(category, false, true);
				}
			}
		}

		if (mListener != null) {
			mListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE && mSelectingTab) {
			// Reset the flag when the list stops scrolling
			mSelectingTab = false;
		}

		if (mListener != null) {
			mListener.onScrollStateChanged(view, scrollState);
		}
	}

	/**
	 * Set the AbsListView that handle the tabs' content
	 *
	 * @param listView the new list
	 */
	public void setListView(AbsListView listView) {
		if (mListView != listView) {

			if (mListView != null) {
				// The previous list's scroll listener is cleared so it stops driving this
				// indicator.
				mListView.setOnScrollListener(null);
			}

			if (listView == null) {
				mListView = null;
			} else {
				final Adapter adapter = listView.getAdapter();
				// The adapter must be set on the list before it is given here, and it must be a
				// CategorizedAdapter.
				if (adapter == null) {
					throw new IllegalStateException("ListView does not have adapter instance.");
				} else if (!(adapter instanceof CategorizedAdapter)) {
					throw new IllegalStateException("ListView adapter doesn't implement CategorizedAdapter.");
				}
				mListView = listView;
				listView.setOnScrollListener(this);
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Reset the {@link ListTabIndicator}'s state by refreshing the titles that may have changed from the {@link CategorizedAdapter} attached to the
	 * {@link AbsListView}.<br/>
	 * <br/>
	 * The tabs will be reset without shifting the current selected item.
	 */
	public void notifyDataSetChanged() {

		mTabLayout.removeAllViews();

		// A list must already be set; setListView assigns mListView before calling this.
		final CategorizedAdapter adapter = (CategorizedAdapter) mListView.getAdapter();
		final int categoryCount = adapter.getCategoryCount();

		// Add tabs to replace the content of the view
		for (int i = 0; i < categoryCount; i++) {

			// Get the current category title
			CharSequence title = adapter.getCategoryTitle(i);
			if (title == null) {
				title = EMPTY_TITLE;
			}

			// Check if the category have an icon defined.
			int iconResId = adapter.getCategoryIconResource(i);

			// Ad the tab
			addTab(i, title, iconResId);
		}

		// When categories shrink, the selection is clamped to the last tab. With zero categories
		// the index is left unchanged.
		if (mSelectedTabIndex >= categoryCount && categoryCount > 0) {
			// Make sure that the tab displayed can still be selected
			mSelectedTabIndex = categoryCount - 1;
		}

		// This also scrolls the list to the first item of the selected category.
		setCurrentItem(mSelectedTabIndex, true, true);
		requestLayout();
	}

	/**
	 * Set the AbsListView that handle the tabs' content
	 *
	 * @param listView        the new list
	 * @param initialPosition the initial position of the list and the selected tab
	 */
	public void setListView(AbsListView listView, int initialPosition) {
		setListView(listView);
		setCurrentItem(initialPosition, true, true);
	}

	/**
	 * Change the current selected item
	 *
	 * @param item         the new selected item
	 * @param updateScroll if true, the {@link AbsListView} contents will be scrolled to the requested item
	 * @param animate      if true, the scroll will be animated
	 */
	public void setCurrentItem(int item, boolean updateScroll, boolean animate) {

		// In edit mode or without a list, nothing changes, not even the selected index.
		if (isInEditMode() || mListView == null) {
			return;
		}

        // The previous index is kept for the listener. The listener fires even when the item is
        // unchanged.
        int previous = mSelectedTabIndex;
		mSelectedTabIndex = item;

		if (updateScroll) {
			CategorizedAdapter adapter = (CategorizedAdapter) mListView.getAdapter();
			final int position = adapter.getCategoryFirstIndex(item);

			// A target that is already visible may not make the list move, so no idle state would
			// come to clear the flag. It is cleared here instead.
			if (position >= mListView.getFirstVisiblePosition() && position <= mListView.getLastVisiblePosition()) {
				// Scroll request for an item already visible, no call to onScroll
				mSelectingTab = false;
			}

			if (animate) {
				scrollList(position);
			} else {
				mListView.setSelection(position);
			}
		}

		final int tabCount = mTabLayout.getChildCount();
		for (int i = 0; i < tabCount; i++) {
			final View child = mTabLayout.getChildAt(i);
			final boolean isSelected = i == item;
			child.setSelected(isSelected);
			if (isSelected) {
				animateToTab(item);
			}
		}

		if (mCategoryChangedListener != null) {
			mCategoryChangedListener.onCategoryChanged(item, previous);
		}
	}

	/**
	 * Scroll the list to the requested position
	 *
	 * @param position the position to scroll to
	 */
	@TargetApi(11)
	private void scrollList(int position) {
		if (mAnimateList) {
			// Before HONEYCOMB the item cannot be aligned to the top of the list
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mListView.smoothScrollToPositionFromTop(position, 0);
			} else {
				mListView.smoothScrollToPosition(position);
			}
		} else {
			// Jump to the position without animation. No idle state follows, so the flag is cleared
			// once the jump's layout has reported its scroll.
			mListView.setSelection(position);
			mListView.post(new Runnable() {

				@Override
				public void run() {
					mSelectingTab = false;
				}
			});
		}
	}

	/**
	 * Use a delegate listener to wrap the OnScrollListener with the one attached from outside
	 *
	 * @param listener the listener to attach
	 */
	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		// The outer listener is called after the indicator's own handling of each scroll callback.
		mListener = listener;
	}

	/**
	 * The tab's view, with a name and an icon
	 */
	private class TabView extends TextView {
		private int mIndex;

		public TabView(Context context) {
			super(context, null, R.attr.ltiTabPageIndicatorStyle);
		}

		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			// Re-measure if we went beyond our maximum size.
			if (mMaxTabWidth > 0 && getMeasuredWidth() > mMaxTabWidth) {
				super.onMeasure(MeasureSpec.makeMeasureSpec(mMaxTabWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
			}
		}

		public int getIndex() {
			return mIndex;
		}
	}

	public interface OnTabReselectedListener {

		/**
		 * Called when a tab that is already selected is chosen again by the user.
		 *
		 * @param position the index of the reselected tab
		 */
		void onTabReselected(int position);
	}

	public interface OnCategoryChangedListener {

		/**
		 * Called when the category is changed in the list
		 *
		 * @param category the new category
		 * @param previous the previous category
		 */
		void onCategoryChanged(int category, int previous);
	}
}
