package com.dalrinor.albumdangdutterpopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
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
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.After;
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
 * Audio345653 started from its launcher entry, a test a job. The services it starts and binds run
 * as the system would run them (AppStarter.Services); network tracks and the station's status page
 * come from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio345653Test {
    private static final String KEY = "Audio345653/playlist_820410_495624_345653";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audio345653> screen;
    private AppStarter.Services services;
    private AudioService audio;
    private AudioCacheService cache;
    private HttpServer server;

    @Before
    public void start() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String track : new String[] { "track1.wav", "track2.wav" }) {
            try (AssetFileDescriptor afd = app.getAssets().openFd(KEY + "/" + track)) {
                lasting(DataSource.toDataSource("asset@" + afd.getStartOffset()));
            }
        }
        services = new AppStarter.Services();
        audio = services.get(AudioService.class);
        cache = services.get(AudioCacheService.class);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean status = exchange.getRequestURI().getPath().equals("/7.html");
            byte[] body = (status ? "<html><body>12,1,45,100,9,128,Elvy - Gula</body></html>" : "ID3 song")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", status ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopServer() throws Exception {
        server.stop(0);
    }

    /** What a device knows of a track: it lasts a minute. */
    private static void lasting(DataSource source) {
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The album's saved playlist, with more tracks after its own two. */
    private void saved(AudioItem... more) throws Exception {
        Playlist playlist = new Playlist();
        playlist.id = KEY;
        playlist.folder = KEY;
        playlist.entries.add(new AudioItem("track1.wav", "Tone A", "One second of A (440 Hz).", AudioItem.TrackType.ASSET));
        playlist.entries.add(new AudioItem("track2.wav", "Tone E", "One second of E (660 Hz).", AudioItem.TrackType.ASSET));
        playlist.entries.addAll(List.of(more));
        new Playlist.PlaylistFile(playlist).write(app, "Audio345653_playlist.json");
    }

    private Audio345653 open() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, Audio345653.class.getName());
        screen = Robolectric.buildActivity(Audio345653.class, launch).setup();
        settle();
        return screen.get();
    }

    /** Runs what was posted and the services started, until nothing more is started. */
    private void settle() throws Exception {
        services.runUntil(() -> shadowOf(app).peekNextStartedService() == null);
    }

    private void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View view(int id) {
        return screen.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private View row(int position) {
        return ((RecyclerView) view(R.id.recycler)).getChildAt(position);
    }

    /** Each row's title, the current one starred. */
    private String rows() {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < ((RecyclerView) view(R.id.recycler)).getChildCount(); i++) {
            rows.append(((TextView) row(i).findViewById(R.id.row_title)).getText())
                    .append(row(i).isActivated() ? "*" : "").append(';');
        }
        return rows.toString();
    }

    private void tap(int id) throws Exception {
        view(id).performClick();
        settle();
    }

    private void menu(int id) throws Exception {
        screen.get().onOptionsItemSelected(new RoboMenuItem(id));
        settle();
    }

    /** Picks a row's context menu item: the group names the action, the id is the row. */
    private void select(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.get().onContextItemSelected(item);
    }

    private void context(int group, int position) throws Exception {
        select(group, position);
        settle();
    }

    private String shared() {
        Intent send = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** A field of the info dialog, null when it is hidden. */
    private String info(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** Opens a row's track info. (Robolectric prepares a managed dialog only when it creates it, so
     * an earlier info dialog is removed first.) */
    private void trackInfo(int position) throws Exception {
        screen.get().removeDialog(2);
        select(6, position);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        services.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
    }

    @Test
    public void opensWithItsPlaylistSavedAndLoadsTheSavedOneAgain() throws Exception {
        Audio345653 activity = open();
        assertEquals("Dangdut Album 8", activity.getActionBar().getTitle().toString());
        assertEquals("Tone A*;Tone E;", rows());
        String json = new String(Files.readAllBytes(app.getFileStreamPath("Audio345653_playlist.json").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(json.contains("Tone E"));

        screen.pause().stop().destroy();
        settle();
        saved(new AudioItem(url("/song.mp3"), "Saved song", "", AudioItem.TrackType.NETWORK_FILE));
        open();
        assertEquals(PlaylistStatus.SAVED, Audio345653_PlaylistManager.readStatus(screen.get()));
        assertEquals("Tone A*;Tone E;Saved song;", rows());
    }

    @Test
    public void aTappedRowPlaysWithItsTitleTimesAndCurrentRow() throws Exception {
        open();
        row(1).performClick();
        settle();
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals("Tone E", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals("Tone A;Tone E*;", rows());
        idleFor(3000);
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void controlsPauseWithABlinkingTimeResumeStepSeekAndStop() throws Exception {
        open();
        tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        idleFor(500);
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        idleFor(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        tap(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

        tap(R.id.next);
        assertEquals("Tone E", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Tone A", text(R.id.track_title));
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        settle();
        assertEquals(30, audio.getCurrentPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void menuSetsShuffleAndRepeatGoesToCurrentRefreshesAndShares() throws Exception {
        open();
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        menu(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
        shadowOf(app).clearBroadcastIntents();
        menu(R.id.refresh);
        assertEquals("com.dalrinor.albumdangdutterpopuler.Audio345653.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals("Tone A*;Tone E;", rows());
        menu(R.id.share);
        assertEquals("Listening to Tone A", shared());
    }

    @Test
    public void trackInfoShowsTagsBlanksWithoutThemAndAStationsStatus() throws Exception {
        try (AssetFileDescriptor afd = app.getAssets().openFd(KEY + "/track1.wav")) {
            DataSource tagged = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rhoma");
            ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Begadang");
            ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1978");
        }
        saved(new AudioItem(url("/;stream"), "Radio", "Live", AudioItem.TrackType.LIVE_STREAM));
        open();
        trackInfo(0);
        assertEquals("Tone A", info(R.id.title_text));
        assertEquals("Rhoma", info(R.id.artist_text));
        assertEquals("Begadang", info(R.id.album_text));
        assertEquals("1978", info(R.id.year_text));
        assertEquals("One second of A (440 Hz).", info(R.id.description_text));

        trackInfo(1);
        assertEquals("Tone E", info(R.id.title_text));
        assertNull(info(R.id.artist_text));
        assertNull(info(R.id.year_text));
        assertNull(info(R.id.shoutcast_text));

        trackInfo(2);
        String eol = System.getProperty("line.separator");
        assertEquals("Radio" + eol + eol + "Elvy - Gula", info(R.id.title_text));
        assertTrue(info(R.id.shoutcast_text).startsWith("Station is online" + eol + "Listeners: 12 (9 unique)"));
    }

    @Test
    public void setAsSoundAsksForThePermissionsAndRefusesWhatCannotBeSet() throws Exception {
        saved(new AudioItem(url("/;stream"), "Radio", "", AudioItem.TrackType.LIVE_STREAM));
        Audio345653 activity = open();
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        context(2, 1);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        settle();
        assertEquals("The sound is set.", ShadowToast.getTextOfLatestToast());
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);

        context(3, 2);
        assertEquals("A live stream can't be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        context(1, 0);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void sharesARowAndTheCacheStatusFollowsPlaybackAndTheSettings() throws Exception {
        String song = url("/song.mp3");
        saved(new AudioItem(song, "Song", "", AudioItem.TrackType.NETWORK_FILE));
        open();
        context(4, 1);
        assertEquals("Listening to Tone E", shared());

        services.runUntil(() -> cache.getStatus("track1.wav") == CacheItem.CacheState.PLAYING);
        row(1).performClick();
        services.runUntil(() -> cache.getStatus("track2.wav") == CacheItem.CacheState.PLAYING);
        assertEquals(CacheItem.CacheState.STOPPED, cache.getStatus("track1.wav"));
        tap(R.id.pause);
        services.runUntil(() -> cache.getStatus("track2.wav") == CacheItem.CacheState.PAUSED);

        // A queued download waits while the settings say so, and resumes once they allow it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_download_enabled", false).commit();
        cache.setStatus(song, CacheItem.CacheState.QUEUED);
        tap(R.id.play);
        services.runUntil(() -> cache.getStatus("track2.wav") == CacheItem.CacheState.PLAYING);
        assertFalse(cache.isDownloaded(song));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_download_enabled", true).commit();
        tap(R.id.pause);
        services.runUntil(() -> cache.isDownloaded(song));

        lasting(DataSource.toDataSource(cache.getPath(song)));
        row(2).performClick();
        services.runUntil(() -> cache.getStatus(song) == CacheItem.CacheState.PLAYING);
        assertFalse(audio.isStreaming());
    }

    @Test
    public void survivesAConfigurationChangeWithItsPlaylistTrackAndDialog() throws Exception {
        open();
        row(1).performClick();
        settle();
        trackInfo(1);
        screen.recreate();
        settle();
        assertEquals("Tone A;Tone E*;", rows());
        assertEquals("Tone E", text(R.id.track_title));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tone E", info(R.id.title_text));
        assertEquals("One second of E (660 Hz).", info(R.id.description_text));
    }
}
