package com.draderen.mtwomofflinealbums;

/**
 * Marks a component that keeps the download cache.
 */
public interface CacheListener
{
}
