/*
 * Holds one AudioController instance, created when Holder is first loaded; the private constructor
 * stops any other.
 */
package com.dalrinor.albumdangdutterpopuler;

/**
 * The application's one audio controller, taken through its holder.
 */
public final class AudioController {

    private AudioController() {
    }

    public static final class Holder {
        public static final AudioController INSTANCE = new AudioController();
    }
}
