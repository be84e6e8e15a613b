package com.dalrinor.albumdangdutterpopuler;

final class TrackInfoLoadedCallback implements InfoLoadTask.Listener {
    final Audio345389 activity;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio345389 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTagsLoaded(String album, String artist, String year) {
        // Dialog 3 is dismissed before dialog 2 opens.
        this.activity.removeDialog(3);
        this.activity.pendingTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // No tags leave artist, album and year as empty strings rather than null.
        if (album != null && artist != null && year != null) {
            this.activity.trackInfoArtist = artist;
            this.activity.trackInfoAlbum = album;
            this.activity.trackInfoYear = year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Fields are set before the scroll reset and the dialog, so the views show the new values.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.updateList();
        this.activity.showDialog(2);
    }
}
