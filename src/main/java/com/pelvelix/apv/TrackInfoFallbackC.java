/*
 * A Runnable that takes no TrackInfo at all, so it ignores any tags. It is the path for a lookup
 * that yields nothing to show apart from the playlist item's own text.
 */
package com.pelvelix.apv;

/**
 * Closes dialog 3 and opens dialog 2 showing only the item's title and description. Every other
 * track field is cleared.
 */
final class TrackInfoFallbackC implements Runnable {
    final Audio528604 audio;
    final AudioItem item;

    TrackInfoFallbackC(Audio528604 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearPendingFetch();
        // Unlike TrackInfoCallbackC, this calls showTrackInfoUiRunnable before the fields are
        // written; both set everything before showDialog(2).
        audio.showTrackInfoUiRunnable();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
