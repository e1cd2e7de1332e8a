package com.pelvelix.apv;

final class Audio528611$17 implements TrackInfoListener {
    final Audio528611 audio;
    final AudioItem item;

    Audio528611$17(Audio528611 instance, AudioItem item) {
        super();
        this.audio = instance;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo record) {
        this.audio.removeDialog(3);
        this.audio.criticalUiRunnable();
        this.audio.infoTitle = this.item.title;
        // Without a record, the fields are set to empty strings so that values from a previously
        // shown track do not remain.
        if (record != null) {
            this.audio.infoArtist = record.artist;
            this.audio.infoAlbum = record.album;
            this.audio.infoComment = record.year;
        }
        else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoComment = "";
        }
        this.audio.infoNote = "";
        this.audio.infoDescription = this.item.description;
        this.audio.calculateTrackInfoDirectory();
        // Marked as shown before dialog 2 opens, after dialog 3 is removed at the start.
        this.audio.trackInfoShown = true;
        this.audio.showTrackInfoUiRunnable();
        this.audio.showDialog(2);
    }
}
