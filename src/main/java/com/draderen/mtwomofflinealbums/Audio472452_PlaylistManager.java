/*
 * Runs playlist load, expand and save requests one after another on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each step records its status both in
 * a field and in private shared preferences, so other components can check progress with the
 * static readStatus-based helpers without binding to the service. Loading reads a stored playlist
 * file under an age limit. Expanding rebuilds the current playlist from four resource string
 * arrays and can save it afterwards. Saving writes the current playlist to a file, and cancel
 * requests are caught in onStartCommand on the main thread.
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

public class Audio472452_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.example.mtwomofflinealbums.Audio472452.PlaylistManager."; 
	private static final String EXTRA_PREFIX = "com.example.mtwomofflinealbums.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * The preferences file name is the action prefix with its trailing dot removed.
	 */
	private static final String PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() -1);
	private static final String PREF_STATUS = "STATUS";
	/**
	 * 86400000 ms is 24 hours, used only when a load intent carries no max-age extra.
	 */
	private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;
	/**
	 * Static, so the playlist outlives a destroyed service instance; expand and save read it,
	 * while a successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and not cleared anywhere in this class, so later loads and
	 * expands handled by the same instance also report cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Audio472452_PlaylistManager() {
		super("Audio472452_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept a stored playlist of any age; without this extra,
	 * the one-day default would apply.
	 */
	static Intent createLoadIntent (Context context, String filename) {
		Intent intent = new Intent (ACTION_LOAD, null, context, Audio472452_PlaylistManager.class);
		intent.putExtra(Audio472452_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio472452_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is missing, stale, cancelled, failed or unreadable; the status
	 * records which one. A header that is cancelled leaves the status as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		// Kept in a field so a cancel arriving on the main thread can mark this loader cancelled
		// while it reads.
		playlistStore = new Playlist.PlaylistLoader ();
		if (playlistStore != null) {
			try {
				// The clock is read before opening, and age is measured against that moment.
				// Example: timestamp 1000 ms ago with max age 86400000 gives age 1000, which is
				// fresh; a future timestamp gives a negative age, which is stale.
				long now = System.currentTimeMillis();
				playlistStore.open(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = now - playlistStore.timestamp;
					// a non-positive max age accepts a stored playlist of any age
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						result = playlistStore.readPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent sends the loaded
						// broadcast.
						AudioService.onPlaylistLoaded(result);
					}
					else updateStatus(PlaylistStatus.STALE);
				}
				else if (playlistStore.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name with no matching enum
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String status = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(status);
			}
		}
		
		return result;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist cp) {
		currentPlaylist = cp;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips writing. That case and an IOException
	 * both leave bAlreadySaved false, so they end in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist thisPL, String filename) {
		boolean bAlreadySaved = false;
		if (thisPL != null && filename != null && ! "".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader (thisPL);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.write(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				bAlreadySaved = true;
				Intent i = new Intent();
				i.setAction(BROADCAST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!bAlreadySaved) { 
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError (filename, null);
		}
	}

	/**
	 * Carries the current status name so receivers can tell which failure occurred; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * commit writes synchronously, so the stored status is already in place when the broadcast
	 * that follows reaches readers.
	 */
	private void updateStatus (PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate () {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy () {
		// An in-flight load is marked cancelled, but a save in progress is left unmarked.
		if (status != PlaylistStatus.SAVING && playlistStore != null && 
				(playlistStore.isLoading() || playlistStore.isSaving())) {
			playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isExpanding()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is absent; createLoadIntent always sets
				// 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
				if (filename != null && ! "".equals(filename)) {
					Playlist result = loadPlaylist (filename, maxAgeMillisecs);
					// Any of three signals counts as cancellation, including an expander left over
					// from an earlier expand in this instance.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) { 
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError (filename, null);
					}
					else {
						if (result != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared current playlist changes only when a load actually
							// produced a playlist.
							currentPlaylist = result;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(i);
						}
						else {
							Intent i = new Intent();
							i.setAction(BROADCAST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded, such as NOT_FOUND,
							// STALE or ERROR_LOADING.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(i);
						}
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError (filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so a concurrent setCurrentPlaylist does not change
				// the playlist mid-expansion.
				Playlist tempPL = currentPlaylist; 
				int filesResID = 0;
				int titlesResID = 0;
				int descriptionsResID = 0;
				int trackTypesResID = 0;
				Playlist result = null;
				String filename;
				String playlistID;
				boolean saveAfterExpanding = false;
				if (tempPL == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, null);
				}
				else {
					playlistID = tempPL.id;
					// Missing ids default to 0, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so callers must
					// supply all four.
					filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test ("".equals(null) is false), so the save is
					// still attempted and savePlaylist rejects it with ERROR_SAVING.
					saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) { 
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, tempPL.id);
						return;
					}
					else if (tempPL != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in a field so a cancel can reach it. Metadata is copied from
							// the current playlist, and only the tracks come from the resource
							// arrays.
							expander = new Playlist.PlaylistExpander (tempPL.id, tempPL.title);
							if (expander != null) {
								String audioFiles[] = res.getStringArray(filesResID);
								String audioTitles[] = res.getStringArray(titlesResID);
								String audioDescriptions[] = res.getStringArray(descriptionsResID);
								String audioTrackTypes[] = res.getStringArray(trackTypesResID);
								expander.description = tempPL.description;
								expander.copyright = tempPL.copyright;
								expander.type = tempPL.type;
								expander.keywords = tempPL.keywords;
								result = expander.expand(audioFiles, audioTitles, audioDescriptions, audioTrackTypes).build();
							}
						}
					}
					// Cancellation is checked first, so a cancelled expansion is never reported as
					// expanded even if a result was built.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, playlistID);
					}
					else if (result != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(result);
						if (result != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							i.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(i);
						}
						// Saving runs after the expanded broadcast, so receivers see
						// BROADCAST_EXPANDED first and then either BROADCAST_SAVED or
						// BROADCAST_ERROR.
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					} 
					else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError (null, playlistID);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; this earlier update also covers the case
				// where the filename is rejected.
				updateStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist tempPL = currentPlaylist; 
				savePlaylist (tempPL, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancellation is handled here because onHandleIntent queues intents behind the
			// running one. Here the flags take effect at once, while super still queues the cancel
			// intent, which later reaches an empty branch.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null) expander.cancel();
				// Stopping leads to onDestroy, which repeats the cancellation for anything still
				// pending or running.
				stopSelf();
			} 
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
