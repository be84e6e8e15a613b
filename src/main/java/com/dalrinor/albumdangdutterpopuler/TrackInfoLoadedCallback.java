package com.dalrinor.albumdangdutterpopuler;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio345389 activity;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio345389 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dismissed before dialog 2 opens.
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Fields must be set before this refresh so the views show the new values.
        this.activity.refreshTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.updateList();
        this.activity.showDialog(2);
    }
}
