package com.dalrinor.albumdangdutterpopuler;

/**
 * Forwards fetched stream info to the track info dialog.
 */
final class TrackInfoFetchCallback implements ShoutcastInfoFetcher.ResultCallback {
    final Audio345688 audio;
    final AudioItem item;

    TrackInfoFetchCallback(Audio345688 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        this.audio.showTrackInfoDialog(this.item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        switch(errorCode) {
            // For codes -3 and -1 the returned HTML is kept in lastBadHtml. Other codes are
            // ignored.
            case -3:
            case -1:
                this.audio.lastBadHtml = html;
            default:
        }
    }
}
