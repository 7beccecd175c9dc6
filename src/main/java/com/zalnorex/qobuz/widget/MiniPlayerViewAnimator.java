/*
 * ViewAnimator whose own touch handling only logs and returns false. It never consumes touches, so
 * they fall back to its parent.
 */
package com.zalnorex.qobuz.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ViewAnimator;

import com.zalnorex.qobuz.utils.C4MLog;

public class MiniPlayerViewAnimator extends ViewAnimator {

	public MiniPlayerViewAnimator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		C4MLog.d("touche", "touchqge de switcher");
		return false;
	}

}
