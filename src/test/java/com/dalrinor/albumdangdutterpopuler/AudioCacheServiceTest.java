/*
 * Drives AudioCacheService through its start-command intents against a local HTTP server, then
 * checks the broadcasts it sends and the files it leaves on disk. A loopback HttpServer on a free
 * port serves a 404 path and an HTML page in every test, and each test adds its own paths.
 * command() creates one service controller on first use and sends it every later intent.
 * idleUntil() keeps starting the services the app asked for and running the main looper until a
 * condition on the recorded broadcasts holds. Statuses are read back per URI in broadcast order,
 * so a test can assert a whole status sequence.
 */
package com.dalrinor.albumdangdutterpopuler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.dalrinor.albumdangdutterpopuler.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers keyed by service class name, so startRequested() reuses one instance per class.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private HttpServer server;
    private ServiceController<AudioCacheService> cache;
    /**
     * Shared by command() and startRequested(), so every startCommand gets a new, increasing start
     * id.
     */
    private int startId;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port; url() reads it back from the server address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/missing.mp3", ex -> {
            // A response length of -1 sends the 404 with no body.
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        // An HTML content type on a .mp3 path, so a 200 response of the wrong type can be checked
        // as a failure.
        server.createContext("/page.mp3", ex -> send(ex, "text/html", "<html></html>".getBytes()));
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static void send(com.sun.net.httpserver.HttpExchange ex, String type, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private AudioCacheService command(String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value);
        // Only the first call builds and creates the service; later calls reuse it until a test
        // sets cache back to null, as the load test does to get a second instance.
        if (cache == null) cache = Robolectric.buildService(AudioCacheService.class, intent).create();
        cache.withIntent(intent).startCommand(0, ++startId);
        return cache.get();
    }

    /** Starts what the app asked to start, as the system would: one running instance per service. */
    private void startRequested() {
        // Start requests are only recorded by the shadow application, and nothing runs the
        // requested services unless this loop does.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (!running.containsKey(name)) running.put(name, Robolectric.buildService(serviceClass(name), intent).create());
            running.get(name).withIntent(intent).startCommand(0, ++startId);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls for at most ten seconds of real time, because the HTTP server and the downloads
        // run on other threads.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round starts any newly requested service, runs posted main-thread work, then
            // sleeps briefly so background threads can progress.
            startRequested();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Only broadcasts whose action carries the AudioCache.broadcast. prefix are kept.
            if ((P + "AudioCache.broadcast." + action).equals(intent.getAction())) found.add(intent);
        }
        return found;
    }

    private List<String> statuses(String uri) {
        List<String> found = new ArrayList<>();
        for (Intent intent : broadcasts("STATUS_CHANGE")) {
            // Broadcast order is kept, so the list is the status history of one URI.
            if (uri.equals(intent.getStringExtra(P + "extra.FILE"))) found.add(intent.getStringExtra(P + "extra.STATUS"));
        }
        return found;
    }

    private static AudioCacheService bound(AudioCacheService service) {
        // onBind returns a ServiceBinder whose serviceReference holds the service, which is how a
        // bound client reaches it.
        return (AudioCacheService) ((ServiceBinder<?>) service.onBind(new Intent())).serviceReference.get();
    }

    @Test
    public void downloadLandsTheServedBytesAtTheMapsPath() throws Exception {
        byte[] body = new byte[20000];
        Arrays.fill(body, (byte) 7);
        // One-element array, so the handler lambda running on a server thread can hand back the
        // Accept header it saw.
        String[] accept = new String[1];
        server.createContext("/tone.mp3", ex -> {
            accept[0] = ex.getRequestHeaders().getFirst("Accept");
            send(ex, "audio/mpeg", body);
        });
        String uri = url("/tone.mp3");
        AudioCacheService service = bound(command("DOWNLOAD", "FROM_URI", uri));
        idleUntil(() -> statuses(uri).contains("DOWNLOADED"));

        // The exact list rules out repeated or extra statuses for this URI, not just a wrong final
        // one.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertEquals("audio/*", accept[0]);
        assertTrue(service.isDownloaded(uri));
        assertTrue(service.getPath(uri).startsWith(app.getCacheDir().getPath()));
        assertArrayEquals(body, Files.readAllBytes(new File(service.getPath(uri)).toPath()));
    }

    @Test
    public void failedDownloadsEndInErrorWithNoFile() throws Exception {
        int closedPort;
        // Opening and then closing a socket on a free port leaves a port with nothing listening,
        // so the third URI fails at connect time.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // Three ways to fail: a 404, a 200 with a non-audio content type, and a refused
        // connection.
        List<String> uris = Arrays.asList(url("/missing.mp3"), url("/page.mp3"), "http://127.0.0.1:" + closedPort + "/refused.mp3");
        for (String uri : uris) command("DOWNLOAD", "FROM_URI", uri);
        idleUntil(() -> uris.stream().allMatch(uri -> statuses(uri).contains("ERROR")));
        for (String uri : uris) {
            assertFalse(cache.get().isDownloaded(uri));
            // getPath still answers for a failed URI, and nothing may exist at that path.
            assertFalse(new File(cache.get().getPath(uri)).exists());
            assertTrue(broadcasts("ERROR").stream().anyMatch(error -> uri.equals(error.getStringExtra(P + "extra.FILE"))
                    && !error.getStringExtra(P + "extra.ERROR_MESSAGE").isEmpty()));
        }

        // With caching switched off in the default shared preferences, a new download command must
        // not ask for any service to start.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(CachePrefs.CACHING_ENABLED, false).commit();
        command("DOWNLOAD", "FROM_URI", url("/tone.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancelStopsARunningDownloadAndDropsThePartialFile() throws Exception {
        CountDownLatch cancelSent = new CountDownLatch(1);
        server.createContext("/long.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Announces 200000 bytes but sends only half before waiting, so the client stays in
            // the middle of the download.
            ex.sendResponseHeaders(200, 200000);
            OutputStream out = ex.getResponseBody();
            out.write(new byte[100000]);
            out.flush();
            try {
                // The server thread blocks here until the test has sent the cancel, for at most
                // ten seconds.
                cancelSent.await(10, TimeUnit.SECONDS);
                out.write(new byte[100000]);
            } catch (Exception ignored) {
            }
            ex.close();
        });
        String uri = url("/long.mp3");
        AudioCacheService service = bound(command("DOWNLOAD", "FROM_URI", uri));
        idleUntil(() -> statuses(uri).contains("DOWNLOADING"));
        service.cancelDownload(uri);
        // Delivers any service start that the cancel asked for before the server is released.
        startRequested();
        // Releasing the server lets the client's blocked read return, so the download can see the
        // cancel and stop.
        cancelSent.countDown();
        idleUntil(() -> statuses(uri).contains("CANCELLED"));

        assertFalse(statuses(uri).contains("DOWNLOADED"));
        assertFalse(new File(service.getPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        String uri = url("/kept.mp3");
        // START with a null value only creates and binds the service, which gives the test a
        // handle to set up cache state directly.
        AudioCacheService service = bound(command("START", "FROM_URI", null));
        File file = new File(service.generatePath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // The item is set up by hand as downloaded at its generated path, so DELETE has a real
        // file to remove.
        service.setPath(uri, file.getPath());
        service.setDownloaded(uri, true);

        command("DELETE", "FROM_URI", uri);
        idleUntil(() -> !broadcasts("DELETED").isEmpty());
        assertEquals(uri, broadcasts("DELETED").get(0).getStringExtra(P + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(uri));

        // A delete still running when the service is destroyed ends with its broadcast, not a crash.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        service.setDownloaded(uri, true);
        command("DELETE", "FROM_URI", uri);
        // The controller is destroyed right after the DELETE is sent, before any looper work has
        // run.
        cache.destroy();
        idleUntil(() -> broadcasts("DELETED").size() == 2);
        assertFalse(file.exists());
    }

    @Test
    public void savedCacheLoadsBackInANewServiceInstance() throws Exception {
        String done = url("/done.mp3");
        String failed = url("/failed.mp3");
        AudioCacheService first = bound(command("START", "FROM_URI", null));
        // One item downloaded at its generated path and one left in ERROR, so both kinds must
        // survive the round trip.
        first.setPath(done, first.generatePath(done));
        first.setDownloaded(done, true);
        first.setStatus(done, CacheItem.CacheState.DOWNLOADED);
        first.setStatus(failed, CacheItem.CacheState.ERROR);
        command("SAVE_CACHE", "FILENAME", "test_cache.dat");
        idleUntil(() -> !broadcasts("SAVED").isEmpty());

        // Clearing the controller makes command() build and create a fresh service instance.
        cache = null;
        AudioCacheService second = bound(command("LOAD_CACHE", "FILENAME", "test_cache.dat"));
        // The load has not run yet when the command returns; the item only appears after idleUntil
        // has run the work.
        assertFalse(second.hasItem(done));
        idleUntil(() -> !broadcasts("LOADED").isEmpty());
        assertEquals(CacheItem.CacheState.DOWNLOADED, second.getStatus(done));
        assertTrue(second.isDownloaded(done));
        // The new instance must report the same path that the first one stored.
        assertEquals(first.getPath(done), second.getPath(done));
        assertEquals(CacheItem.CacheState.ERROR, second.getStatus(failed));
    }
}
