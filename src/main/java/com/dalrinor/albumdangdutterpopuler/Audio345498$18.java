package com.dalrinor.albumdangdutterpopuler;

class Audio345498$18
    implements Runnable
{
    final Audio345498 outer;
    final AudioItem val$item;

    Audio345498$18(Audio345498 audio345498, AudioItem audioitem)
    {
        outer = audio345498;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.infoLoadTask = null;
        outer.pendingInfoItem = null;
        outer.trackInfoDescription = val$item.description;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoTitle = val$item.title;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
