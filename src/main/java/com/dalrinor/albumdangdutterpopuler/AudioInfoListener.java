package com.dalrinor.albumdangdutterpopuler;

/**
 * Gets what a track info task loaded for one track of the Audio345511 screen and shows it there:
 * a live stream's station status, or a track's tags (blank when it has none), in the track info
 * dialog that replaces the progress dialog.
 */
final class AudioInfoListener implements InfoLoadTask.Listener, HtmlFetchTask.Listener {
    private final Audio345511 activity;
    private final AudioItem item;

    AudioInfoListener(Audio345511 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onInfoLoaded(ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public void onTagsLoaded(String album, String artist, String year) {
        activity.infoTask = null;
        activity.trackInfoItem = null;
        activity.removeDialog(3);   // progress dialog

        activity.trackInfoTitle = item.title;
        activity.trackInfoAlbum = album;
        activity.trackInfoArtist = artist;
        activity.trackInfoYear = year;
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // Set before showDialog so onPrepareDialog fills the view.
        activity.showingTrackInfo = true;
        activity.showDialog(2);   // track info dialog
    }
}
