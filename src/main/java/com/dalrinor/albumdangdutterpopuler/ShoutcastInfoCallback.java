package com.dalrinor.albumdangdutterpopuler;

/**
 * Audio345493's name for its station status callback, the one written as Audio345493$16: the
 * fetched status goes to the screen's track info dialog.
 */
final class ShoutcastInfoCallback extends Audio345493$16 {

    ShoutcastInfoCallback(Audio345493 outer, AudioItem item) {
        super(outer, item);
    }
}
