/*
 * Ties the shared album screen to album 472452, with its playlist kept by
 * Audio472452_PlaylistManager through static getters, setters and intent builders. A long press
 * reaches lookUpTrack, which passes DialogHost the track's URI, the bound cache, this album's
 * listener and its fallback. getTrackInfo then asks DialogHost.readTrackInfo to read the result's
 * tags into this album's callback, or to run its error runnable. Dialog 2 is rebuilt from the six
 * string fields by refreshTrackInfo.
 */
package com.draderen.mtwomofflinealbums;

import android.content.Intent;

/**
 * The album screen of album 472452.
 */
public class Audio472452 extends AlbumActivity {
    String itemTitle = "";
    String metaTitle = "";
    String metaArtist = "";
    String metaAlbum = "";
    String metaExtra = "";
    String itemSubtitle = "";
    boolean trackInfoShown;
    String errorMessage;

    @Override
    String album() {
        return "472452";
    }

    @Override
    String managerPrefix() {
        return Audio472452_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio472452_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472452_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472452_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void lookUpTrack(AudioItem item) {
        // The URI comes from trackUri, so it matches the key that playOrDownload uses for the same
        // track.
        DialogHost.lookUp(this, cache, trackUri(item), new Audio472452TrackListener(this, item), new Audio472452FallbackRunnable(this, item));
    }

    /** Reads the looked-up track's tags for dialog 2. */
    static void getTrackInfo(Audio472452 audio, AudioItem item, TrackResult result) {
        DialogHost.readTrackInfo(audio, result, new Audio472452TrackInfoCallback(audio, item), new Audio472452ErrorRunnable(audio));
    }

    /** Stops the playback. */
    static void stopPlaying(Audio472452 audio) {
        audio.stopPlayback();
    }

    /** Sets the seek bar to the playing track's position. */
    static void initializeSeekBars(Audio472452 audio) {
        audio.updateSeekBar();
    }

    /** Refreshes dialog 2's text from the fields. */
    static void refreshTrackInfo(Audio472452 audio) {
        // The dialog lines follow this argument order, and empty fields leave no line.
        audio.showTrackText(audio.itemTitle, audio.metaTitle, audio.metaArtist, audio.metaAlbum, audio.metaExtra, audio.itemSubtitle);
    }
}
