/*
 * Stand-in for shared.ui.actionscontentview.ActionsContentView of the ActionsContentView library,
 * the tablet menu: a content view that slides aside to show an actions (menu) view under it.
 * Written from its one user, com.zalnorex.menu.MenuTablet, and the menu_tablet layout: its first
 * child is the actions view, its second the content view. Only the called members are here.
 */
package shared.ui.actionscontentview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

public class ActionsContentView extends ViewGroup {

	/**
	 * Listener of the content view's moves
	 */
	public interface OnActionsContentListener {

		/**
		 * Called when the content has reached its place
		 *
		 * @param isContentShown true if the content covers the actions again, false if the actions show
		 */
		void onContentStateChanged(ActionsContentView v, boolean isContentShown);

		/**
		 * Called when the content starts moving
		 *
		 * @param isContentShowing true if it moves back over the actions, false if it moves aside
		 */
		void onContentStateInAction(ActionsContentView v, boolean isContentShowing);
	}

	private static final int SLIDE_DURATION = 250;

	private final Scroller mScroller;
	private OnActionsContentListener mListener;
	private boolean mActionsShown;
	/**
	 * The width the content moves by, -1 for the actions view's own width
	 */
	private int mSpacingWidth = -1;
	/**
	 * How far the content is moved to the right
	 */
	private int mContentOffset;

	private final Runnable mSlideStep = new Runnable() {

		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				setContentOffset(mScroller.getCurrX());
				if (!mScroller.isFinished()) {
					postOnAnimation(this);
					return;
				}
			}
			if (mListener != null) {
				mListener.onContentStateChanged(ActionsContentView.this, !mActionsShown);
			}
		}
	};

	public ActionsContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
	}

	public void setOnActionsContentListener(OnActionsContentListener listener) {
		mListener = listener;
	}

	/**
	 * Set the width the content slides aside by, which is the width of the actions view
	 */
	public void setSpacingWidth(int width) {
		mSpacingWidth = width;
		requestLayout();
	}

	public boolean isActionsShown() {
		return mActionsShown;
	}

	/**
	 * Slide the content aside to show the actions
	 */
	public void showActions() {
		slideTo(true);
	}

	/**
	 * Slide the content back over the actions
	 */
	public void showContent() {
		slideTo(false);
	}

	private View getActionsView() {
		return getChildAt(0);
	}

	private View getContentView() {
		return getChildAt(1);
	}

	private int getActionsWidth() {
		return mSpacingWidth >= 0 ? mSpacingWidth : getActionsView().getMeasuredWidth();
	}

	private void slideTo(boolean showActions) {
		mActionsShown = showActions;
		removeCallbacks(mSlideStep);
		final int target = showActions ? getActionsWidth() : 0;
		if (mListener != null) {
			mListener.onContentStateInAction(this, !showActions);
		}
		mScroller.startScroll(mContentOffset, 0, target - mContentOffset, 0, SLIDE_DURATION);
		postOnAnimation(mSlideStep);
	}

	private void setContentOffset(int offset) {
		final View content = getContentView();
		content.offsetLeftAndRight(offset - mContentOffset);
		mContentOffset = offset;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);

		final int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		final View actions = getActionsView();
		if (mSpacingWidth >= 0) {
			actions.measure(MeasureSpec.makeMeasureSpec(mSpacingWidth, MeasureSpec.EXACTLY), heightSpec);
		} else {
			measureChild(actions, widthMeasureSpec, heightMeasureSpec);
			actions.measure(MeasureSpec.makeMeasureSpec(actions.getMeasuredWidth(), MeasureSpec.EXACTLY), heightSpec);
		}
		getContentView().measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final View actions = getActionsView();
		actions.layout(0, 0, actions.getMeasuredWidth(), actions.getMeasuredHeight());

		if (mScroller.isFinished()) {
			mContentOffset = mActionsShown ? getActionsWidth() : 0;
		}
		final View content = getContentView();
		content.layout(mContentOffset, 0, mContentOffset + content.getMeasuredWidth(), content.getMeasuredHeight());
	}
}
