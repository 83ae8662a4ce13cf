/*
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread, while
 * CANCEL is caught earlier on the main thread and raises flags that the worker checks. Each step
 * records a PlaylistStatus both in a field and in private shared preferences, so other components
 * can query progress through the static helpers without a service instance. The static
 * currentPlaylist is the hand-off between requests: LOAD sets it, EXPAND reads it and replaces it
 * with the expanded playlist, and SAVE writes it out. EXPAND and SAVE therefore need a prior LOAD
 * or setCurrentPlaylist. Outcomes go out as local broadcasts carrying the file name, the playlist
 * id or the status.
 */
package com.draderen.mtwomofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio471013_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives this service instance and a later EXPAND or SAVE can use a playlist
     * loaded by an earlier instance.
     */
    private static Playlist     currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker; nothing resets it, so
     * every later LOAD or EXPAND on this instance ends as cancelled.
     */
    private volatile boolean    cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the main thread reaches both objects through onStartCommand and onDestroy
     * to cancel work the worker is running.
     */
    private volatile Playlist.PlaylistExpander   expander;
    private volatile Playlist.PlaylistLoader     loader;
    /**
     * broadcastError and the not-loaded broadcast report this value, so setStatus has to run
     * before them.
     */
    private volatile PlaylistStatus              status = PlaylistStatus.UNKNOWN;

    public Audio471013_PlaylistManager() {
        super("Audio471013_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, which only applies when the age
     * limit is positive.
     */
    static Intent loadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.example.mtwomofflinealbums.Audio471013.PlaylistManager.action.LOAD", null, context, Audio471013_PlaylistManager.class);
        intent.putExtra("com.example.mtwomofflinealbums.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.example.mtwomofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancel, loader failure, stale data or an IO error. On cancel the status
     * stays as the caller set it; a loader failure is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        // Replaces the field so that a CANCEL arriving during open or read reaches the loader now
        // in use.
        this.loader = new Playlist.PlaylistLoader();
        if(this.loader != null) {
            PlaylistStatus failure;
            try {
                // The time is taken before open, so the age is measured from the start of this
                // call.
                long now = System.currentTimeMillis();
                this.loader.open(this, fileName);
                // open can end in a cancelled state set from the main thread; in that case nothing
                // further is read.
                if((this.loader.isCancelled()) || (this.loader.hasFailed())) {
                    if(this.loader.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Example: a one-day limit of 86,400,000 ms and a timestamp two days old give an
                // age of 172,800,000, which is stale; a timestamp in the future (negative age) is
                // stale too.
                long age = now - this.loader.timestamp;
                if((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // FRESH is set and AudioService is told only after readPlaylist returns; an
                // IOException thrown while reading ends as ERROR_LOADING.
                playlist = this.loader.readPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch(FileNotFoundException e) {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass of it.
                failure = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException e) {
                e.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }

            this.setStatus(failure);
        }

        return playlist;
    }

    /**
     * Reads the persisted value, so it works from any context while the service is stopped;
     * UNKNOWN is returned when nothing was stored, and a stored name that is no enum constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences("com.example.mtwomofflinealbums.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
        if((preferences != null) && (preferences.contains("STATUS"))) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Matches the start of the action and broadcast names, but not the extra keys, which use a
     * different prefix.
     */
    public static String getPrefix()
    {
         return "com.example.mtwomofflinealbums.Audio471013.PlaylistManager.";
    }
    
    /**
     * Lets callers seed the playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio471013_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name goes straight to ERROR_SAVING and an error
     * broadcast; a failed write does the same after logging.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if((playlist != null && fileName != null) && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field so cancel paths reach it; onDestroy leaves it
            // alone while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if(this.loader == null) {
                return;
            }
            try {
                this.loader.write(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.example.mtwomofflinealbums.Audio471013.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.example.mtwomofflinealbums.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(intent);
                return;
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * Uses commit() rather than apply(), so the status is on disk before the next step and
     * readStatus in other components sees it at once; blocking is acceptable on the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences preferences = this.getSharedPreferences("com.example.mtwomofflinealbums.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status always goes with it; the file name and playlist id are added only when
     * they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.example.mtwomofflinealbums.Audio471013.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.example.mtwomofflinealbums.PlaylistManager.extra.STATUS", this.status.name());
        if(fileName != null) {
            intent.putExtra("com.example.mtwomofflinealbums.PlaylistManager.extra.FILENAME", fileName);
        }

        if(playlistId != null) {
            intent.putExtra("com.example.mtwomofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio471013_PlaylistManager.currentPlaylist;
    }

    /**
     * This helper and the next two query the persisted status rather than the field, so they work
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return Audio471013_PlaylistManager.readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = Audio471013_PlaylistManager.readStatus(wrapper);
        return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = Audio471013_PlaylistManager.readStatus(wrapper);
        return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is delivered, so every broadcast below can use it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // onDestroy runs on the main thread and can fire mid-request; it marks an active loader
        // cancelled unless a save is under way, and cancels an expansion that is running or
        // pending.
        if((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isLoading()) || (this.loader.isSaving()))) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if((this.expander != null) && ((this.expander.isExpanding()) || (this.expander.isPending()))) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }

        String action = intent.getAction();
        if("com.example.mtwomofflinealbums.Audio471013.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is persisted before any work, so isLoadingOrExpanding reports true while the
            // load runs.
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.example.mtwomofflinealbums.PlaylistManager.extra.FILENAME");
            // The one-day default applies only when the extra is missing; loadIntent always sends 0.
            long maxAgeMillis = intent.getLongExtra("com.example.mtwomofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if((fileName != null) && !"".equals(fileName)) {
                Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked even after a successful load and overrides it; the
                // playlist is then dropped, although AudioService was already notified inside
                // loadPlaylist. A cancelled expander left over from an earlier EXPAND also counts
                // here.
                if((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }

                if(playlist != null) {
                    if(playlist != null) {
                        Intent loaded = new Intent();
                        loaded.setAction("com.example.mtwomofflinealbums.Audio471013.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loaded.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is set before the broadcast, so receivers can fetch it
                        // through getCurrentPlaylist.
                        Audio471013_PlaylistManager.currentPlaylist = playlist;
                        loaded.putExtra("com.example.mtwomofflinealbums.PlaylistManager.extra.FILENAME", fileName);
                        loaded.putExtra("com.example.mtwomofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loaded);
                    }
                    return;
                } else {
                    // The status sent here tells receivers why nothing was loaded: STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    Intent notLoaded = new Intent();
                    notLoaded.setAction("com.example.mtwomofflinealbums.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoaded.addCategory("android.intent.category.DEFAULT");
                    notLoaded.putExtra("com.example.mtwomofflinealbums.PlaylistManager.extra.STATUS", this.status.name());
                    notLoaded.putExtra("com.example.mtwomofflinealbums.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(notLoaded);
                    return;
                }
            }
            // Reached only when the file name extra is missing or empty.
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(fileName, null);
            return;
        } else if("com.example.mtwomofflinealbums.Audio471013.PlaylistManager.action.EXPAND".equals(action)) {
            // Persisted first so that isExpanding and the other helpers report the expansion while
            // it runs.
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist source = Audio471013_PlaylistManager.currentPlaylist;
            Playlist expanded = null;
            // Without a loaded playlist there is nothing to expand, so the error broadcast carries
            // neither a file name nor an id.
            if(source == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            } else {
                String playlistId = source.id;
                // A missing extra leaves 0, which is no valid resource id, so the getStringArray
                // call below would throw Resources.NotFoundException.
                int filesResId = intent.getIntExtra("com.example.mtwomofflinealbums.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.example.mtwomofflinealbums.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.example.mtwomofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.example.mtwomofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.example.mtwomofflinealbums.PlaylistManager.extra.FILENAME");
                // An empty file name disables saving, but a missing one still reads the flag and
                // then fails in savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra("com.example.mtwomofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if(this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, source.id);
                    return;
                } else {
                    if(source != null) {
                        Resources resources = this.getResources();
                        if(resources != null) {
                            // The expander is stored in the field before expand runs, so a CANCEL
                            // can reach it mid-expansion; it carries the source's id, title and
                            // metadata into the new playlist.
                            this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if(this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.description = source.description;
                                this.expander.album = source.album;
                                this.expander.artist = source.artist;
                                this.expander.genre = source.genre;
                                expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // A cancel during expand overrides any result, and the expanded playlist is
                // discarded.
                if((this.expander != null) && (this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                } else {
                    if(expanded != null) {
                        // AudioService is notified before currentPlaylist is replaced and
                        // PLAYLIST_EXPANDED is sent.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if(expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.example.mtwomofflinealbums.Audio471013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            Audio471013_PlaylistManager.currentPlaylist = expanded;
                            expandedIntent.putExtra("com.example.mtwomofflinealbums.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }

                    if(!saveAfterExpanding)
                        return;

                    // Saving moves the status on from EXPANDED to SAVING, then to SAVED or
                    // ERROR_SAVING, and its own broadcast follows the expanded one.
                    this.savePlaylist(expanded, fileName);
                    return;
                }
                return;
            }
        } else if("com.example.mtwomofflinealbums.Audio471013.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist saves whatever currentPlaylist holds at this moment.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(Audio471013_PlaylistManager.currentPlaylist, intent.getStringExtra("com.example.mtwomofflinealbums.PlaylistManager.extra.FILENAME"));
        } else {
            // CANCEL is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL reaches the request the
        // worker is running now; stopSelf then stops the service, and intents still queued behind
        // it are not handled.
        if(intent != null && "com.example.mtwomofflinealbums.Audio471013.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if(this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if(this.expander != null) {
                this.expander.cancel();
            }

            this.stopSelf();
        }

        // The CANCEL intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
