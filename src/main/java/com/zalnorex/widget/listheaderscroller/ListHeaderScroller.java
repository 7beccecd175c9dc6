package com.zalnorex.widget.listheaderscroller;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.nineoldandroids.view.ViewPropertyAnimator;
import com.zalnorex.widget.R;

public class ListHeaderScroller extends FrameLayout {

	private float mHeaderScroll;
	private boolean mListScrolledAtTop = true;
	private float mLastY;
	private AbsListView.OnScrollListener mScrollListenerDelegate;
	private float mScrollOffset;
	private float mTouchY;
	private int mListId;
	private int mHeaderId;
	private View mHeaderView;
	private AbsListView mAbsListView;

	public ListHeaderScroller(Context context) {
		super(context);
	}

	public ListHeaderScroller(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ListHeaderScroller(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Load the control attributes (index 0: listView, index 1: headerView)
		final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ListHeaderScroller, defStyle, 0);
		// A resource id of 0 means the attribute is missing.
		mListId = typedArray.getResourceId(0, 0);
		mHeaderId = typedArray.getResourceId(1, 0);
		typedArray.recycle();
		if (mListId == 0) {
			throw new IllegalArgumentException("The listView attribute is required and must refer to a valid AbsListView child.");
		}
		if (mHeaderId == 0) {
			throw new IllegalArgumentException("The headerView attribute is required and must refer to a valid child.");
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Check that the list can be found
		View rawList = findViewById(mListId);
		if (rawList == null || !(rawList instanceof AbsListView)) {
			throw new IllegalArgumentException("The listView attribute is required and must refer to a valid AbsListView child.");
		}

		// Check that the header view can be found
		mHeaderView = findViewById(mHeaderId);
		if (mHeaderView == null) {
			throw new IllegalArgumentException("The headerView attribute is required and must refer to a valid child.");
		}

		mAbsListView = (AbsListView) rawList;
		// This replaces any listener already on the list. Outside listeners must go through
		// setOnScrollListener here to keep getting callbacks.
		mAbsListView.setOnScrollListener(new ScrollListener());

		// Hide the header view for now
		mHeaderView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// The measured height is only known after layout. The listener removes itself so
				// the initial hide runs once.
				ViewPropertyAnimator.animate(mHeaderView).translationY(-mHeaderView.getMeasuredHeight()).setDuration(0);
				mHeaderView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);

		float y = event.getY();

		switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:

				float yOffset = y - mTouchY;
				// Dividing by 1.5 makes the header move slower than the finger. A 30 px drag moves
				// it 20 px.
				yOffset /= 1.5;
				float scrollPos = mScrollOffset + yOffset;

				if (y > mLastY) {

					// The header is clamped at fully shown. The touch origin and offset are
					// rebased to the current y, so reversing the drag moves the header at once
					// instead of first eating the overshoot.
					if (scrollPos > mHeaderView.getMeasuredHeight()) {
						scrollPos = mHeaderView.getMeasuredHeight();
						mTouchY = y;
						mLastY = y;
						mScrollOffset = scrollPos;
					} else if (!mListScrolledAtTop) {
						scrollPos = 0;
						mTouchY = y;
						mLastY = y;
					}
				} else {

					// Dragging up past fully hidden clamps at 0. It also marks the list as not at
					// its top, so later downward drags scroll the list until ScrollListener sees
					// the first item back at the top.
					if (scrollPos < 0) {
						scrollPos = 0;
						mTouchY = y;
						mLastY = y;
						mScrollOffset = 0;
						mListScrolledAtTop = false;
					}
				}

				scroll(scrollPos, 0);
				mLastY = y;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				finalizeScroll();

				// The next drag starts from where the snap left the header.
				mScrollOffset = mHeaderScroll;
				break;

			case MotionEvent.ACTION_DOWN:
				mTouchY = y;
				mLastY = y;
				break;
		}

		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// onTouchEvent runs after the children have seen the event, and only if one of them
		// handled it. This way the header follows drags that the list itself consumes.
		boolean dispatched = super.dispatchTouchEvent(ev);

		if (dispatched) {
			dispatched = onTouchEvent(ev);
		}

		return dispatched;
	}

	private void scroll(float headerPos, int duration) {
		mHeaderScroll = headerPos;
		// translationY puts the header's bottom edge at headerPos, so 0 is fully hidden and the
		// measured height is fully shown. The list is pushed down by the same amount.
		ViewPropertyAnimator.animate(mHeaderView).translationY(headerPos - mHeaderView.getMeasuredHeight()).setDuration(duration);
		ViewPropertyAnimator.animate(mAbsListView).translationY(headerPos).setDuration(duration);
	}

	private void finalizeScroll() {
		int position;
		// Half the header height is the snap threshold. With a 120 px header, a release at 50 px
		// hides it and one at 70 px shows it.
		int pos = mHeaderView.getMeasuredHeight() >> 1;

		if (mHeaderScroll < pos) {
			position = 0;
		} else {
			position = mHeaderView.getMeasuredHeight();
		}

		scroll(position, 250);
	}

	public void hideHeader() {
		// The offset is reset so the next drag starts from the hidden position.
		scroll(0.0f, 0);
		mScrollOffset = 0.0f;
	}

	/**
	 * Get the current {@link AbsListView.OnScrollListener} used to receive scroll call-backs.
	 *
	 * @return OnScrollListener the current OnScrollListener, or null if none..
	 */
	public AbsListView.OnScrollListener getOnScrollListener() {
		return mScrollListenerDelegate;
	}

	/**
	 * Set a new {@link AbsListView.OnScrollListener} listener. This lister will be called when the list scrolls.
	 *
	 * @param onScrollListener The listener you want to receive scroll call-backs.
	 */
	public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
		mScrollListenerDelegate = onScrollListener;
	}

	/**
	 * Intercept the scroll events and check if the list is displaying its first item. This check can be used to scroll
	 * the header view or not.
	 */
	private class ScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView hwList, int scrollState) {

			final int firstVisibleItem = hwList.getFirstVisiblePosition();
			checkScroll(hwList, firstVisibleItem);

			// Delegate the scroll event to any listener attached from outside.
			if (mScrollListenerDelegate != null) {
				mScrollListenerDelegate.onScrollStateChanged(hwList, scrollState);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			checkScroll(view, firstVisibleItem);

			// Delegate the scroll event to any listener attached from outside.
			if (mScrollListenerDelegate != null) {
				mScrollListenerDelegate.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		}

		public void checkScroll(AbsListView hwList, int firstVisibleItem) {

			if (firstVisibleItem == 0) {
				View topView = hwList.getChildAt(0);
				if (topView != null) {
					// The list counts as at its top only when the first item's top edge is not
					// above the list. This only ever sets the flag to true; onTouchEvent clears
					// it.
					if (topView.getTop() >= 0) {
						mListScrolledAtTop = true;
					}
				}
			}
		}
	}
}
