package com.zalnorex.qobuz.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A preference holding an int chosen with a SeekBar (the crossfade duration in seconds), persisted
 * as an int. The bar sits under the title and summary, with the value and a unit text on its
 * right.<br/>
 * A value chosen on the bar is handed to the OnPreferenceChangeListener as an Integer before it is
 * kept. The upper bound is android:max (12 when not given), the lower bound 0.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

	private static final int DEFAULT_MAX_VALUE = 12;
	private static final int[] ATTRS = { android.R.attr.max };

	private final int mMaxValue;
	private int mCurrentValue;
	private String mRightText;
	private boolean mTracking;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
		mMaxValue = a.getInt(0, DEFAULT_MAX_VALUE);
		a.recycle();
	}

	/**
	 * @return the kept value
	 */
	public int getCurrentValue() {
		return mCurrentValue;
	}

	/**
	 * Set the text shown after the value, on the right of the bar (the unit)
	 */
	public void setRightText(String rightText) {
		mRightText = rightText;
		notifyChanged();
	}

	/**
	 * Set and persist a new value without asking the change listener
	 */
	public void changeValue(int value) {
		mCurrentValue = value;
		persistInt(mCurrentValue);
		notifyChanged();
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue) {
			mCurrentValue = getPersistedInt(mCurrentValue);
		} else {
			mCurrentValue = (Integer) defaultValue;
			persistInt(mCurrentValue);
		}
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		final Context context = getContext();
		final View preferenceView = super.onCreateView(parent);

		final LinearLayout barRow = new LinearLayout(context);
		barRow.setOrientation(LinearLayout.HORIZONTAL);
		barRow.setGravity(Gravity.CENTER_VERTICAL);
		barRow.setPadding(preferenceView.getPaddingLeft(), 0, preferenceView.getPaddingRight(), preferenceView.getPaddingBottom());

		final SeekBar seekBar = new SeekBar(context);
		seekBar.setId(android.R.id.progress);
		barRow.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		final TextView rightText = new TextView(context);
		rightText.setId(android.R.id.text1);
		rightText.setTextAppearance(context, android.R.style.TextAppearance_Small);
		barRow.addView(rightText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		final LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(preferenceView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.addView(barRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return layout;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		final SeekBar seekBar = (SeekBar) view.findViewById(android.R.id.progress);
		// The listener is set after the values so that binding does not count as a change
		seekBar.setOnSeekBarChangeListener(null);
		seekBar.setMax(mMaxValue);
		seekBar.setProgress(mCurrentValue);
		seekBar.setEnabled(isEnabled());
		seekBar.setOnSeekBarChangeListener(this);
		updateRightText(view, mCurrentValue);
	}

	private void updateRightText(View view, int value) {
		final TextView rightText = (TextView) view.findViewById(android.R.id.text1);
		rightText.setText(mRightText != null ? value + " " + mRightText : String.valueOf(value));
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		updateRightText((View) seekBar.getParent(), progress);
		// A change by key comes without tracking and is kept at once, a drag when it ends
		if (fromUser && !mTracking) {
			onValueChosen(seekBar);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		mTracking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		mTracking = false;
		onValueChosen(seekBar);
	}

	private void onValueChosen(SeekBar seekBar) {
		final int value = seekBar.getProgress();
		if (value == mCurrentValue) {
			return;
		}
		if (callChangeListener(value)) {
			mCurrentValue = value;
			persistInt(value);
		} else {
			// Refused: the bar goes back to the kept value
			seekBar.setProgress(mCurrentValue);
		}
		updateRightText((View) seekBar.getParent(), mCurrentValue);
	}
}
