/*
 * The constants are stored as strings, so renaming one makes earlier saved values unreadable.
 */
package com.pelvelix.apv;

/**
 * What the playlist managers are doing or last did; kept by name in their preferences.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
