package com.zalnorex.fontwidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Button;

import com.zalnorex.widget.R;

public class FontButton extends Button implements FontWidget {

	private Typeface font;
	private String font_name;

	private int mAngle;
	private int mPivotValue;
	private int mPivotx = -1;
	private int mPivoty = -1;
	
	private boolean mMarquee = false;

	public FontButton(Context context) {
		super(context);
	}

	public FontButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAttributes(attrs);
	}

	public FontButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setAttributes(attrs);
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
		// Retries from the stored name, so with no name or in edit mode this stays null.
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
				font = Typeface
						.createFromAsset(getResources().getAssets(),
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
	
	private void setAttributes(AttributeSet attrs) {

		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Font);

		this.setFont(a.getString(1));
		this.setAngle(a.getInt(2, 0));
		this.setPivot(a.getInt(3, 0));

		int marqueeRepeat = a.getInt(0, 0);
		a.recycle();
		
		// any positive value enables the marquee
		if (marqueeRepeat > 0) {
			mMarquee = true;
			this.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			// -1 repeats without limit; the marquee needs single-line mode to scroll.
			this.setMarqueeRepeatLimit(-1);
			this.setSingleLine();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Both -1 means not yet computed: the pivot comes from the size at the first draw and is
		// kept after resizes.
		if (mPivotx == -1 && mPivoty == -1) {

			mPivotx = (this.getWidth() / 2);
			mPivoty = (this.getHeight() / 2);

			// Flags add, so each corner has its own case; 0 or an unmatched value keeps the
			// center. Example: 200x80 with PIVOT_BOTTOM + PIVOT_RIGHT (10) gives (200, 80).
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

		// The angle is in degrees and must be applied before super.onDraw so the text is drawn
		// rotated.
		canvas.rotate(mAngle, mPivotx, mPivoty);
		super.onDraw(canvas);
	}

//marquee hack
	
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// While the marquee is on, focus loss never reaches the superclass, so scrolling
		// continues.
		if (focused || !mMarquee) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean focused) {
		if (focused || !mMarquee) {
			super.onWindowFocusChanged(focused);
		}
	}
	
	/**
	 * While the marquee is on, the view always reports focus, since TextView scrolls a marquee
	 * only while focused or selected.
	 */
	@Override
	public boolean isFocused() {
		return mMarquee ? true : super.isFocused();
	}
}
