/*
 * Error runnable that Audio472457.getTrackInfo hands to DialogHost.readMetadata: it closes waiting
 * dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.draderen.mtwomofflinealbums;

import android.widget.Toast;

final class Audio472457ErrorRunnable
        implements Runnable {
    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is removed first so it does not stay open behind the message.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio472457ErrorRunnable(Audio472457 audio) {
        activity = audio;
    }

    private final Audio472457 activity;
}
