/*
 * Measures an ImageView so that, when its drawable is a bitmap, its height follows the bitmap's
 * aspect ratio at the width offered by the parent, and other drawables are measured normally.
 */
package com.zalnorex.widget.image;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * An ImageView that automatically adjust its height according to the image it displays.
 */
public class AutoAdjustHeightImageView extends ImageView {

	public AutoAdjustHeightImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AutoAdjustHeightImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoAdjustHeightImageView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();

		if (d instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) d;
			int originalHeight = bitmapDrawable.getIntrinsicHeight();
			int originalWidth = bitmapDrawable.getIntrinsicWidth();
			// A 600×300 (width×height) bitmap gives a height-to-width ratio of 0.5.
			float ratio = (float) originalHeight / originalWidth;

			int width = View.MeasureSpec.getSize(widthMeasureSpec);
			// The size is read from the width spec whatever its mode, so a 400 px width with ratio
			// 0.5 forces an exact 200 px height.
			heightMeasureSpec = View.MeasureSpec.makeMeasureSpec((int) (width * ratio), View.MeasureSpec.EXACTLY);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
