package com.dalrinor.albumdangdutterpopuler;

final class TrackInfoFallbackTask implements Runnable {
    final Audio345688 audio;
    final AudioItem item;

    TrackInfoFallbackTask(Audio345688 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.closeTrackInfoDialog();
        this.audio.clearTrackInfoTimer();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.checkTrackInfoText();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
