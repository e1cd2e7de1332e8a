/*
 * Holds the fields a track info dialog reads and the callbacks that fill them. showTrackInfo
 * handles status-page metadata, TrackInfoCallback a track's tags, TrackInfoFallback the item
 * alone, and TrackInfoErrorToast the case where nothing can be shown. Every path but the toast
 * removes dialog 3, overwrites every info field so that nothing from the previous track remains,
 * sets trackInfoShown and then calls showDialog(2). The toast only removes dialog 3 and shows a
 * message.
 */
package com.pelvelix.apv;

import android.widget.Toast;

/**
 * The track info part of a fourth audio screen, kept for its track info callbacks below: they
 * fill these fields, close dialog 3 and open dialog 2. It is not declared as a screen.
 */
public class Audio528611 extends AndromoActivity {

	/**
	 * Written by AudioSourceListener.onError. It is volatile so that a write from another thread
	 * is seen without locking.
	 */
	volatile String errorUrl;

	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoNote;
	String infoDescription;

	boolean trackInfoShown;

	/**
	 * Closes dialog 3 and opens dialog 2 with the item and, for a live stream, its status page
	 * figures. Album, artist and year are always blanked.
	 */
	void showTrackInfo(AudioItem item, TrackMetadata metadata) {
		removeDialog(3);
		// The comparison is by reference, so the status note is skipped only for the very object
		// that empty() returns.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lb = System.getProperty("line.separator");
			// With a description, the title becomes the item's title, a blank line, then the
			// description: for example "Radio", two separators, then "Live now".
			if (metadata.getDescription().length() > 0) {
				infoTitle = item.title + lb + lb + metadata.getDescription();
			} else {
				infoTitle = item.title;
			}
			// Builds five lines joined by the platform line separator: online or offline, current
			// and unique listeners, peak, maximum and bitrate. Any non-zero online value counts as
			// online.
			infoNote = getString(metadata.online != 0
				? R.string.metadata_status_online : R.string.metadata_status_offline) + lb
				+ getString(R.string.metadata_current_listeners,
					metadata.currentListeners, metadata.uniqueListeners) + lb
				+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lb
				+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + lb
				+ getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			infoTitle = item.title;
			infoNote = "";
		}
		infoAlbum = "";
		infoArtist = "";
		infoYear = "";
		infoDescription = item.description;
		trackInfoShown = true;
		showDialog(2);
	}

	void clearPendingFetch() {
	}

	void resetTrackInfoScroll() {
	}

	void showTrackInfoUiRunnable() {
	}

	static final class AudioSourceListener implements HtmlFetchTask.Listener {
		final Audio528611 audio;
		final AudioItem item;

		AudioSourceListener(Audio528611 instance, AudioItem item) {
			this.audio = instance;
			this.item = item;
		}

		@Override
		public final void onMetadataLoaded(TrackMetadata metadata) {
			// Hands the loaded metadata, together with its item, to audio.
			this.audio.showTrackInfo(this.item, metadata);
		}

		@Override
		public final void onError(String url, int status) {
			// Only statuses -3 and -1 record the URL in errorUrl; all others are ignored.
			if ((status == -3) || (status == -1)) {
				this.audio.errorUrl = url;
			}
		}
	}

	static final class TrackInfoCallback implements TrackInfoListener {
		final Audio528611 audio;
		final AudioItem item;

		TrackInfoCallback(Audio528611 instance, AudioItem item) {
			this.audio = instance;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo record) {
			this.audio.removeDialog(3);
			this.audio.clearPendingFetch();
			this.audio.infoTitle = this.item.title;
			// Without a record, the fields are set to empty strings so that values from a previously
			// shown track do not remain.
			if (record != null) {
				this.audio.infoArtist = record.artist;
				this.audio.infoAlbum = record.album;
				this.audio.infoYear = record.year;
			}
			else {
				this.audio.infoArtist = "";
				this.audio.infoAlbum = "";
				this.audio.infoYear = "";
			}
			this.audio.infoNote = "";
			this.audio.infoDescription = this.item.description;
			this.audio.resetTrackInfoScroll();
			// Marked as shown before dialog 2 opens, after dialog 3 is removed at the start.
			this.audio.trackInfoShown = true;
			this.audio.showTrackInfoUiRunnable();
			this.audio.showDialog(2);
		}
	}

	/**
	 * Fallback that shows only the item's title and description, clearing the other fields so earlier
	 * values do not remain.
	 */
	static final class TrackInfoFallback implements Runnable {
		final Audio528611 audio;
		final AudioItem item;

		TrackInfoFallback(Audio528611 instance, AudioItem item) {
			this.audio = instance;
			this.item = item;
		}

		@Override
		public final void run() {
			this.audio.removeDialog(3);
			this.audio.clearPendingFetch();
			this.audio.showTrackInfoUiRunnable();
			this.audio.infoTitle = this.item.title;
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
			this.audio.infoYear = "";
			this.audio.infoNote = "";
			this.audio.infoDescription = this.item.description;
			this.audio.resetTrackInfoScroll();
			this.audio.trackInfoShown = true;
			this.audio.showDialog(2);
		}
	}

	static final class TrackInfoErrorToast implements Runnable {
		final Audio528611 audio;

		TrackInfoErrorToast(Audio528611 instance) {
			this.audio = instance;
		}

		@Override
		public final void run() {
			// Only the loading dialog closes. The info fields and trackInfoShown keep whatever
			// they held.
			this.audio.removeDialog(3);
			Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
