/*
 * Builds a temporary album folder with two small tracks, serves it through AlbumServer, points the
 * app's server setting at it, and binds AudioCacheService and AudioService through a Host so that
 * a test can drive one album screen from start to end. A test constructs the fixture and calls
 * start with the screen class. It then uses download, longPress, dialogText and playing, and must
 * call close to destroy the screen and the services and to clear the album's cache map. The Host
 * collects the cache broadcasts and this album's playlist manager broadcasts.
 */
package com.draderen.mtwomofflinealbums;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.draderen.mtwomofflinealbums.stubs.AlbumServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * An album screen as Android starts it from the launcher, with the stand-in album server serving
 * two tracks of the album, the server setting pointed at it, and the app's services bound.
 */
final class AlbumFixture {
    final Host host;
    final AlbumServer server;
    final AudioCacheService cache;
    final AudioService audio;
    final String album;
    ActivityController<? extends AlbumActivity> controller;
    /** The player that AudioService made last. */
    ShadowMediaPlayer player;

    AlbumFixture(String album) throws IOException {
        this.album = album;
        File folder = Files.createTempDirectory("albums").toFile();
        new File(folder, album).mkdirs();
        for (String track : new String[] { "01.mp3", "02.mp3" }) {
            // Each file holds the album name followed by its file name, so the two tracks differ
            // and neither is empty.
            Files.write(new File(folder, album + "/" + track).toPath(), (album + track).getBytes("UTF-8"));
        }
        // Every uri below is built from this server's baseUrl, so no test writes out an address.
        server = new AlbumServer(folder, 0);
        host = new Host("com.draderen.mtwomofflinealbums.AudioCache.broadcast.",
                "com.example.mtwomofflinealbums.Audio" + album + ".PlaylistManager.broadcast.");
        // commit writes the setting at once, so it is in place before the screen starts and reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString(AlbumActivity.SERVER_URL, server.baseUrl()).commit();
        cache = host.service(AudioCacheService.class);
        audio = host.service(AudioService.class);
        for (Service service : new Service[] { cache, audio }) {
            Intent intent = new Intent(host.app, service.getClass());
            // Registers each service's binder for its intent, so the app's bindService calls reach
            // these same instances rather than new ones.
            shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        }
        // Every data source is given a 60-second duration and no preparation delay, so a player
        // can prepare any cached file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Keeps only the newest player, so playing reflects the last track started.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = shadow);
    }

    /** Starts the screen and runs until it lists its tracks. */
    AlbumActivity start(Class<? extends AlbumActivity> screen) {
        controller = Robolectric.buildActivity(screen).setup();
        host.await(() -> list().getCount() > 0);
        return controller.get();
    }

    ListView list() {
        return (ListView) controller.get().findViewById(R.id.tracks);
    }

    String uri(int track) {
        // Builds the base url plus the path the screen holds for that track. The cache keys its
        // items by this uri, which download relies on.
        return server.baseUrl() + controller.get().tracks.get(track).path;
    }

    /** Taps the track and runs until its download has ended. */
    void download(int track) {
        // Clicks with a null view, using the track index as both the position and the id.
        list().performItemClick(null, track, track);
        host.await(() -> cache.getCacheItem(uri(track)).status == CacheItem.Status.DOWNLOADED);
        // One more run hands on the services started and the messages posted when the download
        // ended.
        host.run();
    }

    void longPress(int track) {
        // Calls the list's long-click listener directly and does not wait for what it leads to.
        // dialogText or an await has to follow.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, track, track);
    }

    /** Runs until dialog 3 is gone and dialog 2 shows, and gives dialog 2's text. */
    String dialogText() {
        // The latest dialog alone could still be one that showed before dialog 3 went away, so
        // both conditions are needed.
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && shadowOf(controller.get()).getDialogById(3) == null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    boolean playing() {
        // False before any player has been made.
        return player != null && player.getState() == ShadowMediaPlayer.State.STARTED;
    }

    static DataSource file(String path) {
        // Wraps a cache path the way the metadata shadow keys its entries, so that tags or
        // exceptions can be attached to a downloaded file.
        return DataSource.toDataSource(path);
    }

    void close() {
        if (controller != null) {
            // Skipped if start was never called. The screen goes through pause, stop and destroy
            // in lifecycle order.
            controller.pause().stop().destroy();
        }
        // Drops the static map for the album's cache file, "a" plus the album plus ".cache", so
        // the next test starts without it.
        host.close("a" + album + ".cache");
        server.stop();
    }
}
