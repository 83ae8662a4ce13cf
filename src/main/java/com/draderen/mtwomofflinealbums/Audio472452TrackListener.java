package com.draderen.mtwomofflinealbums;

final class Audio472452TrackListener implements DialogHost.ResultListener {
    final Audio472452 audio;
    final AudioItem item;

    Audio472452TrackListener(Audio472452 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onResult(TrackResult result) {
        // Hands the result to Audio472452.getTrackInfo together with the item this listener was
        // built for.
        Audio472452.getTrackInfo(this.audio, this.item, result);
    }

    @Override
    public void onError(String message, int code) {
        // Only codes -3 and -1 keep the message; any other error is dropped.
        if (code == -3 || code == -1) {
            this.audio.errorMessage = message;
        }
    }
}
