/*
 * Image button that cycles through repeat modes NONE, ALL and ONE on each click. It shows one
 * drawable per mode, taken from styled attributes, and reports the new mode to its own listener.
 */
package com.zalnorex.qobuz.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.zalnorex.qobuz2.R;

import java.util.Locale;

public class RepeatToggleButton extends ImageButton {

	public enum Repeat {
		/**
		 * value is both the position in the click cycle and the drawable index: NONE 0, ALL 1, ONE
		 * 2.
		 */
		NONE(0), ONE(2), ALL(1);

		@Override
		public String toString() {
			return name().toLowerCase(Locale.getDefault());
		}

		public int value;

		Repeat(int value) {
			this.value = value;
		}

		/**
		 * Any value other than 1 or 2 maps to NONE. This includes 3, which nextState passes after
		 * ONE, so the cycle wraps around.
		 */
		public static Repeat fromValue(int value) {
			switch (value) {
			case 2:
				return ONE;
			case 1:
				return ALL;
			case 0:
			default:
				return NONE;
			}
		}
	}

	public interface OnClickListener {
		public void onClick(Repeat repeat, View v);
	}

	OnClickListener listener;

	Drawable drawable[] = new Drawable[3];

	Repeat repeat = Repeat.NONE;

	/**
	 * This constructor reads no attributes, so every drawable entry stays null and state changes
	 * show no image.
	 */
	public RepeatToggleButton(Context context) {
		super(context);
	}

	public RepeatToggleButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RepeatToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RepeatToggleButtonState, defStyle, 0);
		// Attribute index 2 supplies the image for NONE, and index 0 the image for ONE.
		drawable[0] = a.getDrawable(2);
		drawable[1] = a.getDrawable(1);
		drawable[2] = a.getDrawable(0);
		this.setImageDrawable(drawable[repeat.value]);
		a.recycle();
	}

	public void setOnClickListener(OnClickListener listener) {
		this.listener = listener;
	}

	public Repeat getRepeatState() {
		return repeat;
	}

	public void setRepeatState(Repeat repeat) {
		this.repeat = repeat;
		this.setImageDrawable(drawable[repeat.value]);
	}

	@Override
	public boolean performClick() {
		// The state advances before the listener runs, so the listener receives the new mode.
		nextState();
		if (listener != null) {
			listener.onClick(repeat, this);
		}
		return super.performClick();
	}

	public void nextState() {
		repeat = Repeat.fromValue(repeat.value + 1);
		this.setImageDrawable(drawable[repeat.value]);
	}
}
