package com.dalrinor.albumdangdutterpopuler;

/*
 * Shows the track info dialog once the track info has been retrieved.
 */

final class AudioTrackInfoListener implements TrackInfoListener {
    final Audio345506 audio;
    final AudioItem item;

    AudioTrackInfoListener(Audio345506 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        audio.removeDialog(3);
        audio.resetTrackInfoState();
        audio.trackInfoTitle = item.title;
        // Null track info still shows the dialog, with empty artist, album and year. Title and
        // description always come from the item.
        if (ti != null) {
        	audio.trackInfoArtist = ti.artist;
        	audio.trackInfoAlbum = ti.album;
        	audio.trackInfoYear = ti.year;
        } else {
        	audio.trackInfoArtist = "";
        	audio.trackInfoAlbum = "";
        	audio.trackInfoYear = "";
        }
        // The Shoutcast field is always blank here, even when track info was found.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.populateTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoDisplay();
        audio.showDialog(2);
    }
}
