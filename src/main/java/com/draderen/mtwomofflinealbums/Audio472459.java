/*
 * Ties the shared album screen to album 472459, with the playlist kept by
 * Audio472459_PlaylistManager. Audio472459TrackListener passes a TrackInfo to getTrackInfo, which
 * calls DialogHost.readMetadata. Audio472459TrackInfoCallback then fills the detail fields and
 * shows dialog 2, while Audio472459ErrorRunnable reports failure. Audio472459FallbackRunnable uses
 * the item alone. The listener stores certain errors in statusMessage, and the callbacks set
 * detailsShown.
 */
package com.draderen.mtwomofflinealbums;

import android.content.Intent;

/**
 * The album screen of album 472459.
 */
public class Audio472459 extends AlbumActivity {
    String detailTitle = "";
    String detailArtist = "";
    String detailAlbum = "";
    String detailYear = "";
    String detailComment = "";
    String detailPath = "";
    boolean detailsShown;
    String statusMessage;

    @Override
    String album() {
        return "472459";
    }

    @Override
    String managerPrefix() {
        return Audio472459_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio472459_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472459_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void lookUpTrack(AudioItem item) {
        // The URI comes from trackUri, which matches the key playOrDownload uses for the same
        // track.
        DialogHost.lookUp(this, cache, trackUri(item), new Audio472459TrackListener(this, item), new Audio472459FallbackRunnable(this, item));
    }

    /** Reads the looked-up track's tags for dialog 2. */
    static void getTrackInfo(Audio472459 audio, AudioItem item, TrackInfo result) {
        DialogHost.readMetadata(audio, result, new Audio472459TrackInfoCallback(audio, item), new Audio472459ErrorRunnable(audio));
    }

    /** Stops the playback. */
    static void stopPlaying(Audio472459 audio) {
        audio.stopPlayback();
    }

    /** Sets the seek bar to the playing track's position. */
    static void initializeSeekBars(Audio472459 audio) {
        audio.updateSeekBar();
    }

    /** Refreshes dialog 2's text from the fields. */
    static void refreshTrackInfo(Audio472459 audio) {
        // Lines appear as title, artist, album, year, comment, path, with empty fields dropped.
        audio.showTrackText(audio.detailTitle, audio.detailArtist, audio.detailAlbum, audio.detailYear, audio.detailComment, audio.detailPath);
    }
}
