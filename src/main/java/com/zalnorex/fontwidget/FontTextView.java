package com.zalnorex.fontwidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zalnorex.widget.R;

public class FontTextView extends TextView implements FontWidget {

	private Typeface font;
	private String font_name;

	private int mAngle;
	private int mPivotValue;
	private int mPivotx = -1;
	private int mPivoty = -1;

	public FontTextView(Context context) {
		super(context);
	}

	public FontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAttributes(attrs);
	}

	public FontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setAttributes(attrs);
	}

	private void setAttributes(AttributeSet attrs) {

		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Font);

		this.setFont(a.getString(1));
		this.setAngle(a.getInt(2, 0));
		this.setPivot(a.getInt(3, 0));

		a.recycle();
	}

	@Override
	protected void onFinishInflate() {
		// Edit mode is checked here too, though setFont never loads in edit mode.
		if (getFont() != null && !isInEditMode()) {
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
			if (font_name != null && !isInEditMode()) {
				font = Typeface.createFromAsset(getResources().getAssets(),
						"fonts/" + font_name);
				setTypeface(font);
			}
		} catch (RuntimeException e) {
			// The exception is only printed, not rethrown, so construction continues.
			e.printStackTrace();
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
		// Stored without setTypeface; getFont returns it directly since it is no longer null.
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

		// -1 in both fields marks the pivot as not yet computed; it is set once from the size at
		// the first draw.
		if (mPivotx == -1 && mPivoty == -1) {

			mPivotx = (this.getWidth() / 2);
			mPivoty = (this.getHeight() / 2);

			// Pivot flags sum to distinct values; 0 or an unmatched value keeps the center.
			// Example: 100x50 with PIVOT_BOTTOM + PIVOT_LEFT (12) gives (0, 50).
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

		// Rotation, in degrees, must come before super.onDraw to affect the text.
		canvas.rotate(mAngle, mPivotx, mPivoty);
		super.onDraw(canvas);
	}
}
