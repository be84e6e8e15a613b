package com.dalrinor.albumdangdutterpopuler;

/**
 * Audio345498's name for the runnable written as Audio345498$18: a bundled track that can't be
 * opened still gets the track info dialog, with its tags blank.
 */
final class FetchErrorRunnable extends Audio345498$18 {

    FetchErrorRunnable(Audio345498 outer, AudioItem item) {
        super(outer, item);
    }
}
