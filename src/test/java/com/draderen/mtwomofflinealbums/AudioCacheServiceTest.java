/*
 * Tests the download cache through AudioCacheService's intents and methods. A Host hands every
 * started service intent to one instance per service and collects the cache broadcasts. Before
 * each test, a temporary folder served by AlbumServer gets one 300,000-byte track of seeded random
 * bytes and an HTML page, and the service starts on the cache file a.cache. After each test,
 * a.cache, b.cache and none.cache are cleared from the static maps. The cases cover a download
 * with its notification, cached and offline requests, cancelling, deleting, saving and reloading,
 * switching and merging files, downloads that end after a switch, bad answers, and a missing cache
 * file.
 */
package com.draderen.mtwomofflinealbums;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.draderen.mtwomofflinealbums.stubs.AlbumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/** The download cache as the app joins it: AudioCacheService and the services it starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every cache broadcast action starts with this prefix, and the Host listens for these
     * actions.
     */
    private static final String CACHE = "com.draderen.mtwomofflinealbums.AudioCache.broadcast.";
    private static final String EXTRA = "com.draderen.mtwomofflinealbums.extra.";

    private final Host host = new Host(CACHE);
    /**
     * Filled from a fixed seed and compared byte for byte with the downloaded file.
     */
    private final byte[] track = new byte[300_000];
    private AlbumServer server;
    private AudioCacheService service;
    private String uri;

    @Before
    public void start() throws Exception {
        File folder = Files.createTempDirectory("albums").toFile();
        new Random(1).nextBytes(track);
        new File(folder, "471013").mkdirs();
        Files.write(new File(folder, "471013/01.mp3").toPath(), track);
        // A page that the cache must reject rather than keep as a track.
        Files.write(new File(folder, "page.html").toPath(), "<html></html>".getBytes("UTF-8"));
        server = new AlbumServer(folder, 0);
        uri = server.baseUrl() + "471013/01.mp3";
        service = host.service(AudioCacheService.class);
        // Running right after the file is set lets the service finish loading a.cache before a
        // test begins.
        service.setCurrentFile("a.cache");
        host.run();
    }

    @After
    public void stop() {
        host.close("a.cache", "b.cache", "none.cache");
        server.stop();
    }

    private Intent action(String name, String uri) {
        // Each action intent names AudioCacheService explicitly and carries the uri in its
        // FROM_URI extra.
        return new Intent("com.draderen.mtwomofflinealbums.AudioCache.action." + name, null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri);
    }

    private void download() {
        // Uses start id 1. Later commands in the same test use 2.
        service.onStartCommand(action("DOWNLOAD", uri), 0, 1);
        host.await(CACHE + "DOWNLOADED");
    }

    private NotificationManager notifications() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void networkDown() {
        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the service will not start a download.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    @Test
    public void downloadEndsDownloadedWithTheFileCachedAndTheNotificationGone() throws Exception {
        Intent play = new Intent(host.app, AudioService.class);
        Intent download = action("DOWNLOAD", uri).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(host.app, 0, play, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(download, 0, 1);
        // The notification is up straight after the command, before any run.
        assertNotNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));

        Intent downloaded = host.await(CACHE + "DOWNLOADED");
        String path = service.getCachePath(uri);
        assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
        // The whole file must match the served bytes.
        assertArrayEquals(track, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri).status);
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
        // With AUTOPLAY set, the end of the download leads to AudioService being started through
        // the given intent.
        assertEquals(AudioService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void downloadOfACachedFileOrWithNoNetworkStartsNoDownloadAndNoNotification() {
        download();
        // The same uri again, now cached, only answers ALREADY_IN_CACHE.
        service.onStartCommand(action("DOWNLOAD", uri), 0, 2);
        host.run();
        assertNotNull(host.broadcast(CACHE + "ALREADY_IN_CACHE"));
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));

        networkDown();
        // startDownload reports false offline and starts no service.
        assertFalse(service.startDownload(server.baseUrl() + "471013/02.mp3", false, false, null));
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void cancelDownloadEndsCancelledWithNoFile() {
        FileDownloader downloader = host.service(FileDownloader.class);
        // Pausing FileDownloader's worker looper holds the download so that the cancel reaches it
        // first.
        shadowOf(Host.worker(downloader)).pause();
        assertTrue(service.download(uri));
        service.cancelDownload(uri);
        // This run hands on the cancel while the worker is still paused. unPause then lets the
        // download see it.
        host.run();
        shadowOf(Host.worker(downloader)).unPause();
        host.await(() -> service.getCacheItem(uri).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(service.getCachePath(uri)).exists());
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void deleteRemovesTheDownloadedFileEvenWithNoNetwork() {
        download();
        String path = service.getCachePath(uri);
        // A delete works even offline.
        networkDown();
        service.onStartCommand(action("DELETE", uri), 0, 2);
        assertEquals(path, host.await(CACHE + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void savedCacheLoadsInANewInstance() {
        download();
        service.onStartCommand(new Intent("com.draderen.mtwomofflinealbums.AudioCache.action.SAVE_CACHE"), 0, 2);
        assertEquals("a.cache", host.await(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        String path = service.getCachePath(uri);

        // Dropping the static map for a.cache forces the new instance to read the saved file from
        // disk.
        AudioCacheService.putCacheMap("a.cache", null);
        Host next = new Host(CACHE);
        AudioCacheService fresh = next.service(AudioCacheService.class);
        fresh.setCurrentFile("a.cache");
        next.await(CACHE + "LOADED");
        assertTrue(fresh.isCached(uri));
        assertEquals(path, fresh.getCachePath(uri));
        // Only this second Host is closed here. The first one closes after the test.
        next.close();
    }

    @Test
    public void switchingFilesKeepsEachFilesOwnMap() {
        download();
        service.setCurrentFile("b.cache");
        host.run();
        // b.cache's map does not hold the uri at all.
        assertFalse(service.isTracked(uri));
        // Switching away wrote a.cache to disk.
        assertTrue(host.app.getFileStreamPath("a.cache").exists());
        service.setCurrentFile("a.cache");
        // Checked without a run, because a.cache's map is still held in memory.
        assertTrue(service.isCached(uri));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileIntoTheCurrentOneAndDeletesIt() {
        download();
        service.setCurrentFile("b.cache");
        // Switching to b.cache saves a.cache. The test waits for that before dropping a.cache from
        // memory, so the merge must read it from disk.
        host.await(CACHE + "SAVED");
        AudioCacheService.putCacheMap("a.cache", null);
        // Clears the broadcasts so that the LOADED awaited next is the merge's.
        host.broadcasts.clear();
        service.mergeAndDelete("a.cache");
        assertEquals("a.cache", host.await(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(uri));
        // Once merged, the other file is deleted in the background.
        host.await(() -> !host.app.getFileStreamPath("a.cache").exists());
    }

    @Test
    public void downloadForAFileNoLongerCurrentIsRecordedInThatFile() throws Exception {
        service.download(uri);
        // Switches while the download is still under way.
        service.setCurrentFile("b.cache");
        host.await(CACHE + "DOWNLOADED");
        host.run();
        assertFalse(service.isTracked(uri));
        // The finished download is recorded in a.cache on disk, read back with AudioCacheMap.read.
        assertTrue(AudioCacheMap.read(host.app.getFileStreamPath("a.cache")).isCached(uri));
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void cancelOrErrorAfterASwitchToAnotherFileStillEndsTheNotification() {
        service.download(uri);
        // A second download, of a file the server lacks, which ends in an error.
        service.download(server.baseUrl() + "missing.mp3");
        service.setCurrentFile("b.cache");
        // The cancel goes straight to FileDownloader after the switch to b.cache.
        host.app.startService(new Intent("com.draderen.mtwomofflinealbums.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", uri));
        host.run();
        // Neither the cancel nor the error leaves the notification up.
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void notFoundAndUnacceptableAnswersEndInError() {
        for (String path : new String[] { "missing.mp3", "page.html" }) {
            // Clears the broadcasts so that each round awaits its own ERROR.
            host.broadcasts.clear();
            String address = server.baseUrl() + path;
            service.download(address);
            assertFalse(host.await(CACHE + "ERROR").getStringExtra(EXTRA + "FILE").isEmpty());
            assertEquals(CacheItem.Status.ERROR, service.getCacheItem(address).status);
            // A failed download leaves no file at its cache path.
            assertFalse(new File(service.getCachePath(address)).exists());
        }
    }

    @Test
    public void loadOfAMissingCacheFileIsAnError() {
        // Clears the broadcasts so that the ERROR awaited is this load's.
        host.broadcasts.clear();
        service.setCurrentFile("none.cache");
        assertEquals("", host.await(CACHE + "ERROR").getStringExtra(EXTRA + "FILE"));
    }
}
