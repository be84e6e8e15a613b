package com.dalrinor.albumdangdutterpopuler;

/** Made for Audio345391 or for Audio345653 (then audio is null). */
final class TrackInfoReadyCallback implements InfoLoadTask.Listener {
	final Audio345391 audio;
	final AudioItem item;
	final Audio345653 activity;
	TrackInfoReadyCallback(final Audio345391 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
		this.activity = null;
	}

	TrackInfoReadyCallback(Audio345653 activity, AudioItem item) {
		this.audio = null;
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTagsLoaded(final String album, final String artist, final String year) {
		if (activity != null) {
			// dialog 3: progress while fetching track info
			activity.removeDialog(3);
			// The task is cleared first. No tags show blank artist, album and year.
			activity.trackInfoTask = null;
			activity.trackInfoTitle = item.title;
			if (album != null && artist != null && year != null) {
				activity.trackInfoArtist = artist; 
				activity.trackInfoAlbum = album;
				activity.trackInfoYear = year;
			} else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.trackInfoScrollY = 0;
			
			activity.showingTrackInfo = true;
			// Fields are filled before the pending item is cleared and the dialog shown.
			activity.trackInfoItem = null;
			// dialog 2: track info
			activity.showDialog(2);
			return;
		}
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
