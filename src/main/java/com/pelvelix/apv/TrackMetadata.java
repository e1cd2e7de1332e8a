/*
 * The description is fixed at construction, while the counts are plain fields set afterwards.
 * EMPTY therefore has every count 0 and an empty description.
 */
package com.pelvelix.apv;

/**
 * What a live stream's server reports on its status page: whether the source is online, the
 * listener counts, the bitrate and the song now playing.
 */
class TrackMetadata {
	/**
	 * A shared instance: writing its count fields would change what every holder of empty() sees.
	 */
	private static final TrackMetadata EMPTY = new TrackMetadata("");

	int online;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	private final String description;

	TrackMetadata(String description) {
		this.description = description;
	}

	/** The one instance that stands for "no metadata"; callers compare with it by reference. */
	static TrackMetadata empty() {
		return EMPTY;
	}

	/** The song now playing, "" if none. */
	String getDescription() {
		return description;
	}
}
