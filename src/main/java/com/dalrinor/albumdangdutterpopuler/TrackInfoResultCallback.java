package com.dalrinor.albumdangdutterpopuler;

/**
 * Audio345498's name for its tags callback, the one written as Audio345498$17: a track's tags go
 * to the screen's track info dialog.
 */
final class TrackInfoResultCallback extends Audio345498$17 {

    TrackInfoResultCallback(Audio345498 outer, AudioItem item) {
        super(outer, item);
    }
}
