/*
 * Removes Audio345493's loading dialog and shows a long toast saying track info could not be got.
 * Both steps touch the UI, so it belongs on the main thread.
 */
package com.dalrinor.albumdangdutterpopuler;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	final Audio345493 outer;
	
	UnableToGetTrackInfoRunnable(Audio345493 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);   // loading dialog
		Toast.makeText(outer, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
