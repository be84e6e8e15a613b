package com.dalrinor.albumdangdutterpopuler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's station status page over HTTP and reads it: the page is 7.html on the
 * stream's server. A station that can't be reached, or a page that is not a status page, gives
 * ShoutcastInfo.empty().
 */
public class HtmlFetchTask extends InfoLoadTask<String, ShoutcastInfo> {
    private static final int TIMEOUT_MS = 10000;

    public interface Listener {
        void onInfoLoaded(ShoutcastInfo info);
    }

    private final Listener listener;

    public HtmlFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... streamUrls) {
        try {
            URL stream = new URL(streamUrls[0]);
            return ShoutcastInfo.parse(
                    fetch(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html")));
        } catch (IOException e) {
            return ShoutcastInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        listener.onInfoLoaded(info);
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // A SHOUTcast server sends the status page to browsers only; others get the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                page.write(buffer, 0, n);
            }
            return page.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
