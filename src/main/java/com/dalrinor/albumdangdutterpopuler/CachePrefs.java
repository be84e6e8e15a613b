/*
 * Reads two on-off cache settings from the app's default shared preferences on every call, so a
 * change takes effect the next time either getter is asked; a key never written reads as true.
 */
package com.dalrinor.albumdangdutterpopuler;

import android.preference.PreferenceManager;

/**
 * The cache settings, kept in the app's default shared preferences.
 */
public final class CachePrefs {
    /**
     * Package-private so other code in this package can read or write the same key.
     */
    static final String CACHING_ENABLED = "caching_enabled";

    private CachePrefs() {
    }

    /**
     * Caching is on unless the setting turns it off.
     */
    public static boolean isCachingEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getContext())
                .getBoolean(CACHING_ENABLED, true);
    }

    static final String AUTO_DOWNLOAD_ENABLED = "auto_download_enabled";

    /**
     * Queued downloads resume on their own unless the setting turns that off.
     */
    public static boolean isAutoDownloadEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getContext())
                .getBoolean(AUTO_DOWNLOAD_ENABLED, true);
    }
}
