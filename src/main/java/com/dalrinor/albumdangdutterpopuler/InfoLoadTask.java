/*
 * Gives the track info tasks one error path. doInBackground records a failure with fail() rather
 * than throwing, and onPostExecute then calls onError and onTrackInfoError on the main thread
 * instead of deliver. An errorCode of zero means success, which is why both codes are negative. A
 * cancelled task gets onTrackInfoCancelled instead, and neither deliver nor the error calls run.
 * readTags is the tag reader shared by subclasses such as NetworkInfoTask, each supplying a
 * TagSource.
 */
package com.dalrinor.albumdangdutterpopuler;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A task that loads what the track info dialog shows of one track: its tags (AssetInfoTask for a
 * bundled track, NetworkInfoTask for a network one) or its station's status (HtmlFetchTask for a
 * live stream). The screens keep the running one to cancel it.
 */
public abstract class InfoLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /** The track, or the stream's status page, can't be read. */
    static final int UNREADABLE = -1;
    /** What the stream's server sent is not a status page. */
    static final int NOT_A_STATUS_PAGE = -3;

    /**
     * Hears that the info can't be had (onError with what failed, then onTrackInfoError) or that
     * the task was cancelled.
     */
    public interface ErrorListener {
        /**
         * A station: the stream's url, with UNREADABLE or NOT_A_STATUS_PAGE; a track: why it
         * can't be read, with UNREADABLE.
         */
        default void onError(String source, int errorCode) {
        }

        void onTrackInfoError();

        default void onTrackInfoCancelled() {
        }
    }

    /** Gets a track's tags; each is "" when the track has none. */
    public interface Listener extends ErrorListener {
        void onTagsLoaded(String album, String artist, String year);

        /** A track that can't be read has blank tags. */
        @Override
        default void onTrackInfoError() {
            onTagsLoaded("", "", "");
        }
    }

    /** Gives a retriever the track to read. */
    interface TagSource {
        void setOn(MediaMetadataRetriever retriever) throws Exception;
    }

    private final ErrorListener errorListener;
    private String errorSource;
    /**
     * Stays 0 until fail runs; it is set in the background and read in onPostExecute, which
     * AsyncTask runs only after doInBackground has returned.
     */
    private int errorCode;

    InfoLoadTask(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /** In the background: the info can't be had, and the listener is told so instead. */
    final void fail(String source, int code) {
        errorSource = source;
        errorCode = code;
    }

    /** Hands what was loaded on to the listener. */
    abstract void deliver(Result result);

    @Override
    protected final void onPostExecute(Result result) {
        // Checks the error first, because a subclass may return a result and still have failed,
        // and that result is then dropped.
        if (errorCode != 0) {
            errorListener.onError(errorSource, errorCode);
            // Called after onError: the Listener default turns it into blank tags, and
            // HtmlFetchTask.Listener's default turns it into an empty status.
            errorListener.onTrackInfoError();
        } else {
            deliver(result);
        }
    }

    @Override
    protected void onCancelled() {
        errorListener.onTrackInfoCancelled();
    }

    /** Reads the album, artist and year tags of a track, in that order; null when it can't be read. */
    final String[] readTags(TagSource source) {
        // A tag the track lacks, where extractMetadata gives null, stays "", so a readable track
        // never yields null tags.
        String[] tags = { "", "", "" };
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setOn(retriever);
            int[] keys = { MediaMetadataRetriever.METADATA_KEY_ALBUM,
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_YEAR };
            for (int i = 0; i < keys.length; i++) {
                String tag = retriever.extractMetadata(keys[i]);
                if (tag != null) {
                    tags[i] = tag;
                }
            }
            return tags;
        } catch (Exception e) {
            // e.getMessage() may be null, and it becomes the source passed to onError.
            fail(e.getMessage(), UNREADABLE);
            return null;
        } finally {
            try {
                // Released after success and after failure alike.
                retriever.release();
            } catch (Exception e) {
                // Nothing is left to free.
            }
        }
    }
}
