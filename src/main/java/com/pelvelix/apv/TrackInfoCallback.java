/*
 * Handles a finished track-info lookup by removing dialog 3 and the pending fetch, filling the
 * owner's track-info fields, then resetting the scroll, marking the info as showing and opening
 * dialog 2. Title and description come from the item, while artist, album and year come from the
 * result, or are empty when it is null.
 */
package com.pelvelix.apv;

final class TrackInfoCallback implements TrackInfoListener {

	final Audio528593 owner;
	final AudioItem item;

	TrackInfoCallback(Audio528593 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearPendingFetch();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Every field is assigned before resetTrackInfoScroll and showDialog run, so keep
		// new assignments above these calls.
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showTrackInfoUiRunnable();
		owner.showDialog(2);
	}
}
