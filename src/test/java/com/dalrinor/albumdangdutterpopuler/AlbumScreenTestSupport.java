/*
 * Base for the album screens' Robolectric tests, parameterised by the screen class and the length
 * every played track reports. Before each test it makes media sources answer by asset offset and
 * builds the app's services, keeping the audio and cache services for assertions; after each test
 * it stops any local HTTP server. Tests start a screen with start() or open(), drive it through
 * click, menu, pick and trackInfo, which each wait for posted work and started services, and read
 * back rows(), text(), shown() and the services' state. The scenario helpers further down chain
 * these steps and assert the expectations the album screens share.
 */
package com.dalrinor.albumdangdutterpopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * What the album screens' tests share: the screen started from its launcher entry, the app's
 * services run as the system runs them (AppStarter.Services), the album's bundled tracks lasting
 * the given time to the player, a station and a song served on 127.0.0.1, and what the tests do on
 * the screen and read from it.
 */
abstract class AlbumScreenTestSupport<A extends Activity> {
    /**
     * The application Robolectric built for this test. Shadows, preferences and files are all
     * reached through it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /** The album's playlist key (the asset folder of its tracks), as each screen names it. */
    final String key;
    private final Class<A> type;
    /**
     * Reported as every track's length by the media info provider set in runTheAppsServices.
     */
    private final int duration;
    AppStarter.Services services;
    /**
     * The instances services made, kept so assertions see the state the screen changes.
     */
    AudioService audio;
    AudioCacheService cache;
    /**
     * Drives the screen's lifecycle. screen is replaced on every recreate, so helpers read the
     * field afresh instead of keeping their own copy.
     */
    ActivityController<A> controller;
    A screen;
    private HttpServer server;
    /**
     * Written on the HTTP server's handler thread and read on the test thread.
     */
    volatile int statusRequests;

    AlbumScreenTestSupport(Class<A> type, int duration) {
        this.type = type;
        this.duration = duration;
        // For Audio345493 this gives "Audio345493/playlist_820410_495624_345493". The class name
        // must start with "Audio", whose length is cut from the second copy.
        key = type.getSimpleName() + "/playlist_820410_495624_" + type.getSimpleName().substring("Audio".length());
    }

    @Before
    public void runTheAppsServices() {
        // Asset file descriptors become data sources named by their start offset. tagFirstTrack
        // builds the same "asset@" name, so its metadata lands on the source the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every source reports the constructor's duration and a preparation delay of 0.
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
        // Built from the package's launcher filter, so the assertion below proves the screen is a
        // launcher entry in the manifest.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        assertTrue(app.getPackageManager().queryIntentActivities(launcher, 0).stream()
                .anyMatch(info -> info.activityInfo.name.equals(type.getName())));
        // setup() runs create, start, post-create, resume and visible. Loading may still be
        // pending until settle runs.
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
        // Full teardown. settle then runs what the screen and services posted on the way out.
        controller.pause().stop().destroy();
        settle();
    }

    /** A configuration change: the screen is made anew. */
    void recreate() throws Exception {
        // recreate keeps the controller but makes a new activity, so screen must be read again.
        controller.recreate();
        screen = controller.get();
        settle();
    }

    /** Runs what was posted and the services started, until nothing more is started. */
    void settle() throws Exception {
        services.runUntil(() -> shadowOf(app).peekNextStartedService() == null);
    }

    static void idleFor(int millis) {
        // Advances the main looper's clock by millis and runs the delayed work that falls due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The saved playlist the screen finds when opened: the album's tracks, then these. */
    void savePlaylist(AudioItem... more) throws IOException {
        String name = type.getSimpleName();
        // The album part comes from string-array resources named after the screen class, e.g.
        // Audio345493_track_files.
        Playlist playlist = new Playlist.PlaylistExpander(key, null).addTracks(app, array(name + "_track_files"),
                array(name + "_track_titles"), array(name + "_track_descriptions"), array(name + "_track_types")).build();
        // Extra items go after the album's two tracks (Tone A and Tone E), so their rows start at
        // position 2.
        playlist.entries.addAll(Arrays.asList(more));
        // Written under the same name that savedPlaylistPath reads.
        new Playlist.PlaylistFile(playlist).write(app, name + "_playlist.json");
    }

    private int array(String name) {
        // Looked up by name at run time. A name with no matching resource gives 0.
        return app.getResources().getIdentifier(name, "array", app.getPackageName());
    }

    /** What a device reads of the first track's tags (null: a tag it lacks). */
    void tagFirstTrack(String album, String artist, String year) throws IOException {
        // Opening the asset's descriptor exposes its start offset, which the transform in
        // runTheAppsServices also uses.
        try (AssetFileDescriptor afd = app.getAssets().openFd(key + "/track1.wav")) {
            DataSource track = DataSource.toDataSource("asset@" + afd.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
            ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
            ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        }
    }

    /**
     * Serves a station whose status page (/7.html) names this song, and a song file at any other
     * path; with no song, every path answers 404. The status page's requests are counted.
     */
    void serve(String song) throws IOException {
        stopServer();
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean status = exchange.getRequestURI().getPath().equals("/7.html");
            // Counts every request for /7.html, including those answered with 404.
            statusRequests += status ? 1 : 0;
            if (song == null) {
                // A length of -1 sends the response without a body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // The status numbers are current 12, status 1 (online), peak 45, max 100, unique 9 and
            // bitrate 128. checkTheStationsInfo expects them as "Listeners: 12 (9 unique)".
            byte[] body = (status ? "<html><body>12,1,45,100,9,128," + song + "</body></html>" : "ID3 song")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", status ? "text/html" : "audio/mpeg");
            // The length is given up front, so the client gets a fixed-length response.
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
        // Sets the WRITE_SETTINGS app op for this app's uid. mode is an AppOpsManager MODE_ value
        // such as MODE_ALLOWED.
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
            // For the two album tracks with the second current, this builds "Tone A;Tone E*;".
            rows.append(((TextView) row(i).findViewById(R.id.row_title)).getText())
                    .append(row(i).isActivated() ? "*" : "").append(';');
        }
        return rows.toString();
    }

    void click(int id) throws Exception {
        // performClick runs the view's click listener at once. settle then lets the screen and
        // services act on it.
        view(id).performClick();
        settle();
    }

    void menu(int id) throws Exception {
        // Calls the screen's menu handler directly with a RoboMenuItem carrying only this id,
        // without opening the menu.
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        settle();
    }

    /** The item with this title in a row's context menu as a long press fills it; null when it has none. */
    MenuItem contextItem(int position, int titleId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // createContextMenu runs the row's OnCreateContextMenuListener, so the menu holds what a
        // long press would show.
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Matched by localised title, not by item id. The first match wins.
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleId))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Picks the item with this title from a row's context menu. */
    void pick(int position, int titleId) throws Exception {
        // A title the menu lacks passes null to onContextItemSelected.
        screen.onContextItemSelected(contextItem(position, titleId));
        settle();
    }

    /** The text the screen shares. */
    String shared() {
        // Consumes the next started activity, so each share must be read once and in order. It
        // must be an ACTION_SEND.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** A field of the dialog shown last, null when it is hidden. */
    static String shown(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // Any visibility other than VISIBLE reads as null, so GONE and INVISIBLE look the same
        // here.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Opens a row's track info: the progress dialog shows until the info dialog replaces it.
     * Robolectric prepares a managed dialog only when it creates it (a device on every show), so an
     * earlier info dialog is removed first.
     */
    void trackInfo(int position) throws Exception {
        // Removing dialog 2 means the next show creates, and so prepares, the info dialog with the
        // new track's fields.
        screen.removeDialog(2);
        screen.onContextItemSelected(contextItem(position, R.string.audio_context_menu_track_info));
        // The progress dialog must show at once, before any service work runs.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        services.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
    }

    /** The playlist file the screen saved. */
    String savedPlaylist() throws IOException {
        return new String(Files.readAllBytes(savedPlaylistPath()), StandardCharsets.UTF_8);
    }

    private Path savedPlaylistPath() {
        // The same file name savePlaylist passes to PlaylistFile.write, resolved in the app's
        // private files.
        return app.getFileStreamPath(type.getSimpleName() + "_playlist.json").toPath();
    }

    /** Leaves the screen, renames the second track in the saved playlist file and opens it again: the saved one is loaded. */
    void reopenWithTheSecondTrackSavedAs(String title) throws Exception {
        close();
        // Plain text replacement on the JSON changes every "Tone E" in the file. The reopened rows
        // must then show the new title, which proves the file was read.
        Files.write(savedPlaylistPath(), savedPlaylist().replace("Tone E", title).getBytes(StandardCharsets.UTF_8));
        open();
        assertEquals("Tone A*;" + title + ";", rows());
    }

    /** Leaves the screen, saves a playlist that adds this track and opens the screen again: the saved one is loaded. */
    void reopenOnASavedPlaylistAdding(AudioItem track) throws Exception {
        close();
        savePlaylist(track);
        open();
        // The two album tracks come first, with the first current, then the added track.
        assertEquals("Tone A*;Tone E;" + track.title + ";", rows());
    }

    /** Opens the screen and taps the second row. */
    void openAndPlayTheSecondRow() throws Exception {
        open();
        // Tapping row 1 starts the second track, and settle lets playback begin.
        row(1).performClick();
        settle();
    }

    /**
     * Plays the second row for a second, leaves the screen and opens it fresh, the playback service
     * answering its bind (the screen's first) only after the saved playlist has loaded, as a device
     * may: the second track plays on, not restarted.
     */
    void playTheSecondRowLeaveAndOpenAgain() throws Exception {
        openAndPlayTheSecondRow();
        // One second of play lets the checks after reopening tell a resumed track (1000 or more)
        // from a restarted one.
        idleFor(1000);
        close();
        ComponentName player = new ComponentName(app, AudioService.class);
        // Keeps Robolectric from answering the screen's bind to the player by itself, so the test
        // answers it below.
        shadowOf(app).declareComponentUnbindable(player);
        // Connections bound before reopening are counted, so index bound is the reopened screen's
        // first bind.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        open();
        // Hands over the very AudioService the test holds, wrapped in the app's binder. open() has
        // already settled, so the saved playlist loaded first.
        shadowOf(app).getBoundServiceConnections().get(bound).onServiceConnected(player, new ServiceBinder<>(audio));
        settle();
        assertTrue(audio.isPlaying());
        // Index 1 is the second track.
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        assertTrue(audio.getCurrentPosition() >= 1000);
    }

    /** The second track is current: its row starred and its title shown. */
    void assertTheSecondTrackIsCurrent() {
        assertEquals("Tone A;Tone E*;", rows());
        assertEquals("Tone E", text(R.id.track_title));
    }

    /** Plays the second row and opens its track info; then a configuration change makes the screen anew. */
    void playTheSecondTrackShowItsInfoAndRecreate() throws Exception {
        openAndPlayTheSecondRow();
        trackInfo(1);
        recreate();
    }

    /** The info dialog of the second track shows. */
    static void assertTheSecondTracksInfoShows() {
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tone E", shown(R.id.title_text));
    }

    /** Pauses: the play button shows, and the time blinks (hidden for half a second, then shown). */
    void pauseAndSeeTheTimeBlink() throws Exception {
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        idleFor(500);
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        idleFor(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
    }

    /** Resumes: playing, with the pause button shown. */
    void resume() throws Exception {
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
    }

    /** Steps from the first track to the next and back. */
    void stepToTheNextTrackAndBack() throws Exception {
        click(R.id.next);
        assertEquals("Tone E", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", text(R.id.track_title));
    }

    /** Drags the seek bar to this position. */
    void seek(int millis) throws Exception {
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // Calls the seek bar's listener directly with fromUser true, as a drag reports, without
        // moving the bar.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, millis, true);
        settle();
    }

    /** Drags the seek bar to this position: the player is there (within a second) and the time shows it. */
    void seekTo(int millis, String time) throws Exception {
        seek(millis);
        // A delta of 999 accepts any position within a second either way, e.g. 64001 to 65999 for
        // 65000.
        assertEquals(millis, audio.getCurrentPosition(), 999);
        assertEquals(time, text(R.id.time_current));
    }

    /** Shuffle on from its indicator and off from the menu; then repeat of the current song from its indicator. */
    void shuffleOnAndOffThenRepeatTheCurrentSong() throws Exception {
        click(R.id.indicator_shuffle);
        // Toast texts are compared as English strings.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        // The indicator is checked by the resource its drawable was created from.
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    /** Go to the current track, with none playing: the screen says so. */
    void goToTheCurrentTrackWithNone() throws Exception {
        menu(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
    }

    /** The first row's track info: its title, these tags (null: one the dialog hides) and its description. */
    void checkTheFirstTracksInfo(String album, String artist, String year) throws Exception {
        trackInfo(0);
        assertEquals("Tone A", shown(R.id.title_text));
        // An expected null means that tag's text view is not VISIBLE.
        assertEquals(artist, shown(R.id.artist_text));
        assertEquals(album, shown(R.id.album_text));
        assertEquals(year, shown(R.id.year_text));
        assertEquals("One second of A (440 Hz).", shown(R.id.description_text));
    }

    /**
     * Opens the screen and the first row's track info; while its tags load, a configuration change
     * makes the screen anew, its playlist loading again. Robolectric brings back no managed dialog,
     * so the progress dialog is prepared again here as Android's restoreManagedDialogs does; the
     * first track's info then shows.
     */
    void rotateWhileTheFirstTracksInfoLoads() throws Exception {
        open();
        // Picks the info item without waiting, so the tags are still loading when the screen is
        // recreated.
        screen.onContextItemSelected(contextItem(0, R.string.audio_context_menu_track_info));
        controller.recreate();
        screen = controller.get();
        screen.showDialog(3);
        services.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals("Tone A", shown(R.id.title_text));
        assertEquals("One second of A (440 Hz).", shown(R.id.description_text));
    }

    /** The second row's track info: its title, and no artist or year (the track has no tags). */
    void checkTheSecondTracksInfo() throws Exception {
        trackInfo(1);
        assertEquals("Tone E", shown(R.id.title_text));
        assertNull(shown(R.id.artist_text));
        assertNull(shown(R.id.year_text));
    }

    /** A live stream's track info: its title over the station's song, and the station online with its listeners. */
    void checkTheStationsInfo(int position, String title, String song) throws Exception {
        trackInfo(position);
        String eol = System.getProperty("line.separator");
        // Expected title text: the item's title, a blank line made of two platform line
        // separators, then the station's song.
        assertEquals(title + eol + eol + song, shown(R.id.title_text));
        // 12 and 9 come from the body serve() returns. Only the start is compared.
        assertTrue(shown(R.id.shoutcast_text).startsWith("Station is online" + eol + "Listeners: 12 (9 unique)"));
    }

    /**
     * Opens the screen on a saved playlist that adds a live stream (row 2) and a network track (row
     * 3) whose server answers 404 to everything: the device can't read the track's tags.
     */
    void openWithAStationAndATrackThatAnswer404() throws Exception {
        // serve(null) makes every path answer 404, /7.html included, so the station has no
        // readable status page.
        serve(null);
        // The retriever throws for the network track's url, keyed with an empty header map.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url("/gone.mp3"), new HashMap<>()),
                new IllegalArgumentException("HTTP 404"));
        // Rows 0 and 1 are the album's, row 2 is the live stream at "/;stream", and row 3 is the
        // network track.
        savePlaylist(new AudioItem(url("/;stream"), "Radio", "Live", AudioItem.TrackType.LIVE_STREAM),
                new AudioItem(url("/gone.mp3"), "Gone", "", AudioItem.TrackType.NETWORK_FILE));
        open();
    }

    /**
     * A station whose status page answers 404 is recorded: its track info opens with its own title
     * and no status, and opens so again without asking its server a second time. A track whose
     * tags can't be read shows its info with blank tags.
     */
    void checkAStationWithoutStatusIsAskedOnce() throws Exception {
        openWithAStationAndATrackThatAnswer404();
        // The second pass must get its answer without a new request, which statusRequests == 1
        // checks below.
        for (int i = 0; i < 2; i++) {
            trackInfo(2);
            assertEquals("Radio", shown(R.id.title_text));
            assertNull(shown(R.id.shoutcast_text));
        }
        assertEquals(1, statusRequests);
        trackInfo(3);
        assertEquals("Gone", shown(R.id.title_text));
        assertNull(shown(R.id.artist_text));
    }

    /**
     * Picks a set-as-sound item without the settings permission: the screen asks for it and, on yes,
     * opens the system's settings screen; returns that request.
     */
    Intent pickAndAgreeToOpenTheWriteSettings(int position, int titleId) throws Exception {
        pick(position, titleId);
        // The screen must first ask with an AlertDialog carrying the permission request message.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage().toString());
        // performClick on the positive button runs its listener as a tap would.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The settings screen is started for a result. The returned request holds its intent and
        // request code.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        return settings;
    }

    /** The storage permission granted in answer to the screen's request with this code. */
    void grantStorage(int requestCode) throws Exception {
        // Granted in the shadow first, so later permission checks agree with the result handed to
        // the screen.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(requestCode, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        settle();
    }

    /** The sound of this type (RingtoneManager.TYPE_…) is set. */
    void assertTheSoundIsSet(int type) {
        // Non-null once any uri has been stored as that type's default.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
    }

    /** A row's ringtone item, picked once the device turns out to have no phone service, is refused. */
    void pickTheRingtoneWithoutPhoneService(int position) {
        // The menu is built while the phone type is still the default, so the item exists. The
        // type changes only before the pick.
        MenuItem ringtone = contextItem(position, R.string.audio_context_menu_ringtone);
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        screen.onContextItemSelected(ringtone);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
    }

    /** Opens the screen on a saved playlist that adds a network track at this path, and shares that row; returns its url. */
    String openWithANetworkSongAndShareIt(String path) throws Exception {
        String song = url(path);
        savePlaylist(new AudioItem(song, "Song", "", AudioItem.TrackType.NETWORK_FILE));
        open();
        // Row 2 is the added song, after the two album tracks.
        pick(2, R.string.audio_context_menu_share);
        // The shared text is "Listening to", the title and then the url. For a bundled track no
        // url follows, as shareTheSecondRowAndFollowTheCacheStatus expects.
        assertEquals("Listening to Song " + song, shared());
        return song;
    }

    /** With the first track playing, a network song is queued and playback paused: the song downloads. */
    void queueTheSongAndPause(String song) throws Exception {
        // Waits until the first track plays before queueing, so the queued song meets a playing
        // track.
        services.runUntil(() -> cache.getStatus("track1.wav") == CacheItem.CacheState.PLAYING);
        cache.setStatus(song, CacheItem.CacheState.QUEUED);
        // The test waits for the pause to reach the cache before it waits on the download.
        click(R.id.pause);
        services.runUntil(() -> cache.getStatus("track1.wav") == CacheItem.CacheState.PAUSED);
        services.runUntil(() -> cache.isDownloaded(song));
    }

    /**
     * Opens the screen on a saved playlist that adds a network track at this url, shares the second
     * row, and follows the cache status as playback moves, is paused and resumed; a queued download
     * waits while the settings say so, and the downloaded track then plays from the cache.
     */
    void shareTheSecondRowAndFollowTheCacheStatus(String song) throws Exception {
        savePlaylist(new AudioItem(song, "Song", "", AudioItem.TrackType.NETWORK_FILE));
        open();
        pick(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone E", shared());

        services.runUntil(() -> cache.getStatus("track1.wav") == CacheItem.CacheState.PLAYING);
        row(1).performClick();
        services.runUntil(() -> cache.getStatus("track2.wav") == CacheItem.CacheState.PLAYING);
        // Moving to track2 must stop track1's cache entry.
        assertEquals(CacheItem.CacheState.STOPPED, cache.getStatus("track1.wav"));
        click(R.id.pause);
        services.runUntil(() -> cache.getStatus("track2.wav") == CacheItem.CacheState.PAUSED);

        // commit, not apply, so the setting is stored before the next step reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_download_enabled", false).commit();
        cache.setStatus(song, CacheItem.CacheState.QUEUED);
        click(R.id.play);
        services.runUntil(() -> cache.getStatus("track2.wav") == CacheItem.CacheState.PLAYING);
        // Resuming with auto download off must leave the queued song not downloaded.
        assertFalse(cache.isDownloaded(song));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_download_enabled", true).commit();
        click(R.id.pause);
        // With auto download back on, pausing lets the queued song download.
        services.runUntil(() -> cache.isDownloaded(song));

        row(2).performClick();
        services.runUntil(() -> cache.getStatus(song) == CacheItem.CacheState.PLAYING);
        // Once downloaded, the song plays from the cache rather than streaming.
        assertFalse(audio.isStreaming());
    }
}
