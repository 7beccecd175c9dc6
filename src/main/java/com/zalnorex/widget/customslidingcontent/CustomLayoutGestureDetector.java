/*
 * Frame layout that feeds its touch events to a GestureDetector, with itself as the callback, and
 * turns mostly horizontal flings into a LEFT or RIGHT code for the registered
 * CustomSlidingGestureListener. Flings are reported only while a listener is set, and detaching
 * from the window clears it.
 */
package com.zalnorex.widget.customslidingcontent;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Frame layout that detects horizontal flings and reports the slide
 * direction to a {@link CustomSlidingGestureListener}.
 */
public class CustomLayoutGestureDetector extends FrameLayout implements OnGestureListener{

	/**
	 * Fling limits in pixels and pixels per second: more than 200 px across, under 50 px of
	 * vertical drift, and over 50 px/s of horizontal speed.
	 */
	private final static float SWIPE_MIN_DISTANCE_X = 200;
	private final static  float SWIPE_MAX_DISTANCE_Y = 50.f;
	private final static  float SWIPE_THRESHOLD_VELOCITY = 50.f;
	
	/**
	 * Direction codes passed to onSlidingView; this class sends only LEFT and RIGHT, never NONE.
	 */
	public final static int SWITCH_CONTENT_DIRECTION_NONE=0;
	public final static int SWITCH_CONTENT_DIRECTION_LEFT=1;
	public final static int SWITCH_CONTENT_DIRECTION_RIGHT=2;
	
	private GestureDetector mGesture;
	private CustomSlidingGestureListener mListener;
		
	public CustomLayoutGestureDetector(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		mGesture = new GestureDetector(context,this);
	}

	public CustomLayoutGestureDetector(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}


	public CustomLayoutGestureDetector(Context context){
		super(context);
		mGesture = new GestureDetector(context,this);
	}
	
	
	public void setCustomSlidingGestureListener(CustomSlidingGestureListener l) {
		mListener = l;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		Log.d("TEST","ahah8");
		return mGesture.onTouchEvent(ev);
	}

	/**
	 * Returning true claims the down event, so the rest of the gesture keeps reaching the detector
	 * and a fling can be reported.
	 */
	@Override
	public boolean onDown(MotionEvent event) {
		return true;
	}

	/**
	 * If enough accurate fling motion, send change on listener  
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		
		if(mListener!=null){
			float dY = Math.abs(e1.getY() - e2.getY());
			Log.d("CSD","BONJOUR "+dY);
			if(dY<SWIPE_MAX_DISTANCE_Y){
				// LEFT means the finger moved right to left: e1.x 500 and e2.x 250 with 20 px of
				// drift gives 250 > 200, so LEFT is sent if the speed is over 50 px/s.
				if((e1.getX() - e2.getX()>SWIPE_MIN_DISTANCE_X) && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY){
					mListener.onSlidingView(SWITCH_CONTENT_DIRECTION_LEFT);
				}
				else if((e2.getX() - e1.getX()>SWIPE_MIN_DISTANCE_X) && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY){
					mListener.onSlidingView(SWITCH_CONTENT_DIRECTION_RIGHT);
				}

			}
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent event) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return true;
	}

	

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		
		boolean consume = super.dispatchTouchEvent(ev);
		// The detector is fed only when dispatch reported the event consumed.
		if(consume){
			onTouchEvent(ev);
		}
		return consume;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mListener=null;
	}

}
