/*
 * Keeps an in-memory map of tracked audio uris for one named cache file at a time and coordinates
 * the services that load, save, update and download for it. Requests come in as start commands or
 * as direct calls from bound clients; the work is handed to worker services by intent, and their
 * results come back as local broadcasts handled by four inner receivers, which update cacheMap and
 * rebroadcast AudioCache.broadcast.* events. The fields currentFileName, loaderFileName,
 * saverFileName and pendingFileName keep at most one load and one save per name in flight.
 * pendingUrls and activeDownloads track the downloads that hold the service in the foreground, and
 * lastActivityTime against lastSaveTime decides whether a save is needed. The receivers are
 * registered in onCreate and removed in onDestroy.
 */
package com.draderen.mtwomofflinealbums;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListener
{
	/**
	 * Registry of maps keyed by cache filename, shared by every instance of the service. It is
	 * created lazily by putCacheMap, so getCacheMap returns null until the first map with a
	 * non-empty name is put.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Name of the cache file whose map is cacheMap; it stays empty until the first setCurrentFile
	 * or setCurrentCache call.
	 */
	private String currentFileName = "";
	/**
	 * File to load once the save in flight ends; the saver receiver starts it on SAVED, CANCELLED
	 * or ERROR alike.
	 */
	private String pendingFileName = "";
	/**
	 * Name of the save in flight, empty when idle. startSaving skips a second save of the same
	 * name, and the saver receiver ignores results for any other name.
	 */
	private String saverFileName;
	/**
	 * Name of the load in flight, empty when idle. startLoading skips a repeat of the same name,
	 * and the loader receiver acts on CANCELLED and ERROR only for this name.
	 */
	private String loaderFileName;

	/**
	 * Bumped on every status change and on loads; isSaveNeeded compares it with lastSaveTime.
	 */
	private long lastActivityTime;
	/**
	 * Set only when a save succeeds, so after a cancelled or failed save isSaveNeeded stays true.
	 */
	private long lastSaveTime;

	/**
	 * Number of downloads started under the foreground notification. startDownload increments it
	 * and each terminal event for a counted download decrements it; at zero it is clamped to 0,
	 * the map is saved if changed and the service leaves the foreground.
	 */
	private int activeDownloads;

	/**
	 * Each receiver is non-null only while it is registered with broadcastManager.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Every incoming result and outgoing event goes through this in-process broadcast manager,
	 * which is set in onCreate.
	 */
	@SuppressWarnings("WeakerAccess")
	LocalBroadcastManager broadcastManager;

	/**
	 * Uris whose downloads are in flight. The set is reset to null whenever it empties, so callers
	 * test membership through isPending.
	 */
	private Set<String> pendingUrls;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * If set, it receives each status change after the STATUS_CHANGE broadcast has been sent.
	 */
	private StatusListener externalListener;

	/**
	 * Handles results from the loader service, both for plain loads of the current file and for
	 * merge-and-delete loads of other files.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.draderen.mtwomofflinealbums.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.draderen.mtwomofflinealbums.extra.FILENAME");

				if (filename != null && filename.length() > 0)
				{
					// Merge mode: the loaded file belongs to another cache, which is folded into
					// the current map, after which its file is deleted.
					boolean mergeAndDelete = intent.getBooleanExtra("com.draderen.mtwomofflinealbums.extra.MERGE_AND_DELETE", false);

					if (mergeAndDelete)
					{
						if (filename != null && filename.length() > 0)
						{
							// The current file is never merged into itself; mergeAndDelete refuses
							// it as well.
							if (!filename.equals(currentFileName))
							{
								// The loaded map is looked up in the static registry under the
								// loaded name. If it is absent, nothing happens and no LOADED
								// event is sent.
								AudioCacheMap oldMap = AudioCacheService.getCacheMap(filename);

								if (oldMap != null)
								{
									// The old map takes over the service's listeners, because it
									// is about to become the current map.
									oldMap.deleteListener = mapListener;
									oldMap.statusListener = mapStatusListener;

									// The loaded map absorbs the entries of the current map, then
									// replaces it and is registered under currentFileName, so the
									// next save of the current file writes the combined entries.
									if (oldMap != cacheMap && cacheMap != null)
									{
										oldMap.merge(cacheMap);
									}

									cacheMap = oldMap;
									AudioCacheService.putCacheMap(currentFileName, cacheMap);

									// getFileStreamPath resolves the name inside the app's private
									// files directory. The delete runs asynchronously and its
									// outcome is ignored.
									File file = getFileStreamPath(filename);
									String path = file.getAbsolutePath();

									if (file.exists())
									{
										FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
										{
											@Override
											public void onComplete(boolean result)
											{
											}
										});

										String[] args = { path };

										deleter.execute(args);
									}

									// Once the name is flagged in preferences, mergeAndDelete will
									// not request this file again. Dropping it from the registry
									// stops its map from being served under the old name.
									markNotFound(AudioCacheService.this, filename);

									if (cacheMaps != null)
									{
										cacheMaps.remove(filename);
									}

									// Bumping the activity time makes isSaveNeeded true, so a
									// later saveIfChanged persists the merged map.
									lastActivityTime = System.currentTimeMillis();
									sendLoaded(filename);
								}
							}
						}
					}
					else
					{
						// A plain load is applied only if its file is still current; results for a
						// file that has since been switched away from are ignored.
						if (filename.equals(currentFileName))
						{
							// Overlapping mode merges into the loaded map any entries tracked
							// while loading. If the registry still holds the placeholder created
							// by setCurrentCache, the lookup returns cacheMap itself and no merge
							// happens.
							setCurrentCache(filename, true);

							if (filename.equals(pendingFileName))
							{
								pendingFileName = "";
							}

							lastActivityTime = System.currentTimeMillis();
							sendLoaded(filename);
							loaderFileName = "";
						}
					}
				}
			}
			else if ("com.draderen.mtwomofflinealbums.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.draderen.mtwomofflinealbums.extra.FILENAME");

				// A cancel is reported only for the load in flight, not for stale or merge-mode
				// loads.
				if (filename != null && filename.equals(loaderFileName))
				{
					sendCancelled(filename);
					loaderFileName = "";
				}
			}
			else if ("com.draderen.mtwomofflinealbums.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.draderen.mtwomofflinealbums.extra.FILENAME");

				boolean mergeAndDelete = intent.getBooleanExtra("com.draderen.mtwomofflinealbums.extra.MERGE_AND_DELETE", false);

				// In merge mode, a missing file is flagged so that mergeAndDelete stops asking for
				// it. In plain mode, an error is sent only for the load in flight.
				if (mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loaderFileName))
				{
					sendError();
					loaderFileName = "";
				}
			}
			else if ("com.draderen.mtwomofflinealbums.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.draderen.mtwomofflinealbums.extra.FILENAME");

				boolean mergeAndDelete = intent.getBooleanExtra("com.draderen.mtwomofflinealbums.extra.MERGE_AND_DELETE", false);

				// Errors from merge-mode loads are dropped without any broadcast.
				if (!mergeAndDelete)
				{
					if (filename != null && filename.equals(loaderFileName))
					{
						sendError();
						loaderFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results from the saver service. Every outcome for the save in flight clears
	 * saverFileName and starts any pending load, so a load queued behind a save runs however that
	 * save ends.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.draderen.mtwomofflinealbums.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.draderen.mtwomofflinealbums.extra.FILENAME");

				if (filename != null && filename.equals(saverFileName))
				{
					// A successful save makes lastSaveTime catch up with lastActivityTime, so
					// isSaveNeeded turns false until the next change.
					lastSaveTime = System.currentTimeMillis();

					sendSaved(filename);
					saverFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						startLoading(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.draderen.mtwomofflinealbums.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.draderen.mtwomofflinealbums.extra.FILENAME");

				if (filename != null && filename.equals(saverFileName))
				{
					sendCancelled(filename);
					saverFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						startLoading(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.draderen.mtwomofflinealbums.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.draderen.mtwomofflinealbums.extra.FILENAME");

				if (filename != null && filename.equals(saverFileName))
				{
					sendError();
					saverFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						startLoading(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts. An event touches cacheMap when its AUDIO_CACHE_FILENAME
	 * is currentFileName or when the uri is already in cacheMap; CANCELLED and ERROR also when
	 * the uri's download is pending, so that it is released after a switch to another file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.draderen.mtwomofflinealbums.extra.AUDIO_CACHE_FILENAME");

			// The downloader carries back the AUDIO_CACHE_FILENAME that startDownload or
			// cancelDownload put into its intent, so this tells whether the event belongs to the
			// current cache file.
			boolean activeFile = (filename != null && filename.equals(currentFileName));

			// Becomes true only when this event ends one of the downloads counted in
			// activeDownloads.
			boolean notificationRunning = false;

			if ("com.draderen.mtwomofflinealbums.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.draderen.mtwomofflinealbums.extra.FROM_URI");

				if (uri != null && uri.length() > 0)
				{
					// An event for another cache file still updates the current map when the uri
					// is tracked here.
					if (activeFile || cacheMap.contains(uri))
					{
						String path = intent.getStringExtra("com.draderen.mtwomofflinealbums.extra.TO_PATH");
						cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
						// The uri is added again here; because the set holds no duplicates, a uri
						// already added by startDownload is unaffected.
						addPending(uri);

						sendDownloading(uri, path);
					}
				}
			}

			// This is a separate if rather than an else-if, but an action matches only one of the
			// strings, so a DOWNLOADING event matches none of the later branches.
			if ("com.draderen.mtwomofflinealbums.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String uri = intent.getStringExtra("com.draderen.mtwomofflinealbums.extra.FROM_URI");

				if (uri != null && uri.length() > 0)
				{
					if (activeFile || cacheMap.contains(uri))
					{
						String path = intent.getStringExtra("com.draderen.mtwomofflinealbums.extra.TO_PATH");
						// The uri is marked cached before the status changes, so listeners that
						// react to DOWNLOADED see it as cached.
						cacheMap.setCached(uri, true);
						cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.draderen.mtwomofflinealbums.extra.AUTOPLAY", false);

						if (autoplay)
						{
							// When autoplay was requested, the caller's PendingIntent is fired. If
							// that intent has been cancelled, the exception is swallowed and
							// processing continues.
							PendingIntent pendingIntent = intent.getParcelableExtra("com.draderen.mtwomofflinealbums.extra.AUTOPLAY_INTENT");

							if (pendingIntent != null)
							{
								try
								{
									pendingIntent.send();
								}
								catch (PendingIntent.CanceledException exception)
								{
								}
							}
						}

						// This must be computed before the uri is removed from pendingUrls,
						// because isPending would be false afterwards.
						notificationRunning = (activeFile || isPending(uri));

						if (pendingUrls != null)
						{
							pendingUrls.remove(uri);

							if (pendingUrls.isEmpty())
							{
								pendingUrls = null;
							}
						}

						sendDownloaded(uri, path);

						// Only counted downloads lower the count. When the last one ends, the
						// changed map is saved and the foreground notification is removed.
						if(notificationRunning)
						{
							activeDownloads--;

							if(activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// For a file that is not current, the result must be written into that file's
					// stored cache. The updater service does this, and its SAVED, CANCELLED and
					// ERROR broadcasts are handled by AudioCacheUpdaterReceiver. When the uri is
					// also tracked in the current map, both this block and the one above run.
					if (!activeFile)
					{
						String path = intent.getStringExtra("com.draderen.mtwomofflinealbums.extra.TO_PATH");

						// Used in non-active sessions
						if (filename != null && !filename.isEmpty() && uri != null &&
							!uri.isEmpty() && path != null && !path.isEmpty())
						{
							Intent updaterIntent = new Intent("com.draderen.mtwomofflinealbums.AudioCacheUpdater.action.SET_DOWNLOADED", null,
								AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

							if (intent != null)
							{
								// The original extras are copied first, so the three explicit
								// extras below override any keys with the same names.
								updaterIntent.putExtras(intent.getExtras());
							}

							updaterIntent.putExtra("com.draderen.mtwomofflinealbums.extra.AUDIO_CACHE_FILENAME", filename);
							updaterIntent.putExtra("com.draderen.mtwomofflinealbums.extra.KEY", uri);
							updaterIntent.putExtra("com.draderen.mtwomofflinealbums.extra.PATH", path);

							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if ("com.draderen.mtwomofflinealbums.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uri = intent.getStringExtra("com.draderen.mtwomofflinealbums.extra.FROM_URI");

				if (uri != null && uri.length() > 0)
				{
					if (activeFile || cacheMap.contains(uri))
					{
						// Byte counts default to 0 and are cast to int for the notification
						// progress bar.
						long progressBytes = intent.getLongExtra("com.draderen.mtwomofflinealbums.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.draderen.mtwomofflinealbums.extra.TOTAL_BYTES", 0);
						String name = "";

						String path = intent.getStringExtra("com.draderen.mtwomofflinealbums.extra.TO_PATH");

						// The text shown is the last path segment after '/', or else after '\\'.
						// For example, "/a/b/song.mp3" gives "song.mp3", while a path with neither
						// separator is shown whole.
						if (path != null)
						{
							name = path;
							int index = path.lastIndexOf('/');

							if (index < 0)
							{
								index = path.lastIndexOf('\\');
							}

							if (index >= 0)
							{
								name = path.substring(index + 1);
							}
						}

						Notification notification = getNotificationBuilder().setContentText(name).setProgress(
							(int)totalBytes, (int)progressBytes, false).build();

						// This uses the same id as startForeground, so the foreground notification
						// is updated in place rather than a second one being added.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.draderen.mtwomofflinealbums.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.draderen.mtwomofflinealbums.extra.FROM_URI");

				if (uri != null && uri.length() > 0)
				{
					// Unlike DOWNLOADED, this also accepts a uri that is only pending, such as one
					// started before a switch to another file, so its count is still released.
					if (activeFile || cacheMap.contains(uri) || isPending(uri))
					{
						cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);

						// As with DOWNLOADED, the flag is computed before the uri is removed from
						// pendingUrls.
						notificationRunning = (activeFile || isPending(uri));

						if (notificationRunning)
						{
							if (pendingUrls != null)
							{
								pendingUrls.remove(uri);

								if (pendingUrls.isEmpty())
								{
									pendingUrls = null;
								}
							}

							activeDownloads--;

							if(activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.draderen.mtwomofflinealbums.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.draderen.mtwomofflinealbums.extra.FROM_URI");

				if (uri != null && uri.length() > 0)
				{
					if (activeFile || cacheMap.contains(uri) || isPending(uri))
					{
						cacheMap.setStatus(uri, CacheItem.Status.ERROR);
						String error = intent.getStringExtra("com.draderen.mtwomofflinealbums.extra.ERROR_MESSAGE");

						notificationRunning = (activeFile || isPending(uri));

						// The downloader's message text is forwarded when present; otherwise a
						// generic error with an empty FILE extra is sent.
						if (error != null && error.length() > 0)
						{
							sendErrorMessage(error);
						}
						else
						{
							sendError();
						}

						if (notificationRunning)
						{
							if (pendingUrls != null)
							{
								pendingUrls.remove(uri);

								if (pendingUrls.isEmpty())
								{
									pendingUrls = null;
								}
							}

							activeDownloads--;

							if(activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles results from the updater service for downloads of non-current files. Only keys still
	 * pending lower activeDownloads, so an update for a download that was never counted leaves the
	 * foreground state alone.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.draderen.mtwomofflinealbums.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.draderen.mtwomofflinealbums.extra.KEY");

				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.draderen.mtwomofflinealbums.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.draderen.mtwomofflinealbums.extra.AUTOPLAY", false);

					// Fires the autoplay PendingIntent if the updater's broadcast carries one,
					// ignoring it if that intent was cancelled.
					if (autoplay)
					{
						PendingIntent pendingIntent = intent.getParcelableExtra(
							"com.draderen.mtwomofflinealbums.extra.AUTOPLAY_INTENT");

						if (pendingIntent != null)
						{
							try
							{
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException exception)
							{
							}
						}
					}

					if (isPending(key))
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove(key);

							if (pendingUrls.isEmpty())
							{
								pendingUrls = null;
							}
						}

						sendDownloaded(key, path);

						activeDownloads--;

						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						// A key that is not pending is still reported as DOWNLOADED so listeners
						// learn the file is available.
						sendDownloaded(key, path);
					}
				}
			}
			else if ("com.draderen.mtwomofflinealbums.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.draderen.mtwomofflinealbums.extra.KEY");

				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove(key);

							if (pendingUrls.isEmpty())
							{
								pendingUrls = null;
							}
						}

						activeDownloads--;

						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.draderen.mtwomofflinealbums.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.draderen.mtwomofflinealbums.extra.KEY");

				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove(key);

							if (pendingUrls.isEmpty())
							{
								pendingUrls = null;
							}
						}

						activeDownloads--;

						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Turns a map's delete results into DELETED or error broadcasts. It is attached to every map
	 * that becomes current.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public void onDeleted(String uri, String path, boolean success)
		{
			if (success)
			{
				sendDeleted(uri, path);
			}
			else
			{
				// The error text is the string resource unable_to_delete_file, formatted with the
				// path.
				String error = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
				sendErrorMessage(uri, error);
			}
		}
	};

	/**
	 * Placeholder map used until a file is set. onCreate replaces it if it is null or the shared
	 * EMPTY map.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

	/**
	 * Every status change counts as activity, so the next saveIfChanged writes the map. The change
	 * is then broadcast and passed on to externalListener.
	 */
	private StatusListener mapStatusListener = new StatusListener()
	{
		@Override
		public void onStatusChanged(String uri, CacheItem.Status status)
		{
			lastActivityTime = System.currentTimeMillis();
			sendStatusChange(uri, status);

			if (externalListener != null)
			{
				externalListener.onStatusChanged(uri, status);
			}
		}
	};

	public AudioCacheService()
    {
    }

	@Override
	public IBinder onBind(Intent intent)
	{
		// Bound clients get a LocalBinder wrapping this instance, which gives them access to the
		// public methods.
		return new LocalBinder<AudioCacheService>(this);
	}

	/**
	 * Ignores a null or empty filename. A null map removes the entry for that name instead of
	 * storing null.
	 */
	public static void putCacheMap(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}

			if (cacheMaps != null)
			{
				if (map != null)
				{
					cacheMaps.put(filename, map);
				}
				else
				{
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before any map has been registered, or for an unknown
	 * name.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		AudioCacheMap map = null;

		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps != null)
			{
				map = cacheMaps.get(filename);
			}
		}

		return map;
	}

	@Override
    public void onCreate()
    {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// From Android O on, notifications need a channel. Its id "audio_cache" must match the one
		// in getNotificationBuilder; the channel is low importance, hidden on the lock screen, and
		// has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			NotificationChannel channel = new NotificationChannel("audio_cache", name,
				NotificationManager.IMPORTANCE_LOW);

			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
		{
			cacheMap = new AudioCacheMap(mapListener);
		}

		// Status changes from the initial map go to the same listener as those of maps adopted
		// later.
		cacheMap.statusListener = mapStatusListener;

		// Each receiver is built and registered only if it is absent. Registering the saver and
		// loader receivers also resets their in-flight names, so a new instance starts with no
		// load or save pending.
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.draderen.mtwomofflinealbums.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.draderen.mtwomofflinealbums.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.draderen.mtwomofflinealbums.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.draderen.mtwomofflinealbums.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.draderen.mtwomofflinealbums.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.draderen.mtwomofflinealbums.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.draderen.mtwomofflinealbums.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.draderen.mtwomofflinealbums.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				saverFileName = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.draderen.mtwomofflinealbums.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.draderen.mtwomofflinealbums.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.draderen.mtwomofflinealbums.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.draderen.mtwomofflinealbums.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loaderFileName = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.draderen.mtwomofflinealbums.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.draderen.mtwomofflinealbums.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.draderen.mtwomofflinealbums.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
    }

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}

	@Override
	public void onDestroy()
	{
		// The receivers are removed first. saveIfChanged may then start one last save of the
		// current map; after that the map's listeners are detached and cacheMap is nulled, so
		// methods that check cacheMap become no-ops.
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saverFileName = "";
		}

		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loaderFileName = "";
		}

		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if (cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}

		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind rather than onBind when clients bind
		// again.
		return true;
	}

	@SuppressWarnings("SpellCheckingInspection")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Dispatches on the command action. START and SET_ITEM do nothing here, and any action
		// that is not listed is ignored.
		String action = intent.getAction();

		if (action.equals("com.draderen.mtwomofflinealbums.AudioCache.action.START"))
		{
		}
		else if (action.equals("com.draderen.mtwomofflinealbums.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.draderen.mtwomofflinealbums.extra.FILENAME");

			// A missing or empty FILENAME extra falls back to the current file.
			if ((filename == null || filename.length() == 0) && currentFileName != null &&
				currentFileName.length() > 0)
			{
				filename = currentFileName;
			}

			boolean onlyIfChanged = intent.getBooleanExtra("com.draderen.mtwomofflinealbums.extra.ONLY_IF_CHANGED", false);

			// With ONLY_IF_CHANGED set, the save runs only when activity is newer than the last
			// successful save.
			if (!onlyIfChanged || isSaveNeeded())
			{
				saveFile(filename);
			}
		}
		else if (action.equals("com.draderen.mtwomofflinealbums.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.draderen.mtwomofflinealbums.extra.FILENAME");

			if ((filename == null || filename.length() == 0) && currentFileName != null &&
				currentFileName.length() > 0)
			{
				filename = currentFileName;
			}

			startLoading(filename);
		}
		else if (action.equals("com.draderen.mtwomofflinealbums.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("com.draderen.mtwomofflinealbums.AudioCache.action.DOWNLOAD"))
		{
			String uri = intent.getStringExtra("com.draderen.mtwomofflinealbums.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.draderen.mtwomofflinealbums.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.draderen.mtwomofflinealbums.extra.AUTOPLAY", false);
			PendingIntent pendingIntent = intent.getParcelableExtra("com.draderen.mtwomofflinealbums.extra.AUTOPLAY_INTENT");
			startDownload(uri, overwrite, autoplay, pendingIntent);
		}
		else if (action.equals("com.draderen.mtwomofflinealbums.AudioCache.action.DELETE"))
		{
			String uri = intent.getStringExtra("com.draderen.mtwomofflinealbums.extra.FROM_URI");
			deleteDownload(uri);
		}

		// START_NOT_STICKY tells the system not to recreate the service with a null intent after
		// it has been killed.
		return START_NOT_STICKY;
	}

	/**
	 * Switches the current cache file. An empty name or the current name does nothing. The first
	 * file set merges the placeholder's entries into it. For example, switching from "a" to "b"
	 * registers and saves the map under "a", then makes "b" current without a merge, loading it if
	 * it is not yet registered.
	 */
	public final void setCurrentFile(String filename)
	{
		int length = filename.length();

		if (length > 0)
		{
			if (cacheMap != null)
			{
				if (filename.equals(currentFileName))
				{
					return;
				}

				if (currentFileName == null || currentFileName.length() <= 0)
				{
					setCurrentCache(filename, true);
					return;
				}

				AudioCacheService.putCacheMap(currentFileName, cacheMap);
				saveFile(currentFileName);
			}

			setCurrentCache(filename, false);
		}
	}

	@SuppressWarnings("WeakerAccess")
	public final void setProgress(String uri, int size)
	{
		// The setters below forward to the current map and are ignored when no map is set.
		if (cacheMap != null)
		{
			cacheMap.setProgress(uri, size);
		}
	}

	@SuppressWarnings("WeakerAccess")
	public final void setStatus(String uri, CacheItem.Status status)
	{
		if (cacheMap != null)
		{
			cacheMap.setStatus(uri, status);
		}
	}

	/**
	 * Retained maps onto the map's cached flag.
	 */
	@SuppressWarnings("WeakerAccess")
	public final void setRetained(String uri, boolean retained)
	{
		if (cacheMap != null)
		{
			cacheMap.setCached(uri, retained);
		}
	}

	/**
	 * Skips a null or empty name, or one already loading. The name is recorded before the service
	 * starts so that its result broadcasts are matched, and a pending request for the same file is
	 * cleared because it is now under way.
	 */
	final void startLoading(String filename)
	{
		if (filename != null && filename.length() > 0 && !filename.equals(loaderFileName))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.draderen.mtwomofflinealbums.extra.FILENAME", filename);
			loaderFileName = filename;
			startService(intent);

			if (filename.equals(pendingFileName))
			{
				pendingFileName = "";
			}
		}
	}

	/**
	 * Makes the map registered for filename current, taking over the service's listeners. If none
	 * is registered, a fresh map is registered and a load is started, and LOADED later completes
	 * it. Overlapping mode merges the outgoing map's entries into the registered one.
	 */
	private void setCurrentCache(String filename, boolean overlapping)
	{
		AudioCacheMap cache = AudioCacheService.getCacheMap(filename);

		if (cache == null)
		{
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = mapStatusListener;
			AudioCacheService.putCacheMap(filename, cacheMap);
			startLoading(filename);
		}
		else
		{
			cache.deleteListener = mapListener;
			cache.statusListener = mapStatusListener;

			if (overlapping)
			{
				if (cacheMap != null && cache != cacheMap)
				{
					cache.merge(cacheMap);
				}
			}

			cacheMap = cache;
		}

		currentFileName = filename;
	}

	private boolean isSaveNeeded()
	{
		// Both times start at 0, so a fresh instance saves nothing until some status change or
		// load has occurred.
		return (lastActivityTime > lastSaveTime);
	}

	/**
	 * Saves the current map under currentFileName only when isSaveNeeded is true; startSaving
	 * ignores an empty name.
	 */
	private void saveIfChanged()
	{
		if (isSaveNeeded())
		{
			long currentTime = System.currentTimeMillis();
			startSaving(currentFileName, cacheMap);
		}
	}

	private void saveFile(String filename)
	{
		startSaving(filename, cacheMap);
	}

	/**
	 * Skips a null or empty name, a null map, or a name already saving. The intent carries only
	 * the filename, so the map is put in the static registry under that name first. A save of a
	 * different name replaces saverFileName, and the saver receiver then honours only the latest
	 * one.
	 */
	private void startSaving(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0 && map != null && !filename.equals(saverFileName))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);

			AudioCacheService.putCacheMap(filename, map);
			intent.putExtra("com.draderen.mtwomofflinealbums.extra.FILENAME", filename);

			saverFileName = filename;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Asks the loader to read another cache file in merge mode; the loader receiver then merges it
	 * into the current map and deletes it. Names already flagged as not found, and the current
	 * file, are skipped.
	 */
	public final void mergeAndDelete(String filename)
	{
		if (filename.length() > 0)
		{
			if (!isNotFound(filename) && !filename.equals(currentFileName))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.draderen.mtwomofflinealbums.extra.FILENAME", filename);
				intent.putExtra("com.draderen.mtwomofflinealbums.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Reads the flag "notfound_" plus the filename from the private preferences
	 * "AudioCacheService"; the result is false for an empty name or an unset flag.
	 */
	private boolean isNotFound(String filename)
	{
		boolean result = false;
		int length = filename.length();

		if (length > 0)
		{
			SharedPreferences preferences = getSharedPreferences("AudioCacheService",
				MODE_PRIVATE);

			if (preferences != null)
			{
				String preferenceName = "notfound_" + filename;
				result = preferences.getBoolean(preferenceName, false);
			}
		}

		return result;
	}

	/**
	 * Sets the flag read by isNotFound. apply() writes asynchronously, and nothing in this class
	 * clears the flag.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService",
				MODE_PRIVATE);

			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null)
				{
					String preferenceName = "notfound_" + filename;
					editor.putBoolean(preferenceName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * A plain download: the file is not overwritten, nothing is played, and no callback intent is
	 * given.
	 */
	public final boolean download(String url)
	{
		return startDownload(url, false, false, null);
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The map itself is not changed here; that
	 * happens when the downloader's CANCELLED broadcast arrives. currentFileName is sent so the
	 * reply is matched as the active file.
	 */
	public final void cancelDownload(String uri)
	{
		if (cacheMap != null && uri != null && uri.length() > 0)
		{
			CacheItem.Status status = cacheMap.getStatus(uri);

			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
			{
				Intent intent = new Intent("com.draderen.mtwomofflinealbums.FileDownloader.action.CANCEL", null,
					getApplicationContext(), FileDownloader.class);

				intent.putExtra("com.draderen.mtwomofflinealbums.extra.FROM_URI", uri);
				intent.putExtra("com.draderen.mtwomofflinealbums.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.draderen.mtwomofflinealbums.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true for any cached uri, before the file is deleted; a failed delete is reported
	 * later through an error broadcast. A missing file only resets the
	 * item to not cached and READY, without a DELETED broadcast.
	 */
	public final boolean deleteDownload(String uri)
	{
		boolean result = false;

		if (cacheMap != null && uri != null && uri.length() > 0)
		{
				if (cacheMap.isCached(uri))
				{
					result = true;
					String path = cacheMap.getPath(uri);

					// A cached item with an empty path still returns true, but nothing changes.
					if (path != null && path.length() > 0)
					{
						File file = new File(path);

						if (file.exists())
						{
							FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
							{
								@Override
								public void onComplete(boolean success)
								{
									if (success)
									{
										// The map is changed only after the file is actually gone,
										// so a failed delete leaves the item cached.
										cacheMap.setCached(uri, false);
										cacheMap.setStatus(uri, CacheItem.Status.READY);

										sendDeleted(uri, path);
									}
									else
									{
										String error = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
										sendErrorMessage(uri, error);
									}
								}
							});

							String[] args = { path };
							deleter.execute(args);
						}
						else
						{
							cacheMap.setCached(uri, false);
							cacheMap.setStatus(uri, CacheItem.Status.READY);
						}
					}
				}
		}

		return result;
	}

	/**
	 * Creates the set on first use, and a repeated uri is stored once.
	 */
	private void addPending(String uri)
	{
		if (pendingUrls == null)
		{
			pendingUrls = new ArraySet<String>();
		}

		pendingUrls.add(uri);
	}

	final boolean isPending(String url)
	{
		return (pendingUrls != null && url != null && pendingUrls.contains(url));
	}

	/**
	 * Returns CacheItem.empty() rather than null when no map is set.
	 */
	public final CacheItem getCacheItem(String uri)
	{
		CacheItem result;

		if (cacheMap != null)
		{
			result = cacheMap.getItem(uri);
		}
		else
		{
			result = CacheItem.empty();
		}

		return result;
	}

	@SuppressWarnings("WeakerAccess")
	public final boolean isTracked(String key)
	{
		return (cacheMap != null && cacheMap.contains(key));
	}

	public final boolean isCached(String key)
	{
		return (cacheMap != null && cacheMap.isCached(key));
	}

	/**
	 * Returns "" when no map is set; otherwise it returns whatever the map reports for the key.
	 */
	public final String getCachePath(String key)
	{
		String result = "";

		if (cacheMap != null)
		{
			result = cacheMap.getPath(key);
		}

		return result;
	}

	/**
	 * Built once and reused, so progress updates change this shared builder. The channel id must
	 * match the one created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
				.setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * A uri that is already pending returns true without being counted again. Otherwise the
	 * service moves to the foreground when it starts a download. Returns false for an empty
	 * uri, for no map, or when a download is needed and the network is unavailable.
	 */
	public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent)
	{
		boolean result = false;

		if (isPending(uri))
		{
			result = true;
		}
		else
		{
			if (cacheMap != null && uri != null && uri.length() > 0)
			{
				boolean download = true;

				// A cached item whose file still exists is not downloaded unless overwrite is set.
				// If the file has gone, the code falls through and downloads it again.
				if (!overwrite && cacheMap.isCached(uri))
				{
					String path = cacheMap.getPath(uri);
					File file = new File(path);

					if (file.exists())
					{
						download = false;
						cacheMap.setStatus(uri, CacheItem.Status.READY);

						Intent intent = new Intent();
						intent.setAction("com.draderen.mtwomofflinealbums.AudioCache.broadcast.ALREADY_IN_CACHE");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.draderen.mtwomofflinealbums.extra.FROM_URI", uri);
						intent.putExtra("com.draderen.mtwomofflinealbums.extra.TO_PATH", path);
						broadcastManager.sendBroadcast(intent);

						result = true;
					}
				}

				if (download)
				{
					// When the network is unavailable, nothing is changed and the method returns
					// false.
					if (NetworkUtil.isAvailable())
					{
						cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
						File directory = new File(cacheMap.getDirectory());
						directory.mkdirs();
						String fileName = cacheMap.createFileName(uri);
						cacheMap.setFileName(uri, fileName);
						Intent intent = new Intent(this, FileDownloader.class);
						intent.putExtra("com.draderen.mtwomofflinealbums.extra.FROM_URI", uri);
						intent.putExtra("com.draderen.mtwomofflinealbums.extra.TO_PATH", cacheMap.getPath(uri));
						intent.putExtra("com.draderen.mtwomofflinealbums.extra.ACCEPT_HEADER", "audio/*");
						intent.putExtra("com.draderen.mtwomofflinealbums.extra.AUTOPLAY", autoplay);
						intent.putExtra("com.draderen.mtwomofflinealbums.extra.AUDIO_CACHE_FILENAME", currentFileName);
						intent.putExtra("com.draderen.mtwomofflinealbums.extra.TIMESTAMP", System.currentTimeMillis());

						if (pendingIntent != null)
						{
							intent.putExtra("com.draderen.mtwomofflinealbums.extra.AUTOPLAY_INTENT", pendingIntent);
						}

						intent.putExtra("com.draderen.mtwomofflinealbums.extra.OVERWRITE", false);
						ArrayList<String> unacceptable = new ArrayList<String>();
						unacceptable.add("text/html");
						intent.putStringArrayListExtra("com.draderen.mtwomofflinealbums.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
						Notification initialNotification = getNotificationBuilder().setContentText("").build();
						// The count goes up and the service enters the foreground before the
						// downloader starts, so every counted download runs with the notification
						// shown.
						activeDownloads++;
						startForeground(R.id.audio_download_notification, initialNotification);
						startService(intent);

						// The uri is recorded as pending, so a repeat call returns true at the
						// isPending check without counting it again.
						addPending(uri);
						result = true;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Generic error event, with an empty FILE extra.
	 */
	final void sendError()
	{
		Intent intent = new Intent();
		intent.setAction("com.draderen.mtwomofflinealbums.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.draderen.mtwomofflinealbums.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	// The message is carried in the file extra of the error broadcast
	private void sendErrorMessage(String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.draderen.mtwomofflinealbums.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.draderen.mtwomofflinealbums.extra.FILE", message);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Unlike the one-argument form, the message goes in ERROR_MESSAGE and the uri in FILE.
	 */
	final void sendErrorMessage(String row, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.draderen.mtwomofflinealbums.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.draderen.mtwomofflinealbums.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.draderen.mtwomofflinealbums.extra.FILE", row);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendDownloading(String from, String to)
	{
		Intent intent = new Intent();
		intent.setAction("com.draderen.mtwomofflinealbums.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.draderen.mtwomofflinealbums.extra.FROM_URI", from);
		intent.putExtra("com.draderen.mtwomofflinealbums.extra.TO_PATH", to);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent both for downloads of the current file and for downloads of other files once the
	 * updater has saved them.
	 */
	final void sendDownloaded(String from, String to)
	{
		Intent intent = new Intent();
		intent.setAction("com.draderen.mtwomofflinealbums.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.draderen.mtwomofflinealbums.extra.FROM_URI", from);
		intent.putExtra("com.draderen.mtwomofflinealbums.extra.TO_PATH", to);
		broadcastManager.sendBroadcast(intent);
	}

	final void sendDeleted(String from, String to)
	{
		Intent intent = new Intent();
		intent.setAction("com.draderen.mtwomofflinealbums.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.draderen.mtwomofflinealbums.extra.FROM_URI", from);
		intent.putExtra("com.draderen.mtwomofflinealbums.extra.TO_PATH", to);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status is sent as its enum name, and the uri is carried in FILE.
	 */
	private void sendStatusChange(String row, CacheItem.Status status)
	{
		Intent intent = new Intent();
		intent.setAction("com.draderen.mtwomofflinealbums.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.draderen.mtwomofflinealbums.extra.STATUS", status.name());
		intent.putExtra("com.draderen.mtwomofflinealbums.extra.FILE", row);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendSaved(String row)
	{
		Intent intent = new Intent();
		intent.setAction("com.draderen.mtwomofflinealbums.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.draderen.mtwomofflinealbums.extra.FILENAME", row);
		broadcastManager.sendBroadcast(intent);
	}

	final void sendCancelled(String row)
	{
		Intent intent = new Intent();
		intent.setAction("com.draderen.mtwomofflinealbums.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.draderen.mtwomofflinealbums.extra.FILENAME", row);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent both after a plain load of the current file and after a merge-and-delete load, with the
	 * loaded file's name.
	 */
	final void sendLoaded(String row)
	{
		Intent intent = new Intent();
		intent.setAction("com.draderen.mtwomofflinealbums.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.draderen.mtwomofflinealbums.extra.FILENAME", row);
		broadcastManager.sendBroadcast(intent);
	}
}
