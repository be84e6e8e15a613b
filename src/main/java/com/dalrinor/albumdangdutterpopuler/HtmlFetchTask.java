/*
 * In the background, builds the status page URL from the stream URL, downloads the page and parses
 * it with ShoutcastInfo.parse. A failure is recorded with fail() instead of thrown. onPostExecute
 * in InfoLoadTask then calls onError and onTrackInfoError, whose default here hands
 * ShoutcastInfo.empty() to onInfoLoaded. Only a good page reaches deliver.
 */
package com.dalrinor.albumdangdutterpopuler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's station status page over HTTP and reads it: the page is 7.html on the
 * stream's server. A station that can't be reached, or a page that is not a status page, is an
 * error: the listener hears the stream's url with UNREADABLE or NOT_A_STATUS_PAGE.
 */
public class HtmlFetchTask extends InfoLoadTask<String, ShoutcastInfo> {
    /**
     * Used as both the connect limit and the per-read limit, 10 seconds each.
     */
    private static final int TIMEOUT_MS = 10000;

    public interface Listener extends InfoLoadTask.ErrorListener {
        void onInfoLoaded(ShoutcastInfo info);

        /** With no status to be had, the track info dialog opens without it. */
        @Override
        default void onTrackInfoError() {
            onInfoLoaded(ShoutcastInfo.empty());
        }
    }

    private final Listener listener;

    public HtmlFetchTask(Listener listener) {
        super(listener);
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... streamUrls) {
        try {
            URL stream = new URL(streamUrls[0]);
            ShoutcastInfo info = ShoutcastInfo.parse(
                    fetch(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html")));
            if (info == ShoutcastInfo.empty()) {
                fail(streamUrls[0], NOT_A_STATUS_PAGE);
            }
            // After a fail call this result is ignored, because onPostExecute checks the error
            // code first.
            return info;
        } catch (IOException e) {
            fail(streamUrls[0], UNREADABLE);
            return null;
        }
    }

    @Override
    void deliver(ShoutcastInfo info) {
        listener.onInfoLoaded(info);
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // A SHOUTcast server sends the status page to browsers only; others get the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // A 4xx or 5xx response throws from getInputStream and ends as UNREADABLE.
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                page.write(buffer, 0, n);
            }
            // The whole page is held in memory and decoded as UTF-8.
            return page.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
