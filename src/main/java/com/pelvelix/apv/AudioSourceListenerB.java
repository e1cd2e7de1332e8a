package com.pelvelix.apv;

/**
 * Relays fetch results to the owner. Only error codes -3 and -1 are recorded, by storing the URL
 * in owner.lastBadUrl; other codes are ignored.
 */
final class AudioSourceListenerB implements HtmlFetchTask.Listener {

	final Audio528600 owner;
	final AudioItem item;
	
	AudioSourceListenerB(final Audio528600 activity, final AudioItem item) {
		this.owner = activity;
		this.item = item;
	}
	@Override
	public final void onMetadataLoaded(TrackMetadata trackResult) {
		owner.showTrackInfo(item, trackResult);
	}

	@Override
	public final void onError(String url, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastBadUrl = url;
			break;
		default:
			break;
		}
		
	}

}
