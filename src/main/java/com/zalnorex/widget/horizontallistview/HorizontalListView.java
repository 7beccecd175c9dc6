package com.zalnorex.widget.horizontallistview;

import java.util.ArrayList;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.zalnorex.widget.R;

/**
 * A list of items laid out from left to right that scrolls horizontally (drag and fling), keeping
 * only the visible item views as children and reusing the others through the adapter's
 * convertView.<br/>
 * A tap on an item calls the OnItemClickListener, a long press the OnItemLongClickListener (even
 * when the list itself is not long clickable, so that a context menu registered on the list does
 * not open for the whole row). Item views must not be clickable themselves for that, their inner
 * buttons may.<br/>
 * Attributes: android:divider and dividerWidth (drawn between items), android:fadingEdgeLength and
 * android:requiresFadingEdge="horizontal".
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	/**
	 * The value of android:requiresFadingEdge="horizontal"
	 */
	private static final int FADING_EDGE_HORIZONTAL = 0x1000;

	private ListAdapter mAdapter;
	private boolean mDataChanged;

	/**
	 * Adapter position of the first child
	 */
	private int mFirstPosition;

	/**
	 * Left of the first child relative to the left padding (0 or less once scrolled)
	 */
	private int mDisplayOffset;

	/**
	 * Views put aside for reuse, one list per item view type
	 */
	private final ArrayList<ArrayList<View>> mRecycler = new ArrayList<ArrayList<View>>();

	private final Drawable mDivider;
	private final int mDividerWidth;

	private final Scroller mScroller;
	private int mLastFlingX;
	private VelocityTracker mVelocityTracker;
	private final int mTouchSlop;
	private final int mMinimumVelocity;
	private final int mMaximumVelocity;
	private float mDownX;
	private float mLastX;
	private boolean mIsBeingDragged;
	private boolean mLongPressed;
	private int mTouchPosition = INVALID_POSITION;

	private final DataSetObserver mDataObserver = new DataSetObserver() {

		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			// The data is gone: start again from the first item
			mFirstPosition = 0;
			mDisplayOffset = 0;
			mDataChanged = true;
			requestLayout();
			invalidate();
		}
	};

	private final Runnable mFlingRunnable = new Runnable() {

		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				final int x = mScroller.getCurrX();
				final int dx = x - mLastFlingX;
				mLastFlingX = x;
				// The fling stops at either end of the list
				if (scrollContent(dx)) {
					mScroller.forceFinished(true);
				} else {
					ViewCompat.postOnAnimation(HorizontalListView.this, this);
				}
			}
		}
	};

	private final Runnable mLongPressRunnable = new Runnable() {

		@Override
		public void run() {
			final int index = mTouchPosition - mFirstPosition;
			if (mIsBeingDragged || mTouchPosition == INVALID_POSITION || index < 0 || index >= getChildCount()) {
				return;
			}
			final OnItemLongClickListener listener = getOnItemLongClickListener();
			if (listener != null
					&& listener.onItemLongClick(HorizontalListView.this, getChildAt(index), mTouchPosition, mAdapter.getItemId(mTouchPosition))) {
				// A handled long press is not followed by a click
				mLongPressed = true;
				performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			}
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HorizontalListView);
		mDivider = a.getDrawable(R.styleable.HorizontalListView_android_divider);
		// Without a width, the divider takes its own width (none for a colour)
		final int defaultDividerWidth = mDivider != null ? Math.max(0, mDivider.getIntrinsicWidth()) : 0;
		mDividerWidth = a.getDimensionPixelSize(R.styleable.HorizontalListView_dividerWidth, defaultDividerWidth);
		if (a.hasValue(R.styleable.HorizontalListView_android_fadingEdgeLength)) {
			setFadingEdgeLength(a.getDimensionPixelSize(R.styleable.HorizontalListView_android_fadingEdgeLength, 0));
		}
		if ((a.getInt(R.styleable.HorizontalListView_android_requiresFadingEdge, 0) & FADING_EDGE_HORIZONTAL) != 0) {
			setHorizontalFadingEdgeEnabled(true);
		}
		a.recycle();

		mScroller = new Scroller(context);
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
		// Fading edges are drawn by View.draw, which a ViewGroup skips when it does not draw
		setWillNotDraw(false);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;

		mScroller.forceFinished(true);
		removeAllViewsInLayout();
		mRecycler.clear();
		mFirstPosition = 0;
		mDisplayOffset = 0;

		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
			for (int i = 0; i < mAdapter.getViewTypeCount(); i++) {
				mRecycler.add(new ArrayList<View>());
			}
		}
		mDataChanged = true;
		requestLayout();
		invalidate();
	}

	@Override
	public int getCount() {
		return mAdapter != null ? mAdapter.getCount() : 0;
	}

	@Override
	public int getFirstVisiblePosition() {
		return mFirstPosition;
	}

	@Override
	public int getLastVisiblePosition() {
		return mFirstPosition + getChildCount() - 1;
	}

	@Override
	public int getPositionForView(View view) {
		View child = view;
		ViewParent parent;
		while ((parent = child.getParent()) != this) {
			if (!(parent instanceof View)) {
				return INVALID_POSITION;
			}
			child = (View) parent;
		}
		return mFirstPosition + indexOfChild(child);
	}

	/**
	 * There is no selection in this list
	 */
	@Override
	public View getSelectedView() {
		return null;
	}

	/**
	 * Scroll the list so that the item at this position is the first one
	 */
	@Override
	public void setSelection(int position) {
		mScroller.forceFinished(true);
		mFirstPosition = Math.max(0, position);
		mDisplayOffset = 0;
		mDataChanged = true;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		if (heightMode != MeasureSpec.EXACTLY) {
			// Wrap the height of the first item
			int wrapHeight = getPaddingTop() + getPaddingBottom();
			if (mAdapter != null && mAdapter.getCount() > 0) {
				final View child = obtainView(0);
				measureItem(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				wrapHeight += child.getMeasuredHeight();
				recycle(child);
			}
			height = heightMode == MeasureSpec.AT_MOST ? Math.min(wrapHeight, height) : wrapHeight;
		}
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Items are measured at the height they were added with, so a new height adds them again
		if (h != oldh) {
			mDataChanged = true;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		layoutItems(0);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		removeCallbacks(mFlingRunnable);
		removeCallbacks(mLongPressRunnable);
	}

	/**
	 * Move the content and lay the items out again
	 *
	 * @param dx pixels to move the content by, positive to the right
	 * @return true if an end of the list stopped the move
	 */
	private boolean scrollContent(int dx) {
		final boolean stopped = layoutItems(dx);
		invalidate();
		return stopped;
	}

	/**
	 * Move the content by dx, drop the items that left the view, add the ones that came in and
	 * position them all
	 *
	 * @return true if an end of the list stopped the move
	 */
	private boolean layoutItems(int dx) {
		if (mAdapter == null) {
			return false;
		}
		final int count = mAdapter.getCount();
		if (mDataChanged) {
			mDataChanged = false;
			while (getChildCount() > 0) {
				removeChild(0);
			}
			if (mFirstPosition >= count) {
				mFirstPosition = Math.max(0, count - 1);
				mDisplayOffset = 0;
			}
		}

		final int width = getWidth() - getPaddingLeft() - getPaddingRight();
		boolean stopped = false;
		mDisplayOffset += dx;

		removeOffscreenChildren(width);
		fillRight(width, count);
		fillLeft();
		if (mFirstPosition == 0 && mDisplayOffset > 0) {
			// No item before the first one
			mDisplayOffset = 0;
			stopped = true;
			fillRight(width, count);
		}
		final int contentRight = getContentRight();
		if (mFirstPosition + getChildCount() >= count && contentRight < width) {
			// No item after the last one: the content end is pulled back to the right edge,
			// unless the whole content is narrower than the view
			mDisplayOffset += width - contentRight;
			stopped = true;
			fillLeft();
			if (mFirstPosition == 0 && mDisplayOffset > 0) {
				mDisplayOffset = 0;
			}
		}

		int childLeft = getPaddingLeft() + mDisplayOffset;
		final int childTop = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			final int childWidth = child.getMeasuredWidth();
			child.layout(childLeft, childTop, childLeft + childWidth, childTop + child.getMeasuredHeight());
			childLeft += childWidth + mDividerWidth;
		}
		return stopped && dx != 0;
	}

	/**
	 * @return the right of the last child relative to the left padding
	 */
	private int getContentRight() {
		int right = mDisplayOffset;
		for (int i = 0; i < getChildCount(); i++) {
			right += getChildAt(i).getMeasuredWidth() + (i > 0 ? mDividerWidth : 0);
		}
		return right;
	}

	private void removeOffscreenChildren(int width) {
		// On the left
		while (getChildCount() > 0) {
			final int firstWidth = getChildAt(0).getMeasuredWidth();
			if (mDisplayOffset + firstWidth > 0) {
				break;
			}
			removeChild(0);
			mDisplayOffset += firstWidth + mDividerWidth;
			mFirstPosition++;
		}
		// On the right
		int childLeft = mDisplayOffset;
		for (int i = 0; i < getChildCount(); i++) {
			if (childLeft >= width && i > 0) {
				while (getChildCount() > i) {
					removeChild(getChildCount() - 1);
				}
				break;
			}
			childLeft += getChildAt(i).getMeasuredWidth() + mDividerWidth;
		}
	}

	private void fillRight(int width, int count) {
		int nextLeft = getContentRight() + (getChildCount() > 0 ? mDividerWidth : 0);
		int position = mFirstPosition + getChildCount();
		while (nextLeft < width && position < count) {
			final View child = obtainView(position);
			addItem(child, -1);
			nextLeft += child.getMeasuredWidth() + mDividerWidth;
			position++;
		}
	}

	private void fillLeft() {
		while (mDisplayOffset > 0 && mFirstPosition > 0) {
			mFirstPosition--;
			final View child = obtainView(mFirstPosition);
			addItem(child, 0);
			mDisplayOffset -= child.getMeasuredWidth() + mDividerWidth;
		}
	}

	/**
	 * Get the view of an item from the adapter, giving it a put aside view of the same type to reuse
	 */
	private View obtainView(int position) {
		final int viewType = mAdapter.getItemViewType(position);
		View convertView = null;
		if (viewType >= 0 && viewType < mRecycler.size()) {
			final ArrayList<View> scrap = mRecycler.get(viewType);
			if (!scrap.isEmpty()) {
				convertView = scrap.remove(scrap.size() - 1);
			}
		}
		final View child = mAdapter.getView(position, convertView, this);

		final ViewGroup.LayoutParams params = child.getLayoutParams();
		final LayoutParams lp;
		if (params instanceof LayoutParams) {
			lp = (LayoutParams) params;
		} else if (params != null) {
			lp = new LayoutParams(params.width, params.height);
		} else {
			lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		lp.viewType = viewType;
		child.setLayoutParams(lp);
		return child;
	}

	private void addItem(View child, int index) {
		addViewInLayout(child, index, child.getLayoutParams(), true);
		final int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		measureItem(child, MeasureSpec.makeMeasureSpec(Math.max(0, contentHeight), MeasureSpec.EXACTLY));
	}

	/**
	 * @param parentHeightSpec the spec of the height items share
	 */
	private void measureItem(View child, int parentHeightSpec) {
		final ViewGroup.LayoutParams lp = child.getLayoutParams();
		final int widthSpec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		final int heightSpec;
		if (lp.height >= 0) {
			heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
		} else if (MeasureSpec.getMode(parentHeightSpec) == MeasureSpec.UNSPECIFIED) {
			heightSpec = parentHeightSpec;
		} else if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT) {
			heightSpec = parentHeightSpec;
		} else {
			heightSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(parentHeightSpec), MeasureSpec.AT_MOST);
		}
		child.measure(widthSpec, heightSpec);
	}

	private void removeChild(int index) {
		final View child = getChildAt(index);
		removeViewInLayout(child);
		recycle(child);
	}

	private void recycle(View child) {
		final int viewType = ((LayoutParams) child.getLayoutParams()).viewType;
		if (viewType >= 0 && viewType < mRecycler.size()) {
			mRecycler.get(viewType).add(child);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDivider != null && mDividerWidth > 0) {
			final int top = getPaddingTop();
			final int bottom = getHeight() - getPaddingBottom();
			for (int i = 0; i < getChildCount() - 1; i++) {
				final int left = getChildAt(i).getRight();
				mDivider.setBounds(left, top, left + mDividerWidth, bottom);
				mDivider.draw(canvas);
			}
		}
	}

	@Override
	protected float getLeftFadingEdgeStrength() {
		if (getChildCount() == 0) {
			return 0;
		}
		if (mFirstPosition > 0) {
			return 1;
		}
		return Math.min(1f, Math.max(0, -mDisplayOffset) / (float) getHorizontalFadingEdgeLength());
	}

	@Override
	protected float getRightFadingEdgeStrength() {
		if (getChildCount() == 0) {
			return 0;
		}
		if (mFirstPosition + getChildCount() < getCount()) {
			return 1;
		}
		final int hidden = getContentRight() - (getWidth() - getPaddingLeft() - getPaddingRight());
		return Math.min(1f, Math.max(0, hidden) / (float) getHorizontalFadingEdgeLength());
	}

	/**
	 * @return the position of the item under x, or INVALID_POSITION
	 */
	private int positionAt(float x) {
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			if (x >= child.getLeft() && x < child.getRight()) {
				return mFirstPosition + i;
			}
		}
		return INVALID_POSITION;
	}

	private void startDrag(float x) {
		mIsBeingDragged = true;
		mLastX = x;
		removeCallbacks(mLongPressRunnable);
		final ViewParent parent = getParent();
		if (parent != null) {
			// The vertical list holding this row must not take the gesture over
			parent.requestDisallowInterceptTouchEvent(true);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final float x = ev.getX();
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = x;
				mLastX = x;
				// A touch during a fling stops it and starts a drag
				mIsBeingDragged = !mScroller.isFinished();
				mScroller.forceFinished(true);
				removeCallbacks(mFlingRunnable);
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mIsBeingDragged && Math.abs(x - mDownX) > mTouchSlop) {
					startDrag(x);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mIsBeingDragged = false;
				break;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mAdapter == null) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);

		final float x = ev.getX();
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (!mIsBeingDragged) {
					mDownX = x;
					mLastX = x;
					mLongPressed = false;
					mTouchPosition = positionAt(x);
					if (mTouchPosition != INVALID_POSITION) {
						postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mIsBeingDragged && Math.abs(x - mDownX) > mTouchSlop) {
					startDrag(x);
				}
				if (mIsBeingDragged) {
					final int dx = (int) (x - mLastX);
					if (dx != 0) {
						scrollContent(dx);
						mLastX += dx;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				removeCallbacks(mLongPressRunnable);
				if (mIsBeingDragged) {
					mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
					final int velocity = (int) mVelocityTracker.getXVelocity();
					if (Math.abs(velocity) > mMinimumVelocity) {
						mLastFlingX = 0;
						mScroller.fling(0, 0, velocity, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
						ViewCompat.postOnAnimation(this, mFlingRunnable);
					}
				} else if (!mLongPressed && mTouchPosition != INVALID_POSITION) {
					final int index = mTouchPosition - mFirstPosition;
					if (index >= 0 && index < getChildCount() && mAdapter.isEnabled(mTouchPosition)) {
						performItemClick(getChildAt(index), mTouchPosition, mAdapter.getItemId(mTouchPosition));
					}
				}
				endTouch();
				break;
			case MotionEvent.ACTION_CANCEL:
				removeCallbacks(mLongPressRunnable);
				endTouch();
				break;
		}
		return true;
	}

	private void endTouch() {
		mIsBeingDragged = false;
		mTouchPosition = INVALID_POSITION;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	/**
	 * Layout params of the item views, remembering the view type each view was made for
	 */
	private static class LayoutParams extends ViewGroup.LayoutParams {

		int viewType;

		LayoutParams(int width, int height) {
			super(width, height);
		}
	}
}
