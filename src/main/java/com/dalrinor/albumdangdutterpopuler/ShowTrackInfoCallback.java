package com.dalrinor.albumdangdutterpopuler;

final class ShowTrackInfoCallback implements TrackInfoCallback {
    final Audio345494 owner;
    final AudioItem item;

    ShowTrackInfoCallback(Audio345494 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);

        owner.clearTrackInfo();
        owner.trackTitle = item.title;
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        }
        else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.refreshTrackInfoViews();

        owner.showingTrackInfo = true;
        owner.updateTrackInfoViews();
        owner.showDialog(2);
    }
}
