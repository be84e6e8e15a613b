package com.dalrinor.albumdangdutterpopuler;

/**
 * Audio345498's name for the runnable written as Audio345498$19: with no track to describe, the
 * progress dialog goes and a toast says the info can't be had.
 */
final class NoTrackRunnable extends Audio345498$19 {

    NoTrackRunnable(Audio345498 outer) {
        super(outer);
    }
}
