/*
 * Runnable that closes dialog 3, stops playback, resets the seek bars, fills the track-info fields
 * with only the item's title and path, blanking the rest, then shows dialog 2.
 */
package com.draderen.mtwomofflinealbums;

final class AudioItemRunnable implements Runnable {
    private final Audio472461 audio;
    private final AudioItem item;

    AudioItemRunnable(Audio472461 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.stopPlaying();
        this.audio.initializeSeekBars();
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoComment = "";
        this.audio.infoFileName = this.item.path;
        this.audio.refreshTrackInfo();
        this.audio.trackInfoVisible = true;
        this.audio.showDialog(2);
    }
}
