/*
 * Receives the tags from an InfoLoadTask, copies them with the item's title and description into
 * Audio345494's track-info fields, and replaces dialog 3 with dialog 2 to show them.
 */
package com.dalrinor.albumdangdutterpopuler;

final class ShowTrackInfoCallback implements InfoLoadTask.Listener {
    final Audio345494 owner;
    final AudioItem item;

    ShowTrackInfoCallback(Audio345494 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTagsLoaded(String album, String artist, String year) {
        owner.removeDialog(3);

        owner.trackInfoTask = null;
        owner.trackTitle = item.title;
        // Tags are used only when all three are present; if any one is null, all three are blanked
        // so that the dialog never shows a partial set.
        if (album != null && artist != null && year != null) {
            owner.trackArtist = artist;
            owner.trackAlbum = album;
            owner.trackYear = year;
        }
        else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;

        // The owner's pending task and item are cleared before the info dialog opens.
        owner.showingTrackInfo = true;
        owner.gettingTrackInfoItem = null;
        owner.showDialog(2);
    }
}
