/*
 * Owns at most one MediaPlayer. PLAY resolves a downloaded file's path through the live cache map,
 * and play replaces any current player with a new one. A bound client calls the package-private
 * methods through LocalBinder. playlist is static, so the playlist managers can set it without a
 * running service.
 */
package com.draderen.mtwomofflinealbums;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the album's downloaded tracks. PLAY plays the file that the cache file
 * AUDIO_CACHE_FILENAME keeps for FROM_URI; a bound screen reads the position, seeks and stops. The
 * playlist managers hand it the playlist they load or expand.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.draderen.mtwomofflinealbums.AudioService.action.PLAY";

    private static volatile Playlist playlist;
    private MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An unknown cache file or an untracked uri gives an empty path, which play still passes
        // to the player.
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            AudioCacheMap map = AudioCacheService.getCacheMap(intent.getStringExtra("com.draderen.mtwomofflinealbums.extra.AUDIO_CACHE_FILENAME"));
            play(map == null ? "" : map.getPath(intent.getStringExtra("com.draderen.mtwomofflinealbums.extra.FROM_URI")));
        }
        // With START_NOT_STICKY the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    void play(String path) {
        // Releases the earlier player first, so two tracks never play at once.
        stop();
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            // prepare is synchronous, so play blocks until the file is ready.
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
            stop();
        }
    }

    void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    int getPosition() {
        return player == null ? 0 : player.getCurrentPosition();
    }

    int getDuration() {
        return player == null ? 0 : player.getDuration();
    }

    void seekTo(int position) {
        if (player != null) {
            player.seekTo(position);
        }
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }
}
