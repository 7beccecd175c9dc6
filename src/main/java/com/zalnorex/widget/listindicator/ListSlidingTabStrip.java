package com.zalnorex.widget.listindicator;

import java.util.Locale;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnorex.widget.R;

/**
 * A strip of tabs, one per category of the {@link CategorizedAdapter} of a list, with an indicator
 * under the tab of the category shown at the top of the list.<br/>
 * The selected tab follows the list as it scrolls; a click on a tab scrolls the list to the first
 * row of its category. The tabs are rebuilt when the adapter's data changes.<br/>
 * Like {@link ListTabIndicator}, it takes the list's OnScrollListener.
 */
public class ListSlidingTabStrip extends HorizontalScrollView implements AbsListView.OnScrollListener {

	public interface OnCategoryChangedListener {

		/**
		 * Called when the selected category changes, by a scroll of the list or a call to setCurrentItem
		 *
		 * @param newCategory      the new category
		 * @param previousCategory the previous category
		 */
		void onCategoryChanged(int newCategory, int previousCategory);

		/**
		 * Called when the user clicks the tab of a category
		 *
		 * @param newCategory the clicked category
		 */
		void onCategoryChangedByClick(int newCategory);
	}

	private final LinearLayout mTabsContainer;
	private AbsListView mListView;
	private CategorizedAdapter mAdapter;
	private OnCategoryChangedListener mCategoryChangedListener;
	private int mSelectedCategory;
	/**
	 * True while the list scrolls because of a tab selection, so that the scroll does not move the selection
	 */
	private boolean mSelectingTab;
	private boolean mPendingTabScroll;

	private final Paint mRectPaint = new Paint();
	private final Paint mDividerPaint = new Paint();
	private final int mIndicatorColor;
	private final int mUnderlineColor;
	private final int mDividerColor;
	private final int mIndicatorHeight;
	private final int mUnderlineHeight;
	private final int mDividerPadding;
	private final int mTabPadding;
	private final int mScrollOffset;
	private final int mTabBackgroundResId;
	private final boolean mTextAllCaps;
	private final boolean mAnimateListScroll;
	private final float mTabTextSize;
	private boolean mShouldExpand;

	private final DataSetObserver mDataSetObserver = new DataSetObserver() {

		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetChanged();
		}
	};

	private final OnClickListener mTabClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			final int category = (Integer) view.getTag();
			setCurrentItem(category, true, true);
			if (mCategoryChangedListener != null) {
				mCategoryChangedListener.onCategoryChangedByClick(category);
			}
		}
	};

	public ListSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);
		setWillNotDraw(false);

		mTabsContainer = new LinearLayout(context);
		mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		final float density = getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ListSlidingTabStrip);
		mIndicatorColor = a.getColor(R.styleable.ListSlidingTabStrip_lstsIndicatorColor, 0xFF666666);
		mUnderlineColor = a.getColor(R.styleable.ListSlidingTabStrip_lstsUnderlineColor, 0x1A000000);
		mDividerColor = a.getColor(R.styleable.ListSlidingTabStrip_lstsDividerColor, 0x1A000000);
		mIndicatorHeight = a.getDimensionPixelSize(R.styleable.ListSlidingTabStrip_lstsIndicatorHeight, (int) (3 * density));
		mUnderlineHeight = a.getDimensionPixelSize(R.styleable.ListSlidingTabStrip_lstsUnderlineHeight, (int) (1 * density));
		mDividerPadding = a.getDimensionPixelSize(R.styleable.ListSlidingTabStrip_lstsDividerPadding, (int) (12 * density));
		mTabPadding = a.getDimensionPixelSize(R.styleable.ListSlidingTabStrip_lstsTabPaddingLeftRight, (int) (24 * density));
		mScrollOffset = a.getDimensionPixelSize(R.styleable.ListSlidingTabStrip_lstsScrollOffset, (int) (52 * density));
		mTabBackgroundResId = a.getResourceId(R.styleable.ListSlidingTabStrip_lstsTabBackground, 0);
		mShouldExpand = a.getBoolean(R.styleable.ListSlidingTabStrip_lstsShouldExpand, false);
		mTextAllCaps = a.getBoolean(R.styleable.ListSlidingTabStrip_lstsTextAllCaps, true);
		mAnimateListScroll = a.getBoolean(R.styleable.ListSlidingTabStrip_lstsAnimateListScroll, true);
		a.recycle();

		mTabTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
		mRectPaint.setAntiAlias(true);
		mRectPaint.setStyle(Paint.Style.FILL);
		mDividerPaint.setAntiAlias(true);
		mDividerPaint.setStrokeWidth(1 * density);
		mDividerPaint.setColor(mDividerColor);
	}

	public void setOnCategoryChangedListener(OnCategoryChangedListener listener) {
		mCategoryChangedListener = listener;
	}

	/**
	 * Stretch the tabs to share the whole width (when they fit)
	 */
	public void setShouldExpand(boolean shouldExpand) {
		mShouldExpand = shouldExpand;
		for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
			mTabsContainer.getChildAt(i).setLayoutParams(createTabLayoutParams());
		}
		requestLayout();
	}

	/**
	 * Set the list whose categories the tabs show; null detaches the strip from its list.
	 * The list's adapter must be set and implement {@link CategorizedAdapter}.
	 */
	public void setListView(AbsListView listView) {
		if (mListView != null) {
			mListView.setOnScrollListener(null);
		}
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mListView = null;
		mAdapter = null;
		mSelectingTab = false;

		if (listView != null) {
			final Adapter adapter = listView.getAdapter();
			if (adapter == null) {
				throw new IllegalStateException("ListView does not have adapter instance.");
			} else if (!(adapter instanceof CategorizedAdapter)) {
				throw new IllegalStateException("ListView adapter doesn't implement CategorizedAdapter.");
			}
			mListView = listView;
			mAdapter = (CategorizedAdapter) adapter;
			mAdapter.registerDataSetObserver(mDataSetObserver);
			listView.setOnScrollListener(this);
			notifyDataSetChanged();
		}
	}

	/**
	 * Build the tabs again from the adapter's categories, keeping the selected category when it still exists
	 */
	private void notifyDataSetChanged() {
		mTabsContainer.removeAllViews();
		final int categoryCount = mAdapter.getCategoryCount();
		for (int i = 0; i < categoryCount; i++) {
			addTab(i, mAdapter.getCategoryTitle(i), mAdapter.getCategoryIconResource(i));
		}
		if (mSelectedCategory >= categoryCount && categoryCount > 0) {
			selectCategory(categoryCount - 1);
		}
		updateTabStates();
		scrollToTab();
	}

	private LinearLayout.LayoutParams createTabLayoutParams() {
		return mShouldExpand ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
				: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	}

	@SuppressWarnings("deprecation")
	private void addTab(int category, String title, int iconResId) {
		final TextView tab = new TextView(getContext());
		tab.setTag(category);
		tab.setGravity(Gravity.CENTER);
		tab.setSingleLine();
		tab.setFocusable(true);
		tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTabTextSize);
		tab.setTextColor(0xFF666666);
		tab.setPadding(mTabPadding, 0, mTabPadding, 0);
		if (title != null) {
			tab.setText(mTextAllCaps ? title.toUpperCase(Locale.getDefault()) : title);
		}
		// An icon resource of 0 means the category has no icon
		if (iconResId != 0) {
			tab.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
		}
		if (mTabBackgroundResId != 0) {
			tab.setBackgroundResource(mTabBackgroundResId);
		} else {
			final StateListDrawable background = new StateListDrawable();
			background.addState(new int[] { android.R.attr.state_pressed },
					new ColorDrawable(getResources().getColor(R.color.lsts_background_tab_pressed)));
			background.addState(new int[0], new ColorDrawable(0));
			tab.setBackgroundDrawable(background);
		}
		tab.setOnClickListener(mTabClickListener);
		mTabsContainer.addView(tab, createTabLayoutParams());
	}

	/**
	 * Change the selected category
	 *
	 * @param category     the new category
	 * @param updateScroll if true, the list is scrolled to the first row of the category
	 * @param animate      if true, that scroll is animated (unless the style turns list animation off)
	 */
	public void setCurrentItem(int category, boolean updateScroll, boolean animate) {
		if (mListView == null || mAdapter == null || category < 0 || category >= mAdapter.getCategoryCount()) {
			return;
		}

		if (updateScroll) {
			final int position = mAdapter.getCategoryFirstIndex(category);
			if (animate && mAnimateListScroll) {
				mSelectingTab = true;
				// A row already visible may not make the list move, so no idle state would clear the flag
				final int first = mListView.getFirstVisiblePosition();
				if (position >= first && position <= mListView.getLastVisiblePosition()) {
					final View row = mListView.getChildAt(position - first);
					final View lastRow = mListView.getChildAt(mListView.getChildCount() - 1);
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || row == null || row.getTop() == mListView.getPaddingTop()
							|| (mListView.getLastVisiblePosition() == mListView.getCount() - 1 && lastRow != null
									&& lastRow.getBottom() <= mListView.getHeight() - mListView.getPaddingBottom())) {
						mSelectingTab = false;
					}
				}
				scrollListTo(position);
			} else {
				// No scroll state follows a jump: the flag is cleared once the jump's layout has reported its scroll
				mSelectingTab = true;
				mListView.setSelection(position);
				mListView.post(new Runnable() {

					@Override
					public void run() {
						mSelectingTab = false;
					}
				});
			}
		}

		selectCategory(category);
		updateTabStates();
		scrollToTab();
	}

	@TargetApi(11)
	private void scrollListTo(int position) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mListView.smoothScrollToPositionFromTop(position, 0);
		} else {
			mListView.smoothScrollToPosition(position);
		}
	}

	private void selectCategory(int category) {
		final int previous = mSelectedCategory;
		mSelectedCategory = category;
		if (previous != category && mCategoryChangedListener != null) {
			mCategoryChangedListener.onCategoryChanged(category, previous);
		}
	}

	private void updateTabStates() {
		for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
			mTabsContainer.getChildAt(i).setSelected(i == mSelectedCategory);
		}
		invalidate();
	}

	/**
	 * Scroll the strip so that the selected tab shows, a scroll offset away from the left edge
	 */
	private void scrollToTab() {
		final View tab = mTabsContainer.getChildAt(mSelectedCategory);
		if (tab == null) {
			return;
		}
		if (tab.getWidth() == 0) {
			// Not laid out yet: done after the layout
			mPendingTabScroll = true;
			return;
		}
		final int x = mSelectedCategory > 0 ? tab.getLeft() - mScrollOffset : 0;
		smoothScrollTo(x, 0);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mPendingTabScroll) {
			mPendingTabScroll = false;
			scrollToTab();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final int tabCount = mTabsContainer.getChildCount();
		if (isInEditMode() || tabCount == 0) {
			return;
		}
		final int height = getHeight();

		// Underline across the whole strip
		mRectPaint.setColor(mUnderlineColor);
		canvas.drawRect(0, height - mUnderlineHeight, mTabsContainer.getWidth(), height, mRectPaint);

		// Indicator under the selected tab
		final View selectedTab = mTabsContainer.getChildAt(mSelectedCategory);
		if (selectedTab != null) {
			mRectPaint.setColor(mIndicatorColor);
			canvas.drawRect(selectedTab.getLeft(), height - mIndicatorHeight, selectedTab.getRight(), height, mRectPaint);
		}

		// Dividers between tabs
		for (int i = 0; i < tabCount - 1; i++) {
			final View tab = mTabsContainer.getChildAt(i);
			canvas.drawLine(tab.getRight(), mDividerPadding, tab.getRight(), height - mDividerPadding, mDividerPaint);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mSelectingTab || mAdapter == null || totalItemCount == 0 || isInEditMode()) {
			return;
		}
		int position = firstVisibleItem;
		// A first row mostly scrolled out gives way to the next one
		final View child = view.getChildAt(0);
		if (child != null && child.getBottom() < getResources().getDimension(R.dimen.lti__category_visibility_offset)) {
			position++;
		}
		position = Math.min(position, mAdapter.getCount() - 1);
		if (position < 0) {
			return;
		}
		final int category = mAdapter.getCategory(position);
		if (category != mSelectedCategory && category >= 0 && category < mTabsContainer.getChildCount()) {
			selectCategory(category);
			updateTabStates();
			scrollToTab();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The tab's scroll is over when the list stops, or when the user takes the list over
		if (scrollState == SCROLL_STATE_IDLE || scrollState == SCROLL_STATE_TOUCH_SCROLL) {
			mSelectingTab = false;
		}
	}
}
