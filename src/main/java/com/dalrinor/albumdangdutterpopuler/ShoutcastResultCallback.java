/*
 * Audio345498's counterpart of ShoutcastInfoCallback. Each NOT_A_STATUS_PAGE or UNREADABLE failure
 * overwrites lastBadHtml with its url, so the field holds only the latest such url, and any other
 * error code leaves it unchanged.
 */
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
    public final void onError(String url, int errorCode)
    {
        // only the urls of these status codes are kept
        if (errorCode != InfoLoadTask.NOT_A_STATUS_PAGE && errorCode != InfoLoadTask.UNREADABLE)
        {
            return;
        }
        outer.lastBadHtml = url;
    }
}
