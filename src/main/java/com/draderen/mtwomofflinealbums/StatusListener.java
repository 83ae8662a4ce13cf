/*
 * Declares the one callback that is told a cache item's new status, by its uri.
 */
package com.draderen.mtwomofflinealbums;

/**
 * Told of each change of a cache item's status.
 */
public interface StatusListener
{
	void onStatusChanged(String uri, CacheItem.Status status);
}
