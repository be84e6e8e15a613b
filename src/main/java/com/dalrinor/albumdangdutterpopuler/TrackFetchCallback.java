/*
 * Listener for an HtmlFetchTask that sends results to whichever owner was given: the Audio345391
 * target when set, else the Audio345389 activity. Loaded info goes to that owner's showTrackInfo
 * with the item, and some errors record the failing url in the owner's lastBadHtml.
 */
package com.dalrinor.albumdangdutterpopuler;

/** Made for Audio345389 or for Audio345391 (then activity is null). */
final class TrackFetchCallback implements HtmlFetchTask.Listener {
    final Audio345389 activity;
    final AudioItem item;
    final Audio345391 audio;

    TrackFetchCallback(Audio345389 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
        this.audio = null;
    }

    TrackFetchCallback(final Audio345391 audio, final AudioItem item) {
        this.activity = null;
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo info) {
        // audio is checked first because the activity constructor leaves it null.
        if (this.audio != null) {
            this.audio.showTrackInfo(this.item, info);
            return;
        }
        this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 store the station's url; any other error code is ignored.
        if (errorCode == InfoLoadTask.NOT_A_STATUS_PAGE || errorCode == InfoLoadTask.UNREADABLE) {
            if (this.audio != null) {
                this.audio.lastBadHtml = url;
                return;
            }
            this.activity.lastBadHtml = url;
        }
    }
}
