/*
 * Callback that fills the audio object's track-info fields from the item and the received
 * metadata, resets the seek bars, then shows dialog 2 after closing dialog 3 and stopping
 * playback.
 */
package com.draderen.mtwomofflinealbums;

final class AudioItemTrackInfoCallback implements DialogCallback {
    private final Audio472461 audio;
    private final AudioItem item;

    AudioItemTrackInfoCallback(Audio472461 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata trackMetadata) {
        audio.removeDialog(3);
        audio.stopPlaying();
        audio.infoTitle = this.item.title;
        // Null metadata blanks artist, album and year so values from an earlier track are not
        // shown.
        if (trackMetadata == null) {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        } else {
            audio.infoArtist = trackMetadata.artist;
            audio.infoAlbum = trackMetadata.album;
            audio.infoYear = trackMetadata.year;
        }
        audio.infoComment = "";
        audio.infoFileName = this.item.path;
        audio.refreshTrackInfo();
        audio.trackInfoVisible = true;
        audio.initializeSeekBars();
        audio.showDialog(2);
    }
}
