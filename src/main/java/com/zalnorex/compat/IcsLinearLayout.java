package com.zalnorex.compat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A LinearLayout drawing dividers between its children on every platform version (the platform
 * only does so from Honeycomb on). The divider drawable, where dividers go and their padding come
 * from the android:divider, android:showDividers and android:dividerPadding of the style given by
 * a theme attribute.<br/>
 * The room of each divider is made with the child's leading margin, so children must not carry
 * margins of their own on that side (the tab views of the indicators have none).
 */
public class IcsLinearLayout extends LinearLayout {

	// Sorted by attribute id, as obtainStyledAttributes requires
	private static final int[] LL = { android.R.attr.divider, android.R.attr.showDividers, android.R.attr.dividerPadding };
	private static final int LL_DIVIDER = 0;
	private static final int LL_SHOW_DIVIDER = 1;
	private static final int LL_DIVIDER_PADDING = 2;

	private Drawable mDivider;
	private int mDividerWidth;
	private int mDividerHeight;
	private int mShowDividers;
	private int mDividerPadding;

	/**
	 * @param context   the view's context
	 * @param themeAttr the theme attribute holding the style to read the divider from
	 */
	public IcsLinearLayout(Context context, int themeAttr) {
		super(context);

		TypedArray a = context.obtainStyledAttributes(null, LL, themeAttr, 0);
		mDivider = a.getDrawable(LL_DIVIDER);
		mShowDividers = a.getInteger(LL_SHOW_DIVIDER, SHOW_DIVIDER_NONE);
		mDividerPadding = a.getDimensionPixelSize(LL_DIVIDER_PADDING, 0);
		a.recycle();

		if (mDivider != null) {
			// A drawable without a size of its own (a colour) takes no room
			mDividerWidth = Math.max(0, mDivider.getIntrinsicWidth());
			mDividerHeight = Math.max(0, mDivider.getIntrinsicHeight());
		}
		setWillNotDraw(mDivider == null);
	}

	/**
	 * @param index a child index, or the child count for the place after the last child
	 */
	private boolean showsDividerBefore(int index) {
		if (mDivider == null) {
			return false;
		}
		if (index == 0) {
			return (mShowDividers & SHOW_DIVIDER_BEGINNING) != 0;
		}
		if (index == getChildCount()) {
			return (mShowDividers & SHOW_DIVIDER_END) != 0;
		}
		if ((mShowDividers & SHOW_DIVIDER_MIDDLE) != 0) {
			// Only between two shown children
			for (int i = index - 1; i >= 0; i--) {
				if (getChildAt(i).getVisibility() != GONE) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final boolean horizontal = getOrientation() == HORIZONTAL;
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final LayoutParams lp = (LayoutParams) getChildAt(i).getLayoutParams();
			final boolean before = showsDividerBefore(i);
			final boolean after = i == count - 1 && showsDividerBefore(count);
			if (horizontal) {
				lp.leftMargin = before ? mDividerWidth : 0;
				lp.rightMargin = after ? mDividerWidth : 0;
			} else {
				lp.topMargin = before ? mDividerHeight : 0;
				lp.bottomMargin = after ? mDividerHeight : 0;
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mDivider != null) {
			final boolean horizontal = getOrientation() == HORIZONTAL;
			final int count = getChildCount();
			for (int i = 0; i < count; i++) {
				final View child = getChildAt(i);
				if (child.getVisibility() == GONE) {
					continue;
				}
				final LayoutParams lp = (LayoutParams) child.getLayoutParams();
				if (showsDividerBefore(i)) {
					drawDivider(canvas, horizontal, horizontal ? child.getLeft() - lp.leftMargin : child.getTop() - lp.topMargin);
				}
				if (i == count - 1 && showsDividerBefore(count)) {
					drawDivider(canvas, horizontal, horizontal ? child.getRight() : child.getBottom());
				}
			}
		}
		super.onDraw(canvas);
	}

	private void drawDivider(Canvas canvas, boolean horizontal, int position) {
		if (horizontal) {
			mDivider.setBounds(position, getPaddingTop() + mDividerPadding, position + mDividerWidth,
					getHeight() - getPaddingBottom() - mDividerPadding);
		} else {
			mDivider.setBounds(getPaddingLeft() + mDividerPadding, position, getWidth() - getPaddingRight() - mDividerPadding,
					position + mDividerHeight);
		}
		mDivider.draw(canvas);
	}
}
