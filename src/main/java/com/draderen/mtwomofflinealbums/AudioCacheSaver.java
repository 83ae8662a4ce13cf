/*
 * An IntentService that saves one live AudioCacheMap on its worker thread. onCreate puts it in the
 * foreground before any intent is handled, and onHandleIntent picks the result. reply broadcasts
 * the result locally with the request's extras so receivers can match it. onDestroy sets
 * destroyed, which turns a save that has not started into CANCELLED.
 */
package com.draderen.mtwomofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService keeps under FILENAME to that cache file, then broadcasts
 * SAVED, ERROR, or CANCELLED when the service ends first. It is started with
 * startForegroundService, so it runs in the foreground while it writes.
 */
public class AudioCacheSaver extends IntentService
{
	/**
	 * Apart from the download notification, which stays while downloads run.
	 */
	static final int NOTIFICATION_ID = 2;

	/**
	 * Set on the main thread in onDestroy and read on the worker thread, hence volatile; it is
	 * checked only before a write starts.
	 */
	volatile boolean destroyed;

	public AudioCacheSaver()
	{
		this("AudioCacheSaver");
	}

	AudioCacheSaver(String name)
	{
		super(name);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
			.setContentTitle(getString(R.string.app_name))
			.setSmallIcon(android.R.drawable.stat_sys_download_done).build());
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		String filename = intent.getStringExtra("com.draderen.mtwomofflinealbums.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// Stays ERROR when AudioCacheService has no map under the filename or when the write
		// throws.
		String result = "ERROR";

		if (destroyed)
		{
			result = "CANCELLED";
		}
		else if (map != null)
		{
			try
			{
				map.write(getFileStreamPath(filename));
				result = "SAVED";
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		reply(this, "com.draderen.mtwomofflinealbums.AudioCacheSaver.broadcast." + result, intent);
	}

	/**
	 * Broadcasts the action with the request's extras.
	 */
	static void reply(Context context, String action, Intent request)
	{
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every request extra, such as FILENAME, so a receiver can tell which save
		// finished.
		broadcast.putExtras(request);
		LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy()
	{
		destroyed = true;
		stopForeground(true);
		super.onDestroy();
	}
}
