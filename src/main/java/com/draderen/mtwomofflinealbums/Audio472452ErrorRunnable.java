/*
 * Closes dialog 3 on the given Audio472452 and shows a long toast saying that track info could not
 * be fetched.
 */
package com.draderen.mtwomofflinealbums;

import android.widget.Toast;

final class Audio472452ErrorRunnable implements Runnable {
    final Audio472452 audio;

    Audio472452ErrorRunnable(Audio472452 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
