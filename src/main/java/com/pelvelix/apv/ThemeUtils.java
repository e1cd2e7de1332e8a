/*
 * Every method reads from the given context's theme or ignores it; none keeps state.
 * getThemedContext wraps a context so lookups made through it use another style.
 */
package com.pelvelix.apv;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
public class ThemeUtils {

	/**
	 * The resource an attribute of the theme names, or 0 if the theme does not set it.
	 */
	public static int resolveAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, attribute references are followed to the final value before
		// resourceId is read.
		if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
		return value.resourceId;
	}

	public static Context getThemedContext(Context context, int style) {
		return new ContextThemeWrapper(context, style);
	}

	/**
	 * The theme's primary text colour.
	 */
	public static int getThemeColor(Context context) {
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		// A TypedArray is pooled and must be recycled after reading, which is why the colour is
		// copied out first. White is the fallback when the theme has no textColorPrimary.
		int color = a.getColor(0, Color.WHITE);
		a.recycle();
		return color;
	}

	/**
	 * The colour dimmed to 40 % opacity, for controls that are switched off.
	 */
	public static int adjustColor(Context context, int color) {
		// The mask keeps the RGB bits and sets the alpha to 0x66, which is 102 of 255. For
		// example, 0xFF336699 becomes 0x66336699.
		return (color & 0x00FFFFFF) | 0x66000000;
	}

	/**
	 * The colour a colour attribute of the theme holds.
	 */
	public static int resolveColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		// The fallback 0 is fully transparent black.
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}
}
