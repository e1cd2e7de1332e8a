/*
 * Gives its subclasses a common AsyncTask type. TagsTask adds the shared flow of opening a source,
 * reading three tags and releasing the retriever, and its subclasses only choose how the source is
 * set.
 */
package com.pelvelix.apv;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background tasks that fetch what the track info dialog shows; the screens keep the
 * running one to cancel it.
 */
abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {

	/**
	 * Reads the artist, album and year of the source it is given with MediaMetadataRetriever, and
	 * hands its listener a TrackInfo, or null when the source can't be read or has none of them.
	 */
	abstract static class TagsTask<P> extends MetadataTask<P, TrackInfo> {

		private final TrackInfoListener listener;

		TagsTask(TrackInfoListener listener) {
			this.listener = listener;
		}

		/**
		 * Runs on the worker thread; a RuntimeException it throws, as setDataSource raises for an
		 * unreadable source, makes the result null.
		 */
		abstract void setDataSource(MediaMetadataRetriever retriever, P source);

		@Override
		protected TrackInfo doInBackground(P... sources) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				setDataSource(retriever, sources[0]);
				TrackInfo info = new TrackInfo();
				info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
				info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
				// A source with none of the three tags gives null, the same as one that failed.
				return info.artist != null || info.album != null || info.year != null ? info : null;
			}
			catch (RuntimeException e) {
				return null;
			}
			finally {
				try {
					// Released on every path, including failure; release is declared to throw
					// IOException here, which is only printed.
					retriever.release();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onPostExecute(TrackInfo info) {
			listener.onTrackInfo(info);
		}
	}
}
