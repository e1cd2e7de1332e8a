/*
 * Opens the track-info dialog without fetched data: artist, album, year and shoutcast are emptied,
 * and title and description come from the item. Unlike TrackInfoCallback, it calls
 * showTrackInfoUiRunnable before the fields are set.
 */
package com.pelvelix.apv;

final class TrackInfoFallback implements Runnable {

	final Audio528593 owner;
	final AudioItem item;

	TrackInfoFallback(Audio528593 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearPendingFetch();
		owner.showTrackInfoUiRunnable();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
