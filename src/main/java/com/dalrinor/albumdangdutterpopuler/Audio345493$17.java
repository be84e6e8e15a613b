package com.dalrinor.albumdangdutterpopuler;

final class Audio345493$17 implements TrackInfoListener {
	final Audio345493 outer;
	final AudioItem item;
	
	Audio345493$17(Audio345493 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);   // loading dialog
		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		// With no track info the dialog still opens, with artist, album and genre blank.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoGenre = trackInfo.genre;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoGenre = "";
		}
		outer.trackInfoComment = "";
		outer.trackInfoDescription = item.description;
		
		outer.setupTrackInfoFields();
		
		// Set only after every field is filled, before the dialog is refreshed and shown.
		outer.trackInfoReady = true;
		
		outer.refreshTrackInfoDialog();
		
		outer.showDialog(2);   // track info dialog
	}
}
