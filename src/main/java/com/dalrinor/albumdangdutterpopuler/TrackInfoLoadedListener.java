package com.dalrinor.albumdangdutterpopuler;

final class TrackInfoLoadedListener implements TrackInfoListener
{
  final Audio345511 audio;
  final AudioItem item;
  
  TrackInfoLoadedListener(Audio345511 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  /**
   * With no track info, artist, album and year are set to empty so values from an earlier item are
   * not shown.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    audio.removeDialog(3);
    audio.dismissLoadingState();
    audio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = this.item.description;
    
    // Fields are filled before the view update and showDialog so the dialog shows this item.
    audio.updateTrackInfoView();
    audio.showingTrackInfo = true;
    audio.refreshTrackInfoMenu();
    audio.showDialog(2);
  }
}
