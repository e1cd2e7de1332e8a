package com.pelvelix.apv;

/**
 * Fallback that shows only the item's title and description, clearing the other fields so earlier
 * values do not remain.
 */
final class Audio528611$18 implements Runnable {
	final Audio528611 audio;
	final AudioItem item;

	Audio528611$18(Audio528611 instance, AudioItem item) {
		super();
		this.audio = instance;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.criticalUiRunnable();
		this.audio.showTrackInfoUiRunnable();
		this.audio.infoTitle = this.item.title;
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoComment = "";
		this.audio.infoNote = "";
		this.audio.infoDescription = this.item.description;
		this.audio.calculateTrackInfoDirectory();
		this.audio.trackInfoShown = true;
		this.audio.showDialog(2);
	}
}
