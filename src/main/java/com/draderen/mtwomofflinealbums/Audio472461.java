/*
 * Ties the shared album screen to album 472461, with the playlist kept by
 * Audio472461_PlaylistManager. lookUpTrack passes DialogHost an AudioItemTrackListener and an
 * AudioItemRunnable for the item, and getTrackInfo starts DialogHost.readMetadata with an
 * AudioItemTrackInfoCallback and a TrackInfoFailureRunnable. The six info strings hold dialog 2's
 * lines.
 */
package com.draderen.mtwomofflinealbums;

import android.content.Intent;

/**
 * The album screen of album 472461.
 */
public class Audio472461 extends AlbumActivity {
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoYear = "";
    String infoComment = "";
    String infoFileName = "";
    boolean trackInfoVisible;
    String errorMessage;

    @Override
    String album() {
        return "472461";
    }

    @Override
    String managerPrefix() {
        return Audio472461_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio472461_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472461_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void lookUpTrack(AudioItem item) {
        DialogHost.lookUp(this, cache, trackUri(item), new AudioItemTrackListener(this, item), new AudioItemRunnable(this, item));
    }

    /**
     * Unlike the other albums' static helpers, these are instance methods, so callers need the
     * activity itself.
     */
    void getTrackInfo(AudioItem item, TrackInfo info) {
        DialogHost.readMetadata(this, info, new AudioItemTrackInfoCallback(this, item), new TrackInfoFailureRunnable(this));
    }

    void stopPlaying() {
        stopPlayback();
    }

    void initializeSeekBars() {
        updateSeekBar();
    }

    void refreshTrackInfo() {
        // Lines appear as title, artist, album, year, comment, file name; empty fields leave no
        // line.
        showTrackText(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoFileName);
    }
}
