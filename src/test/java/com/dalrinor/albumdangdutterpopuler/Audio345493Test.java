package com.dalrinor.albumdangdutterpopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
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

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The album screen Audio345493 started from its launcher entry, one test a job, with the playback
 * and cache services it binds. Its tracks (Tone A, Tone E) last 5 s to the player.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio345493Test {
    private static final String P = "com.dalrinor.albumdangdutterpopuler.";
    private static final String KEY = "Audio345493/playlist_820410_495624_345493";
    private static final String FILE = "Audio345493_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> started = new ArrayList<>();
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private ActivityController<Audio345493> screen;
    private int startId;

    @Before
    public void services() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        Intent bindCache = new Intent(app, AudioCacheService.class);
        cache = Robolectric.buildService(AudioCacheService.class, bindCache).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(),
                cache.get().onBind(bindCache));
        Intent bindAudio = new Intent(P + "audio.action.START", null, app, AudioService.class);
        audio = Robolectric.buildService(AudioService.class, bindAudio).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindAudio, bindAudio.getComponent(),
                audio.get().onBind(bindAudio));
    }

    /** Starts the screen from its launcher entry; settle() lets it load. */
    private Audio345493 start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, Audio345493.class.getName());
        screen = Robolectric.buildActivity(Audio345493.class, launch).setup();
        return screen.get();
    }

    private Audio345493 open() {
        start();
        settle();
        return screen.get();
    }

    /** Runs what the screen posted, its background tasks and the services it started. */
    private void settle() {
        for (int quiet = 0; quiet < 4; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                quiet++;
                sleep();
                continue;
            }
            quiet = 0;
            started.add(next);
            String service = next.getComponent().getClassName();
            if (service.equals(AudioService.class.getName())) {
                audio.withIntent(next).startCommand(0, ++startId);
            } else if (service.equals(Audio345493_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio345493_PlaylistManager.class).create().get().onHandleIntent(next);
            } else if (service.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(next);
            }
        }
    }

    private void await(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            settle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    private RecyclerView list() {
        return screen.get().findViewById(R.id.recycler);
    }

    /** The rows' titles, the current one marked with *. */
    private String rows() {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            rows.append(((TextView) row.findViewById(R.id.row_title)).getText()).append(row.isActivated() ? "*" : "").append(';');
        }
        return rows.toString();
    }

    private void click(int id) {
        screen.get().findViewById(id).performClick();
        settle();
    }

    private void menu(int id) {
        screen.get().onOptionsItemSelected(new RoboMenuItem(id));
        settle();
    }

    /** Fills a row's context menu as a long press does and picks the group's item (1 ringtone ... 6 info). */
    private void contextItem(int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen.get());
        list().getChildAt(row).createContextMenu(menu);
        MenuItem item = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                item = menu.getItem(i);
            }
        }
        assertNotNull(item);
        screen.get().onContextItemSelected(item);
        settle();
    }

    private String shared() {
        Intent send = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast().toString();
    }

    private long broadcasts(String action) {
        return shadowOf(app).getBroadcastIntents().stream().filter(intent -> intent.getAction().endsWith(action)).count();
    }

    /** A saved playlist of the album's key with the bundled tracks and one more track. */
    private void savePlaylist(AudioItem extra) throws Exception {
        Playlist playlist = new Playlist.PlaylistExpander(KEY, null)
                .addTracks(app, R.array.Audio345493_track_files, R.array.Audio345493_track_titles,
                        R.array.Audio345493_track_descriptions, R.array.Audio345493_track_types).build();
        playlist.entries.add(extra);
        new Playlist.PlaylistFile(playlist).write(app, FILE);
    }

    private static HttpServer statusServer(String page) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private Dialog infoDialog() {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Robolectric's showDialog prepares a managed dialog only when it creates it (a device prepares
     * it at every show), so a closed info dialog is removed to be prepared again.
     */
    private void close(Dialog info) {
        info.dismiss();
        screen.get().removeDialog(2);
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
    }

    @Test
    public void opensWithItsPlaylistSavedAndLoadsTheSavedOneAgain() throws Exception {
        Audio345493 activity = open();
        assertEquals("Dangdut Album 3", activity.getActionBar().getTitle());
        assertEquals("Tone A*;Tone E;", rows());
        assertEquals(1, broadcasts("PLAYLIST_EXPANDED"));
        assertTrue(app.getFileStreamPath(FILE).exists());

        screen.pause().stop().destroy();
        settle();
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, FILE);
        Playlist saved = file.toPlaylist(app);
        assertEquals(KEY, saved.id);
        saved.entries.get(1).title = "Tone E, saved";
        new Playlist.PlaylistFile(saved).write(app, FILE);

        open();
        assertEquals(1, broadcasts("PLAYLIST_LOADED"));
        assertEquals("Tone A*;Tone E, saved;", rows());
    }

    @Test
    public void aTappedRowPlaysWithItsTitleAndTimes() {
        open();
        list().getChildAt(1).performClick();
        settle();
        assertEquals("Tone E", audio.get().getCurrentItem().title);
        assertEquals("Tone A;Tone E*;", rows());
        assertEquals("Tone E", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.pause).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void controlsPauseResumeStepSeekAndStop() {
        open();
        View time = screen.get().findViewById(R.id.time_current);
        click(R.id.pause);
        assertTrue(audio.get().isPaused());
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        click(R.id.play);
        assertTrue(audio.get().isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.next);
        assertEquals("Tone E", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals("Tone A*;Tone E;", rows());

        SeekBar seekBar = screen.get().findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        settle();
        assertEquals(3000, audio.get().getCurrentPosition(), 999);
        assertEquals("0:03", text(R.id.time_current));

        menu(R.id.stop);
        assertTrue(audio.get().isStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void optionsMenuSetsModesGoesToCurrentRefreshesAndShares() {
        start();
        menu(R.id.share);
        assertEquals("Listening to Album Dangdut Terpopuler", shared());
        settle();

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.get().getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", toast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((android.widget.ImageView)
                screen.get().findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());

        menu(R.id.goto_current_track);
        assertEquals("There is no current track.", toast());

        Playlist before = audio.get().getPlaylist();
        list().getChildAt(1).performClick();
        menu(R.id.refresh);
        assertEquals(2, broadcasts("PLAYLIST_EXPANDED"));
        assertFalse(before == audio.get().getPlaylist());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
        assertEquals("Tone A;Tone E*;", rows());

        menu(R.id.share);
        assertEquals("Listening to Tone E", shared());
    }

    @Test
    public void trackInfoShowsTagsBlankFieldsAndTheStationStatus() throws Exception {
        HttpServer station = statusServer("<html><body>12,1,45,100,9,128,Rhoma - Begadang</body></html>");
        try {
            savePlaylist(new AudioItem("http://127.0.0.1:" + station.getAddress().getPort() + "/;stream",
                    "Radio Dangdut", "Live", AudioItem.TrackType.LIVE_STREAM));
            try (AssetFileDescriptor afd = app.getAssets().openFd(KEY + "/track1.wav")) {
                DataSource tagged = DataSource.toDataSource("asset@" + afd.getStartOffset());
                ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rhoma");
                ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Begadang");
                ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1977");
            }
            open();
            contextItem(0, 6);
            Dialog info = infoDialog();
            assertEquals("Tone A|Rhoma|Begadang|1977|-", shown(info, R.id.title_text) + "|" + shown(info, R.id.artist_text)
                    + "|" + shown(info, R.id.album_text) + "|" + shown(info, R.id.year_text) + "|" + shown(info, R.id.shoutcast_text));
            assertEquals("One second of A (440 Hz).", shown(info, R.id.description_text));
            close(info);
            contextItem(1, 6);
            info = infoDialog();
            assertEquals("Tone E|-|-|-", shown(info, R.id.title_text) + "|" + shown(info, R.id.artist_text)
                    + "|" + shown(info, R.id.album_text) + "|" + shown(info, R.id.year_text));
            close(info);
            contextItem(2, 6);
            info = infoDialog();
            assertEquals("Radio Dangdut\n\nRhoma - Begadang", shown(info, R.id.title_text));
            assertTrue(shown(info, R.id.shoutcast_text).startsWith("Station is online\nListeners: 12 (9 unique)"));
            assertEquals("Live", shown(info, R.id.description_text));
        } finally {
            station.stop(0);
        }
    }

    @Test
    public void soundsAskForTheSettingsAndStoragePermissionsAndRefuseWhatCannotBeSet() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        savePlaylist(new AudioItem("http://127.0.0.1:1/;stream", "Radio Dangdut", "", AudioItem.TrackType.LIVE_STREAM));
        Audio345493 activity = open();

        // Without the settings permission (the app's own grant, no app-op deciding it) the screen
        // offers its settings page.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        contextItem(1, 1);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // Granted there, it asks for storage: refused, nothing is set; granted, the track goes to
        // SetRingtoneService.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answer(PackageManager.PERMISSION_DENIED);
        contextItem(1, 1);
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals("The sound is set.", toast());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        contextItem(2, 2);
        assertEquals("A live stream can't be set as the notification sound.", toast());
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(0, 1);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals("This device has no phone service, so it can't have a ringtone.", toast());
        assertEquals(1, broadcasts("RINGTONE_SET"));
    }

    @Test
    public void contextShareAndTheCacheStatusFollowPlaybackAndQueuedDownloadsResume() throws Exception {
        String remote = "http://127.0.0.1:1/track3.mp3";
        savePlaylist(new AudioItem(remote, "Tone B", "", AudioItem.TrackType.NETWORK_FILE));
        cache.get().setStatus(remote, CacheItem.CacheState.QUEUED);
        open();
        contextItem(1, 4);
        assertEquals("Listening to Tone E", shared());

        await(() -> cache.get().getStatus("track1.wav") == CacheItem.CacheState.PLAYING);
        assertTrue(started.stream().anyMatch(intent -> intent.getComponent().getClassName().equals(FileDownloader.class.getName())
                && remote.equals(intent.getStringExtra(P + "extra.FROM_URI"))));
        list().getChildAt(1).performClick();
        await(() -> cache.get().getStatus("track2.wav") == CacheItem.CacheState.PLAYING
                && cache.get().getStatus("track1.wav") == CacheItem.CacheState.STOPPED);
        click(R.id.pause);
        await(() -> cache.get().getStatus("track2.wav") == CacheItem.CacheState.PAUSED);
    }

    @Test
    public void aConfigurationChangeKeepsThePlaylistTheCurrentTrackAndTheInfoDialog() {
        open();
        list().getChildAt(1).performClick();
        contextItem(1, 6);
        infoDialog();
        screen.recreate();
        settle();
        // Robolectric's showDialog keeps managed dialogs out of the saved state, so the framework's
        // restoring of the info dialog that was showing is done here.
        screen.get().showDialog(2);
        assertEquals("Tone A;Tone E*;", rows());
        assertEquals("Tone E", text(R.id.track_title));
        assertTrue(audio.get().isPlaying());
        assertEquals("Tone E", shown(infoDialog(), R.id.title_text));
    }

    /** Answers the screen's storage permission request as the system's dialog does. */
    private void answer(int result) {
        String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(storage);
        }
        Intent request = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        shadowOf(screen.get()).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, storage)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result }));
        settle();
    }
}
