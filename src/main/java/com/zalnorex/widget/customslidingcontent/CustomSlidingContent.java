package com.zalnorex.widget.customslidingcontent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.zalnorex.widget.R;

/**
 * Frame layout that replaces its content with a fresh inflation of layout_content, sliding the old
 * view out and the new one in.
 */
public class CustomSlidingContent extends FrameLayout implements OnGlobalLayoutListener{

	/**
	 * Listener notified of content changes and transitions
	 */
	private CustomSlidingContentListener mListener;
	
	private Context mContext;
	
	/**
	 * Animation transition
	 */
	private Integer mAnimDurationIn;
	private Integer mAnimDurationOut;
	
	/**
	 * Inflater used to inflate the content layout
	 */
	private LayoutInflater mInflater;
	
	
	/**
	 * Direction of the slide currently dealt
	 */
	private Integer mCurrentSlideDirection;
	
	/**
	 * View inflated corresponding to the newView 
	 */
	private View mNewView;
	
	/**
	 * View currently shown as content
	 */
	private View mContentView;
	
	/**
	 * Layout resource of the content, from the custom attributes
	 */
	private Integer mIdLayoutContent;
	/**
	 * Width in pixels of the default display, read once at construction.
	 */
	private Integer mScreenWidth;
	
	
	public CustomSlidingContent(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}

	public CustomSlidingContent(Context context) {
		super(context);
	}
	
    public CustomSlidingContent(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        
        // Durations are in milliseconds and are passed straight to the animators.
        mAnimDurationIn = 250;
        mAnimDurationOut = 250;
        
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);          
        wm.getDefaultDisplay().getMetrics(metrics);
        
        mScreenWidth = metrics.widthPixels;

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.CustomSlidingContent, defStyle, 0);
        
        // index 0: layout_content
        mIdLayoutContent = a.getResourceId(0, 0);
        // getResourceId returns the default 0 when the attribute is missing, so 0 means unset.
        if (mIdLayoutContent.intValue() == 0) {
            throw new IllegalArgumentException("The layout_content attribute is required and must refer "
                    + "to a valid child.");
        }
        
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent. addView then gives it FrameLayout's default match-parent
        // params.
        mContentView = mInflater.inflate(mIdLayoutContent.intValue(), null);
        this.addView(mContentView);
        
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
    	super.onFinishInflate();
    }
    
    
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops a pending switch from running its layout callback after detach.
		if(mNewView!=null)
			mNewView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	}
	
	/**
	 * Switch the content of this view
	 * with observer pattern : when a new view is added, global layout listener 
	 * process method is called 
	 * @param view
	 * @param direction
	 */
	private void switchContent(View view, Integer direction) {
		
		Log.d("CSC","Switch content");
		
		mCurrentSlideDirection = direction;
		
		/**
		 * Stop listening for layouts on the previous views
		 */
		
		if(mNewView!=null)
			mNewView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		
		// Removes any listener left from an earlier switch so onGlobalLayout runs only for the new
		// view.
		if(mContentView!=null)
			mContentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		
		
		/**
		 * Add the new content hidden; the global layout listener
		 * starts the transition once it has been laid out
		 */
		if(getChildCount()>=2){
			// A switch started before the previous animation ended drops every child, both the old
			// content and the pending view.
			removeAllViews();
		}
		
		mNewView = view;
		// Invisible, so the view gets laid out and has a width before it is shown at its start
		// position.
		mNewView.setVisibility(View.INVISIBLE);
		mNewView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		addView(mNewView);
		
		Log.d("CSC","number of children "+getChildCount());
	}
	
	/**
	 * Switch view after knowing the animation parameters 
	 * @param tranlateXOut the translation value for the view removed 
	 * @param translateXIn the translation value for the view to be added
	 * @param startPosX_NewView the translation value for the view to be added
	 * to set at the beginning of the animation  
	 */
	private void switchContent(final View newView,int tranlateXOut, int translateXIn, int startPosX_NewView) {
		
		Log.d("CSC","animate Switch content");
		
		newView.setVisibility(View.VISIBLE);
		
		/**
		 * Animate View
		 */
		if(mCurrentSlideDirection == CustomLayoutGestureDetector.SWITCH_CONTENT_DIRECTION_NONE){
			Log.d("CSC","Replace content without animation");
			//Replace content without animation
			removeView(mContentView);
			// The listener hears onOldContentIsRemoved only in this unanimated path.
			if(mListener!=null){
				mListener.onOldContentIsRemoved(mContentView);
				mListener.onNewContentIsAdded(newView);
			}
			mContentView = newView;
		}
		else{
			/**
			 * Put the new view at its starting place before animating
			 */
			ViewPropertyAnimator anim = ViewPropertyAnimator.animate(newView);
			anim.translationX(startPosX_NewView);
			anim.alpha(0);
			anim.setDuration(0);
			anim.setListener(null);
			anim.start();
			
			final ViewPropertyAnimator animatorRemove = ViewPropertyAnimator.animate(mContentView);
			animatorRemove.translationX(tranlateXOut);
			animatorRemove.alpha(0);
			animatorRemove.setDuration(mAnimDurationOut);
			animatorRemove.setListener(null);
			
			final ViewPropertyAnimator animatorNew = ViewPropertyAnimator.animate(newView);
			animatorNew.translationX(translateXIn);
			animatorNew.alpha(1);
			animatorNew.setDuration(mAnimDurationIn);
			
			animatorNew.setListener(new AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator animation) {}
				
				@Override
				public void onAnimationRepeat(Animator animation) {}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					// Cleared so a later animation on this view does not run this callback again.
					// The old view is removed only once the slide ends.
					animatorNew.setListener(null);
					removeView(mContentView);
					mContentView = newView;
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {}
			});
			
			if(mListener!=null){
				mListener.onTransitionIsStarted();
				mListener.onNewContentIsAdded(newView);
			}
			animatorRemove.start();
			animatorNew.start();
		}
		
	}


	@SuppressLint("NewApi")
	@Override
	public void onGlobalLayout() {
		int tranlateXOut = -1;
		int translateXIn =-1;
		int startPosX_NewView = -1;
		// Removed first so the callback runs once per switch, after the new view's first layout.
		mNewView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		switch(mCurrentSlideDirection){
			case CustomLayoutGestureDetector.SWITCH_CONTENT_DIRECTION_NONE:
				tranlateXOut = 0;
				translateXIn = 0;
				startPosX_NewView = 0;
				break;
			case CustomLayoutGestureDetector.SWITCH_CONTENT_DIRECTION_LEFT:
				// For example, with a width of 1080 the old view slides to -1080 and the new one
				// from +1080 to 0.
				tranlateXOut = -mContentView.getWidth();
				startPosX_NewView = this.getWidth();
				translateXIn = 0;
				break;
			case CustomLayoutGestureDetector.SWITCH_CONTENT_DIRECTION_RIGHT:
				tranlateXOut = mScreenWidth;
				startPosX_NewView = -mNewView.getWidth();
				translateXIn = 0;
				break;
			default:
				break;
		}
		// translateXIn is 0 for every known direction, so all three being -1 means an unknown
		// direction.
		if(tranlateXOut == -1 && translateXIn ==-1 && startPosX_NewView == -1){
			throw new IllegalArgumentException("The direction for switching views aren't valid.");
		}
		switchContent(mNewView, tranlateXOut, translateXIn, startPosX_NewView);
	}
	
	public void setCustomSlidingContentListener(CustomSlidingContentListener l) {
		mListener = l;
	}
	
	/**
	 * Values are in milliseconds. A null value throws when the animation starts.
	 */
	public void setDurationTransitionIn(Integer animDurationIn) {
		mAnimDurationIn = animDurationIn;
	}
	
	public void setDurationTransitionOut(Integer animDurationOut) {
		this.mAnimDurationOut = animDurationOut;
	}
	
	/**
	 * Each call inflates a new copy of the same layout. The direction must be one of the
	 * SWITCH_CONTENT_DIRECTION_* codes.
	 */
	public void setNewContent(int direction) {
		View newView = mInflater.inflate(mIdLayoutContent.intValue(), null);
		switchContent(newView,direction);
	}
	
	/**
	 * Returns the old view until an animated switch ends.
	 */
	public View getContentView() {
		return mContentView;
	}
	
	
}
