/*
 * Opens the track-info dialog using only the item's title and description, with artist, album,
 * year and Shoutcast fields blanked.
 */
package com.dalrinor.albumdangdutterpopuler;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio345494 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio345494 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the owner's pending task and item are cleared before dialog 2
        // opens, so the two dialogs are never shown together.
        owner.removeDialog(3);

        owner.trackInfoTask = null;
        owner.gettingTrackInfoItem = null;
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
