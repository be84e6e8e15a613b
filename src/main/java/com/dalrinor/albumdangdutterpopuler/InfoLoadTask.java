package com.dalrinor.albumdangdutterpopuler;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A task that loads what the track info dialog shows of one track: its tags (AssetInfoTask for a
 * bundled track, NetworkInfoTask for a network one) or its station's status (HtmlFetchTask for a
 * live stream). The screens keep the running one to cancel it.
 */
public abstract class InfoLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Gets a track's tags; each is "" when the track has none or can't be read. */
    public interface Listener {
        void onTagsLoaded(String album, String artist, String year);
    }

    /** Gives a retriever the track to read. */
    interface TagSource {
        void setOn(MediaMetadataRetriever retriever) throws Exception;
    }

    /** Reads the album, artist and year tags of a track, in that order. */
    static String[] readTags(TagSource source) {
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
        } catch (Exception e) {
            // An unreadable track has no tags.
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // Nothing is left to free.
            }
        }
        return tags;
    }
}
