package com.dalrinor.albumdangdutterpopuler;

final class TrackFetchCallback implements ShoutcastInfoFetcher.ResultCallback {
    final Audio345389 activity;
    final AudioItem item;

    TrackFetchCallback(Audio345389 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 store the returned html; any other error code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
