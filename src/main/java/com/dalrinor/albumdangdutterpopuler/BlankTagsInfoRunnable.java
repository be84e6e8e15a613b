/*
 * Shows the track info dialog for a track that has no tags. It removes the loading dialog, drops
 * the load task and item, fills the screen's fields with the track's title and description and
 * blank tags, scrolls back to the top and opens the dialog.
 */
package com.dalrinor.albumdangdutterpopuler;

final class BlankTagsInfoRunnable implements Runnable {
	final Audio345493 outer;
	final AudioItem item;
	
	BlankTagsInfoRunnable(Audio345493 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);   // loading dialog
		outer.infoLoadTask = null;
		outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.trackInfoScrollY = 0;
		
		outer.showingTrackInfo = true;
		outer.showDialog(2);   // track info dialog
	}
}
