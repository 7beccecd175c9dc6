/*
 * Slides a content child of this FrameLayout up and down by setting its translationY, between an
 * open line at mTopOffset and a closed line where only the handle stays in view. The constructor
 * reads the child ids and offsets from XML attributes, and onFinishInflate turns those ids into
 * views and attaches a tap listener. onMeasure works out the two lines and the midpoint trigger,
 * and on the first measured layout it snaps the drawer to its rest position. Touches pass through
 * dispatchTouchEvent into onTouchEvent, which tells taps from drags, follows the finger and on
 * release animates to whichever side of the trigger the finger ended on.
 */
package com.zalnorex.widget.clickableslidingdrawer;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.zalnorex.widget.R;

/**
 * A custom sliding drawer with a handle that can be dragged or tapped.
 */
public class CustomSlidingDrawer extends FrameLayout {

	private static final long ANIMATION_DURATION = 300;

	private SlidingDrawerListener mListener;

	/**
	 * Stays true only with the one-argument constructor, because the attribute constructor resets
	 * it to false. open() and close() change it at once, while animations change it only when they
	 * end or are cancelled.
	 */
	private boolean mOpened = true;
	/**
	 * Set by the first measure that sees a nonzero height, so the offset and margin setup runs
	 * only once.
	 */
	private boolean mMeasured = false;

	private int mBottomOffset;
	private int mTopOffset;
	private int mHandleId;
	private View mHandleView;
	private int mContentId;
	private View mContentView;
	private int mClosingHandleId;
	private View mClosingHandleView;


	/**
	 * Release y that decides between snapping open and snapping closed; it is recomputed on every
	 * measure.
	 */
	private int mTriggerY;
	/**
	 * The closed line, which is the drawer height minus the handle height; the closed translation
	 * is this value minus mBottomOffset.
	 */
	private int mHandleTop;
	private int mClosingHandleBottom;


	/**
	 * Cleared once a touch moves more than 10 px on either axis, so the click listener ignores the
	 * tap that ends a drag or scroll; every ACTION_DOWN resets it.
	 */
	private boolean mCanTouchHandle = true;
	private boolean mDragging;
	/**
	 * Set on ACTION_DOWN when the touch lands in the band that may start a drag for the current
	 * state; 10 px of vertical movement turns it into mDragging.
	 */
	private boolean mDraggingCandidate;
	private float mTouchX;
	private float mTouchY;

	/**
	 * True when neither offset attribute is given; onMeasure then derives the offsets from the
	 * closing handle height, but only if the handle sits inside the content.
	 */
	private boolean mUseDefaultOffset;

	/**
	 * Set Allow Single tap to open / close the drawer
	 */
	private boolean mAllowSingleTap;

	public CustomSlidingDrawer(Context context) {
		super(context);
	}

	public CustomSlidingDrawer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CustomSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomSlidingDrawer, defStyle, 0);
		// A missing handle or content id throws here, before any view is looked up.
		int handleId = a.getResourceId(4, 0);
		if (handleId == 0) {
			throw new IllegalArgumentException("The handle attribute is required and must refer " + "to a valid child.");
		}

		int contentId = a.getResourceId(5, 0);
		if (contentId == 0) {
			throw new IllegalArgumentException("The content attribute is required and must refer " + "to a valid child.");
		}

		// Without a separate closing handle the same view serves both roles, and onMeasure checks
		// for this by comparing the ids.
		int closingHandleId = a.getResourceId(7, 0);
		if (closingHandleId == 0) {
			closingHandleId = handleId;
		}

		if (a.hasValue(1) || a.hasValue(2)) {
			// One or both offsets set, so don't use the default
			mBottomOffset = (int) a.getDimension(1, 0);
			mTopOffset = (int) a.getDimension(2, 0);
		} else {
			// Neither offset set, so use the default
			mUseDefaultOffset = true;
		}
		if (handleId == contentId) {
			throw new IllegalArgumentException("The content and handle attributes must refer to "
					+ "different children.");
		}
		mAllowSingleTap = a.getBoolean(3, false);
		mHandleId = handleId;
		mClosingHandleId = closingHandleId;
		mContentId = contentId;

		//InitState
		mOpened = false;

		a.recycle();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The children can only be found after inflation has added them.
		mHandleView = findViewById(mHandleId);
		mContentView = findViewById(mContentId);
		mClosingHandleView = findViewById(mClosingHandleId);

		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d("CSD", "animate toggle");
				// animateToggle leaves mOpened unchanged until the animation ends, so mOpened
				// still holds the state before the tap. An open drawer therefore reports
				// opening=false and a closed one opening=true, with beginning=true marking a tap.
				if (mAllowSingleTap && mCanTouchHandle) {
					animateToggle();
					if (mOpened) {
						if (mListener != null) {
							mListener.onDrawerStateChanged(false, true);
						}
					} else {
						if (mListener != null) {
							mListener.onDrawerStateChanged(true, true);
						}
					}
				}
			}
		};

		mHandleView.setOnClickListener(listener);
		mClosingHandleView.setOnClickListener(listener);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// These read getHeight from the last layout, so on the very first measure they are 0, and
		// the block below waits for a later pass.
		mHandleTop = getHeight() - mHandleView.getHeight();
		mClosingHandleBottom = mClosingHandleView.getHeight();
		// Half the travel between the open and closed lines, e.g. height 800, handle 60, closing
		// handle 60, offsets 0: (740 - 60) >> 1 = 340.
		mTriggerY = (mHandleTop - mBottomOffset - (mClosingHandleBottom + mTopOffset)) >> 1;

		// Runs once, on the first measure after a layout gave a height, then snaps the drawer to
		// its rest position: open when open() came before the first layout, else closed.
		if (!mMeasured && getHeight() > 0) {
			// If the handle lives inside the content, only the default offsets are adjusted.
			// Otherwise the content's bottom margin becomes the handle height plus the top offset,
			// and setLayoutParams is skipped when the margin already matches.
			if (mContentView.findViewById(mHandleId) != null) {
				if (mUseDefaultOffset) {
					mTopOffset = mClosingHandleView.getHeight();
					if (mClosingHandleId == mHandleId) {
						mBottomOffset = mTopOffset;
					}
				}
			} else {
				// set the containers margin
				LayoutParams layoutParams = (LayoutParams) mContentView.getLayoutParams();
				int newMargin = mHandleView.getHeight() + mTopOffset;
				if (newMargin != layoutParams.bottomMargin) {
					layoutParams.bottomMargin = newMargin;
					mContentView.setLayoutParams(layoutParams);
				}
			}
			mMeasured = true;
			if (mOpened) {
				setTranslationY(mContentView, mTopOffset);
			} else {
				close();
			}
		}
	}


	/*
	 * DrawerState
	 */

	public boolean isOpened() {
		return mOpened;
	}

	public void toggle() {
		if (mOpened) {
			close();
		} else {
			open();
		}
	}

	public void animateToggle() {
		if (mOpened) {
			animateClose();
		} else {
			animateOpen();
		}
	}

	/*
	 * States
	 */
	public void close() {
		// Jumps straight to the closed line. The listener is told before mOpened changes, so
		// isOpened() still returns the old state during the callback. On API 10 and below the
		// content is also hidden, but only when a listener is set.
		setTranslationY(mContentView, mHandleTop - mBottomOffset);
		if (mListener != null) {
			if (Build.VERSION.SDK_INT <= 10) {
				mContentView.setVisibility(View.INVISIBLE);
			}
			mListener.onDrawerStateChanged(this, false);
		}
		mOpened = false;
		requestLayout();

	}

	public void open() {
		// Mirrors close(): it jumps to mTopOffset, reports to the listener first and then updates
		// mOpened.
		setTranslationY(mContentView, mTopOffset);
		if (mListener != null) {
			if (Build.VERSION.SDK_INT <= 10) {
				mContentView.setVisibility(View.VISIBLE);
			}
			mListener.onDrawerStateChanged(this, true);
		}
		mOpened = true;
		requestLayout();
	}


	/*
		Animation
	 */

	public void animateClose() {
		Log.d("CSD", "Animate close");
		// mOpened changes only in onAnimationEnd or onAnimationCancel, so while the content moves,
		// isOpened() and animateToggle() still act on the previous state.
		Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				if (mListener != null) {
					Log.d("CSD", "Animate close start");
					mListener.onDrawerStateAnimationStarted(CustomSlidingDrawer.this, false);
				}
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				mOpened = false;
				if (mListener != null) {
					if (Build.VERSION.SDK_INT <= 10) {
						mContentView.setVisibility(View.INVISIBLE);
					}
					mListener.onDrawerStateChanged(CustomSlidingDrawer.this, false);
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				mOpened = false;
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		};
		ViewPropertyAnimator.animate(mContentView)
				.translationY(mHandleTop - mBottomOffset)
				.setListener(animatorListener)
				.setDuration(ANIMATION_DURATION);

	}

	public void animateOpen() {
		Log.d("CSD", "Animate open");
		Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				if (mListener != null) {
					Log.d("CSD", "Animate open start");
					if (Build.VERSION.SDK_INT <= 10) {
						mContentView.setVisibility(View.VISIBLE);
					}
					mListener.onDrawerStateAnimationStarted(CustomSlidingDrawer.this, true);
				}
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				mOpened = true;
				if (mListener != null) {
					mListener.onDrawerStateChanged(CustomSlidingDrawer.this, true);
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				mOpened = true;
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		};
		ViewPropertyAnimator.animate(mContentView)
				.translationY(mTopOffset)
				.setListener(animatorListener)
				.setDuration(ANIMATION_DURATION);

	}

	/*
	   Touch Management
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);

		int action = event.getAction();
		float y = event.getY();
		float x = event.getX();
		switch (action) {
			// A drag may start only at or below the closed line while closed, or while open within
			// the top band up to the closing handle bottom plus any positive top offset.
			case MotionEvent.ACTION_DOWN:
				mTouchY = y;
				mTouchX = x;
				if (y >= mHandleTop - mBottomOffset && !mOpened) {
					mDraggingCandidate = true;
				} else if (y <= mClosingHandleBottom + (mTopOffset > 0 ? mTopOffset : 0) && mOpened) {
					mDraggingCandidate = true;
				} else {
					mDraggingCandidate = false;
				}
				mCanTouchHandle = true;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mDragging) {
					float newY = y;
					// While closed and between the two lines, the content follows the raw finger
					// y.
					if (!mOpened && y <= mHandleTop - mBottomOffset && y >= mTopOffset) {
						// follow the finger
					} else {
						int handleHeight = mClosingHandleView.getHeight();
						// While open and below the top band, the content follows the finger,
						// shifted up by the closing handle height and down by the top offset. For
						// example, a handle of 60, a top offset of 0 and a finger at 300 give 240.
						if (mOpened && y >= (mClosingHandleBottom + (mTopOffset > 0 ? mTopOffset : 0)) && y <= mTouchY + mHandleTop + handleHeight) {
							newY = y - handleHeight + mTopOffset;
						} else if (y <= mTriggerY) {
							newY = mTopOffset;
						} else {
							newY = mHandleTop - mBottomOffset;
						}
					}
					setTranslationY(mContentView, newY);
					return true;
				} else {
					// Past 10 px of vertical movement a candidate becomes a drag: mTouchY restarts
					// from this point and the content is made visible in case an older-API close()
					// hid it.
					if (Math.abs(y - mTouchY) > 10) {
						if (mDraggingCandidate) {
							mDragging = true;
							mTouchY = y;
							mDraggingCandidate = false;
							mContentView.setVisibility(View.VISIBLE);
						}
						Log.d("CSD", "Set can NOT touch handle !");
						mCanTouchHandle = false;
					} else if (Math.abs(x - mTouchX) > 10) {
						mCanTouchHandle = false;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mDragging) {
					// With mTriggerY at 340, a release at 500 animates closed and one at 200
					// animates open; beginning=false marks a drag.
					if (y > mTriggerY) {
						animateClose();
						if (mListener != null) {
							mListener.onDrawerStateChanged(false, false);
						}
					} else {
						animateOpen();
						if (mListener != null) {
							mListener.onDrawerStateChanged(true, false);
						}
					}
					mDragging = false;
					return true;
				}
				break;
		}
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// On API 10 and below, touches above the closed line (with 5 px of slack) are returned
		// unhandled while the content is invisible.
		if (Build.VERSION.SDK_INT <= 10
				&& (mContentView.getVisibility() == View.INVISIBLE) && event.getY() < mHandleTop - mBottomOffset - 5) {
			return false;
		} else {
			boolean tagEventDispatch = super.dispatchTouchEvent(event);
			if (tagEventDispatch) {
				// Clickable children such as the handle consume events that would otherwise never
				// reach this view's onTouchEvent, so when dispatch was handled the drag logic runs
				// as well; the non-short-circuit | makes sure it does.
				return tagEventDispatch | onTouchEvent(event);
			}
			return tagEventDispatch;
		}
	}

	public SlidingDrawerListener getListener() {
		return mListener;
	}

	public void setListener(SlidingDrawerListener listener) {
		this.mListener = listener;
	}

	/**
	 * Moves mContentView, first reporting every placement from open(), close(), onMeasure and
	 * drags to onDrawerDrag. The zero duration makes the jump immediate, and the null listener
	 * keeps it from changing mOpened.
	 */
	private void setTranslationY(View view, float translateY) {
		if (mListener != null) {
			mListener.onDrawerDrag(translateY);
		}
		ViewPropertyAnimator.animate(mContentView).translationY(translateY).setDuration(0).setListener(null).start();

	}
}
