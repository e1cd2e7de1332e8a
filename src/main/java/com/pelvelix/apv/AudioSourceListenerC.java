/*
 * Receives the result of a stream status fetch for one item. Metadata goes with the item to
 * audio.showTrackInfo, and the URL of a -3 or -1 error is stored in audio.lastRejectedUrl.
 */
package com.pelvelix.apv;

final class AudioSourceListenerC implements HtmlFetchTask.Listener {
    final Audio528604 audio;
    final AudioItem item;

    AudioSourceListenerC(Audio528604 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        audio.showTrackInfo(item, trackMetadata);
    }

    /**
     * Other statuses leave lastRejectedUrl unchanged, so it keeps the URL of the last -3 or -1
     * response.
     */
    @Override
    public final void onError(String url, int status) {
        // Only the statuses -3 and -1 keep the URL.
        if ((status == -3) || (status == -1)) {
            audio.lastRejectedUrl = url;
        }
    }
}
