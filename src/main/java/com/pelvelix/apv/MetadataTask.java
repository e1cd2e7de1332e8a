package com.pelvelix.apv;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the background tasks that fetch what the track info dialog shows; the screens keep the
 * running one to cancel it.
 */
abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {

	/** The artist, album and year the retriever finds, or null when it finds none of them. */
	static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info.artist != null || info.album != null || info.year != null ? info : null;
	}
}
