package com.dalrinor.albumdangdutterpopuler;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast. No info dialog is opened. Serves Audio345391
 * and Audio345653.
 */
final class TrackInfoErrorTask implements Runnable {
	final AndromoActivity audio;
	TrackInfoErrorTask(final AndromoActivity audio) {
		this.audio = audio;
	}
	
	@Override 
	public final void run() {
		audio.removeDialog(3);
		// Only dismisses dialog 3 and shows a toast; no track info field is changed.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
