/*
 * Runs as the TrackInfoListener of a tag lookup. It writes the activity's trackInfo fields, then
 * shows dialog 2 from them, so the waiting dialog is always replaced by the info dialog.
 */
package com.pelvelix.apv;

/**
 * Closes dialog 3 and opens dialog 2. A null trackInfo still opens it, with empty artist, album
 * and year.
 */
final class TrackInfoCallbackC implements TrackInfoListener {
    final Audio528604 audio;
    final AudioItem item;

    TrackInfoCallbackC(Audio528604 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // removeDialog drops the activity's saved dialog, so the next showDialog(3) builds a fresh
        // one.
        audio.removeDialog(3);
        audio.clearPendingFetch();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for a track lookup.
        audio.trackInfoShoutcast = "";
        // The description comes from the playlist item, never from the file's tags.
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showTrackInfoUiRunnable();
        // All the fields are written before this call, so the dialog shows this track's values
        // from its first frame.
        audio.showDialog(2);
    }
}
