package com.dalrinor.albumdangdutterpopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * What the album screens' tests share: the screen started from its launcher entry, the app's
 * services run as the system runs them (AppStarter.Services), the album's bundled tracks lasting
 * the given time to the player, a station and a song served on 127.0.0.1, and what the tests do on
 * the screen and read from it.
 */
abstract class AlbumScreenTestSupport<A extends Activity> {
    final Application app = RuntimeEnvironment.getApplication();
    /** The album's playlist key (the asset folder of its tracks), as each screen names it. */
    final String key;
    private final Class<A> type;
    private final int duration;
    AppStarter.Services services;
    AudioService audio;
    AudioCacheService cache;
    ActivityController<A> controller;
    A screen;
    private HttpServer server;

    AlbumScreenTestSupport(Class<A> type, int duration) {
        this.type = type;
        this.duration = duration;
        key = type.getSimpleName() + "/playlist_820410_495624_" + type.getSimpleName().substring("Audio".length());
    }

    @Before
    public void runTheAppsServices() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration, 0));
        services = new AppStarter.Services();
        audio = services.get(AudioService.class);
        cache = services.get(AudioCacheService.class);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts the screen from its launcher entry; settle() lets it load. */
    A start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        assertTrue(app.getPackageManager().queryIntentActivities(launcher, 0).stream()
                .anyMatch(info -> info.activityInfo.name.equals(type.getName())));
        controller = Robolectric.buildActivity(type, launcher.setClassName(app, type.getName())).setup();
        screen = controller.get();
        return screen;
    }

    /** Starts the screen from its launcher entry and lets it load. */
    A open() throws Exception {
        start();
        settle();
        return screen;
    }

    /** Leaves the screen. */
    void close() throws Exception {
        controller.pause().stop().destroy();
        settle();
    }

    /** A configuration change: the screen is made anew. */
    void recreate() throws Exception {
        controller.recreate();
        screen = controller.get();
        settle();
    }

    /** Runs what was posted and the services started, until nothing more is started. */
    void settle() throws Exception {
        services.runUntil(() -> shadowOf(app).peekNextStartedService() == null);
    }

    static void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The saved playlist the screen finds when opened: the album's tracks, then these. */
    void savePlaylist(AudioItem... more) throws IOException {
        String name = type.getSimpleName();
        Playlist playlist = new Playlist.PlaylistExpander(key, null).addTracks(app, array(name + "_track_files"),
                array(name + "_track_titles"), array(name + "_track_descriptions"), array(name + "_track_types")).build();
        playlist.entries.addAll(Arrays.asList(more));
        new Playlist.PlaylistFile(playlist).write(app, name + "_playlist.json");
    }

    private int array(String name) {
        return app.getResources().getIdentifier(name, "array", app.getPackageName());
    }

    /** What a device reads of the first track's tags (null: a tag it lacks). */
    void tagFirstTrack(String album, String artist, String year) throws IOException {
        try (AssetFileDescriptor afd = app.getAssets().openFd(key + "/track1.wav")) {
            DataSource track = DataSource.toDataSource("asset@" + afd.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
            ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
            ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        }
    }

    /** Serves a station whose status page (/7.html) names this song, and a song file at any other path. */
    void serve(String song) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean status = exchange.getRequestURI().getPath().equals("/7.html");
            byte[] body = (status ? "<html><body>12,1,45,100,9,128," + song + "</body></html>" : "ID3 song")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", status ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The user's choice on the system screen that lets apps change system settings. */
    void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    View view(int id) {
        return screen.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** A row as the list shows it (made by its adapter, so rows below the screen's edge are there too). */
    View row(int position) {
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        return list.getAdapter().getView(position, null, list);
    }

    /** Each row's title, the current one starred. */
    String rows() {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < ((RecyclerView) view(R.id.recycler)).getAdapter().getCount(); i++) {
            rows.append(((TextView) row(i).findViewById(R.id.row_title)).getText())
                    .append(row(i).isActivated() ? "*" : "").append(';');
        }
        return rows.toString();
    }

    void click(int id) throws Exception {
        view(id).performClick();
        settle();
    }

    void menu(int id) throws Exception {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        settle();
    }

    /** The item with this title in a row's context menu as a long press fills it; null when it has none. */
    MenuItem contextItem(int position, int titleId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleId))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Picks the item with this title from a row's context menu. */
    void pick(int position, int titleId) throws Exception {
        screen.onContextItemSelected(contextItem(position, titleId));
        settle();
    }

    /** The text the screen shares. */
    String shared() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** A field of the dialog shown last, null when it is hidden. */
    static String shown(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Opens a row's track info: the progress dialog shows until the info dialog replaces it.
     * Robolectric prepares a managed dialog only when it creates it (a device on every show), so an
     * earlier info dialog is removed first.
     */
    void trackInfo(int position) throws Exception {
        screen.removeDialog(2);
        screen.onContextItemSelected(contextItem(position, R.string.audio_context_menu_track_info));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        services.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
    }
}
