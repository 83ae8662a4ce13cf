/*
 * Runs the same checks on every album screen class, each run with a fresh AlbumFixture for its
 * album. Each row gives the album, the screen class, and the name of the field where that screen
 * stores the message a failed lookup writes. That field is read by reflection because the screens
 * name it differently. The checks cover the first and the second start of the playlist manager,
 * the long-press info built from file tags or from the track itself, a toast when tags cannot be
 * read, and the messages of the failed lookups.
 */
package com.draderen.mtwomofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/** Each album screen: its start, its track list and its track info, through its own helpers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AlbumScreenTest {
    /**
     * The name pattern labels each run by its album.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(
                new Object[] { "471013", Audio471013.class, "errorMessage" },
                new Object[] { "472452", Audio472452.class, "errorMessage" },
                new Object[] { "472455", Audio472455.class, "statusMessage" },
                new Object[] { "472457", Audio472457.class, "errorMessage" },
                new Object[] { "472459", Audio472459.class, "statusMessage" },
                new Object[] { "472461", Audio472461.class, "errorMessage" });
    }

    private final Class<? extends AlbumActivity> screen;
    private final String messageField;
    private final AlbumFixture fixture;

    public AlbumScreenTest(String album, Class<? extends AlbumActivity> screen, String messageField) throws Exception {
        this.screen = screen;
        this.messageField = messageField;
        // Each run builds its own fixture, so the server, the folder and the services belong to
        // one test.
        this.fixture = new AlbumFixture(album);
    }

    @After
    public void close() {
        fixture.close();
    }

    private String[] titles() {
        AlbumActivity activity = fixture.controller.get();
        // Looks up the string array named "a" plus the album plus "_titles", which holds the list
        // contents the screen should show.
        return activity.getResources().getStringArray(activity.getResources().getIdentifier("a" + fixture.album + "_titles", "array", activity.getPackageName()));
    }

    @Test
    public void firstStartListsTheExpandedTracksAndTheNextLoadsThemSaved() {
        AlbumActivity activity = fixture.start(screen);
        // The screen's manager prefix must match the prefix the fixture's Host listens for, or the
        // awaits below time out.
        String prefix = activity.managerPrefix() + "broadcast.";
        // A first start finds no stored playlist, so it reports NOT_LOADED and then expands the
        // playlist and saves it.
        assertNotNull(fixture.host.broadcast(prefix + "PLAYLIST_NOT_LOADED"));
        assertNotNull(fixture.host.await(prefix + "PLAYLIST_SAVED"));
        String[] titles = titles();
        assertEquals(titles.length, fixture.list().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], fixture.list().getItemAtPosition(i));
        }
        assertEquals(activity.currentPlaylist().title, ((TextView) activity.findViewById(R.id.album_title)).getText().toString());

        // Destroys only the screen and forgets the broadcasts seen so far. The services and the
        // saved preferences stay for the second start.
        fixture.controller.pause().stop().destroy();
        fixture.host.broadcasts.clear();
        fixture.start(screen);
        assertNotNull(fixture.host.broadcast(prefix + "PLAYLIST_LOADED"));
        // The second start loads the stored playlist and does not expand it again.
        assertNull(fixture.host.broadcast(prefix + "PLAYLIST_EXPANDED"));
        assertEquals(titles.length, fixture.list().getCount());
    }

    @Test
    public void longPressShowsTheTagsOfADownloadedTrackAndTitleAndPathOfAnother() {
        AlbumActivity activity = fixture.start(screen);
        fixture.download(0);
        String path = fixture.cache.getCachePath(fixture.uri(0));
        // The tags are attached to the cached file's path, so only a lookup of that file sees
        // them.
        ShadowMediaMetadataRetriever.addMetadata(AlbumFixture.file(path), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
        ShadowMediaMetadataRetriever.addMetadata(AlbumFixture.file(path), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag Album");
        fixture.longPress(0);
        String text = fixture.dialogText();
        assertTrue(text, text.contains("Tag Artist") && text.contains("Tag Album"));

        // Dismissing first makes dialogText wait for the next dialog, because the old one no
        // longer counts as showing.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        fixture.longPress(1);
        text = fixture.dialogText();
        // Track 1 was never downloaded, so its dialog shows its path or subtitle and none of track
        // 0's tags.
        assertTrue(text, text.contains(activity.tracks.get(1).path) || text.contains(activity.tracks.get(1).subtitle));
        assertTrue(text, !text.contains("Tag Artist"));
    }

    @Test
    public void longPressOnAnUnreadableFileShowsAToast() {
        AlbumActivity activity = fixture.start(screen);
        fixture.download(0);
        // Makes any read of the cached file's tags throw.
        ShadowMediaMetadataRetriever.addException(AlbumFixture.file(fixture.cache.getCachePath(fixture.uri(0))), new IllegalArgumentException());
        fixture.longPress(0);
        fixture.host.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(fixture.host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // A failed read leaves no dialog 3 behind.
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void theLookupsFailureCodesReachTheListener() {
        AlbumActivity activity = fixture.start(screen);
        // Track 1 is not in the cache, so the lookup writes the not-downloaded message at once.
        fixture.longPress(1);
        assertEquals(activity.getString(R.string.track_not_downloaded), ReflectionHelpers.getField(activity, messageField));

        // Requests a file the server lacks and puts it in place of track 1. The next long press
        // then finds an item whose download ended in ERROR.
        activity.cache.download(fixture.server.baseUrl() + "missing.mp3");
        activity.tracks.set(1, new AudioItem("missing.mp3", "Missing", "", "audio/mpeg"));
        fixture.host.await(() -> activity.cache.getCacheItem(fixture.server.baseUrl() + "missing.mp3").status == CacheItem.Status.ERROR);
        fixture.longPress(1);
        assertEquals(activity.getString(R.string.track_download_failed), ReflectionHelpers.getField(activity, messageField));

        // Track 0 is put to download and long-pressed without waiting. The screen's message must
        // still hold the download-failed text from before.
        activity.cache.download(fixture.uri(0));
        fixture.longPress(0);
        assertEquals("the message of code -2 is dropped", activity.getString(R.string.track_download_failed),
                ReflectionHelpers.getField(activity, messageField));
    }
}
