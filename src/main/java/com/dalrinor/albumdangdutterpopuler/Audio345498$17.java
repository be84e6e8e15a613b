package com.dalrinor.albumdangdutterpopuler;

final class Audio345498$17
    implements TrackInfoCallback
{
    final Audio345498 outer;
    final AudioItem val$item;

    Audio345498$17(Audio345498 audio345498, AudioItem audioitem)
    {
        outer = audio345498;
        val$item = audioitem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackinfo)
    {
        // Without trackinfo, artist, album and genre become empty strings. The comment is always
        // cleared, and the title always comes from the item.
        outer.removeDialog(3);
        Audio345498.access$5100(outer);
        outer.infoFile = val$item.file;
        if(trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoTitle = val$item.title;
        Audio345498.access$4900(outer);
        // infoLoaded is set before access$5300 and showDialog(2) run.
        outer.infoLoaded = true;
        Audio345498.access$5300(outer);
        outer.showDialog(2);
    }
}
