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

public class Audio472461_PlaylistManager extends IntentService
{

    // Results of a broadcast that the playlist has been loaded.
    public static final String BROADCAST_PLAYLIST_LOADED = "com.example.mtwomofflinealbums.Audio472461.PlaylistManager.broadcast.PLAYLIST_LOADED";
    // Results of a broadcast that we couldn't find or load the playlist.
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.mtwomofflinealbums.Audio472461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    // Results of a broadcast that the playlist has been expanded.
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.mtwomofflinealbums.Audio472461.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    // Results of a broadcast that the playlist has been saved.
    public static final String BROADCAST_PLAYLIST_SAVED = "com.example.mtwomofflinealbums.Audio472461.PlaylistManager.broadcast.PLAYLIST_SAVED";
    // Results of a broadcast when PlaylistManager encounters an error.
    public static final String BROADCAST_ERROR = "com.example.mtwomofflinealbums.Audio472461.PlaylistManager.broadcast.ERROR";

    // Action for loading the playlist.
    public static final String ACTION_LOAD = "com.example.mtwomofflinealbums.Audio472461.PlaylistManager.action.LOAD";
    // Action for expanding the playlist.
    public static final String ACTION_EXPAND = "com.example.mtwomofflinealbums.Audio472461.PlaylistManager.action.EXPAND";
    // Action for saving the playlist.
    public static final String ACTION_SAVE = "com.example.mtwomofflinealbums.Audio472461.PlaylistManager.action.SAVE";
    // Action for cancelling the current loading/expanding of the playlist.
    public static final String ACTION_CANCEL = "com.example.mtwomofflinealbums.Audio472461.PlaylistManager.action.CANCEL";

    // The name of the shared preferences used by PlaylistManager.
    private static final String PREFS_NAME = "com.example.mtwomofflinealbums.Audio472461.PlaylistManager";

    // The common prefix of the PlaylistManager's action and broadcast names.
    public static String getActionPrefix() {
        return "com.example.mtwomofflinealbums.Audio472461.PlaylistManager.";
    }

    // The file name used to load the playlist.
    private static final String EXTRA_FILENAME = "com.example.mtwomofflinealbums.PlaylistManager.extra.FILENAME";
    // The maximum age of the playlist, in milliseconds.
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.mtwomofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // The default maximum age of the playlist, in milliseconds, is 24 hours (86,400,000 ms).
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

    // The resource ID of the array of file names.
    public static final String EXTRA_FILES_RES_ID = "com.example.mtwomofflinealbums.PlaylistManager.extra.FILES_RES_ID";
    // The resource ID of the array of titles.
    public static final String EXTRA_TITLES_RES_ID = "com.example.mtwomofflinealbums.PlaylistManager.extra.TITLES_RES_ID";
    // The resource ID of the array of track text descriptions.
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.mtwomofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    // The resource ID of the array of track types.
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.mtwomofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // The file name of the playlist after it is expanded.
    public static final String EXTRA_FILENAME_EXPAND = "com.example.mtwomofflinealbums.PlaylistManager.extra.FILENAME";

    // The file name used to save the playlist.
    public static final String EXTRA_FILENAME_SAVE = "com.example.mtwomofflinealbums.PlaylistManager.extra.FILENAME";

    // Holds the current status of the PlaylistManager.
    public static final String EXTRA_STATUS = "com.example.mtwomofflinealbums.PlaylistManager.extra.STATUS";
    // Holds the unique ID of the playlist.
    public static final String EXTRA_PLAYLIST_ID = "com.example.mtwomofflinealbums.PlaylistManager.extra.PLAYLIST_ID";

    // Should the playlist be saved after it is expanded?
    // The default option is false.
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.mtwomofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // The current playlist being managed.
    private static Playlist currentPlaylist;

    // The current status of the PlaylistManager instance.
    // The unknown status is the default.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // A local broadcast manager for sending status broadcasts.
    private LocalBroadcastManager broadcastManager;
    // A helper object for loading the playlist.
    private volatile Playlist.PlaylistLoader loader;
    // A helper object for expanding the playlist.
    private volatile Playlist.PlaylistExpander expander;
    // Has the current loading or expanding of the playlist been cancelled?
    private volatile boolean cancelled;

    // Adds intent extras to the intent to load the playlist.
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472461_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 skips the staleness check in loadPlaylist, so this intent accepts the
        // stored playlist however old it is. The 24-hour default applies only when the extra is
        // absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Loads the playlist from the given file. Returns the new playlist, or null if not loaded.
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // Try to load the playlist.
            try {
                // Taken before load() so the time spent loading does not add to the measured age.
                long startTime = System.currentTimeMillis();
                loader.open(this, fileName);

                // Return null if the loading was cancelled or failed.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // A cancel returns without changing status, a failure sets ERROR_LOADING.
                    // onHandleIntent then decides between the cancel and not-loaded broadcasts.
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Check to see if the playlist is stale or fresh, then try to construct the playlist.
                long ageMilliseconds = startTime - loader.timestamp;
                // A max age of zero or less turns the freshness test off, so any timestamp is
                // accepted. A negative age means the stored timestamp is later than startTime and
                // counts as stale. With the 86,400,000 ms default, a playlist stamped 25 hours
                // earlier has an age of 90,000,000 ms and is reported STALE.
                if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Called on the IntentService worker thread.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first for a missing file to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }

    // Returns info about the result of loading or saving the playlist.
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            // The contains() check means the default is used only for a missing key. valueOf
            // throws IllegalArgumentException for a stored name that matches no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The field is static and shared by every instance. The expand and save actions work on
     * whatever was stored last.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Saves the playlist to a file.
    private void savePlaylist(Playlist playlist, String fileName) {
        // An empty or null name, or no playlist, fails before the status reaches SAVING.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // Set the playlist status to saving when saving the playlist.
        setStatus(PlaylistStatus.SAVING);

        // Initialize the PlaylistLoader and then save the playlist.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast that the playlist has been saved.
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    // Sets and stores the status of the PlaylistManager instance.
    private void setStatus(PlaylistStatus newStatus) {
        // Set the instance field.
        status = newStatus;

        // Store the status in the shared preferences.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The status is stored in preferences as well as in the field so the static status queries
        // can read it from any context. The stored value outlives the service.
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    // Broadcasts a status change with information about any errors.
    private void broadcastError(String fileName, String playlistId) {
        // Pass information about the error via the broadcast manager.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends whatever status is current, so every caller must call setStatus before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    // Returns the current playlist.
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /*
	 * Status Methods
	 */

    // Is the playlist being expanded?
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    // Is the playlist being loaded or expanded?
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // Is the playlist being saved or expanded?
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /*
	 * Required Superclass Overrides
	 */

    public Audio472461_PlaylistManager() {
        // The name passed to super is used for the IntentService worker thread.
        super(Audio472461_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        // broadcastManager is ready before any intent is handled, and every broadcast path depends
        // on it.
        super.onCreate();

        // Get the instance of the broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If the status is not SAVING and the loader is active, stop loading.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isLoading() || loader.isSaving())) {
            // Set the loader's state flag to CANCELLED.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // If the expander is active, stop expanding.
        if (expander != null && (expander.isExpanding() || expander.isPending())) {
            // Cancel the expander.
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before validation so isLoadingOrExpanding reports true for the whole time
                // this intent is being handled.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                // The file name cannot be null or empty.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // Attempt to load the playlist from the given file.
                final Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);

                // Cancel the load if it has been cancelled.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // Broadcast whether the playlist was loaded.
                if (playlist == null) {
                    // Broadcast that the playlist was not loaded.
                    intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart,
                    // since all of them send the same action.
                    intent.putExtra(EXTRA_STATUS, status.name());
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(intent);
                    return;
                } else {
                    // Broadcast that the playlist was successfully loaded.
                    if (playlist != null) {
                        intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is assigned before the broadcast so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        intent.putExtra(EXTRA_FILENAME, fileName);
                        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intent);
                    }
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;

                    // Each of the four IDs must name a string array resource that getStringArray
                    // can resolve.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME_EXPAND);
                    // An empty file name turns saving off. A null name passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Expand the playlist using the string arrays from the resources.
                    Playlist expandedPlaylist = null;
                    // A CANCEL received before this point skips expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(trackTypesResId);

                                // Copy the information to the PlaylistExpander instance.
                                expander.artist = playlist.artist;
                                expander.genre = playlist.genre;
                                expander.album = playlist.album;
                                expander.year = playlist.year;

                                expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Cancel the expansion if the expander has been cancelled.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Broadcast that the playlist was successfully expanded.
                        if (expandedPlaylist != null) {
                            intent = new Intent();
                            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sending, for the same reason as in the load branch.
                            currentPlaylist = expandedPlaylist;
                            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intent);
                        }

                        // Save if we need to save the playlist.
                        if (saveAfterExpanding) {
                            // This runs after the EXPANDED broadcast, so the stored status moves
                            // on to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                // Reached only when there is no current playlist, so no playlist ID is included in
                // the error.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // Save the current playlist.
                setStatus(PlaylistStatus.SAVING);
                // The status is set to SAVING again inside savePlaylist once its arguments pass
                // validation.
                final String fileName = intent.getStringExtra(EXTRA_FILENAME_SAVE);
                savePlaylist(getCurrentPlaylist(), fileName);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * This runs on the main thread while onHandleIntent may be busy on the worker thread. That
     * lets a CANCEL take effect during a long load or expand. The volatile fields make the flag
     * and state changes visible to the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start ID stops the service even if intents are still
                // queued.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here and later reaches the empty branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
