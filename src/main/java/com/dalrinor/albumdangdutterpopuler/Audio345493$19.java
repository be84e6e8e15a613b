package com.dalrinor.albumdangdutterpopuler;

import android.widget.Toast;

final class Audio345493$19 implements Runnable {
	final Audio345493 outer;
	
	Audio345493$19(Audio345493 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);   // loading dialog
		Toast.makeText(outer, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
