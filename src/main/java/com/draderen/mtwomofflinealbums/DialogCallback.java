/*
 * DialogHost.readMetadata calls this on the main thread with the tags it read.
 */
package com.draderen.mtwomofflinealbums;

/**
 * Gets a track's tags on the main thread.
 */
interface DialogCallback {
    void onTrackMetadata(TrackMetadata metadata);
}
