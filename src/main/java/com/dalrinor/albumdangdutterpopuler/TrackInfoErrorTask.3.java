package com.dalrinor.albumdangdutterpopuler;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio345688 audio;

    TrackInfoErrorTask(Audio345688 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
