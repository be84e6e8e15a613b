/*
 * Routes the outcome of a track-info fetch for one item back to Audio345506: a loaded result is
 * shown for that item, while only the two listed error kinds record the failing URL.
 */
package com.dalrinor.albumdangdutterpopuler;

/*
 * Receives the result of fetching track info for an item.
 */

final class AudioTrackInfoFetchCallback implements HtmlFetchTask.Listener {
    final Audio345506 audio;
    final AudioItem item;

    AudioTrackInfoFetchCallback(Audio345506 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int errorId) {
        if (errorId == InfoLoadTask.NOT_A_STATUS_PAGE || errorId == InfoLoadTask.UNREADABLE) {
            audio.lastBadHtml = url;
        }
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo r) {
        audio.showTrackInfo(item, r);
    }
}
