/*
 * Robolectric tests of what a tap on a track does on the album screen, run against the Audio472461
 * activity that the fixture starts before each test and closes after it. One test covers download
 * and replay of track 0; the other drives the seek bar both ways.
 */
package com.draderen.mtwomofflinealbums;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** A tap on a track of the album screen, which all six albums share. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private AlbumFixture fixture;

    @Before
    public void start() throws Exception {
        fixture = new AlbumFixture("472461");
        fixture.start(Audio472461.class);
    }

    @After
    public void close() {
        fixture.close();
    }

    @Test
    public void tapOnATrackNotDownloadedDownloadsAndPlaysIt() throws Exception {
        assertFalse(fixture.cache.isCached(fixture.uri(0)));
        fixture.download(0);
        assertTrue(fixture.playing());
        // The cached copy of track 0 must hold exactly the bytes of the string 47246101.mp3, so
        // the download wrote the served body to the cache path for that track's uri.
        assertArrayEquals("47246101.mp3".getBytes("UTF-8"),
                Files.readAllBytes(new File(fixture.cache.getCachePath(fixture.uri(0))).toPath()));

        fixture.audio.stop();
        // The track is now cached, so a second tap on item 0 must start playback again after
        // host.run().
        fixture.list().performItemClick(null, 0, 0);
        fixture.host.run();
        assertTrue(fixture.playing());
    }

    @Test
    public void seekBarShowsAndSetsThePlayingTracksPosition() {
        fixture.download(0);
        Audio472461 screen = (Audio472461) fixture.controller.get();
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seek);
        // The listener is called directly with fromUser true, as a user drag would call it, and
        // the player must then report position 1500.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        fixture.host.run();
        assertEquals(1500, fixture.audio.getPosition());
        // Resetting the bar to 0 first means the 1500 read after initializeSeekBars can only come
        // from the player's position, not from the bar's old value.
        bar.setProgress(0);
        screen.initializeSeekBars();
        assertEquals(60000, bar.getMax());
        assertEquals(1500, bar.getProgress());
    }
}
