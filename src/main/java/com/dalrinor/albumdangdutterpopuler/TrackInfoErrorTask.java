package com.dalrinor.albumdangdutterpopuler;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio345391 audio;
	TrackInfoErrorTask(final Audio345391 audio) {
		this.audio = audio;
	}
	
	@Override 
	public final void run() {
		audio.removeDialog(3);
		// Only dismisses dialog 3 and shows a toast; no track info field is changed.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
