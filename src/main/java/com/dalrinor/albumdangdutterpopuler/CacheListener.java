/*
 * AudioCacheMap calls this after storing a status that differs from the one before.
 */
package com.dalrinor.albumdangdutterpopuler;

/**
 * Told each time a cache item's status changes.
 */
public interface CacheListener {
    void onStatusChanged(String uriString, CacheItem.CacheState status);
}
