package com.pelvelix.apv;

/**
 * Same as TrackInfoCallbackB but without fetched info. Artist, album and year are always empty,
 * and showTrackInfoUiRunnable runs before the fields are set.
 */
final class TrackInfoFallbackB implements Runnable {

	final Audio528600 owner;
	final AudioItem item;
	
	TrackInfoFallbackB(final Audio528600 owner, final AudioItem item) {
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
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}

	
}
