package com.pelvelix.apv;

/**
 * Closes dialog 3 and opens dialog 2 showing only the item's title and description. Every other
 * track field is cleared.
 */
final class Audio528604$18 implements Runnable {
    final Audio528604 audio;
    final AudioItem item;

    Audio528604$18(Audio528604 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio528604.access$5300(audio);
        Audio528604.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio528604.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
