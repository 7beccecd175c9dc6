package com.zalnorex.fontwidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ToggleButton;

import com.zalnorex.widget.R;

public class FontToggleButton extends ToggleButton implements FontWidget {

	private Typeface font;
	private String font_name;

	private int mAngle;
	private int mPivotValue;
	private int mPivotx = -1;
	private int mPivoty = -1;

	public FontToggleButton(Context context) {
		super(context);
	}

	public FontToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAttributes(attrs);
	}

	public FontToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setAttributes(attrs);
	}

	private void setAttributes(AttributeSet attrs) {

		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Font);

		// Indices follow R.styleable.Font: 1 font file name, 2 angle, 3 pivot flags; missing
		// values give null, 0 and 0.
		this.setFont(a.getString(1));
		this.setAngle(a.getInt(2, 0));
		this.setPivot(a.getInt(3, 0));

		// Recycled only after the last read.
		a.recycle();
	}

	@Override
	protected void onFinishInflate() {
		if (getFont() != null) {
			setTypeface(getFont());
		}
		super.onFinishInflate();
	}

	private void setAngle(int angle) {
		this.mAngle = angle;
	}

	private void setPivot(int pivot) {
		this.mPivotValue = pivot;
	}

	/**
	 * Get the Typeface actually used by this view
	 * 
	 * @return Typeface used by this view, null if not correctly instantiated or
	 *         while in Edit mode
	 */
	public Typeface getFont() {
		// A null font means no load happened or it failed; the stored name is retried on every
		// call.
		if (font == null) {
			setFont(font_name);
		}
		return font;
	}

	/**
	 * Load the file used to create the Typface and apply it to this view
	 * 
	 * @param font_name
	 *            : When using this from within an XML use the file name for a
	 *            font file placed under the assets/fonts directory
	 */
	public void setFont(String font_name) {
		try {
			this.font_name = font_name;
			// The name is kept even when unused so getFont can retry; in edit mode no asset is
			// read.
			if (font_name != null && !isInEditMode()) {
				font = Typeface.createFromAsset(getResources().getAssets(),
						"fonts/" + font_name);
				setTypeface(font);
			}
		} catch (RuntimeException e) {
			Log.w("C4M", "FontTextView.setFont : " + font_name + " missing");
		}
	}

	/**
	 * Local variant of setTypeface(): stores the Typeface without applying it <br/>
	 * WARNING : to avoid confusion with the family file name, all access to
	 * this view font name becomes "unknown"
	 * 
	 * @param tf
	 *            : the Typeface to store for this view
	 */
	@Deprecated
	public void setFont(Typeface tf) {
		this.font_name = "unknown";
		this.font = tf;
	}

	/**
	 * 
	 * @return make sense mainly when assigned in layouts. Will return
	 *         "unknown" if setFont(Typeface) has been used between construction
	 *         and this
	 */
	public String getFontName() {
		return font_name;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Computed once at the first draw; a later size change keeps this pivot.
		if (mPivotx == -1 && mPivoty == -1) {

			mPivotx = (this.getWidth() / 2);
			mPivoty = (this.getHeight() / 2);

			// Flags add: 0 or an unmatched value keeps the center; PIVOT_TOP + PIVOT_RIGHT (3) on
			// 160x48 gives (160, 0).
			switch (mPivotValue) {
			case PIVOT_BOTTOM:
				mPivotx = (this.getWidth() / 2);
				mPivoty = (this.getHeight());
				break;
			case PIVOT_TOP:
				mPivotx = (this.getWidth() / 2);
				mPivoty = (0);
				break;
			case PIVOT_RIGHT:
				mPivotx = (this.getWidth());
				mPivoty = (this.getHeight() / 2);
				break;
			case PIVOT_LEFT:
				mPivotx = (0);
				mPivoty = (this.getHeight() / 2);
				break;

			case PIVOT_TOP + PIVOT_LEFT:
				mPivotx = (0);
				mPivoty = (0);
				break;
			case PIVOT_TOP + PIVOT_RIGHT:
				mPivotx = (this.getWidth());
				mPivoty = (0);
				break;
			case PIVOT_BOTTOM + PIVOT_RIGHT:
				mPivotx = (this.getWidth() );
				mPivoty = (this.getHeight() );
				break;
			case PIVOT_BOTTOM + PIVOT_LEFT:
				mPivotx = (0);
				mPivoty = (this.getHeight() );
				break;
			}
		}

		// Must come before super.onDraw so the text is drawn rotated, by mAngle degrees.
		canvas.rotate(mAngle, mPivotx, mPivoty);
		super.onDraw(canvas);
	}
}
