/*
 * Declares the per-URI calls on the audio cache record: each getter reads one field of a URI's
 * item, each setter writes one, setItemStatus writes progress and status together, and setListener
 * hands the store one CacheListener.
 */
package com.dalrinor.albumdangdutterpopuler;

/**
 * The audio cache as its users see it: an item per URI with its status, path, downloaded flag and
 * progress. Setting anything on an unknown URI adds its item.
 */
public interface CacheStore {
    CacheItem getItem(String uriString);

    String getCacheDirPath();

    void setListener(CacheListener listener);

    void setProgress(String uriString, int progress);

    /**
     * Sets progress and status in one call rather than through setProgress and then setStatus.
     */
    void setItemStatus(String uriString, int progress, CacheItem.CacheState status);

    void setStatus(String uriString, CacheItem.CacheState status);

    void setPath(String uriString, String path);

    void setDownloaded(String uriString, boolean downloaded);

    boolean hasItem(String uriString);

    boolean isDownloaded(String uriString);

    CacheItem.CacheState getStatus(String uriString);

    String getPath(String uriString);

    String getFileName(String uriString);

    /**
     * The path under the cache folder where the URI's file is kept.
     */
    String generatePath(String uriString);
}
