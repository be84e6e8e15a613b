package com.dalrinor.albumdangdutterpopuler;

final class Audio345498$18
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
        Audio345498.access$5100(outer);
        Audio345498.access$5300(outer);
        outer.infoFile = val$item.file;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoTitle = val$item.title;
        Audio345498.access$4900(outer);
        outer.infoLoaded = true;
        outer.showDialog(2);
    }
}
