package com.zalnorex.widget.text;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * A span drawing its text with a font file of the application's assets/fonts folder.<br/>
 * Each font file is loaded once and kept for the life of the process.
 */
public class TypefaceSpan extends MetricAffectingSpan {

	private static final Map<String, Typeface> sTypefaceCache = new HashMap<String, Typeface>();

	private final Typeface mTypeface;

	/**
	 * @param context      a context to reach the assets
	 * @param fontFileName the name of the font file under assets/fonts
	 */
	public TypefaceSpan(Context context, String fontFileName) {
		synchronized (sTypefaceCache) {
			Typeface typeface = sTypefaceCache.get(fontFileName);
			if (typeface == null) {
				typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/" + fontFileName);
				sTypefaceCache.put(fontFileName, typeface);
			}
			mTypeface = typeface;
		}
	}

	@Override
	public void updateMeasureState(TextPaint p) {
		apply(p);
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		apply(tp);
	}

	private void apply(TextPaint paint) {
		paint.setTypeface(mTypeface);
		// Sub-pixel positioning keeps the custom font's spacing
		paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}
}
