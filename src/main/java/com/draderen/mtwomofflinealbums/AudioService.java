package com.draderen.mtwomofflinealbums;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the album's tracks. The playlist managers hand it the playlist they load or expand.
 */
public class AudioService extends Service {
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
