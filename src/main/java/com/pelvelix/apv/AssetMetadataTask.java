/*
 * Lets MetadataTask.TagsTask read tags from a bundled asset by pointing the retriever at the
 * asset's byte range within its file descriptor, since that descriptor can cover the whole
 * package.
 */
package com.pelvelix.apv;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled asset and hands them to its listener as a TrackInfo, or null when
 * the file can't be read or has none.
 */
class AssetMetadataTask extends MetadataTask.TagsTask<AssetFileDescriptor> {

	AssetMetadataTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) {
		retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
	}
}
