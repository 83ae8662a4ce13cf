/*
 * Prints, for each album screen, what a user sees on opening it: the title, the header and the
 * numbered track list. It then prints where the first track was downloaded, whether it plays, and
 * the info dialog a long press on it shows. It reuses AlbumScreenTest's rows and AlbumFixture, and
 * gives the tag reader the artist, album, genre and year from the album's own playlist resource.
 * It asserts nothing, so it fails only when a fixture wait times out or a step throws.
 */
package com.draderen.mtwomofflinealbums;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.List;

/**
 * The start (README): opens each album screen as the launcher does, under Robolectric with the
 * stand-in album server, and prints what the screen shows; then taps the first track and long-presses
 * it. Robolectric's media shadows stand in for the device's decoder: they are given the album's tags
 * for the downloaded file.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AlbumScreens {
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return AlbumScreenTest.screens();
    }

    private final String album;
    private final Class<? extends AlbumActivity> screen;

    public AlbumScreens(String album, Class<? extends AlbumActivity> screen, String messageField) {
        this.album = album;
        this.screen = screen;
    }

    @Test
    public void start() throws Exception {
        AlbumFixture fixture = new AlbumFixture(album);
        // The finally block ends the server and the services even when a step fails.
        try {
            AlbumActivity activity = fixture.start(screen);
            System.out.println("== " + activity.getTitle() + " (" + screen.getSimpleName() + ")");
            System.out.println(((TextView) activity.findViewById(R.id.album_title)).getText());
            for (int i = 0; i < fixture.list().getCount(); i++) {
                // Positions are printed counting from one.
                System.out.println("  " + (i + 1) + ". " + fixture.list().getItemAtPosition(i));
            }
            fixture.download(0);
            String path = fixture.cache.getCachePath(fixture.uri(0));
            // playing looks only at the last player made.
            System.out.println("tap 1: downloaded " + fixture.uri(0) + " to " + path + "; playing: " + fixture.playing());
            // Builds a Playlist from the array named "a" plus the album plus "_playlist" to take
            // its tag values.
            Playlist playlist = new Playlist(activity.getResources().getStringArray(
                    activity.getResources().getIdentifier("a" + album + "_playlist", "array", activity.getPackageName())));
            // The tags are attached before the long press, because the lookup reads the file at
            // that point.
            ShadowMediaMetadataRetriever.addMetadata(AlbumFixture.file(path), MediaMetadataRetriever.METADATA_KEY_ARTIST, playlist.artist);
            ShadowMediaMetadataRetriever.addMetadata(AlbumFixture.file(path), MediaMetadataRetriever.METADATA_KEY_ALBUM, playlist.album);
            ShadowMediaMetadataRetriever.addMetadata(AlbumFixture.file(path), MediaMetadataRetriever.METADATA_KEY_GENRE, playlist.genre);
            ShadowMediaMetadataRetriever.addMetadata(AlbumFixture.file(path), MediaMetadataRetriever.METADATA_KEY_YEAR, playlist.year);
            fixture.longPress(0);
            String text = fixture.dialogText();
            System.out.println("long press 1: dialog 2 \"" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle() + "\":");
            // Indents every line of the dialog text under its heading.
            System.out.println("  " + text.replace("\n", "\n  "));
        } finally {
            fixture.close();
        }
    }
}
