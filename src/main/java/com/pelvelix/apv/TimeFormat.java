/*
 * Minutes are not wrapped into hours: 3725000 ms gives "62:05".
 */
package com.pelvelix.apv;

import java.util.Locale;

/**
 * Formats a playback time for the player controls.
 */
public class TimeFormat {

	/**
	 * Milliseconds as "m:ss", e.g. 75000 as "1:15".
	 */
	public static String format(int ms) {
		// Integer division drops the leftover milliseconds, so 59999 gives "0:59".
		int seconds = ms / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
