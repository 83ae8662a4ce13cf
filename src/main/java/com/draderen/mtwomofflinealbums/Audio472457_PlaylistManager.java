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

/** IntentService for loading, expanding and saving playlists in the background. */
public class Audio472457_PlaylistManager extends IntentService {

	public Audio472457_PlaylistManager() {
		super("Audio472457_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save that has started is left to finish. Only loading is stopped here.
		if (status != PlaylistStatus.SAVING) {
			// Signal the loader to stop
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// Signal the expander to stop
		if (expander != null && (expander.isExpanding() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This gets executed when an Intent starts the IntentService. Since this is
	 * IntentService, it will be called from a worker thread and not the
	 * application's main UI thread.
	 * 
	 * @param intent
	 *            This intent contains the parameters the caller specified, such
	 *            as the playlist filename to load.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent
					.getStringExtra(EXTRA_FILENAME);
			final long maxage = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE_MILLISECS);
			// A missing or empty filename fails at once with ERROR_LOADING. When the filename is
			// null, the error broadcast carries no filename extra.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist listing = loadPlaylist(filename, maxage);
				// This check comes after the load, so a cancel that arrived during reading wins
				// over any result, even a successful one.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (listing != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist goes into the shared static cache before the broadcast, so
					// receivers can fetch it with getSharedPlaylist().
					Audio472457_PlaylistManager.setSharedPlaylist(listing);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, listing.id);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// status is whatever loadPlaylist last set, for example STALE or NOT_FOUND,
					// which tells receivers why nothing was loaded.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the playlist that is already in the shared cache. Without one, it
			// fails with ERROR_EXPANDING.
			final Playlist listing = Audio472457_PlaylistManager.getSharedPlaylist();
			String playlistId = null;
			String filename;
			int filesResId;
			int titlesResId;
			int descriptionsResId;
			int trackTypesResId;
			boolean saveAfterExpanding;
			Playlist expandedList;

			if (listing != null) {
				playlistId = listing.id;
				filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag. An empty filename disables it, and savePlaylist refuses a
				// null one with ERROR_SAVING.
				saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, listing.id);
				return;
			} else if (listing != null) {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(
							listing.id, listing.title);
					if (expander != null) {
						String[] trackFiles = res
								.getStringArray(filesResId);
						String[] trackTitles = res
								.getStringArray(titlesResId);
						String[] trackDescs = res
								.getStringArray(descriptionsResId);
						String[] trackTypes = res
								.getStringArray(trackTypesResId);
						expander.artist = listing.artist;
						expander.cover = listing.cover;
						expander.description = listing.description;
						expander.year = listing.year;
						expandedList = expander.expand(trackFiles, trackTitles,
								trackDescs, trackTypes).build();
					} else {
						expandedList = null;
					}
				} else {
					expandedList = null;
				}
			} else {
				expandedList = null;
			}
			// A cancel during expansion discards the built list, even though one was produced.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (expandedList != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedList);
				Audio472457_PlaylistManager.setSharedPlaylist(expandedList);
				if (expandedList != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							expandedList.id);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
				if (saveAfterExpanding) {
					savePlaylist(expandedList, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent
					.getStringExtra(EXTRA_FILENAME);
			// This saves whatever was last stored through setSharedPlaylist.
			savePlaylist(getSharedPlaylist(), filename);
		} else if (ACTION_CANCEL
				.equals(action)) {
			/*
			 * Cancelling is handled in onStartCommand() where the cancelled
			 * flag is set.
			 */
		}
	}

	/**
	 * Runs on the main thread as each start request arrives, unlike onHandleIntent, which handles
	 * queued intents one at a time. A cancel therefore takes effect while another intent is still
	 * being handled. The CANCEL intent is still queued afterwards, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle cancel requests immediately instead of queuing them.
		if (intent != null
				&& ACTION_CANCEL.equals(intent
						.getAction())) {
			// This is never reset, so every later load or expand in this service instance is
			// treated as cancelled.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf() leads to onDestroy, which signals the loader and expander again.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads the playlist file, returning null if it is missing, stale,
	 * unreadable or the load was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxage) {
		Playlist listing = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();

				loader.open(this, filename);
				// A cancel reported by open() returns null without changing status; a failure
				// sets ERROR_LOADING.
				if (loader != null && (loader.isCancelled() || loader.hasFailed())) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return (listing);
				}
				// A maxage of zero or less accepts a file of any age; createLoadIntent passes 0.
				if (maxage <= 0 || loader == null) {
					listing = (loader != null ? loader.readPlaylist(this) : null);
					setStatus(PlaylistStatus.FRESH);
				} else {
					// A future timestamp gives a negative age and also counts as stale. For
					// example, with the default of 86,400,000 ms, a file written 25 hours ago is
					// STALE.
					long age = now - loader.timestamp;
					if (age < 0 || age > maxage) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					listing = (loader != null ? loader.readPlaylist(this) : null);
					setStatus(PlaylistStatus.FRESH);
				}
				AudioService.onPlaylistLoaded(listing);
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException e) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
				return null;
			}
		} else {
			return null;
		}
		return (listing);
	}

	/**
	 * Load from SharedPreferences the 'state' of the media explorer.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// The status is kept in preferences so it outlives the service and can be read after the
		// service stops.
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				"com.example.mtwomofflinealbums.Audio472457.PlaylistManager",
				Context.MODE_PRIVATE);

		if (settings != null && settings.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name matches no constant, for
			// example after a constant is renamed.
			stat = PlaylistStatus.valueOf(settings.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return stat;
	}

	/**
	 * Update the 'state' of the media explorer as well as saving it to
	 * SharedPreferences.
	 */
	private void setStatus(PlaylistStatus stat) {
		// The field and the stored value are kept in step. commit() writes synchronously on the
		// calling thread.
		this.status = stat;
		SharedPreferences settings = getSharedPreferences(
				"com.example.mtwomofflinealbums.Audio472457.PlaylistManager",
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", stat.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent brintent = new Intent();
		brintent.setAction(ACTION_BROADCAST_PLAYLIST_ERROR);
		brintent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra always comes from the current field, so callers set the status before
		// calling this.
		brintent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			brintent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			brintent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(brintent);
	}

	/**
	 * Whether the state saved in SharedPreferences is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (PlaylistStatus.EXPANDING == readStatus(context));
	}

	/**
	 * Whether the state saved in SharedPreferences is LOADING or EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);

		return (PlaylistStatus.LOADING == stat || PlaylistStatus.EXPANDING == stat);
	}

	/**
	 * Whether the state saved in SharedPreferences is SAVING or EXPANDING.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);

		return (PlaylistStatus.SAVING == stat || PlaylistStatus.EXPANDING == stat);
	}

	/**
	 * Creates an intent that loads the given playlist file whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio472457_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check in loadPlaylist.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The field is static, so the playlist outlives the service instance and is visible across the
	 * whole process.
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Saves the given Playlist to the given file. It is not removed as the
	 * active Playlist.
	 */
	private void savePlaylist(Playlist listing, String filename) {
		if (listing == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This replaces any loader from a load. onDestroy leaves it alone while status is SAVING.
		loader = new Playlist.PlaylistLoader(listing);
		if (loader == null) {
			return;
		}
		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent brintent = new Intent();
			brintent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
			brintent.addCategory(Intent.CATEGORY_DEFAULT);
			brintent.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(brintent);
		} catch (IOException e) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			e.printStackTrace();
			broadcastError(filename, null);
			return;
		}
	}

	/**
	 * This matches PKG, the prefix of the action and broadcast names.
	 */
	public static String getActionPrefix() {
		return PKG;
	}

	/**
	 * The last known state of the manager. It is also saved to
	 * SharedPreferences so other components can read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * If this value is true the current operation will be aborted as soon as
	 * possible. This class never sets it back to false.
	 */
	private volatile boolean cancelled;

	/**
	 * This loader implements all the logic for loading and saving it's Playlist
	 * to file.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * This expander adds the tracks from resources to the shared Playlist.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/** By keeping a reference to it this serves as our cache too. */
	private static Playlist sharedPlaylist;

	/** Used to broadcast actions only to receivers within the same app. */
	private LocalBroadcastManager localBroadcastManager;

	private static final String PKG = 
			"com.example.mtwomofflinealbums.Audio472457.PlaylistManager.";

	/** Prefix of the intent extras. */
	private static final String EXTRA_PKG = 
			"com.example.mtwomofflinealbums.PlaylistManager.";

	public static final String EXTRA_FILENAME = EXTRA_PKG
			+ "extra.FILENAME";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PKG
			+ "extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = EXTRA_PKG
			+ "extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PKG
			+ "extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PKG
			+ "extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PKG
			+ "extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_STATUS = EXTRA_PKG
			+ "extra.STATUS";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PKG
			+ "extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PKG
			+ "extra.PLAYLIST_ID";

	/** This is the default because it is a full day's worth of milliseconds. */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	private static final String ACTION_LOAD = PKG
			+ "action.LOAD";

	private static final String ACTION_EXPAND = PKG
			+ "action.EXPAND";

	private static final String ACTION_SAVE = PKG
			+ "action.SAVE";

	private static final String ACTION_CANCEL = PKG
			+ "action.CANCEL";

	public static final String ACTION_BROADCAST_PLAYLIST_ERROR = PKG
			+ "broadcast.ERROR";

	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PKG
			+ "broadcast.PLAYLIST_NOT_LOADED";

	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = PKG
			+ "broadcast.PLAYLIST_LOADED";

	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = PKG
			+ "broadcast.PLAYLIST_EXPANDED";

	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = PKG
			+ "broadcast.PLAYLIST_SAVED";
}
