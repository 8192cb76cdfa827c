package org.obdarix.util.gui;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Roboto is the platform's sans-serif family, so the typeface comes from the system.
 */
public class RobotoFont {

	public static Typeface getTypeface(Context context, int style) {
		return Typeface.create(Typeface.SANS_SERIF, style);
	}
}
