/*
 * When a track's tags arrive, it removes dialog 3 (the loading dialog, as
 * UnableToGetTrackInfoRunnable also treats it). It then fills the Audio345498 screen's track info
 * fields from the tags and the item and shows dialog 2. infoLoadTask is cleared, so the screen no
 * longer holds the finished task.
 */
package com.dalrinor.albumdangdutterpopuler;

/**
 * Audio345498's tags callback: a track's tags go to the screen's track info dialog.
 */
final class TrackInfoResultCallback
    implements InfoLoadTask.Listener
{
    final Audio345498 outer;
    final AudioItem item;

    TrackInfoResultCallback(Audio345498 audio345498, AudioItem audioitem)
    {
        outer = audio345498;
        item = audioitem;
    }

    @Override
    public final void onTagsLoaded(String album, String artist, String year)
    {
        // Without tags, artist, album and year become empty strings. The shoutcast text is always
        // cleared, and the title always comes from the item.
        outer.removeDialog(3);
        outer.infoLoadTask = null;
        outer.trackInfoDescription = item.description;
        // All three tags must be non-null to be used. If any one is null, all three are blanked,
        // so a track tagged with only an artist shows no artist.
        if(album != null && artist != null && year != null)
        {
            outer.trackInfoArtist = artist;
            outer.trackInfoAlbum = album;
            outer.trackInfoYear = year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoTitle = item.title;
        // The next info dialog opens scrolled to the top.
        outer.trackInfoScrollY = 0;
        // showingTrackInfo is set before pendingInfoItem is cleared and showDialog(2) runs.
        outer.showingTrackInfo = true;
        outer.pendingInfoItem = null;
        outer.showDialog(2);
    }
}
