package com.dalrinor.albumdangdutterpopuler;

final class TrackInfoReadyCallback implements InfoLoadTask.Listener {
	final Audio345391 audio;
	final AudioItem item;
	TrackInfoReadyCallback(final Audio345391 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTagsLoaded(final String album, final String artist, final String year) {
		audio.removeDialog(3);
		// The task is cleared and the fields refilled before the scroll is reset, and showDialog runs
		// last, so the dialog opens with this item's values.
		audio.currentTask = null;
		audio.trackInfoTitle = item.title;
		if (album != null && artist != null && year != null) {
			audio.trackInfoArtist = artist;
			audio.trackInfoAlbum = album;
			audio.trackInfoYear = year;
		} else {
			// Empty strings rather than null when no tags came back.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);
	}
}
