/*
 * Drives the album screen's two info tasks directly, without the screen. HtmlFetchTask runs
 * against a local HTTP server that serves a status page only at /7.html, and NetworkInfoTask runs
 * against tags registered with Robolectric's metadata retriever shadow. Each task reports through
 * a callback that fills an AtomicReference. await polls that reference while idling the main
 * looper, so a test can read the result in line once the callback has run.
 */
package com.dalrinor.albumdangdutterpopuler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The track info tasks of the first album screen where its own tests don't reach them: a status
 * page whose song names a comma and an entity, pages that are no status page or can't be read, a
 * network track's tags.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio345389InfoTasksTest {

    /**
     * Polls up to 500 rounds of 10 ms, about five seconds in all, and idles the main looper each
     * round so that whatever the task posts there gets to run. A null reference means no result
     * yet, so this returns null if nothing arrives in time, and the assertion that follows fails
     * on it.
     */
    private static <T> T await(AtomicReference<T> result) throws InterruptedException {
        for (int i = 0; i < 500 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }

    private static ShoutcastInfo fetch(String streamUrl) throws InterruptedException {
        AtomicReference<ShoutcastInfo> info = new AtomicReference<>();
        new HtmlFetchTask(info::set).execute(streamUrl);
        return await(info);
    }

    /**
     * Binding port 0 lets the system pick a free port, which callers read back through getAddress.
     * Only the path /7.html gets the page, with 200; any other path gets 404, and the length -1
     * tells HttpServer to send no body. The body length is counted in UTF-8 bytes, not characters.
     */
    private static HttpServer statusServer(String page) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            boolean status = exchange.getRequestURI().getPath().equals("/7.html");
            exchange.sendResponseHeaders(status ? 200 : 404, status ? body.length : -1);
            if (status) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void htmlFetchTaskReadsTheStationStatusPageOfALiveStream() throws Exception {
        HttpServer server = statusServer("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,45,100,9,128,Rhoma &amp; Band - Begadang, Live</body></html>");
        try {
            // The stream path /;stream.mp3 is not the served path, so getting the 200 page shows
            // the task asks the server's /7.html. The fields map in order: 12 current listeners, 1
            // status, 45 peak, 100 maximum, 9 unique, 128 bitrate. Everything after the sixth
            // comma, commas included, is the song, with &amp; decoded to &.
            ShoutcastInfo info = fetch("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");
            assertEquals(1, info.serverStatus);
            assertEquals(12, info.currentListeners);
            assertEquals(45, info.peakListeners);
            assertEquals(100, info.maxListeners);
            assertEquals(9, info.uniqueListeners);
            assertEquals(128, info.bitrate);
            assertEquals("Rhoma & Band - Begadang, Live", info.getSongTitle());
        } finally {
            server.stop(0);
        }
    }

    /** What a fetch that fails tells its listener: the error's url and code, then whether the info was empty. */
    private static String failedFetch(String streamUrl) throws InterruptedException {
        AtomicReference<String> heard = new AtomicReference<>();
        // The error is kept in a field and joined only in onInfoLoaded, so the expected strings
        // hold only when onError comes first; the reverse order would read "null". The == test
        // checks for the very instance that ShoutcastInfo.empty() returns.
        new HtmlFetchTask(new HtmlFetchTask.Listener() {
            private String error;

            @Override
            public void onError(String url, int errorCode) {
                error = url + " " + errorCode;
            }

            @Override
            public void onInfoLoaded(ShoutcastInfo info) {
                heard.set(error + (info == ShoutcastInfo.empty() ? ", empty" : ""));
            }
        }).execute(streamUrl);
        return await(heard);
    }

    @Test
    public void htmlFetchTaskReportsAPageThatIsNotAStatusPageOrCantBeReadThenGivesEmptyInfo() throws Exception {
        HttpServer server = statusServer("<html><body>Radio station</body></html>");
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            // Here /7.html answers 200 with a page that has no comma fields, so -3 marks a page
            // that was read but is no status page. The -1 cases below are a port nothing answers
            // on and a url that can't be parsed.
            assertEquals(stream + " -3, empty", failedFetch(stream));
        } finally {
            server.stop(0);
        }
        // The station is gone: nothing answers on its port any more.
        assertEquals(stream + " -1, empty", failedFetch(stream));
        assertEquals("not a url -1, empty", failedFetch("not a url"));
    }

    @Test
    public void networkInfoTaskReadsANetworkTracksTagsAndLeavesMissingOnesBlank() throws Exception {
        String url = "http://127.0.0.1:1/track.mp3";
        // The task is given this same url, so the shadow answers from what is registered here, and
        // nothing needs to answer on port 1. Only the artist is set, so album and year come back
        // as empty strings, giving "|Elvy|".
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Elvy");
        AtomicReference<String> tags = new AtomicReference<>();
        new NetworkInfoTask((album, artist, year) -> tags.set(album + "|" + artist + "|" + year)).execute(url);
        assertEquals("|Elvy|", await(tags));
    }
}
