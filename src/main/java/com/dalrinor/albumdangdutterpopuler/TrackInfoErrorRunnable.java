/*
 * Runnable that, on the given activity, removes dialog 3 and shows a long toast saying track info
 * could not be fetched.
 */
package com.dalrinor.albumdangdutterpopuler;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio345389 activity;

    TrackInfoErrorRunnable(Audio345389 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Only dismisses dialog 3; no track info dialog is shown.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
