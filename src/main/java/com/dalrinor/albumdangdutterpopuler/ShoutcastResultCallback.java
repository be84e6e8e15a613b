package com.dalrinor.albumdangdutterpopuler;

/**
 * Audio345498's name for its station status callback, the one written as Audio345498$16: the
 * fetched status goes to the screen's track info dialog.
 */
final class ShoutcastResultCallback extends Audio345498$16 {

    ShoutcastResultCallback(Audio345498 outer, AudioItem item) {
        super(outer, item);
    }
}
