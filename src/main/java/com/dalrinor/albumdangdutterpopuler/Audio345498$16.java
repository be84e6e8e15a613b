package com.dalrinor.albumdangdutterpopuler;

/**
 * Passes each fetch result on to outer together with the item this listener was created for.
 */
final class Audio345498$16
    implements TrackInfoFetcher.Listener
{
    final Audio345498 outer;
    final AudioItem item;

    Audio345498$16(Audio345498 audio345498, AudioItem audioitem)
    {
        outer = audio345498;
        item = audioitem;
    }

    @Override
    public final void onItemResult(FetchResult result)
    {
        Audio345498.access$3100(outer, item, result);
    }

    @Override
    public final void onStatusUpdate(String s, int i)
    {
        // only the messages of status codes -3 and -1 are kept
        if (i != -3 && i != -1)
        {
            return;
        }
        outer.statusMessage = s;
    }
}
