package com.dalrinor.albumdangdutterpopuler;

/**
 * Audio345493's name for its tags callback, the one written as Audio345493$17: a track's tags go
 * to the screen's track info dialog.
 */
final class GoogleMusicInfoCallback extends Audio345493$17 {

    GoogleMusicInfoCallback(Audio345493 outer, AudioItem item) {
        super(outer, item);
    }
}
