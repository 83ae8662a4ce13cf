/*
 * Loads a playlist file, expands the current playlist from string-array resources, and saves it
 * back, all on the IntentService worker thread. Each request arrives as an intent whose action
 * onHandleIntent dispatches on, and each result goes out as a local broadcast. Progress is kept
 * both in the status field and in shared preferences, so the static getStatus and is* helpers can
 * read it from any component. LOAD and EXPAND store their result in the static currentPlaylist,
 * which EXPAND and SAVE then read, so one of those (or setCurrentPlaylist) must run first.
 * Cancellation is handled in onStartCommand, outside the work queue.
 */
package com.draderen.mtwomofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472455_PlaylistManager extends IntentService {

    /**
     * Used both as the shared-preferences file name and, through getPrefix, as the base of every
     * action and broadcast name.
     */
    private static final String PLAYLIST_MANAGER_PACKAGE = "com.example.mtwomofflinealbums.Audio472455.PlaylistManager";

    /**
     * Appends a dot, so ACTION_LOAD is this constant followed by ".action.LOAD".
     */
    public static String getPrefix() {
        return PLAYLIST_MANAGER_PACKAGE + ".";
    }

    private static final String EXTRA_PREFIX = "com.example.mtwomofflinealbums.PlaylistManager.extra.";

    // Key of the stored status in the shared preferences
    private static final String STATUS_KEY = "STATUS";

    /**
     * getPrefix can run during static initialisation because PLAYLIST_MANAGER_PACKAGE is a
     * compile-time constant.
     */
    static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    static final String PLAYLIST_LOADED_BROADCAST = getPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED_BROADCAST = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED_BROADCAST = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED_BROADCAST = getPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String ERROR_BROADCAST = getPrefix() + "broadcast.ERROR";
    static final String FILENAME_PARAM = EXTRA_PREFIX + "FILENAME";
    static final String FILES_RES_ID_PARAM = EXTRA_PREFIX + "FILES_RES_ID";
    static final String TITLES_RES_ID_PARAM = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID_PARAM = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID_PARAM = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String SAVE_AFTER_EXPANDING_PARAM = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String PLAYLIST_ID_PARAM = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String STATUS_PARAM = EXTRA_PREFIX + "STATUS";
    /**
     * Only createLoadIntent sets this extra; onHandleIntent falls back to one day when it is
     * absent.
     */
    private static final String MAX_AGE_MILLISECS_PARAM = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * In-memory copy of the persisted status; broadcastError reads it, so setStatus must come
     * before each error broadcast. Volatile because onDestroy reads it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever loader is currently reading or writing, so onStartCommand and onDestroy on
     * the main thread can mark it CANCELLED.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Nothing here resets it, so once a cancel arrives, every later LOAD or EXPAND handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Created in onCreate; every broadcast goes through it, so broadcasts must not be sent before
     * onCreate runs.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio472455_PlaylistManager() {
        super("Audio472455_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age, unlike the one-day default used
     * when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472455_PlaylistManager.class);
        intent.putExtra(FILENAME_PARAM, filename);
        intent.putExtra(MAX_AGE_MILLISECS_PARAM, 0L);
        return intent;
    }

    /**
     * Static, so it is shared by every instance and outlives the service within the process. Only
     * a successful, uncancelled LOAD or a non-cancelled EXPAND replaces it.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not an enum name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(
                PLAYLIST_MANAGER_PACKAGE, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(
                        sharedPref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an expansion may
     * end in a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Returns null on a stale, missing, failed or cancelled load. A cancelled loader sets no
     * status here, so the status stays LOADING; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (null != playlistLoader) {
            try {
                // Age is measured from the moment before open, not after reading, so a slow open
                // does not make the file look older.
                long startTime = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    //Playlist Loaded
                    long ageMillisecs = (startTime - playlistLoader.timestamp);
                    // With maxAge 86,400,000 and a file stamped 5,000 ms before startTime, age is
                    // 5,000 and the file is read. A timestamp later than startTime gives a
                    // negative age, which is rejected unless maxAge is 0 or less.
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent checks for
                        // cancellation and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips writing and reports ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field so a cancel can reach the writer too; onDestroy, however,
            // leaves it alone while status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (null != playlistLoader) {
                try {
                    playlistLoader.write(this, filename);
                    // SAVED is set before the broadcast, so receivers that call getStatus already
                    // see it.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(PLAYLIST_SAVED_BROADCAST);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(FILENAME_PARAM, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sends the current status name as the failure reason; filename and playlist id are added only
     * when given, so receivers must allow them to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_PARAM, status.name());
        if (null != filename) {
            intent.putExtra(FILENAME_PARAM, filename);
        }
        if (null != playlistId) {
            intent.putExtra(PLAYLIST_ID_PARAM, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier request. The cancel intent is
        // still passed to super, and onHandleIntent ignores it.
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is loading or saving is marked cancelled unless status is SAVING, so a
        // save already in progress is not interrupted by destruction.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isExpanding())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before reading the filename so isLoading reports true for the whole
                // request, including the empty-filename failure path.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_PARAM);
                // The fallback 24 * 60 * 60 * 1000 is one day, 86,400,000 ms; it is an int
                // product, then widened to long.
                final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_PARAM, 24 * 60 * 60 * 1000);
                if (null != filename && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The result is dropped if the service flag, the loader or a leftover expander
                    // shows cancellation, and CANCELLED_LOADING is reported instead.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (null != playlist) {
                            if (null != playlist) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcast.putExtra(FILENAME_PARAM, filename);
                                broadcast.putExtra(PLAYLIST_ID_PARAM, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason for the null result: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcast.putExtra(STATUS_PARAM, status.name());
                            broadcast.putExtra(FILENAME_PARAM, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename is reported as a load error without creating a
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works only on the playlist a previous LOAD or EXPAND left in the
                // static field.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // A missing resource extra leaves 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID_PARAM, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_PARAM, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_PARAM, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_PARAM, 0);
                    final String filename = intent.getStringExtra(FILENAME_PARAM);
                    // An empty filename turns off saving, but a null filename does not;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_PARAM, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this request started ends it before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (null != playlistExpander) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the current playlist so the expanded
                                // playlist keeps it alongside the new tracks.
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.category = playlist.category;
                                playlistExpander.cover = playlist.cover;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    //Broadcast that Expansion is finished
                    if (null != playlistExpander && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        if (null != expandedPlaylist) {
                            // Order matters: status EXPANDED, AudioService notified,
                            // currentPlaylist replaced, broadcast sent, and only then the optional
                            // save, which moves status on to SAVING and then SAVED or
                            // ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (null != expandedPlaylist) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcast.putExtra(PLAYLIST_ID_PARAM, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlist.id);
                        }
                    }
                } else {
                    // Without a current playlist, the error broadcast carries neither filename nor
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before the filename is read, so isSaving reports true even when
                // savePlaylist then rejects the request.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME_PARAM);
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * The field is updated first so a broadcast right after sees the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPref = getSharedPreferences(
                PLAYLIST_MANAGER_PACKAGE, Context.MODE_PRIVATE);
        if (null != sharedPref) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                // commit writes synchronously, so another component calling getStatus after this
                // returns reads the new value.
                editor.commit();
            }
        }
    }
}
