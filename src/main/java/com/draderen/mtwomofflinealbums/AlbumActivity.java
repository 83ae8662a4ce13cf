/*
 * Runs the screen shared by every album. onCreate registers a receiver for the album manager's
 * broadcasts, binds the cache and audio services, and then starts the playlist load. When the
 * playlist loads or expands, the screen shows it; when it does not load, expand builds the
 * playlist from resources. cache and audioService stay null until their connections bind, so every
 * use checks them first. Dialog 2's text lives in trackText and trackDialog, so the subclasses'
 * callbacks can refresh it through showTrackText.
 */
package com.draderen.mtwomofflinealbums;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The album screen that the six albums share: the cover, the album's title, the playing track's
 * seek bar and the track list. It loads the playlist through the album's playlist manager (and
 * expands it from the album's resources when no saved one loads), keeps the downloads in the
 * album's cache file, plays a downloaded track on a tap or downloads it to play it, and shows a
 * track's info (dialog 3 while looking, then dialog 2) on a long press.
 */
public abstract class AlbumActivity extends Activity {
    /**
     * Prefix for the extras of the manager's EXPAND request; each resource-id extra is this prefix
     * plus a key such as FILES_RES_ID.
     */
    private static final String EXTRA = "com.example.mtwomofflinealbums.PlaylistManager.extra.";
    /**
     * Prefix for the extras sent to AudioService and AudioCacheService: FROM_URI,
     * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT.
     */
    private static final String CACHE_EXTRA = "com.draderen.mtwomofflinealbums.extra.";
    /** The preference that holds the albums' server address. */
    static final String SERVER_URL = "server_url";

    /**
     * Null before cacheConnection binds and after a disconnect; playOrDownload treats null as not
     * cached, so a tap before binding always downloads.
     */
    AudioCacheService cache;
    /**
     * Null while unbound; stopPlayback, updateSeekBar and the seek listener all check it before
     * use.
     */
    AudioService audioService;
    /**
     * Holds the same items in the same order as the adapter's titles, so a list position indexes
     * straight into it; only showPlaylist changes either one.
     */
    final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private ArrayAdapter<String> adapter;
    private SeekBar seekBar;
    /**
     * Kept so that onCreateDialog can build dialog 2 with this text when showTrackText ran before
     * the dialog existed.
     */
    private String trackText = "";
    /**
     * Null until dialog 2 is first created; showDialog reuses that dialog afterwards, so
     * showTrackText updates its message through this field.
     */
    private AlertDialog trackDialog;

    /** The album's id, as its resources and files are named. */
    abstract String album();

    /** The prefix of the album's playlist manager's actions and broadcasts. */
    abstract String managerPrefix();

    /**
     * Builds the manager's load intent for the given file; expand reuses it and swaps in the
     * EXPAND action.
     */
    abstract Intent loadIntent(String fileName);

    /**
     * Null until a playlist is loaded or set; in that case the receiver leaves the list as it is.
     */
    abstract Playlist currentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /** Looks the track up for its info, with the screen's own listener and fallback. */
    abstract void lookUpTrack(AudioItem item);

    /**
     * NOT_LOADED falls back to building the playlist from resources; LOADED and EXPANDED both
     * redraw the list from the manager's playlist.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED")) {
                expand();
            } else if (currentPlaylist() != null) {
                showPlaylist(currentPlaylist());
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cache = ((LocalBinder<AudioCacheService>) binder).getService();
            // Album 471013 gives a471013.cache, which is the same name playOrDownload sends as
            // AUDIO_CACHE_FILENAME, so the cache checks and the play requests name one file.
            cache.setCurrentFile("a" + album() + ".cache");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = ((LocalBinder<AudioService>) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    /**
     * Refreshes the seek bar and then reposts itself one second later through the seek bar, so it
     * loops until onPause removes it.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            updateSeekBar();
            seekBar.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album);
        seekBar = (SeekBar) findViewById(R.id.seek);
        // Only user drags seek: updateSeekBar's own setProgress calls also reach this listener,
        // with fromUser false, and must not seek.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    audioService.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.tracks);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
                // The position indexes tracks directly because showPlaylist fills tracks in the
                // adapter's order.
                playOrDownload(tracks.get(position));
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, android.view.View view, int position, long id) {
                // The waiting dialog goes up before the lookup so that it already shows when a
                // callback removes it; returning true keeps the long press from also playing the
                // track.
                showDialog(3);
                lookUpTrack(tracks.get(position));
                return true;
            }
        });

        // The receiver is registered before startService at the end of onCreate, so the manager's
        // answer cannot arrive while nothing listens.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED" }) {
            filter.addAction(managerPrefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        bindService(new Intent(this, AudioService.class), audioConnection, BIND_AUTO_CREATE);
        // Asks the manager to load the saved playlist file; the result comes back through
        // receiver.
        startService(loadIntent(playlistFile()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs one tick at once so the bar is current on return; that tick schedules the rest.
        ticker.run();
    }

    @Override
    protected void onPause() {
        // Ends the once-a-second loop while the screen is hidden; otherwise it would keep
        // reposting.
        seekBar.removeCallbacks(ticker);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Undoes onCreate's registration and both bindings, so each unbind has a matching bind.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(cacheConnection);
        unbindService(audioConnection);
        super.onDestroy();
    }

    private String playlistFile() {
        // Album 471013 gives a471013.playlist.
        return "a" + album() + ".playlist";
    }

    private int array(String name) {
        // Album 471013 with the name files looks up the array a471013_files; getIdentifier returns
        // 0 when no such array exists.
        return getResources().getIdentifier("a" + album() + "_" + name, "array", getPackageName());
    }

    /** Sets the album's playlist from its resources and has the manager expand it and save it. */
    private void expand() {
        // Sets the playlist from the album's playlist array first, so the screen has a playlist
        // even before the manager answers.
        setCurrentPlaylist(new Playlist(getResources().getStringArray(array("playlist"))));
        // Sends the same playlist file as onCreate's load, with the ids of the files, titles,
        // descriptions and track_types arrays and the request to save after expanding.
        startService(loadIntent(playlistFile()).setAction(managerPrefix() + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("track_types"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void showPlaylist(Playlist playlist) {
        ((TextView) findViewById(R.id.album_title)).setText(playlist.title);
        // Rebuilds tracks and the adapter together so their positions stay aligned.
        tracks.clear();
        tracks.addAll(playlist.tracks);
        adapter.clear();
        for (AudioItem item : tracks) {
            adapter.add(item.title);
        }
    }

    /** The track's address on the albums' server. */
    final String trackUri(AudioItem item) {
        // Joins the two parts with no separator: a server value B/ and a path t.mp3 give B/t.mp3.
        // default_server_url applies while the preference is unset.
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getString(SERVER_URL, getString(R.string.default_server_url)) + item.path;
    }

    /** Plays a downloaded track; downloads any other, to play it when done. */
    private void playOrDownload(AudioItem item) {
        // The same URI serves as the cache key and as the play source.
        String uri = trackUri(item);
        Intent play = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
                .putExtra(CACHE_EXTRA + "FROM_URI", uri)
                .putExtra(CACHE_EXTRA + "AUDIO_CACHE_FILENAME", "a" + album() + ".cache");
        if (cache != null && cache.isCached(uri)) {
            startService(play);
        } else {
            // Downloads with autoplay and carries the play intent as a PendingIntent. The URI's
            // hash is the request code, so each track gets its own PendingIntent, and
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
            startService(new Intent("com.draderen.mtwomofflinealbums.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class)
                    .putExtra(CACHE_EXTRA + "FROM_URI", uri)
                    .putExtra(CACHE_EXTRA + "AUTOPLAY", true)
                    .putExtra(CACHE_EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(this, uri.hashCode(), play,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)));
        }
    }

    /**
     * Does nothing while the audio service is unbound.
     */
    final void stopPlayback() {
        if (audioService != null) {
            audioService.stop();
        }
    }

    /** Sets the seek bar to the playing track's position. */
    final void updateSeekBar() {
        // Max is set before progress because setProgress clamps to the current max; without a
        // service, both are 0.
        seekBar.setMax(audioService == null ? 0 : audioService.getDuration());
        seekBar.setProgress(audioService == null ? 0 : audioService.getPosition());
    }

    /** Sets dialog 2's text: the non-empty fields, a line each. */
    final void showTrackText(String... fields) {
        // Fields A, empty, null and B give A, a newline, then B; empty and null fields add no
        // blank line.
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            if (field != null && !field.isEmpty()) {
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        trackText = text.toString();
        // Until dialog 2 first exists, the text waits in trackText for onCreateDialog.
        if (trackDialog != null) {
            trackDialog.setMessage(trackText);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the waiting dialog that a long press opens.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            return progress;
        }
        if (id == 2) {
            // Kept in trackDialog so that later showTrackText calls reach this same cached dialog.
            trackDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(trackText)
                    .setPositiveButton(android.R.string.ok, null).create();
            return trackDialog;
        }
        return super.onCreateDialog(id);
    }
}
