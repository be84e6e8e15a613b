/*
 * A background task that points a media retriever at an asset descriptor's byte range and reads
 * the tags with readTags. The descriptor is closed whatever the outcome, and deliver passes the
 * first three tags to the listener.
 */
package com.dalrinor.albumdangdutterpopuler;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads a bundled track's tags from its asset, then closes it.
 */
public class AssetInfoTask extends InfoLoadTask<AssetFileDescriptor, String[]> {
    /**
     * Kept here as well as in the superclass, so that deliver can call onTagsLoaded.
     */
    private final Listener listener;

    public AssetInfoTask(Listener listener) {
        super(listener);
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... assets) {
        final AssetFileDescriptor asset = assets[0];
        try {
            // Offset and length are needed because an asset can sit inside the packaged file
            // rather than in a file of its own.
            return readTags(retriever -> retriever.setDataSource(asset.getFileDescriptor(),
                    asset.getStartOffset(), asset.getLength()));
        } finally {
            try {
                // Closing in finally releases the descriptor even when reading the tags throws.
                asset.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    @Override
    void deliver(String[] tags) {
        // Needs readTags to return at least three entries, in the order onTagsLoaded takes them.
        listener.onTagsLoaded(tags[0], tags[1], tags[2]);
    }
}
