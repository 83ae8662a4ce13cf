/*
 * Ties the shared album screen to album 472455. Audio472455TrackListener passes a look-up result
 * to getTrackInfo, which reads the tags through DialogHost.readTrackInfo.
 * Audio472455TrackInfoCallback then fills the fields and shows dialog 2, while
 * Audio472455ErrorRunnable reports a failed read. Audio472455FallbackRunnable fills dialog 2 from
 * the item alone. The listener's onError stores its text in statusMessage, and both the callback
 * and the fallback set trackInfoShown.
 */
package com.draderen.mtwomofflinealbums;

import android.content.Intent;

/**
 * The album screen of album 472455.
 */
public class Audio472455 extends AlbumActivity {
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    String trackLocation = "";
    boolean trackInfoShown;
    String statusMessage;

    @Override
    String album() {
        return "472455";
    }

    @Override
    String managerPrefix() {
        return Audio472455_PlaylistManager.getPrefix();
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio472455_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472455_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void lookUpTrack(AudioItem item) {
        // The fallback and the listener are built with the same item, so either path describes the
        // pressed track.
        DialogHost.lookUp(this, cache, trackUri(item), new Audio472455TrackListener(this, item), new Audio472455FallbackRunnable(this, item));
    }

    /** Reads the looked-up track's tags for dialog 2. */
    static void getTrackInfo(Audio472455 audio, AudioItem item, TrackResult result) {
        DialogHost.readTrackInfo(audio, result, new Audio472455TrackInfoCallback(audio, item), new Audio472455ErrorRunnable(audio));
    }

    /** Stops the playback. */
    static void stopPlaying(Audio472455 audio) {
        audio.stopPlayback();
    }

    /** Sets the seek bar to the playing track's position. */
    static void initializeSeekBars(Audio472455 audio) {
        audio.updateSeekBar();
    }

    /** Refreshes dialog 2's text from the fields. */
    static void refreshTrackInfo(Audio472455 audio) {
        // Lines appear as title, artist, album, genre, comment, location; the callbacks always
        // blank the comment, so it never adds a line.
        audio.showTrackText(audio.trackTitle, audio.trackArtist, audio.trackAlbum, audio.trackGenre, audio.trackComment, audio.trackLocation);
    }
}
