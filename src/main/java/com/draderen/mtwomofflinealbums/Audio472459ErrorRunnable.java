/*
 * Error runnable that Audio472459.getTrackInfo hands to DialogHost.readMetadata when reading the
 * track's metadata fails.
 */
package com.draderen.mtwomofflinealbums;

import android.widget.Toast;

final class Audio472459ErrorRunnable implements Runnable {

	Audio472459ErrorRunnable(Audio472459 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is closed and the failure is reported in a long toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	final Audio472459 owner;
}
