package com.pelvelix.apv;

/**
 * Relays fetch results to the owner. Only error codes -3 and -1 are recorded, by storing the URL
 * in owner.lastUrl; all other codes are ignored.
 */
final class AudioSourceListener implements HtmlFetchTask.Listener {

	final Audio528593 owner;
	final AudioItem item;
	
	AudioSourceListener(Audio528593 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastUrl = url;
			break;
		default:
			break;
		}
	}
}
