package com.dalrinor.albumdangdutterpopuler;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Audio345688 audio;
    final AudioItem item;

    TrackInfoLoadCallback(Audio345688 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        this.audio.removeDialog(3);
        this.audio.closeTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        // Cleared so text from an earlier stream item does not show.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.checkTrackInfoText();
        this.audio.showingTrackInfo = true;
        this.audio.clearTrackInfoTimer();
        this.audio.showDialog(2);
    }
}
