/*
 * Supplies the app name's string resource as the default name and turns a resource id into its
 * text.
 */
package com.pelvelix.apv;

import android.content.Context;

/**
 * The name a share text uses when no track is known.
 */
public class ColorUtils {

	public static int getDefaultNameRes(Context context) {
		return R.string.app_name;
	}

	public static String getColorName(Context context, int res) {
		return context.getString(res);
	}
}
