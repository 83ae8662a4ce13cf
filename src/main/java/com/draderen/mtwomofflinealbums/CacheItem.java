/*
 * Mutable per-uri record that AudioCacheMap changes in place through its public fields; a new item
 * is READY, not cached, with no file name and zero progress.
 */
package com.draderen.mtwomofflinealbums;

/**
 * One uri in an AudioCacheMap: the name of its file in the cache directory, whether that file is
 * downloaded, its download status and the bytes downloaded so far.
 */
public class CacheItem
{
	public enum Status
	{
		QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
	}

	public String fileName;
	public boolean cached;
	public Status status = Status.READY;
	public int progress;

	/**
	 * An item for a uri that is not tracked.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
