/*
 * Swaps the activity's progress dialog for the track-info dialog for one item: it clears the
 * pending task reference, fills the info fields with the item's title and description, empties the
 * others, resets scroll to the top, then shows dialog 2.
 */
package com.dalrinor.albumdangdutterpopuler;

final class ShowTrackInfoTask implements Runnable {
	final Audio345653 activity;
	final AudioItem item;
	
	ShowTrackInfoTask(Audio345653 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		// dialog 3: progress while fetching track info
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		
		activity.trackInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		
		// dialog 2: track info
		activity.showDialog(2);
	}
}
