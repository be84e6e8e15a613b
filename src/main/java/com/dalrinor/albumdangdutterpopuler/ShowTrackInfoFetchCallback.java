/*
 * Passes HtmlFetchTask results to Audio345494: loaded Shoutcast info goes to showTrackInfo with
 * the item, and some errors record the failing URL.
 */
package com.dalrinor.albumdangdutterpopuler;

final class ShowTrackInfoFetchCallback implements HtmlFetchTask.Listener {
    final Audio345494 owner;
    final AudioItem item;

    ShowTrackInfoFetchCallback(Audio345494 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int errCode) {
        // Only these two codes set lastBadUrl; any other error code is ignored here.
        switch (errCode) {
            case InfoLoadTask.NOT_A_STATUS_PAGE:
            case InfoLoadTask.UNREADABLE:
                owner.lastBadUrl = url;
                break;
        }
    }
}
