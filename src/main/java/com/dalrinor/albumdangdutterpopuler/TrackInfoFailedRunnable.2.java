package com.dalrinor.albumdangdutterpopuler;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
  final Audio345511 audio;
  
  TrackInfoFailedRunnable(Audio345511 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    // 1 is Toast.LENGTH_LONG.
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }
}
