package com.dalrinor.albumdangdutterpopuler;

/**
 * Gets what a track info task loaded for one track of the Audio345511 screen and shows it there:
 * a live stream's station status, or a track's tags (TrackInfoLoadedListener: blank when it has
 * none), in the track info dialog that replaces the progress dialog.
 */
final class AudioInfoListener extends TrackInfoLoadedListener implements HtmlFetchTask.Listener {

    AudioInfoListener(Audio345511 activity, AudioItem item) {
        super(activity, item);
    }

    @Override
    public void onInfoLoaded(ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }
}
