package com.pelvelix.apv;

final class Audio528611$16 implements HtmlFetchTask.Listener {
	final Audio528611 audio;
	final AudioItem item;

	Audio528611$16(Audio528611 instance, AudioItem item) {
		super();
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
		if ((status != -3) && (status != -1)) {
			
		}
		else {
			this.audio.errorUrl = url;
		}
	}
}
