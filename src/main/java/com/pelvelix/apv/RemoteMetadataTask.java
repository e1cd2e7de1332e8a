package com.pelvelix.apv;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file, by URL, and hands them to its listener as a TrackInfo, or
 * null when the file can't be read or has none.
 */
class RemoteMetadataTask extends MetadataTask<String, TrackInfo> {

	private final TrackInfoListener listener;

	RemoteMetadataTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTrackInfo(retriever);
		}
		catch (RuntimeException e) {
			return null;
		}
		finally {
			try {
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
