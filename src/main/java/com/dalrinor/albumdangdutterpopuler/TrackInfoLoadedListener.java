package com.dalrinor.albumdangdutterpopuler;

class TrackInfoLoadedListener implements InfoLoadTask.Listener
{
  final Audio345511 audio;
  final AudioItem item;
  
  TrackInfoLoadedListener(Audio345511 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  /**
   * With no tags, artist, album and year are set to empty so values from an earlier item are
   * not shown.
   */
  @Override
  public final void onTagsLoaded(String album, String artist, String year)
  {
    audio.removeDialog(3);
    audio.infoTask = null;
    audio.trackInfoTitle = this.item.title;
    if (album != null && artist != null && year != null)
    {
      audio.trackInfoArtist = artist;
      audio.trackInfoAlbum = album;
      audio.trackInfoYear = year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = this.item.description;
    
    // Fields are filled before the scroll reset and showDialog so the dialog shows this item.
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.trackInfoItem = null;
    audio.showDialog(2);
  }
}
