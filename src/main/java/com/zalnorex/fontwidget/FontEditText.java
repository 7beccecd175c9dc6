package com.zalnorex.fontwidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;

import com.zalnorex.widget.R;

public class FontEditText extends EditText implements FontWidget {

	private Typeface font;
	private String font_name;

	private int mAngle;
	private int mPivotValue;
	private int mPivotx = -1;
	private int mPivoty = -1;
	
	private OnUseListener mUseListener;

	public FontEditText(Context context) {
		super(context);
	}

	public FontEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAttributes(attrs);
	}

	public FontEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setAttributes(attrs);
	}
	
	public void setOnUseListener(OnUseListener listener) {
		mUseListener = listener;
	}
	
	private void setAttributes(AttributeSet attrs) {

		TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.Font);

		this.setFont(a.getString(1));
		this.setAngle(a.getInt(2, 0));
		this.setPivot(a.getInt(3, 0));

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
		if (font == null) {
			setFont(font_name);
		}
		return font;
	}

	/**
	 * Load the file used to create the Typeface and apply it to this view
	 * 
	 * @param font_name
	 *            : When using this from within an XML use the file name for a
	 *            font file placed under the assets/fonts directory
	 */
	public void setFont(String font_name) {
		try {
			this.font_name = font_name;
			// The name is stored even when nothing loads so getFont can retry; edit mode skips
			// asset loading.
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
		// Stored only, not applied with setTypeface; getFont then returns it without reloading.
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

		// The pivot is computed once, from the size at the first draw, and kept after resizes.
		if (mPivotx == -1 && mPivoty == -1) {

			mPivotx = (this.getWidth() / 2);
			mPivoty = (this.getHeight() / 2);

			// Flags add, so corners have their own cases; 0 or an unmatched value keeps the
			// center, e.g. 120x40 with PIVOT_TOP + PIVOT_LEFT (5) gives (0, 0).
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

		canvas.rotate(mAngle, mPivotx, mPivoty);
		super.onDraw(canvas);
	}

	/**
	 * A back-key release with a listener only notifies it and returns false, so the event is not
	 * consumed and still reaches the input method.
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (mUseListener != null && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			mUseListener.notifyUseChange(false);
		} else {
			// Every other key, including back presses, goes through the default pre-IME handling
			// and its result is returned.
			ret = super.onKeyPreIme(keyCode, event);
		}
		return ret;
	}

	/**
	 * Told of use changes; the only call here passes false on a back-key release.
	 */
	public interface OnUseListener {
		void notifyUseChange(boolean used);
	}
}
