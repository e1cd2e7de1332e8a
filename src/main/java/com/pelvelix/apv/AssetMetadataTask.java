package com.pelvelix.apv;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset and hands them to its listener as a TrackInfo, or null when
 * the file can't be read or has none.
 */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

	private final TrackInfoListener listener;

	AssetMetadataTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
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
