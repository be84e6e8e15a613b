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
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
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
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Album screen Audio345506 started from its launcher entry, with the playback, cache, playlist
 * and ringtone services it starts and binds run as the system would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio345506Test {
    private static final String P = "com.dalrinor.albumdangdutterpopuler.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> otherServices = new ArrayList<>();
    private AudioCacheService cache;
    private AudioService audio;
    private ActivityController<Audio345506> controller;
    private Audio345506 screen;

    @Before
    public void services() {
        // What a device knows of each track: it lasts five seconds.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        Intent bindCache = new Intent(app, AudioCacheService.class);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(), cache.onBind(bindCache));
        Intent bindAudio = new Intent(P + "audio.action.START", null, app, AudioService.class);
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindAudio, bindAudio.getComponent(), audio.onBind(bindAudio));
    }

    /** Starts the launcher entry and lets it load. */
    private void open() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, Audio345506.class.getName());
        assertEquals(Audio345506.class.getName(), app.getPackageManager().resolveActivity(launch, 0).activityInfo.name);
        controller = Robolectric.buildActivity(Audio345506.class, launch).setup();
        screen = controller.get();
        pump();
    }

    /** Opens the screen again on its saved playlist, with the second track changed as given. */
    private void openWithSecondTrack(String url, String title, String type) throws Exception {
        if (controller == null) {
            open();
        }
        controller.pause().stop().destroy();
        pump();
        File saved = app.getFileStreamPath("Audio345506_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replace("\"track2.wav\"", "\"" + url + "\"").replace("Tone E", title)
                .replaceFirst("(\"" + url + "\".*?)ASSET", "$1" + type).getBytes(StandardCharsets.UTF_8));
        open();
    }

    /** Hands each service the intent the app started it with, as the system would, until none is left. */
    private void pump() {
        for (int i = 1; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            String service = next.getComponent().getClassName();
            if (service.equals(Audio345506_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio345506_PlaylistManager.class).create().get().onHandleIntent(next);
            } else if (service.equals(AudioService.class.getName())) {
                audio.onStartCommand(next, 0, i);
            } else if (service.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(next);
            } else {
                otherServices.add(next);
            }
        }
    }

    /** Runs the main looper until the condition holds, giving background tasks time. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            pump();
        }
        assertTrue(condition.getAsBoolean());
    }

    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    private void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        pump();
    }

    /** The row's long-press menu as the screen fills it, and the item of that title in it. */
    private MenuItem contextItem(int position, int titleId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleId))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void contextMenu(int position, int titleId) {
        screen.onContextItemSelected(contextItem(position, titleId));
        pump();
    }

    private String shared() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The user's choice in the system screen that lets apps change system settings. */
    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void opensWithItsTitleAndTracksSavesThePlaylistLoadsItWhenOpenedAgainAndRefreshes() throws Exception {
        open();
        assertEquals("Dangdut Album 6", ((android.widget.Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Tone A", text(row(0), R.id.row_title));
        assertEquals("Tone E", text(row(1), R.id.row_title));
        assertTrue(app.getFileStreamPath("Audio345506_playlist.json").exists());

        openWithSecondTrack("track2.wav", "Saved tone", "ASSET");
        assertEquals("Saved tone", text(row(1), R.id.row_title));

        menu(R.id.refresh);
        assertEquals("Tone E", text(row(1), R.id.row_title));
        assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("Audio345506_playlist.json").toPath()),
                StandardCharsets.UTF_8).contains("Tone E"));
    }

    @Test
    public void aTappedRowPlaysWithItsTitleTimesAndRowShown() {
        open();
        row(1).performClick();
        pump();
        assertEquals("Tone E", audio.getCurrentItem().title);
        assertTrue(audio.isPlaying());
        assertEquals("Tone E", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void controlsPauseBlinkingResumeStopStepAndSeek() {
        open();
        assertTrue(audio.isPlaying());
        click(R.id.pause);
        assertTrue(audio.isPaused());
        View time = screen.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.next);
        assertEquals("Tone E", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        pump();
        assertEquals(3000, audio.getCurrentPosition(), 999);
        assertEquals("0:03", text(R.id.time_current));

        menu(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void optionsSetShuffleAndRepeatGoToCurrentAndShare() {
        open();
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        menu(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());

        menu(R.id.share);
        assertEquals("Listening to Tone A", shared());
        menu(R.id.stop);
        menu(R.id.share);
        assertEquals("Listening to Tone A", shared());
    }

    @Test
    public void trackInfoShowsTheProgressThenTheTagsAndDescription() throws Exception {
        try (AssetFileDescriptor track = app.getAssets().openFd("Audio345506/playlist_820410_495624_345506/track1.wav")) {
            DataSource source = DataSource.toDataSource("asset@" + track.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dangdut");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rhoma");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1977");
        }
        open();
        screen.onContextItemSelected(contextItem(0, R.string.audio_context_menu_track_info));
        assertEquals("Getting track info…", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("Rhoma", text(info, R.id.artist_text));
        assertEquals("Dangdut", text(info, R.id.album_text));
        assertEquals("1977", text(info, R.id.year_text));
        assertEquals("One second of A (440 Hz).", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStationStatus() throws Exception {
        HttpServer station = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        station.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>12,1,45,100,9,128,Begadang</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        station.start();
        try {
            openWithSecondTrack("http://127.0.0.1:" + station.getAddress().getPort() + "/live", "Radio", "LIVE_STREAM");
            contextMenu(1, R.string.audio_context_menu_track_info);
            await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        } finally {
            station.stop(0);
        }
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        String lineBreak = System.getProperty("line.separator");
        assertEquals("Radio" + lineBreak + lineBreak + "Begadang", text(info, R.id.title_text));
        assertEquals(String.join(lineBreak, "Station is online", "Listeners: 12 (9 unique)", "Peak listeners: 45",
                "Maximum listeners: 100", "Bitrate: 128 kbps"), text(info, R.id.shoutcast_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void soundsAreSetAfterThePermissionsAndRefusedForAStreamOrWithoutPhone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        openWithSecondTrack("http://127.0.0.1:1/live", "Radio", "LIVE_STREAM");

        contextMenu(0, R.string.audio_context_menu_ringtone);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        pump();
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_DENIED });
        pump();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals("The sound is set.", ShadowToast.getTextOfLatestToast());

        contextMenu(1, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream can't be set as the notification sound.", ShadowToast.getTextOfLatestToast());

        MenuItem ringtone = contextItem(0, R.string.audio_context_menu_ringtone);
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        screen.onContextItemSelected(ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(contextItem(0, R.string.audio_context_menu_ringtone));
    }

    @Test
    public void shareNamesTheTrackAndTheCacheStateFollowsPlaybackAndResumesDownloads() throws Exception {
        String song = "http://127.0.0.1:1/song.mp3";
        openWithSecondTrack(song, "Song", "NETWORK_FILE");
        contextMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Song " + song, shared());

        await(() -> cache.getStatus("track1.wav") == CacheItem.CacheState.PLAYING);
        click(R.id.next);
        await(() -> cache.getStatus(song) == CacheItem.CacheState.STREAMING);
        assertEquals(CacheItem.CacheState.STOPPED, cache.getStatus("track1.wav"));
        click(R.id.pause);
        await(() -> cache.getStatus(song) == CacheItem.CacheState.PAUSED);

        // A queued download starts again once the screen brings the states up to date.
        cache.setStatus(song, CacheItem.CacheState.QUEUED);
        click(R.id.play);
        await(() -> otherServices.stream().anyMatch(i -> song.equals(i.getStringExtra(P + "extra.FROM_URI"))));
        assertEquals(FileDownloader.class.getName(), otherServices.get(otherServices.size() - 1).getComponent().getClassName());
    }

    /**
     * Also the info of a track with no tags: Robolectric prepares a screen's dialog only when it
     * first creates it, so a second track's info is read here, on a new screen.
     */
    @Test
    public void aConfigurationChangeKeepsThePlaylistCurrentTrackAndTheInfoOfAnUntaggedTrack() throws Exception {
        open();
        row(1).performClick();
        pump();
        contextMenu(1, R.string.audio_context_menu_track_info);
        await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));

        controller.recreate();
        screen = controller.get();
        pump();
        assertEquals("Tone E", text(row(1), R.id.row_title));
        assertTrue(row(1).isActivated());
        assertEquals("Tone E", text(R.id.track_title));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        View untagged = info.getWindow().getDecorView();
        assertEquals("Tone E", text(untagged, R.id.title_text));
        assertEquals(View.GONE, untagged.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, untagged.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, untagged.findViewById(R.id.year_text).getVisibility());
        assertEquals("One second of E (660 Hz).", text(untagged, R.id.description_text));
    }
}
