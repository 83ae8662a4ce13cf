/*
 * Fills in track details for one AudioItem on an Audio471013. It closes dialog 3 and stops
 * playback, then copies the item's title and subtitle plus the info's title, artist and album. It
 * refreshes the display, marks trackInfoShown, resets the seek bars and then opens dialog 2.
 */
package com.draderen.mtwomofflinealbums;

final class Audio471013TrackInfoCallback implements TrackInfoCallback {
    final Audio471013 audio;
    final AudioItem item;

    Audio471013TrackInfoCallback(Audio471013 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        Audio471013.stopPlaying(this.audio);
        this.audio.itemTitle = this.item.title;
        // A null info still opens dialog 2, only with blank metadata instead of an error.
        if (info != null) {
            this.audio.metaTitle = info.title;
            this.audio.metaArtist = info.artist;
            this.audio.metaAlbum = info.album;
        } else {
            this.audio.metaTitle = "";
            this.audio.metaArtist = "";
            this.audio.metaAlbum = "";
        }
        this.audio.metaExtra = "";
        this.audio.itemSubtitle = this.item.subtitle;
        // The fallback runnable calls initializeSeekBars before assigning fields; here it runs
        // after trackInfoShown is set.
        Audio471013.refreshTrackInfo(this.audio);
        this.audio.trackInfoShown = true;
        Audio471013.initializeSeekBars(this.audio);
        this.audio.showDialog(2);
    }
}
