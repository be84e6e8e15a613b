/*
 * Runnable that clears the activity's pending task, refreshes its list, fills the track info
 * fields from only the item's title and description with the other fields blank and scroll reset
 * to 0, marks track info as showing and opens dialog 2.
 */
package com.dalrinor.albumdangdutterpopuler;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio345389 activity;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio345389 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.pendingTask = null;
        this.activity.updateList();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
