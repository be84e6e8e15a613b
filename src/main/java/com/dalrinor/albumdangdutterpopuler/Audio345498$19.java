package com.dalrinor.albumdangdutterpopuler;

import android.widget.Toast;

class Audio345498$19
    implements Runnable
{
    final Audio345498 outer;

    Audio345498$19(Audio345498 audio345498)
    {
        outer = audio345498;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
