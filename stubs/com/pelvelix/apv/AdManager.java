package com.pelvelix.apv;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which cannot be had here: it shows no ads and does nothing.
 */
public class AdManager {

	public static void loadInto(Activity activity, LinearLayout adLayout) {
	}

	public static void refreshIfNeeded() {
	}
}
