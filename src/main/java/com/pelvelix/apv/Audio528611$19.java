package com.pelvelix.apv;

import android.widget.Toast;

final class Audio528611$19 implements Runnable {
	final Audio528611 audio;

	Audio528611$19(Audio528611 instance) {
		super();
		this.audio = instance;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}
}
