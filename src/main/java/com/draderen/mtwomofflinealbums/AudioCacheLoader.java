/*
 * Does one cache-file read per request on the IntentService worker thread and installs the map
 * unless the service has been destroyed meanwhile. The outcome is always reported through
 * AudioCacheSaver.reply.
 */
package com.draderen.mtwomofflinealbums;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into AudioCacheService's maps under its name, then broadcasts LOADED,
 * FILE_NOT_FOUND, ERROR, or CANCELLED when the service ends during the read. The broadcast carries
 * the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
	/**
	 * Written by onDestroy on the main thread and read by the worker thread, hence volatile.
	 */
	private volatile boolean destroyed;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		String filename = intent.getStringExtra("com.draderen.mtwomofflinealbums.extra.FILENAME");
		String result;

		try
		{
			AudioCacheMap map = AudioCacheMap.read(getFileStreamPath(filename));

			// Checked after the read, so a map finished after onDestroy is dropped and reported as
			// CANCELLED.
			if (destroyed)
			{
				result = "CANCELLED";
			}
			else
			{
				AudioCacheService.putCacheMap(filename, map);
				result = "LOADED";
			}
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException | IllegalArgumentException e)
		{
			result = "ERROR";
		}

		// Every non-null request gets exactly one reply; for example, a finished read sends the
		// action ending in broadcast.LOADED.
		AudioCacheSaver.reply(this, "com.draderen.mtwomofflinealbums.AudioCacheLoader.broadcast." + result, intent);
	}

	@Override
	public void onDestroy()
	{
		destroyed = true;
		super.onDestroy();
	}
}
