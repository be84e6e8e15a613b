package com.dalrinor.albumdangdutterpopuler;

/*
 * Shows the track info dialog with only the item's own title and description.
 */

final class AudioTrackInfoRunnable implements Runnable {
    final Audio345506 audio;
    final AudioItem item;

    AudioTrackInfoRunnable(Audio345506 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Only the item's own title and description are shown. The other fields are set to empty
        // strings, never null.
        audio.removeDialog(3);
        audio.metadataTask = null;
        // Unlike the listener, this clears the pending item before the fields are filled in.
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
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
