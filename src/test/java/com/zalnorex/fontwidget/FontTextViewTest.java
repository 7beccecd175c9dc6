package com.zalnorex.fontwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.zalnorex.qobuz2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The typed-font text views, as the app's layouts inflate them.
 */
@RunWith(RobolectricTestRunner.class)
public class FontTextViewTest {

	@Test
	public void splashTitleTakesTheFontNamedInTheLayout() {
		ViewGroup splash = (ViewGroup) LayoutInflater.from(RuntimeEnvironment.getApplication())
				.inflate(R.layout.activity_splashscreen, null);
		FontTextView title = (FontTextView) splash.getChildAt(0);

		assertEquals("Novecentowide-DemiBold.ttf", title.getFontName());
		// The face is read from assets/fonts and is the one the text is drawn with.
		assertSame(title.getFont(), title.getTypeface());
		assertNotEquals(Typeface.DEFAULT, title.getTypeface());
		float width = title.getPaint().measureText("MUSIC STORE");
		title.getPaint().setTypeface(Typeface.DEFAULT);
		assertNotEquals(title.getPaint().measureText("MUSIC STORE"), width, 0.5f);
	}
}
