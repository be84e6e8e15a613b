package com.dalrinor.albumdangdutterpopuler;

/*
 * Shows the track info dialog once the track info has been retrieved.
 */

final class AudioTrackInfoListener implements InfoLoadTask.Listener {
    final Audio345506 audio;
    final AudioItem item;

    AudioTrackInfoListener(Audio345506 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTagsLoaded(String album, String artist, String year) {
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.trackInfoTitle = item.title;
        // No tags still shows the dialog, with empty artist, album and year. Title and
        // description always come from the item.
        if (album != null && artist != null && year != null) {
        	audio.trackInfoArtist = artist;
        	audio.trackInfoAlbum = album;
        	audio.trackInfoYear = year;
        } else {
        	audio.trackInfoArtist = "";
        	audio.trackInfoAlbum = "";
        	audio.trackInfoYear = "";
        }
        // The Shoutcast field is always blank here, even when tags were found.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
    }
}
