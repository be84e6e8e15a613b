/*
 * Receives a track's tags for Audio345493 and opens its track info dialog with them. When the tags
 * can't be read, the Listener's default error path calls onTagsLoaded with three empty strings, so
 * the dialog opens then too.
 */
package com.dalrinor.albumdangdutterpopuler;

final class GoogleMusicInfoCallback implements InfoLoadTask.Listener {
	final Audio345493 outer;
	final AudioItem item;
	
	GoogleMusicInfoCallback(Audio345493 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTagsLoaded(String album, String artist, String year) {
		outer.removeDialog(3);   // loading dialog
		outer.infoLoadTask = null;
		outer.trackInfoTitle = item.title;
		// With no track info the dialog still opens, with artist, album and year blank.
		if (album != null && artist != null && year != null) {
			outer.trackInfoArtist = artist;
			outer.trackInfoAlbum = album;
			outer.trackInfoYear = year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// A tagged track has no station status, so the station field is always blank.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.trackInfoScrollY = 0;
		
		// Set only after every field is filled, before the pending item is cleared and the dialog shown.
		outer.showingTrackInfo = true;
		
		outer.trackInfoItem = null;
		
		outer.showDialog(2);   // track info dialog
	}
}
