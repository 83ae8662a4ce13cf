/*
 * Ties the shared album screen to album 472457, whose playlist Audio472457_PlaylistManager keeps
 * through getSharedPlaylist and setSharedPlaylist. Audio472457TrackListener receives a TrackInfo
 * and passes it to getTrackInfo, which starts DialogHost.readMetadata.
 * Audio472457TrackInfoCallback fills the edit fields and shows dialog 2; Audio472457ErrorRunnable
 * reports a failed read. The fallback instead fills the fields from the item alone. errorMessage
 * is written by the listener's onError.
 */
package com.draderen.mtwomofflinealbums;

import android.content.Intent;

/**
 * The album screen of album 472457.
 */
public class Audio472457 extends AlbumActivity {
    String editPath = "";
    String editTitle = "";
    String editArtist = "";
    String editAlbum = "";
    String editComment = "";
    String editType = "";
    boolean trackInfoShown;
    String errorMessage;

    @Override
    String album() {
        return "472457";
    }

    @Override
    String managerPrefix() {
        return Audio472457_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio472457_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472457_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472457_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    void lookUpTrack(AudioItem item) {
        // cache may be null before the service binds.
        DialogHost.lookUp(this, cache, trackUri(item), new Audio472457TrackListener(this, item), new Audio472457FallbackRunnable(this, item));
    }

    /** Reads the looked-up track's tags for dialog 2. */
    static void getTrackInfo(Audio472457 audio, AudioItem item, TrackInfo result) {
        DialogHost.readMetadata(audio, result, new Audio472457TrackInfoCallback(audio, item), new Audio472457ErrorRunnable(audio));
    }

    /** Stops the playback. */
    static void stopPlaying(Audio472457 audio) {
        audio.stopPlayback();
    }

    /** Sets the seek bar to the playing track's position. */
    static void initializeSeekBars(Audio472457 audio) {
        audio.updateSeekBar();
    }

    /** Refreshes dialog 2's text from the fields. */
    static void refreshTrackInfo(Audio472457 audio) {
        // editPath is passed last, so the path is the bottom line of dialog 2 even though it is
        // declared first.
        audio.showTrackText(audio.editTitle, audio.editArtist, audio.editAlbum, audio.editComment, audio.editType, audio.editPath);
    }
}
