package com.zalnorex.toggleimagebutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

import com.zalnorex.widget.R;

/**
 * An ImageButton with a checked state: a click toggles it before the click listener runs, the
 * state is shown through state_checked in the drawable state (selector images) and changes are
 * reported to an {@link OnCheckedChangeListener}. The initial state comes from android:checked.
 */
public class ToggleImageButton extends ImageButton implements Checkable {

	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	/**
	 * Listener notified when the checked state changes
	 */
	public interface OnCheckedChangeListener {
		void onCheckedChanged(ToggleImageButton buttonView, boolean isChecked);
	}

	private boolean mChecked;
	private boolean mBroadcasting;
	private OnCheckedChangeListener mOnCheckedChangeListener;

	public ToggleImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ToggleImageButton);
		setChecked(a.getBoolean(R.styleable.ToggleImageButton_android_checked, false));
		a.recycle();
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		mOnCheckedChangeListener = listener;
	}

	@Override
	public void setChecked(boolean checked) {
		if (mChecked != checked) {
			mChecked = checked;
			refreshDrawableState();

			// A listener that changes the state again must not be called back recursively
			if (mBroadcasting) {
				return;
			}
			mBroadcasting = true;
			if (mOnCheckedChangeListener != null) {
				mOnCheckedChangeListener.onCheckedChanged(this, mChecked);
			}
			mBroadcasting = false;
		}
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}

	@Override
	public boolean performClick() {
		// The state flips before the click listener runs, so the listener reads the new state
		toggle();
		return super.performClick();
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (mChecked) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}
}
