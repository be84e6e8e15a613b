package com.dalrinor.albumdangdutterpopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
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
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The album screen Audio345511 started from its launcher entry, one test a job; the services it
 * starts and binds run as the system would run them, and tracks on the network come from a server
 * on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio345511Test {
    private static final String P = "com.dalrinor.albumdangdutterpopuler.";
    private static final String KEY = "Audio345511/playlist_820410_495624_345511";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final List<Intent> binds = new ArrayList<>();
    private ActivityController<Audio345511> screen;
    private AudioService audio;
    private AudioCacheService cache;
    private HttpServer server;
    private int startId;

    @Before
    public void start() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String track : new String[] { "track1.wav", "track2.wav" }) {
            try (AssetFileDescriptor afd = app.getAssets().openFd(KEY + "/" + track)) {
                media("asset@" + afd.getStartOffset());
            }
        }
        cache = bound(AudioCacheService.class, null);
        audio = bound(AudioService.class, P + "audio.action.START");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean status = exchange.getRequestURI().getPath().equals("/7.html");
            byte[] body = (status ? "<html><body>12,1,45,100,9,128,Rhoma - Begadang</body></html>" : "ID3 song")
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
    public void stopServer() {
        server.stop(0);
    }

    private static void media(String source) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** A service bound with this action, created as the system would on the first bind. */
    private <T extends Service> T bound(Class<T> type, String action) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        running.put(type.getName(), controller);
        Intent bind = new Intent(action, null, app, type);
        binds.add(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, type),
                ((Service) controller.get()).onBind(bind));
        return controller.get();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A saved playlist of the album's tracks and more, as the screen finds it when opened. */
    private void saved(AudioItem... more) throws Exception {
        Playlist playlist = new Playlist();
        playlist.id = KEY;
        playlist.folder = KEY;
        playlist.entries.add(new AudioItem("track1.wav", "Tone A", "One second of A (440 Hz).", AudioItem.TrackType.ASSET));
        playlist.entries.add(new AudioItem("track2.wav", "Tone E", "One second of E (660 Hz).", AudioItem.TrackType.ASSET));
        playlist.entries.addAll(java.util.Arrays.asList(more));
        new Playlist.PlaylistFile(playlist).write(app, "Audio345511_playlist.json");
    }

    /** Starts the screen from its launcher entry and lets it load. */
    private Audio345511 open() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, Audio345511.class.getName());
        screen = Robolectric.buildActivity(Audio345511.class, launch).setup();
        settle();
        return screen.get();
    }

    /** Runs what the screen posted and the services started, until nothing more is started. */
    private void settle() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                return;
            }
            String name = started.getComponent().getClassName();
            // Robolectric lists binds among the started services: they carry no command.
            if (binds.stream().anyMatch(started::filterEquals) && !started.hasExtra(P + "extra.TRACK_INDEX")) {
                continue;
            }
            ServiceController<? extends Service> controller = running.computeIfAbsent(name,
                    n -> Robolectric.buildService(serviceClass(n), started).create());
            if (controller.get() instanceof IntentService) {
                try {
                    java.lang.reflect.Method work = controller.get().getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                    work.setAccessible(true);
                    work.invoke(controller.get(), started);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            } else {
                controller.withIntent(started).startCommand(0, ++startId);
            }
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

    /** Waits for work done on background threads (tasks, downloads). */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            settle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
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

    /** Each row's title, the current one marked with a star. */
    private String rows() {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < ((RecyclerView) view(R.id.recycler)).getChildCount(); i++) {
            rows.append(((TextView) row(i).findViewById(R.id.row_title)).getText())
                    .append(row(i).isActivated() ? "*" : "").append(';');
        }
        return rows.toString();
    }

    private void tap(int id) {
        view(id).performClick();
        settle();
    }

    private void menu(int id) {
        screen.get().onOptionsItemSelected(new RoboMenuItem(id));
        settle();
    }

    /** Picks an item of a row's context menu: the group names the action, the id is the row. */
    private void context(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.get().onContextItemSelected(item);
    }

    private String shared() {
        Intent send = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String dialogText(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** Opens a row's track info and waits for the info dialog. */
    private void trackInfo(int position) throws InterruptedException {
        context(6, position);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
    }

    @Test
    public void opensWithItsPlaylistSavedAndLoadsTheSavedOneAgain() throws Exception {
        Audio345511 activity = open();
        assertEquals("Dangdut Album 7", activity.getActionBar().getTitle().toString());
        assertEquals("Tone A*;Tone E;", rows());
        File file = app.getFileStreamPath("Audio345511_playlist.json");
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("Tone E"));

        screen.pause().stop().destroy();
        settle();
        saved(new AudioItem(url("/song.mp3"), "Saved song", "", AudioItem.TrackType.NETWORK_FILE));
        open();
        assertEquals("Tone A*;Tone E;Saved song;", rows());
    }

    @Test
    public void aTappedRowPlaysWithItsTitleTimesAndCurrentRow() {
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
    public void controlsPauseWithBlinkingTimePlayStopStepAndSeek() {
        open();
        tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        idleFor(500);
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        idleFor(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        tap(R.id.play);
        idleFor(1500);
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

        tap(R.id.next);
        assertEquals("Tone E", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Tone A", text(R.id.track_title));
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        settle();
        assertEquals(30000, audio.getCurrentPosition(), 999);
        assertEquals("0:30", text(R.id.time_current));

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void menuSetsShuffleAndRepeatGoesToCurrentRefreshesAndShares() {
        open();
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        menu(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
        shadowOf(app).clearBroadcastIntents();
        menu(R.id.refresh);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(intent -> intent.getAction()
                .equals(P + "Audio345511.PlaylistManager.broadcast.PLAYLIST_EXPANDED")));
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
        assertEquals("Tone A", dialogText(R.id.title_text));
        assertEquals("Rhoma", dialogText(R.id.artist_text));
        assertEquals("Begadang", dialogText(R.id.album_text));
        assertEquals("1978", dialogText(R.id.year_text));
        assertEquals("One second of A (440 Hz).", dialogText(R.id.description_text));
        // A device prepares a managed dialog on every show, Robolectric only when it creates one.
        screen.get().removeDialog(2);

        trackInfo(1);
        assertEquals("Tone E", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.artist_text));
        assertNull(dialogText(R.id.year_text));
        assertNull(dialogText(R.id.shoutcast_text));
        screen.get().removeDialog(2);

        trackInfo(2);
        String eol = System.getProperty("line.separator");
        assertEquals("Radio" + eol + eol + "Rhoma - Begadang", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Station is online" + eol + "Listeners: 12 (9 unique)"));
    }

    @Test
    public void setAsSoundAsksForThePermissionsAndRefusesWhatCannotBeSet() throws Exception {
        saved(new AudioItem(url("/;stream"), "Radio", "", AudioItem.TrackType.LIVE_STREAM),
                new AudioItem(url("/song.mp3"), "Song", "", AudioItem.TrackType.NETWORK_FILE));
        Audio345511 activity = open();
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        context(2, 1);
        assertEquals(app.getString(R.string.write_settings_permission_request),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        settle();
        assertEquals("The sound is set.", ShadowToast.getTextOfLatestToast());
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
        context(3, 3);
        settle();
        assertEquals(app.getString(R.string.unable_to_set_track_not_downloaded, "Song"), ShadowToast.getTextOfLatestToast());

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

        await(() -> cache.getStatus("track1.wav") == CacheItem.CacheState.PLAYING);
        row(1).performClick();
        await(() -> cache.getStatus("track2.wav") == CacheItem.CacheState.PLAYING);
        assertEquals(CacheItem.CacheState.STOPPED, cache.getStatus("track1.wav"));
        tap(R.id.pause);
        await(() -> cache.getStatus("track2.wav") == CacheItem.CacheState.PAUSED);

        // A queued download waits while the settings say so, and resumes once they allow it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_download_enabled", false).commit();
        cache.setStatus(song, CacheItem.CacheState.QUEUED);
        tap(R.id.play);
        await(() -> cache.getStatus("track2.wav") == CacheItem.CacheState.PLAYING);
        assertFalse(cache.isDownloaded(song));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_download_enabled", true).commit();
        tap(R.id.pause);
        await(() -> cache.isDownloaded(song));

        media(cache.getPath(song));
        row(2).performClick();
        await(() -> cache.getStatus(song) == CacheItem.CacheState.PLAYING);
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
        assertEquals("Tone E", dialogText(R.id.title_text));
        assertEquals("One second of E (660 Hz).", dialogText(R.id.description_text));
    }
}
