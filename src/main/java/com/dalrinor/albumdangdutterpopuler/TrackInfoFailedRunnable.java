/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.dalrinor.albumdangdutterpopuler;

import android.widget.Toast;

/** Serves Audio345494 and Audio345511. */
final class TrackInfoFailedRunnable implements Runnable {
    /**
     * Typed as AndromoActivity so that either owning activity can use it.
     */
    final AndromoActivity owner;

    TrackInfoFailedRunnable(AndromoActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
