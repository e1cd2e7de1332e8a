/*
 * For an Audio528600 owner, dismisses dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.pelvelix.apv;

import android.widget.Toast;

final class TrackInfoErrorToastB implements Runnable {

	final Audio528600 owner;
	
	TrackInfoErrorToastB(final Audio528600 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
