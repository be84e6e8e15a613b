package com.dalrinor.albumdangdutterpopuler;

/**
 * Passes each fetch result on to outer together with the item this listener was created for.
 */
final class ShoutcastResultCallback
    implements HtmlFetchTask.Listener
{
    final Audio345498 outer;
    final AudioItem item;

    ShoutcastResultCallback(Audio345498 audio345498, AudioItem audioitem)
    {
        outer = audio345498;
        item = audioitem;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo result)
    {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String s, int i)
    {
        // only the messages of status codes -3 and -1 are kept
        if (i != -3 && i != -1)
        {
            return;
        }
        outer.lastBadHtml = s;
    }
}
