/*
 * Fills Audio345498's track info fields for a track whose file can't be opened, and shows the info
 * dialog once the progress dialog and the finished task are gone.
 */
package com.dalrinor.albumdangdutterpopuler;

/**
 * Audio345498's runnable for a bundled track that can't be opened: it still gets the track info
 * dialog, with its tags blank.
 */
final class FetchErrorRunnable
    implements Runnable
{
    final Audio345498 outer;
    final AudioItem item;

    FetchErrorRunnable(Audio345498 audio345498, AudioItem audioitem)
    {
        outer = audio345498;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is the progress dialog, and it goes before dialog 2 opens.
        outer.removeDialog(3);
        outer.infoLoadTask = null;
        outer.pendingInfoItem = null;
        outer.trackInfoDescription = item.description;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoTitle = item.title;
        outer.trackInfoScrollY = 0;
        // Set last, once every field is filled, just before the dialog is shown.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
