/*
 * A plain holder with no behaviour; TrackInfoCallbackC copies its fields onto the screen.
 */
package com.pelvelix.apv;

/**
 * Tags read from a track file: artist, album and year, each null when the file has none.
 */
class TrackInfo {
	String artist;
	String album;
	String year;
}
