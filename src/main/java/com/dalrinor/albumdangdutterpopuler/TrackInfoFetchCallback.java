package com.dalrinor.albumdangdutterpopuler;

import com.dalrinor.albumdangdutterpopuler.Fetcher.FetchCallback;

/**
 * Sends the fetch result for one item on to Audio345511.
 */
final class TrackInfoFetchCallback implements FetchCallback
{
  final Audio345511 audio;
  final AudioItem item;
  
  TrackInfoFetchCallback(Audio345511 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onResult(FetchResult result)
  {
    audio.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onError(String error, int errorType)
  {
    // Only error types -3 and -1 store the error text in lastBadHtml; other types are ignored.
    switch (errorType)
    {
	    case -3 : 
	    case -1 : audio.lastBadHtml = error;
	                    break;
    }
  }
}
