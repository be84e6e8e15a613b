/*
 * Adapts both listener kinds to one pair of callbacks bound to a track. Loaded tags are written
 * onto the AudioItem before onSuccess, station status is passed straight through, and every
 * failure becomes onError(item, code, source). Both listener interfaces give a default
 * onTrackInfoError, so the class must override it. The empty override keeps a failure from also
 * reaching onSuccess through those defaults.
 */
package com.dalrinor.albumdangdutterpopuler;

/**
 * What the track info tasks find of one track, handed on with the track: a bundled or network
 * track's tags (from AssetInfoTask or NetworkInfoTask) are kept on the track, which comes with no
 * station status; a live stream's station status comes from HtmlFetchTask. What can't be had goes
 * to onError with the track.
 */
public abstract class InfoLoadCallback implements InfoLoadTask.Listener, HtmlFetchTask.Listener {
    private final AudioItem item;

    public InfoLoadCallback(AudioItem item) {
        this.item = item;
    }

    /** The track's info is loaded; info is ShoutcastInfo.empty() for a track that is no stream. */
    public abstract void onSuccess(AudioItem item, ShoutcastInfo info);

    public abstract void onError(AudioItem item, int errorCode, String errorMessage);

    /** What failed is handed on with the track. */
    @Override
    public void onError(String source, int errorCode) {
        // The source, a stream URL or an exception message, goes on as the error message.
        onError(item, errorCode, source);
    }

    /** onError has told the screen already. */
    @Override
    public void onTrackInfoError() {
    }

    @Override
    public void onTagsLoaded(String album, String artist, String year) {
        // A tag that was read but is missing arrives as "" and still overwrites whatever the item
        // held.
        item.album = album;
        item.artist = artist;
        item.year = year;
        onSuccess(item, ShoutcastInfo.empty());
    }

    @Override
    public void onInfoLoaded(ShoutcastInfo info) {
        onSuccess(item, info);
    }
}
