/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched,
 * with the audio object as context.
 */
package com.draderen.mtwomofflinealbums;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    private final Audio472461 audio;

    TrackInfoFailureRunnable(Audio472461 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
