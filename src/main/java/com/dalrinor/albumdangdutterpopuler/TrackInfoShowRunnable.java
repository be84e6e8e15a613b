/*
 * Shows the track-info dialog for one item with no fetched tags: it drops dialog 3 and the info
 * task, fills the title and description, blanks the tag fields, resets the scroll and opens dialog
 * 2.
 */
package com.dalrinor.albumdangdutterpopuler;

final class TrackInfoShowRunnable implements Runnable {
	final Audio345511 audio;
	final AudioItem item;

	TrackInfoShowRunnable(Audio345511 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.infoTask = null;

		audio.trackInfoItem = null;
		audio.trackInfoTitle = this.item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;

		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
