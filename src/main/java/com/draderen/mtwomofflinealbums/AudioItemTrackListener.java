/*
 * Listener that passes a connected track's info to audio.getTrackInfo with its item; on error it
 * stores the message only for status codes -3 and -1.
 */
package com.draderen.mtwomofflinealbums;

final class AudioItemTrackListener implements DialogHost.TrackListener {
    private final Audio472461 audio;
    private final AudioItem item;

    AudioItemTrackListener(Audio472461 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onConnected(TrackInfo trackInfo) {
        audio.getTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String message, int statusCode) {
        if (statusCode == -3 || statusCode == -1) {
            audio.errorMessage = message;
        }
    }
}
