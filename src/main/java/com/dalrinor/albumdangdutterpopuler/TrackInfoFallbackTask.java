/*
 * Fills the activity's track-info fields from the item alone and opens dialog 2, after removing
 * dialog 3 and clearing the current task and pending item.
 */
package com.dalrinor.albumdangdutterpopuler;

final class TrackInfoFallbackTask implements Runnable {
	final Audio345391 audio;
	final AudioItem item;
	TrackInfoFallbackTask(final Audio345391 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override 
	public final void run() {
		audio.removeDialog(3);
		audio.currentTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		// Blanked so no values from an earlier track remain.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
