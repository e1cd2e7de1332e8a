package com.pelvelix.apv;

final class Audio528611$16 implements TrackMetadataLoader.Listener {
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
		Audio528611.access$3300(this.audio, this.item, metadata);
	}

	@Override
	public final void onStatus(String url, int status) {
		// Only statuses -3 and -1 record the URL in errorUrl; all others are ignored.
		if ((status != -3) && (status != -1)) {
			
		}
		else {
			this.audio.errorUrl = url;
		}
	}
}
