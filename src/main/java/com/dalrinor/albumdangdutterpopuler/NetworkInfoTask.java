/*
 * Points a MediaMetadataRetriever at a URL through readTags and hands the three tags to the
 * listener.
 */
package com.dalrinor.albumdangdutterpopuler;

import java.util.HashMap;

/**
 * Reads a network track's tags from its URL.
 */
public class NetworkInfoTask extends InfoLoadTask<String, String[]> {
    private final Listener listener;

    public NetworkInfoTask(Listener listener) {
        super(listener);
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        final String url = urls[0];
        return readTags(retriever -> retriever.setDataSource(url, new HashMap<String, String>()));
    }

    @Override
    void deliver(String[] tags) {
        // Reached only when readTags succeeded, so tags is non-null and holds album, artist and
        // year.
        listener.onTagsLoaded(tags[0], tags[1], tags[2]);
    }
}
