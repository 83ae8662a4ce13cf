/*
 * Runs on the worker thread. It updates the live map when AudioCacheService holds one, or else the
 * map read from the file, or else a new empty one, and then writes it back.
 */
package com.draderen.mtwomofflinealbums;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY downloaded to PATH) in the cache file AUDIO_CACHE_FILENAME, which
 * is not the current one, then broadcasts SAVED, ERROR or CANCELLED with the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheSaver
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || !"com.draderen.mtwomofflinealbums.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
		{
			return;
		}

		String filename = intent.getStringExtra("com.draderen.mtwomofflinealbums.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.draderen.mtwomofflinealbums.extra.KEY");
		String path = intent.getStringExtra("com.draderen.mtwomofflinealbums.extra.PATH");
		String result = "ERROR";

		try
		{
			File file = getFileStreamPath(filename);
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);

			if (map == null)
			{
				// A file with an unknown status name makes read throw IllegalArgumentException,
				// which is caught below as ERROR.
				map = (file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null));
			}

			// Only the name is stored: for a PATH ending in /audio/00001a2b_x.mp3 it keeps
			// "00001a2b_x.mp3", and getPath rebuilds the full path.
			map.setFileName(key, new File(path).getName());
			map.setCached(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);

			// The changes above already sit in a live map even when the write is skipped as
			// CANCELLED.
			if (destroyed)
			{
				result = "CANCELLED";
			}
			else
			{
				map.write(file);
				result = "SAVED";
			}
		}
		catch (IOException | IllegalArgumentException e)
		{
			e.printStackTrace();
		}

		reply(this, "com.draderen.mtwomofflinealbums.AudioCacheUpdater.broadcast." + result, intent);
	}
}
