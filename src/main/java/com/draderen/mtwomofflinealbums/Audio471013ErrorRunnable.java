/*
 * Closes dialog 3 on the given Audio471013 and shows a long toast saying that track info could not
 * be fetched.
 */
package com.draderen.mtwomofflinealbums;

import android.widget.Toast;

final class Audio471013ErrorRunnable implements Runnable {
    final Audio471013 audio;

    Audio471013ErrorRunnable(Audio471013 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
