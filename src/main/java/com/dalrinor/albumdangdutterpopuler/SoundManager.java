/*
 * Holder is initialised only when INSTANCE is first read, so class loading builds the one instance
 * lazily and thread-safely.
 */
package com.dalrinor.albumdangdutterpopuler;

/**
 * The application's one sound manager, taken through its holder.
 */
public final class SoundManager {

    private SoundManager() {
    }

    public static final class Holder {
        public static final SoundManager INSTANCE = new SoundManager();
    }
}
