/*
 * Receives a fling direction code from the gesture-detecting layout.
 */
package com.zalnorex.widget.customslidingcontent;

public interface CustomSlidingGestureListener {

	public void onSlidingView(int direction);

}
