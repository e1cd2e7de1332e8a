/*
 * The tag reading and the hand-off to the listener happen in MetadataTask.TagsTask; this class
 * only picks the URL data source.
 */
package com.pelvelix.apv;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file, by URL, and hands them to its listener as a TrackInfo, or
 * null when the file can't be read or has none.
 */
class RemoteMetadataTask extends MetadataTask.TagsTask<String> {

	RemoteMetadataTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, String url) {
		// The header-map overload makes the retriever fetch the URL over the network instead of
		// treating the string as a local file path.
		retriever.setDataSource(url, new HashMap<String, String>());
	}
}
