package com.pelvelix.apv;

/**
 * The track info part of a fourth audio screen, kept for its callback helpers Audio528611$16..$19:
 * they fill these fields, close dialog 3 and open dialog 2. It is not declared as a screen.
 */
public class Audio528611 extends AndromoActivity {

	volatile String errorUrl;

	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoComment;
	String infoNote;
	String infoDescription;

	boolean trackInfoShown;

	/**
	 * Closes dialog 3 and opens dialog 2 with the item and, for a live stream, its status page
	 * figures. Album, artist and year are always blanked.
	 */
	void showTrackInfo(AudioItem item, TrackMetadata metadata) {
		removeDialog(3);
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lb = System.getProperty("line.separator");
			if (metadata.getDescription().length() > 0) {
				infoTitle = item.title + lb + lb + metadata.getDescription();
			} else {
				infoTitle = item.title;
			}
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
		infoComment = "";
		infoDescription = item.description;
		trackInfoShown = true;
		showDialog(2);
	}

	void criticalUiRunnable() {
	}

	void calculateTrackInfoDirectory() {
	}

	void showTrackInfoUiRunnable() {
	}
}
