/*
 * Shows one tab per pager page in a horizontal scrolling row, and draws an underline, an indicator
 * and dividers over it. setViewPager must come first: it builds the tabs and installs
 * mPageListener, which then feeds mCurrentPosition and mCurrentPositionOffset. onDraw blends those
 * two values to place the indicator, and scrollToChild uses them to keep the current tab in view.
 * A tab click only changes the pager's item, and the resulting pager events come back through the
 * same listener. mLastScrollX caches the last scroll target, and onLayout resets it so the tabs
 * are placed again once their widths are known.
 */
package com.zalnorex.widget.pagerindicator;

import java.util.Locale;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnorex.widget.R;

/**
 * A strip of tabs, one per page of a ViewPager titled by the adapter's getPageTitle, with an
 * indicator that slides under the tabs as the pager scrolls.<br/>
 * A click on a tab selects its page. The strip listens to the pager itself: the listener given to
 * {@link #setOnPageChangeListener(ViewPager.OnPageChangeListener)} gets every pager event after it.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	private final LinearLayout mTabsContainer;
	private ViewPager mPager;
	private ViewPager.OnPageChangeListener mDelegatePageListener;
	/**
	 * Index of the page the pager reports in onPageScrolled; during a swipe this is the page at
	 * the left.
	 */
	private int mCurrentPosition;
	/**
	 * Fraction of the way from mCurrentPosition towards the next page, as ViewPager reports it; 0
	 * when the pager rests on a page.
	 */
	private float mCurrentPositionOffset;
	/**
	 * Last x passed to scrollTo; onLayout sets it to -1 so the next scrollToChild call always
	 * scrolls.
	 */
	private int mLastScrollX;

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
	private final boolean mShouldExpand;
	private final boolean mTextAllCaps;
	private final float mTabTextSize;

	private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			mCurrentPosition = position;
			mCurrentPositionOffset = positionOffset;
			final View tab = mTabsContainer.getChildAt(position);
			if (tab != null) {
				// The page offset becomes pixels of the current tab's width: an offset of 0.5 on a
				// 200px tab scrolls the strip 100px past that tab's left edge, so the strip moves
				// in step with the pager.
				scrollToChild(position, (int) (positionOffset * tab.getWidth()));
			}
			// The indicator's position depends on the fields set above, so the strip must be
			// redrawn.
			invalidate();
			if (mDelegatePageListener != null) {
				mDelegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				// Once the pager settles, the strip lines up exactly on the current item, with no
				// fractional offset.
				scrollToChild(mPager.getCurrentItem(), 0);
			}
			if (mDelegatePageListener != null) {
				mDelegatePageListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageSelected(int position) {
			// Only the tabs' selected state changes here; the indicator follows onPageScrolled.
			updateTabStates(position);
			if (mDelegatePageListener != null) {
				mDelegatePageListener.onPageSelected(position);
			}
		}
	};

	private final OnClickListener mTabClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			// The tag is the page index set in addTab; the pager's own callbacks then update the
			// tab states.
			mPager.setCurrentItem((Integer) view.getTag());
		}
	};

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);
		setWillNotDraw(false);

		mTabsContainer = new LinearLayout(context);
		mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		final float density = getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PagerSlidingTabStrip);
		mIndicatorColor = a.getColor(R.styleable.PagerSlidingTabStrip_indicatorColor, 0xFF666666);
		mUnderlineColor = a.getColor(R.styleable.PagerSlidingTabStrip_underlineColor, 0x1A000000);
		mDividerColor = a.getColor(R.styleable.PagerSlidingTabStrip_dividerColor, 0x1A000000);
		mIndicatorHeight = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_indicatorHeight, (int) (3 * density));
		mUnderlineHeight = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_underlineHeight, (int) (1 * density));
		mDividerPadding = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_dividerPadding, (int) (12 * density));
		mTabPadding = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_tabPaddingLeftRight, (int) (24 * density));
		mScrollOffset = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_scrollOffset, (int) (52 * density));
		// Without a style value, tabs use the library's own tab background.
		mTabBackgroundResId = a.getResourceId(R.styleable.PagerSlidingTabStrip_tabBackground, R.drawable.psti__background_tab);
		mShouldExpand = a.getBoolean(R.styleable.PagerSlidingTabStrip_shouldExpand, false);
		mTextAllCaps = a.getBoolean(R.styleable.PagerSlidingTabStrip_textAllCaps, true);
		a.recycle();

		// The size is 12sp converted once to pixels, which addTab applies with COMPLEX_UNIT_PX.
		mTabTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
		mRectPaint.setAntiAlias(true);
		mRectPaint.setStyle(Paint.Style.FILL);
		mDividerPaint.setAntiAlias(true);
		mDividerPaint.setStrokeWidth(1 * density);
		mDividerPaint.setColor(mDividerColor);
	}

	/**
	 * Set the pager whose pages the tabs show. Its adapter must be set.
	 */
	public void setViewPager(ViewPager pager) {
		final PagerAdapter adapter = pager.getAdapter();
		if (adapter == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		mPager = pager;
		// The old ViewPager API keeps only one page listener, so the strip takes that slot; other
		// code listens through setOnPageChangeListener.
		pager.setOnPageChangeListener(mPageListener);

		// The tabs are rebuilt from the adapter's count and titles at this call only.
		mTabsContainer.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			addTab(i, adapter.getPageTitle(i));
		}
		mCurrentPosition = pager.getCurrentItem();
		mCurrentPositionOffset = 0;
		updateTabStates(mCurrentPosition);
		// The tab widths are not known until layout, and onLayout then scrolls to
		// mCurrentPosition.
		requestLayout();
	}

	/**
	 * Set the listener that gets the pager's events after the strip; null for none
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mDelegatePageListener = listener;
	}

	private void addTab(int position, CharSequence title) {
		final TextView tab = new TextView(getContext());
		tab.setTag(position);
		tab.setGravity(Gravity.CENTER);
		tab.setSingleLine();
		tab.setFocusable(true);
		tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTabTextSize);
		tab.setTextColor(0xFF666666);
		tab.setPadding(mTabPadding, 0, mTabPadding, 0);
		tab.setBackgroundResource(mTabBackgroundResId);
		if (title != null) {
			// Uppercasing uses the default locale, so the result can differ between locales.
			tab.setText(mTextAllCaps ? title.toString().toUpperCase(Locale.getDefault()) : title);
		}
		tab.setOnClickListener(mTabClickListener);
		// With mShouldExpand, a width of 0 and a weight of 1 give every tab an equal share of the
		// container.
		mTabsContainer.addView(tab, mShouldExpand ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
				: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	private void updateTabStates(int selectedPosition) {
		for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
			mTabsContainer.getChildAt(i).setSelected(i == selectedPosition);
		}
	}

	/**
	 * Scroll the strip so that the tab shows, a scroll offset away from the left edge
	 */
	private void scrollToChild(int position, int offset) {
		final View tab = mTabsContainer.getChildAt(position);
		if (tab == null) {
			return;
		}
		// With a tab left of 300, an offset of 0 and an mScrollOffset of 156 (52dp at density 3),
		// x is 144. The first tab, with no offset, keeps x at its left, so the strip stays at the
		// start.
		int x = tab.getLeft() + offset;
		if (position > 0 || offset > 0) {
			x -= mScrollOffset;
		}
		// The cached value avoids repeated scrollTo calls while the pager reports the same
		// position.
		if (x != mLastScrollX) {
			mLastScrollX = x;
			scrollTo(x, 0);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The tabs have their place now
		mLastScrollX = -1;
		// After every layout, the strip scrolls again to the page recorded last.
		scrollToChild(mCurrentPosition, 0);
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
		// The underline runs the container's width, which fillViewport makes at least as wide as
		// the strip.
		canvas.drawRect(0, height - mUnderlineHeight, mTabsContainer.getWidth(), height, mRectPaint);

		// Indicator under the current tab, moving towards the next one as the pager scrolls
		final View currentTab = mTabsContainer.getChildAt(mCurrentPosition);
		if (currentTab != null) {
			float left = currentTab.getLeft();
			float right = currentTab.getRight();
			final View nextTab = mTabsContainer.getChildAt(mCurrentPosition + 1);
			if (mCurrentPositionOffset > 0f && nextTab != null) {
				// Linear blend between the two tabs: with an offset of 0.25, a current left of 0
				// and a next left of 200, the indicator's left is 50.
				left = mCurrentPositionOffset * nextTab.getLeft() + (1f - mCurrentPositionOffset) * left;
				right = mCurrentPositionOffset * nextTab.getRight() + (1f - mCurrentPositionOffset) * right;
			}
			mRectPaint.setColor(mIndicatorColor);
			canvas.drawRect(left, height - mIndicatorHeight, right, height, mRectPaint);
		}

		// Dividers between tabs
		for (int i = 0; i < tabCount - 1; i++) {
			final View tab = mTabsContainer.getChildAt(i);
			// A divider sits at the right edge of every tab but the last, inset by mDividerPadding
			// at the top and bottom.
			canvas.drawLine(tab.getRight(), mDividerPadding, tab.getRight(), height - mDividerPadding, mDividerPaint);
		}
	}
}
