package com.dalrinor.albumdangdutterpopuler;

import android.widget.Toast;

/*
 * Dismisses the progress dialog and reports that the track info could not be retrieved.
 */

final class AudioTrackInfoErrorRunnable implements Runnable {
    final Audio345506 audio;

    AudioTrackInfoErrorRunnable(Audio345506 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 2 is never shown on this path, so the toast is the only feedback the user gets.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
