/*
 * Runs each of six album playlist managers, one parameter row per album, through LOAD, SAVE,
 * EXPAND and CANCEL intents, and checks the broadcasts and the stored status that result. Each row
 * supplies the service class and method references to that album's static current-playlist setter
 * and getter and its status queries, so one set of tests covers managers whose method names
 * differ. A test first sets or clears the current playlist, then hands an intent to handle, which
 * calls onHandleIntent on the test thread and idles the main looper before reading the broadcasts
 * list kept by Host. Files written by SAVE land in the application's files folder, where a later
 * LOAD of the same name reads them.
 */
package com.draderen.mtwomofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** The six playlist managers, run as Android runs an IntentService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Key prefix shared by every extra the tests put or read; a full key is this plus a name such
     * as FILENAME or STATUS.
     */
    private static final String EXTRA = "com.example.mtwomofflinealbums.PlaylistManager.extra.";

    /**
     * The {0} name makes the album id the label of each run. Rows 471013 and 472461 pass their
     * isLoadingOrExpanding and isSavingOrExpanding as the loading and saving queries, and 472457
     * passes its shared-playlist accessors as the current-playlist pair.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(
                new Object[] { "471013", Audio471013_PlaylistManager.class,
                        (Consumer<Playlist>) Audio471013_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio471013_PlaylistManager::getCurrentPlaylist,
                        (Function<ContextWrapper, PlaylistStatus>) Audio471013_PlaylistManager::readStatus,
                        (Predicate<ContextWrapper>) Audio471013_PlaylistManager::isLoadingOrExpanding,
                        (Predicate<ContextWrapper>) Audio471013_PlaylistManager::isSavingOrExpanding,
                        (Predicate<ContextWrapper>) Audio471013_PlaylistManager::isExpanding },
                new Object[] { "472452", Audio472452_PlaylistManager.class,
                        (Consumer<Playlist>) Audio472452_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio472452_PlaylistManager::getCurrentPlaylist,
                        (Function<ContextWrapper, PlaylistStatus>) Audio472452_PlaylistManager::readStatus,
                        (Predicate<ContextWrapper>) Audio472452_PlaylistManager::isLoadingOrExpanding,
                        (Predicate<ContextWrapper>) Audio472452_PlaylistManager::isSavingOrExpanding,
                        (Predicate<ContextWrapper>) Audio472452_PlaylistManager::isExpanding },
                new Object[] { "472455", Audio472455_PlaylistManager.class,
                        (Consumer<Playlist>) Audio472455_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio472455_PlaylistManager::getCurrentPlaylist,
                        (Function<ContextWrapper, PlaylistStatus>) Audio472455_PlaylistManager::getStatus,
                        (Predicate<ContextWrapper>) Audio472455_PlaylistManager::isLoading,
                        (Predicate<ContextWrapper>) Audio472455_PlaylistManager::isSaving,
                        (Predicate<ContextWrapper>) Audio472455_PlaylistManager::isExpanding },
                new Object[] { "472457", Audio472457_PlaylistManager.class,
                        (Consumer<Playlist>) Audio472457_PlaylistManager::setSharedPlaylist,
                        (Supplier<Playlist>) Audio472457_PlaylistManager::getSharedPlaylist,
                        (Function<ContextWrapper, PlaylistStatus>) Audio472457_PlaylistManager::readStatus,
                        (Predicate<ContextWrapper>) Audio472457_PlaylistManager::isLoading,
                        (Predicate<ContextWrapper>) Audio472457_PlaylistManager::isSaving,
                        (Predicate<ContextWrapper>) Audio472457_PlaylistManager::isExpanding },
                new Object[] { "472459", Audio472459_PlaylistManager.class,
                        (Consumer<Playlist>) Audio472459_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio472459_PlaylistManager::getCurrentPlaylist,
                        (Function<ContextWrapper, PlaylistStatus>) Audio472459_PlaylistManager::readStatus,
                        (Predicate<ContextWrapper>) Audio472459_PlaylistManager::isLoading,
                        (Predicate<ContextWrapper>) Audio472459_PlaylistManager::isSaving,
                        (Predicate<ContextWrapper>) Audio472459_PlaylistManager::isExpanding },
                new Object[] { "472461", Audio472461_PlaylistManager.class,
                        (Consumer<Playlist>) Audio472461_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio472461_PlaylistManager::getCurrentPlaylist,
                        (Function<ContextWrapper, PlaylistStatus>) Audio472461_PlaylistManager::readStatus,
                        (Predicate<ContextWrapper>) Audio472461_PlaylistManager::isLoadingOrExpanding,
                        (Predicate<ContextWrapper>) Audio472461_PlaylistManager::isSavingOrExpanding,
                        (Predicate<ContextWrapper>) Audio472461_PlaylistManager::isExpanding });
    }

    private final String album;
    private final Class<? extends IntentService> type;
    private final Consumer<Playlist> setCurrent;
    private final Supplier<Playlist> current;
    private final Function<ContextWrapper, PlaylistStatus> status;
    private final Predicate<ContextWrapper> loading;
    private final Predicate<ContextWrapper> saving;
    private final Predicate<ContextWrapper> expanding;
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    /**
     * Same list object as host.broadcasts; handle clears it before each intent, so it only ever
     * holds the broadcasts of the last intent handled.
     */
    private List<Intent> broadcasts;

    public PlaylistManagerTest(String album, Class<? extends IntentService> type, Consumer<Playlist> setCurrent,
            Supplier<Playlist> current, Function<ContextWrapper, PlaylistStatus> status, Predicate<ContextWrapper> loading,
            Predicate<ContextWrapper> saving, Predicate<ContextWrapper> expanding) {
        this.album = album;
        this.type = type;
        this.setCurrent = setCurrent;
        this.current = current;
        this.status = status;
        this.loading = loading;
        this.saving = saving;
        this.expanding = expanding;
    }

    @Before
    public void listen() {
        // The playlist accessors are static, so the playlist left by an earlier test would
        // otherwise still be current here.
        setCurrent.accept(null);
        host = new Host(prefix() + "broadcast.");
        broadcasts = host.broadcasts;
    }

    @After
    public void close() {
        host.close();
    }

    private String prefix() {
        // For album 471013 this gives com.example.mtwomofflinealbums.Audio471013.PlaylistManager.,
        // so action LOAD becomes ...PlaylistManager.action.LOAD and broadcast names follow
        // ...PlaylistManager.broadcast.
        return "com.example.mtwomofflinealbums.Audio" + album + ".PlaylistManager.";
    }

    private Intent intent(String action, String fileName) {
        // Explicit intent aimed at this row's service class, with no data uri; the file name extra
        // may be null, as for CANCEL.
        Intent intent = new Intent(prefix() + "action." + action, null, app, type);
        intent.putExtra(EXTRA + "FILENAME", fileName);
        return intent;
    }

    private Intent expandIntent(String fileName, boolean save) {
        Resources res = app.getResources();
        Intent intent = intent("EXPAND", fileName);
        String[] arrays = { "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" };
        for (String array : arrays) {
            // Builds resource names such as a472461_files and a472461_track_types. getIdentifier
            // gives 0 when no such array exists, and that id is passed on unchecked.
            String name = "a" + album + "_" + (array.equals("TRACK_TYPES") ? "track_types" : array.toLowerCase());
            intent.putExtra(EXTRA + array + "_RES_ID", res.getIdentifier(name, "array", app.getPackageName()));
        }
        // With save true, the manager is expected to broadcast PLAYLIST_SAVED after
        // PLAYLIST_EXPANDED, as the expand test checks.
        return intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    private Playlist albumPlaylist() {
        Resources res = app.getResources();
        // The album's own a<album>_playlist string array gives the starting playlist whose title
        // the expand test compares after reloading.
        return new Playlist(res.getStringArray(res.getIdentifier("a" + album + "_playlist", "array", app.getPackageName())));
    }

    /** Hands the intent to a new instance, as IntentService's worker does, and delivers the broadcasts. */
    private Intent handle(Intent intent) {
        // Every call builds and creates a fresh service instance; the cancel test uses the
        // two-argument form instead, to reuse one instance.
        return handle(Robolectric.buildService(type, intent).create().get(), intent);
    }

    private Intent handle(IntentService service, Intent intent) {
        broadcasts.clear();
        // onHandleIntent is protected, so reflection calls it, and it runs synchronously here
        // instead of on IntentService's worker thread.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
        // Idling the main looper lets any broadcast still queued there reach the list before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Gives the last broadcast or null; tests that expect several broadcasts read the list
        // directly.
        return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
    }

    private void assertBroadcast(Intent broadcast, String name, PlaylistStatus expected) {
        assertNotNull(broadcast);
        assertEquals(prefix() + "broadcast." + name, broadcast.getAction());
        // A null expected status skips the STATUS check, for broadcasts that carry none.
        if (expected != null) {
            assertEquals(expected.name(), broadcast.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void loadOfMissingFileIsNotLoadedWithNotFound() {
        Intent broadcast = handle(intent("LOAD", "missing.playlist"));
        assertBroadcast(broadcast, "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
        assertEquals("missing.playlist", broadcast.getStringExtra(EXTRA + "FILENAME"));
        // The status stays stored after the broadcast, so the album's own status query must also
        // give NOT_FOUND.
        assertEquals(PlaylistStatus.NOT_FOUND, status.apply(app));
    }

    @Test
    public void loadOfAFileThatIsNoPlaylistIsNotLoadedWithErrorLoading() throws Exception {
        Files.write(app.getFileStreamPath("junk.playlist").toPath(), "not a playlist".getBytes("UTF-8"));
        assertBroadcast(handle(intent("LOAD", "junk.playlist")), "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
        // After a failed load the loading query must report false, not stay stuck in a loading
        // state.
        assertFalse(loading.test(app));
    }

    @Test
    public void expandSavesAndTheNextLoadReadsTheExpandedTracks() {
        setCurrent.accept(albumPlaylist());
        handle(expandIntent("album.playlist", true));
        // Expand with save gives exactly two broadcasts, expanded before saved, and the first
        // names the album id as PLAYLIST_ID.
        assertEquals(2, broadcasts.size());
        assertBroadcast(broadcasts.get(0), "PLAYLIST_EXPANDED", null);
        assertEquals(album, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertBroadcast(broadcasts.get(1), "PLAYLIST_SAVED", null);
        assertTrue(app.getFileStreamPath("album.playlist").exists());
        // The expanded current playlist must be the very object held in AudioService's static
        // playlist field, not a copy.
        assertSame(current.get(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));

        // Clearing the current playlist makes the following checks prove the tracks came from the
        // saved file.
        setCurrent.accept(null);
        assertBroadcast(handle(intent("LOAD", "album.playlist")), "PLAYLIST_LOADED", null);
        Playlist loaded = current.get();
        Resources res = app.getResources();
        String[] titles = res.getStringArray(res.getIdentifier("a" + album + "_titles", "array", app.getPackageName()));
        assertEquals(titles.length, loaded.tracks.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], loaded.tracks.get(i).title);
            // Track paths are the album id and a two-digit number from 1; for album 472461 and i 0
            // that is 472461/01.mp3.
            assertEquals(String.format("%s/%02d.mp3", album, i + 1), loaded.tracks.get(i).path);
        }
        assertEquals(albumPlaylist().title, loaded.title);
    }

    @Test
    public void saveWritesEveryFieldAndTrackForTheNextLoad() {
        Playlist playlist = albumPlaylist();
        // The null subtitle checks that a missing field survives the save and load round trip as
        // null.
        playlist.tracks.add(new AudioItem("a/1.mp3", "One", null, "audio/mpeg"));
        setCurrent.accept(playlist);
        Intent saved = handle(intent("SAVE", "saved.playlist"));
        assertBroadcast(saved, "PLAYLIST_SAVED", null);
        assertEquals(PlaylistStatus.SAVED, status.apply(app));

        assertBroadcast(handle(intent("LOAD", "saved.playlist")), "PLAYLIST_LOADED", null);
        Playlist loaded = current.get();
        assertEquals(Arrays.asList(playlist.fields()), Arrays.asList(loaded.fields()));
        AudioItem item = loaded.tracks.get(0);
        assertEquals(Arrays.asList("a/1.mp3", "One", null, "audio/mpeg"), Arrays.asList(item.path, item.title, item.subtitle, item.type));
    }

    @Test
    public void cancelTurnsALaterLoadIntoCancelledLoading() {
        setCurrent.accept(albumPlaylist());
        handle(intent("SAVE", "saved.playlist"));
        Intent cancel = intent("CANCEL", null);
        ServiceController<? extends IntentService> controller = Robolectric.buildService(type, cancel).create();
        // The cancel reaches the instance through onStartCommand with start id 1, not through
        // onHandleIntent; the LOAD that follows is handled by that same instance and must fail
        // with CANCELLED_LOADING.
        controller.get().onStartCommand(cancel, 0, 1);
        Intent broadcast = handle(controller.get(), intent("LOAD", "saved.playlist"));
        assertBroadcast(broadcast, "ERROR", PlaylistStatus.CANCELLED_LOADING);
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        setCurrent.accept(albumPlaylist());
        try {
            handle(intent("EXPAND", "x.playlist"));
        } catch (Resources.NotFoundException expected) {
            // no resource ids given: the expansion stops while EXPANDING
        }
        // While the stored status is EXPANDING, every album's loading, saving and expanding
        // queries must all answer true.
        assertEquals(PlaylistStatus.EXPANDING, status.apply(app));
        assertTrue(loading.test(app) && saving.test(app) && expanding.test(app));

        handle(intent("SAVE", "x.playlist"));
        // A finished SAVE replaces EXPANDING with SAVED, which turns all three queries false.
        assertEquals(PlaylistStatus.SAVED, status.apply(app));
        assertFalse(loading.test(app) || saving.test(app) || expanding.test(app));
    }

    @Test
    public void loadOfAFileOlderThanTheMaxAgeIsStale() throws Exception {
        setCurrent.accept(albumPlaylist());
        handle(intent("SAVE", "old.playlist"));
        // Sleeping 20 ms makes the saved file older than the 10 ms limit below, so the load is
        // refused as STALE.
        Thread.sleep(20);
        Intent load = intent("LOAD", "old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        assertBroadcast(handle(load), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        // putExtra replaces the limit on the same intent; at 60000 ms the same file loads. The
        // limit must be a long, as 10L and 60000L are.
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L);
        assertBroadcast(handle(load), "PLAYLIST_LOADED", null);
    }

    @Test
    public void loadOfAnEmptyFileNameIsAnErrorLoading() {
        // An empty file name is reported as an ERROR broadcast, unlike a missing file, which gives
        // PLAYLIST_NOT_LOADED.
        assertBroadcast(handle(intent("LOAD", "")), "ERROR", PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void expandWithNoCurrentPlaylistIsAnErrorExpanding() {
        assertBroadcast(handle(expandIntent("album.playlist", true)), "ERROR", PlaylistStatus.ERROR_EXPANDING);
        // With no current playlist the single ERROR broadcast carries no PLAYLIST_ID.
        assertNull(broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void saveWithNoCurrentPlaylistIsAnErrorSaving() {
        assertBroadcast(handle(intent("SAVE", "none.playlist")), "ERROR", PlaylistStatus.ERROR_SAVING);
        // A failed save must leave no file behind.
        assertFalse(app.getFileStreamPath("none.playlist").exists());
    }
}
