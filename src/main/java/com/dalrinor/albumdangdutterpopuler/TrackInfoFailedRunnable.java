package com.dalrinor.albumdangdutterpopuler;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio345494 owner;

    TrackInfoFailedRunnable(Audio345494 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
