/*
 * Ties TrackInfoLoadedListener to the Audio345511 screen and to the track whose tags are loading;
 * all of its behaviour comes from the superclass.
 */
package com.dalrinor.albumdangdutterpopuler;

/**
 * Gets the tags a track info task loaded for one track of the Audio345511 screen and shows them
 * there (TrackInfoLoadedListener: blank when it has none), in the track info dialog that replaces
 * the progress dialog.
 */
final class AudioInfoListener extends TrackInfoLoadedListener {

    AudioInfoListener(Audio345511 activity, AudioItem item) {
        super(activity, item);
    }
}
