/*
 * Error runnable that Audio472455.getTrackInfo hands to DialogHost.readTrackInfo: it closes
 * waiting dialog 3 and shows a long failure toast.
 */
package com.draderen.mtwomofflinealbums;

import android.widget.Toast;

final class Audio472455ErrorRunnable implements Runnable {
	final Audio472455 outer;
	Audio472455ErrorRunnable(Audio472455 audio)
	{
		super();
		outer = audio;
	}
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
