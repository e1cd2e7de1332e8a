package com.pelvelix.apv;

/**
 * Receives the tags of a track from AssetMetadataTask or RemoteMetadataTask, on the main thread.
 */
interface TrackInfoListener {
	/** info is null when the file could not be read or has no tags. */
	void onTrackInfo(TrackInfo info);
}
