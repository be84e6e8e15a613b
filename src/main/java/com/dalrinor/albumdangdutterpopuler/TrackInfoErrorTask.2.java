package com.dalrinor.albumdangdutterpopuler;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast. No info dialog is opened.
 */
final class TrackInfoErrorTask implements Runnable {
	final Audio345653 activity;
	
	TrackInfoErrorTask(Audio345653 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// dialog 3: progress while fetching track info
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
