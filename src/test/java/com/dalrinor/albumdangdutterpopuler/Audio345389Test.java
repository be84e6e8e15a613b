package com.dalrinor.albumdangdutterpopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The first album screen, started from its launcher entry, doing the album jobs (issue 6). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio345389Test {
    private static final String FOLDER = "Audio345389/playlist_820410_495624_345389/";
    private final Application app = RuntimeEnvironment.getApplication();
    private AppStarter.Services services;
    private ActivityController<Audio345389> controller;
    private Audio345389 screen;
    private HttpServer server;

    @Before
    public void device() throws Exception {
        // What a device knows of the tracks: each lasts three seconds; the first has tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        try (AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "track1.wav")) {
            DataSource track1 = DataSource.toDataSource("asset@" + afd.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dangdut");
            ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rhoma");
            ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_YEAR, "1977");
        }
        services = new AppStarter.Services();
        // A station's status page and a downloadable track, served on this machine.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().equals("/7.html")
                    ? "<html><body>12,1,45,100,9,128,Rhoma - Begadang</body></html>".getBytes(StandardCharsets.UTF_8)
                    : Files.readAllBytes(new File("src/main/assets/" + FOLDER + "track2.wav").toPath());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts the launcher entry and lets it load its rows and start the first track. */
    private void open() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, Audio345389.class.getName());
        controller = Robolectric.buildActivity(Audio345389.class, launch).setup();
        screen = controller.get();
        services.runUntil(() -> rows().getChildCount() > 0 && audio().isPlaying()
                && title(R.id.track_title).equals(audio().getNowPlayingText()));
    }

    /** Closes the screen, adds a network track and a live stream to its saved playlist, opens it again. */
    private void openWithNetworkTracks() throws Exception {
        open();
        controller.pause().stop().destroy();
        services.runUntil(() -> Audio345389_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
        File saved = app.getFileStreamPath("Audio345389_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        json.getJSONArray("entries").put(new JSONObject().put("url", url("/song.wav")).put("title", "Song")
                .put("trackType", "NETWORK_FILE"));
        json.getJSONArray("entries").put(new JSONObject().put("url", url("/;stream")).put("title", "Radio")
                .put("description", "Live").put("trackType", "LIVE_STREAM"));
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        open();
        services.runUntil(() -> rows().getChildCount() == 4);
    }

    private AudioService audio() {
        return services.get(AudioService.class);
    }

    private AudioCacheService cache() {
        return services.get(AudioCacheService.class);
    }

    private RecyclerView rows() {
        return screen.findViewById(R.id.recycler);
    }

    private String title(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String row(int index) {
        return ((TextView) rows().getChildAt(index).findViewById(R.id.row_title)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        services.runUntil(() -> shadowOf(app).peekNextStartedService() == null);
    }

    /** Taps a row and waits until its track plays. */
    private void tap(int index) throws Exception {
        rows().getChildAt(index).performClick();
        services.runUntil(() -> audio().isPlaying() && audio().getCurrentItem() == audio().getPlaylist().getItem(index));
    }

    /** The row's context menu item with this title, or null when the menu has none. */
    private MenuItem contextItem(int index, int titleId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rows().getChildAt(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleId))) return menu.getItem(i);
        }
        return null;
    }

    private void select(int index, int titleId) {
        screen.onContextItemSelected(contextItem(index, titleId));
    }

    private void option(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
    }

    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private String sharedText() {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The dialog shown last, if it still shows and is not the progress dialog. */
    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
    }

    /** Opens the track info of a row and waits for the info dialog after the progress dialog. */
    private Dialog trackInfo(int index) throws Exception {
        select(index, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        services.runUntil(() -> shownDialog() != null);
        return shownDialog();
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void opensWithItsTitleAndTheExpandedTracksAndLoadsTheSavedPlaylistWhenOpenedAgain() throws Exception {
        open();
        assertEquals("Dangdut Album 1", screen.getActionBar().getTitle().toString());
        assertEquals("Tone A", row(0));
        assertEquals("Tone E", row(1));
        services.runUntil(() -> Audio345389_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
        File saved = app.getFileStreamPath("Audio345389_playlist.json");
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("Tone E"));

        controller.pause().stop().destroy();
        services.runUntil(() -> Audio345389_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
        Files.write(saved.toPath(), new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8)
                .replace("Tone E", "Saved E").getBytes(StandardCharsets.UTF_8));
        open();
        services.runUntil(() -> row(1).equals("Saved E"));
    }

    @Test
    public void aTappedRowPlaysWithItsTitleAndTimesAndShowsAsCurrent() throws Exception {
        open();
        tap(1);
        assertEquals("Tone E", title(R.id.track_title));
        assertEquals("0:03", title(R.id.time_total));
        assertEquals("0:00", title(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", title(R.id.time_current));
        assertTrue(rows().getChildAt(1).isActivated());
        assertFalse(rows().getChildAt(0).isActivated());
    }

    @Test
    public void controlsPauseBlinkingResumeMoveSeekAndStop() throws Exception {
        open();
        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(audio().isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.next);
        services.runUntil(() -> audio().isPlaying() && title(R.id.track_title).equals("Tone E"));
        click(R.id.prev);
        services.runUntil(() -> audio().isPlaying() && title(R.id.track_title).equals("Tone A"));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, audio().getCurrentPosition(), 999);
        assertEquals("0:02", title(R.id.time_current));

        option(R.id.stop);
        services.runUntil(() -> audio().isStopped());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0:00", title(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void optionsSetShuffleAndRepeatGoToTheCurrentTrackRefreshAndShare() throws Exception {
        open();
        option(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        option(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((android.widget.ImageView)
                screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        assertEquals(screen.getString(R.string.repeating_all_songs), toast());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getShuffleMode());
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), toast());

        option(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), toast());

        option(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Tone A"), sharedText());

        option(R.id.refresh);
        assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
        services.runUntil(() -> Audio345389_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
        assertEquals(2, rows().getChildCount());
    }

    @Test
    public void trackInfoShowsTheTagsAndDescriptionAndBlanksWhatATrackLacks() throws Exception {
        open();
        Dialog info = trackInfo(0);
        assertEquals("Tone A", shown(info, R.id.title_text));
        assertEquals("Rhoma", shown(info, R.id.artist_text));
        assertEquals("Dangdut", shown(info, R.id.album_text));
        assertEquals("1977", shown(info, R.id.year_text));
        assertEquals("One second of A (440 Hz).", shown(info, R.id.description_text));
        info.dismiss();
        // Robolectric prepares a managed dialog only when it makes it; a device prepares it on
        // every show. Dropping it lets the next show make and prepare it again.
        screen.removeDialog(2);

        info = trackInfo(1);
        assertEquals("Tone E", shown(info, R.id.title_text));
        assertEquals("", shown(info, R.id.artist_text) + shown(info, R.id.album_text) + shown(info, R.id.year_text));
        assertEquals("One second of E (660 Hz).", shown(info, R.id.description_text));
    }

    @Test
    public void soundsAreSetWithTheSettingsPermissionWhichIsAskedForOtherwise() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        writeSettings(AppOpsManager.MODE_IGNORED);
        open();
        select(1, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                shadowOf((AlertDialog) shownDialog()).getMessage().toString());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        select(1, R.string.audio_context_menu_notification_sound);
        services.runUntil(() -> screen.getString(R.string.sound_set).equals(toast()));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(contextItem(1, R.string.audio_context_menu_ringtone));
    }

    @Test
    public void aRowIsSharedAndTheCacheFollowsPlaybackResumesQueuedDownloadsAndPlaysThem() throws Exception {
        openWithNetworkTracks();
        select(1, R.string.audio_context_menu_share);
        assertEquals(screen.getString(R.string.listening_to, "Tone E"), sharedText());

        String song = url("/song.wav");
        tap(2);
        assertTrue(audio().isStreaming());
        services.runUntil(() -> cache().getStatus(song) == CacheItem.CacheState.STREAMING);
        cache().setStatus(song, CacheItem.CacheState.QUEUED);
        tap(1);
        services.runUntil(() -> cache().getStatus("track2.wav") == CacheItem.CacheState.PLAYING
                && cache().isDownloaded(song));
        tap(2);
        assertFalse(audio().isStreaming());
        services.runUntil(() -> cache().getStatus("track2.wav") == CacheItem.CacheState.STOPPED
                && cache().getStatus(song) == CacheItem.CacheState.PLAYING);
        click(R.id.pause);
        services.runUntil(() -> cache().getStatus(song) == CacheItem.CacheState.PAUSED);
    }

    @Test
    public void aLiveStreamShowsItsStationStatusAndIsNotSetAsASound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        openWithNetworkTracks();
        Dialog info = trackInfo(3);
        assertTrue(shown(info, R.id.title_text).endsWith("Rhoma - Begadang"));
        assertTrue(shown(info, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertEquals("Live", shown(info, R.id.description_text));
        info.dismiss();
        select(3, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), toast());
    }

    @Test
    public void aConfigurationChangeKeepsThePlaylistTheCurrentTrackAndTheInfoDialog() throws Exception {
        open();
        tap(1);
        trackInfo(1);
        controller.recreate();
        screen = controller.get();
        services.runUntil(() -> rows().getChildCount() == 2 && rows().getChildAt(1).isActivated());
        assertEquals("Tone E", title(R.id.track_title));
        assertEquals("Tone E", shown(shownDialog(), R.id.title_text));
    }
}
