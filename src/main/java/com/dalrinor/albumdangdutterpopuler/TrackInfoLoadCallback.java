/*
 * Listener for InfoLoadTask that copies the loaded tags, together with the item's title and
 * description, into the track-info fields of Audio345391, clears its current task and pending
 * item, then removes dialog 3 and shows dialog 2.
 */
package com.dalrinor.albumdangdutterpopuler;

final class TrackInfoLoadCallback implements InfoLoadTask.Listener {
    final Audio345391 audio;
    final AudioItem item;

    TrackInfoLoadCallback(Audio345391 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTagsLoaded(String album, String artist, String year) {
        this.audio.removeDialog(3);
        this.audio.currentTask = null;
        this.audio.trackInfoTitle = this.item.title;
        // The tags are used only when all three are non-null; otherwise all three are blanked, so
        // a partial set is never shown.
        if (album != null && artist != null && year != null) {
            this.audio.trackInfoArtist = artist;
            this.audio.trackInfoAlbum = album;
            this.audio.trackInfoYear = year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.pendingItem = null;
        this.audio.showDialog(2);
    }
}
