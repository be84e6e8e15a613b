package com.dalrinor.albumdangdutterpopuler;

/**
 * Sends the fetch result for one item on to Audio345511, or to Audio345391 when made for it (then
 * audio is null).
 */
final class TrackInfoFetchCallback implements HtmlFetchTask.Listener
{
  final Audio345511 audio;
  final AudioItem item;
  final Audio345391 audio345391;
  
  TrackInfoFetchCallback(Audio345511 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
    this.audio345391 = null;
  }

  TrackInfoFetchCallback(Audio345391 audio, AudioItem item)
  {
    this.audio = null;
    this.item = item;
    this.audio345391 = audio;
  }
  
  @Override
  public final void onInfoLoaded(ShoutcastInfo result)
  {
    if (audio345391 != null)
      audio345391.showTrackInfo(this.item, result);
    else
      audio.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onError(String url, int errorType)
  {
    // Only error types -3 and -1 store the station's url in lastBadHtml; other types are ignored.
    switch (errorType)
    {
	    case InfoLoadTask.NOT_A_STATUS_PAGE : 
	    case InfoLoadTask.UNREADABLE : if (audio345391 != null) audio345391.lastBadHtml = url;
	              else audio.lastBadHtml = url;
	                    break;
    }
  }
}
