/*
 * Declares the one callback that receives a looked-up track's tags.
 */
package com.draderen.mtwomofflinealbums;

/**
 * Gets a track's tags on the main thread.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
