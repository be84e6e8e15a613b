/*
 * Ends a track info request that has no track: it clears the progress dialog and toasts, and
 * touches neither the track info fields nor the task.
 */
package com.dalrinor.albumdangdutterpopuler;

import android.widget.Toast;

/**
 * Audio345498's runnable for no track to describe: the progress dialog goes and a toast says the
 * info can't be had.
 */
final class NoTrackRunnable
    implements Runnable
{
    final Audio345498 outer;

    NoTrackRunnable(Audio345498 audio345498)
    {
        outer = audio345498;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
