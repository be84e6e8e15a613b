package com.dalrinor.albumdangdutterpopuler;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio345391 audio;
	final AudioItem item;
	TrackInfoReadyCallback(final Audio345391 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		audio.removeDialog(3);
		// The fields are cleared and refilled before updateTrackInfoViews, and showDialog runs
		// last, so the dialog opens with this item's values.
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			// Empty strings rather than null when no info came back.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoMenu();
		audio.showDialog(2);
	}
}
