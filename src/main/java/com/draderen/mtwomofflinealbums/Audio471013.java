/*
 * Ties the shared album screen to album 471013. Each abstract hook forwards to a static method of
 * Audio471013_PlaylistManager, so the playlist is kept there. lookUpTrack hands DialogHost the
 * album's listener and fallback, and getTrackInfo passes a look-up result on to readTrackInfo with
 * this album's callback and error runnable. The six strings hold dialog 2's lines. The static
 * helpers take the activity as an argument, so the album's callback classes can use them.
 */
package com.draderen.mtwomofflinealbums;

import android.content.Intent;

/**
 * The album screen of album 471013.
 */
public class Audio471013 extends AlbumActivity {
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
        return "471013";
    }

    @Override
    String managerPrefix() {
        return Audio471013_PlaylistManager.getPrefix();
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio471013_PlaylistManager.loadIntent(this, fileName);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio471013_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void lookUpTrack(AudioItem item) {
        // cache may still be null if the service has not bound yet.
        DialogHost.lookUp(this, cache, trackUri(item), new Audio471013TrackListener(this, item), new Audio471013FallbackRunnable(this, item));
    }

    /** Reads the looked-up track's tags for dialog 2. */
    static void getTrackInfo(Audio471013 audio, AudioItem item, TrackResult result) {
        DialogHost.readTrackInfo(audio, result, new Audio471013TrackInfoCallback(audio, item), new Audio471013ErrorRunnable(audio));
    }

    /** Stops the playback. */
    static void stopPlaying(Audio471013 audio) {
        audio.stopPlayback();
    }

    /** Sets the seek bar to the playing track's position. */
    static void initializeSeekBars(Audio471013 audio) {
        audio.updateSeekBar();
    }

    /** Refreshes dialog 2's text from the fields. */
    static void refreshTrackInfo(Audio471013 audio) {
        // The fields start as empty strings, which showTrackText drops, so before any look-up the
        // text is empty.
        audio.showTrackText(audio.itemTitle, audio.metaTitle, audio.metaArtist, audio.metaAlbum, audio.metaExtra, audio.itemSubtitle);
    }
}
