/*
 * A Runnable, so it can be posted to the main thread. Unlike the two info callbacks, it leaves the
 * pending fetch and the trackInfo fields untouched.
 */
package com.pelvelix.apv;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports, with a long toast, that track info could not be fetched.
 */
final class TrackInfoErrorToastC implements Runnable {
    final Audio528604 audio;

    TrackInfoErrorToastC(Audio528604 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
