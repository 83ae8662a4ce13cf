package com.draderen.mtwomofflinealbums;

final class Audio472452FallbackRunnable implements Runnable {
    final Audio472452 audio;
    final AudioItem item;

    Audio472452FallbackRunnable(Audio472452 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        // Same end state as the track-info callback with null info, except that initializeSeekBars
        // runs before the fields are assigned.
        this.audio.removeDialog(3);
        Audio472452.stopPlaying(this.audio);
        Audio472452.initializeSeekBars(this.audio);
        this.audio.itemTitle = this.item.title;
        this.audio.metaTitle = "";
        this.audio.metaArtist = "";
        this.audio.metaAlbum = "";
        this.audio.metaExtra = "";
        this.audio.itemSubtitle = this.item.subtitle;
        Audio472452.refreshTrackInfo(this.audio);
        this.audio.trackInfoShown = true;
        this.audio.showDialog(2);
    }
}
