package com.dalrinor.albumdangdutterpopuler;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio345653 activity;
	final AudioItem item;
	
	TrackInfoReadyCallback(Audio345653 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// dialog 3: progress while fetching track info
		activity.removeDialog(3);
		// State is cleared first so values from an earlier track cannot remain. A null info shows
		// blank artist, album and year.
		activity.clearTrackInfoState();
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist; 
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		
		activity.showingTrackInfo = true;
		// Fields and views are filled before the dialog is prepared and shown.
		activity.prepareTrackInfoDialog();
		// dialog 2: track info
		activity.showDialog(2);
	}
}
