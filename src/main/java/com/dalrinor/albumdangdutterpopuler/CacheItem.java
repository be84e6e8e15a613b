/*
 * A plain mutable record that AudioCacheMap keeps per URI and writes field by field. Its defaults
 * (NONE, an empty path, not downloaded, progress 0) are what a URI not yet in the cache reports.
 */
package com.dalrinor.albumdangdutterpopuler;

/**
 * One URI's entry in the audio cache: its status, the path of its file, whether that file is
 * downloaded, and the playback progress kept for it.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /**
     * Empty rather than null, because writeTo's writeUTF needs a non-null string.
     */
    public String path = "";
    public boolean downloaded;
    public int progress;

    /**
     * A new item that is in no cache.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
