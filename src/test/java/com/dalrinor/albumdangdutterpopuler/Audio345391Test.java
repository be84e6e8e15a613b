package com.dalrinor.albumdangdutterpopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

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

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Audio345391 started from its launcher entry; the commands it sends to its services are run as
 * Robolectric allows, and each test reads what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio345391Test {
    private static final String P = "com.dalrinor.albumdangdutterpopuler.";
    private static final String KEY = "Audio345391/playlist_820410_495624_345391";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio345391> controller;
    private Audio345391 screen;
    private HttpServer station;
    private final Intent cacheBind = new Intent(app, AudioCacheService.class);
    private final Intent audioBind = new Intent(P + "audio.action.START", null, app, AudioService.class);

    @Before
    public void services() {
        // What a device knows of each track: a minute and a half of sound, and the first one's tags.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = app.getAssets().openFd(KEY + "/track1.wav")) {
            DataSource tagged = DataSource.toDataSource("asset@" + afd.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rhoma");
            ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1977");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        cache = bind(cacheBind, AudioCacheService.class);
        audio = bind(audioBind, AudioService.class);
    }

    @After
    public void stopStation() {
        if (station != null) {
            station.stop(0);
        }
    }

    /** The service as bindService(intent) hands it to the screen (and to the other services). */
    private <T extends Service> T bind(Intent intent, Class<T> type) {
        T service = Robolectric.buildService(type).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service.onBind(intent));
        return service;
    }

    /** Runs the commands the screen and the services started, and what they posted, until all is done. */
    private void settle() {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                return;
            }
            String name = started.getComponent().getClassName();
            // Robolectric lists bound services among the started ones: the screen's binds carry no command.
            if (started.filterEquals(cacheBind) || (started.filterEquals(audioBind) && !started.hasExtra(P + "extra.TRACK_INDEX"))) {
                continue;
            } else if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(started, 0, i);
            } else {
                try {
                    Class<?> type = Class.forName(name);
                    Object service = Robolectric.buildService(type.asSubclass(Service.class), started).create().get();
                    Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
                    work.setAccessible(true);
                    work.invoke(service, started);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Waits for the screen's background tasks. */
    private void await(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            settle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    private Audio345391 open() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launcher.setComponent(new ComponentName(app, Audio345391.class));
        controller = Robolectric.buildActivity(Audio345391.class, launcher).setup();
        screen = controller.get();
        settle();
        return screen;
    }

    /** Opens the screen on a saved playlist: the first bundled track, a live stream, a network file, the second. */
    private Audio345391 openSaved() throws Exception {
        station = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        station.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>12,1,45,100,9,128,Begadang</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        station.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[] {1, 2, 3, 4});
            exchange.close();
        });
        station.start();
        String host = "http://127.0.0.1:" + station.getAddress().getPort();
        Playlist saved = new Playlist();
        saved.id = KEY;
        saved.folder = KEY;
        saved.entries.add(new AudioItem("track1.wav", "Tone A", "One second of A.", AudioItem.TrackType.ASSET));
        saved.entries.add(new AudioItem(host + "/;stream", "Radio Dangdut", "Live.", AudioItem.TrackType.LIVE_STREAM));
        saved.entries.add(new AudioItem(host + "/song.mp3", "Song", "", AudioItem.TrackType.NETWORK_FILE));
        saved.entries.add(new AudioItem("track2.wav", "Tone E", "One second of E.", AudioItem.TrackType.ASSET));
        new Playlist.PlaylistFile(saved).write(app, "Audio345391_playlist.json");
        return open();
    }

    private ListView list() {
        return (ListView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        return list().getAdapter().getView(position, null, list());
    }

    private AudioItem item(int position) {
        return (AudioItem) list().getAdapter().getItem(position);
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        settle();
    }

    private void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        settle();
    }

    /** Long-presses a row and picks the entry with this title from its context menu; null when it has none. */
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

    private void canWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void pick(int position, int titleId) {
        screen.onContextItemSelected(contextItem(position, titleId));
    }

    private Intent shared() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    private View dialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** The text the dialog shows in this view; null when the view is hidden. */
    private String shown(int id) {
        TextView view = (TextView) dialogView(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Picks a row's track info: the progress dialog shows until the info dialog replaces it. */
    private void trackInfo(int position) {
        // Robolectric prepares a managed dialog only when it creates it, so the last one is removed first.
        screen.removeDialog(2);
        pick(position, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        await(() -> dialogView(R.id.title_text) != null);
    }

    @Test
    public void opensWithItsPlaylistSavedAndLoadsItAgain() throws Exception {
        open();
        assertEquals("Dangdut Album 2", screen.getTitle().toString());
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("Tone A", rowTitle(0));
        assertEquals("Tone E", rowTitle(1));
        assertTrue(app.getFileStreamPath("Audio345391_playlist.json").exists());

        controller.pause().stop().destroy();
        settle();
        openSaved();
        assertEquals(4, list().getAdapter().getCount());
        assertEquals("Radio Dangdut", rowTitle(1));
    }

    @Test
    public void aTappedRowPlaysWithItsTitleAndTimes() {
        open();
        row(1).performClick();
        settle();
        assertEquals("Tone E", text(R.id.track_title));
        assertEquals("1:30", text(R.id.time_total));
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void controlsPauseBlinkPlayMoveSeekAndStop() {
        open();
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.next);
        assertEquals("Tone E", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 45000, true);
        settle();
        assertEquals(45000, audio.getCurrentPosition(), 999);
        assertEquals("0:45", text(R.id.time_current));

        menu(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void optionsMenuSetsModesGoesToCurrentRefreshesAndShares() {
        open();
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());

        menu(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());

        app.deleteFile("Audio345391_playlist.json");
        menu(R.id.refresh);
        assertTrue(app.getFileStreamPath("Audio345391_playlist.json").exists());
        assertEquals(2, list().getAdapter().getCount());

        menu(R.id.share);
        assertEquals("Listening to Tone A", shared().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTagsNoTagsAndTheStationStatus() throws Exception {
        openSaved();
        trackInfo(0);
        assertEquals("Tone A", shown(R.id.title_text));
        assertEquals("Rhoma", shown(R.id.artist_text));
        assertEquals("1977", shown(R.id.year_text));
        assertNull(shown(R.id.album_text));
        assertEquals("One second of A.", shown(R.id.description_text));

        trackInfo(3);
        assertEquals("Tone E", shown(R.id.title_text));
        assertNull(shown(R.id.artist_text));
        assertNull(shown(R.id.year_text));

        trackInfo(1);
        assertEquals("Radio Dangdut\n\nBegadang", shown(R.id.title_text));
        assertEquals("Station is online\nListeners: 12 (9 unique)\nPeak listeners: 45\nMaximum listeners: 100\n"
                + "Bitrate: 128 kbps", shown(R.id.shoutcast_text));
    }

    @Test
    public void setAsSoundAsksForPermissionsThenSetsItOrRefuses() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWriteSettings(false);
        openSaved();
        pick(0, R.string.audio_context_menu_ringtone);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());

        canWriteSettings(true);
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        settle();
        assertEquals("The sound is set.", ShadowToast.getTextOfLatestToast());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        pick(1, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream can't be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(contextItem(0, R.string.audio_context_menu_ringtone));
        pick(3, R.string.audio_context_menu_notification_sound);
        settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void contextShareAndTheCacheStatusFollowingPlayback() throws Exception {
        openSaved();
        pick(3, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone E", shared().getStringExtra(Intent.EXTRA_TEXT));

        String stream = item(1).url, song = item(2).url;
        await(() -> cache.getStatus("track1.wav") == CacheItem.CacheState.PLAYING);
        cache.setStatus(song, CacheItem.CacheState.QUEUED);
        click(R.id.pause);
        await(() -> cache.getStatus("track1.wav") == CacheItem.CacheState.PAUSED);
        await(() -> cache.isDownloaded(song));
        click(R.id.play);
        await(() -> cache.getStatus("track1.wav") == CacheItem.CacheState.PLAYING);
        row(1).performClick();
        await(() -> cache.getStatus(stream) == CacheItem.CacheState.STREAMING);
        assertEquals(CacheItem.CacheState.STOPPED, cache.getStatus("track1.wav"));
    }

    @Test
    public void survivesAConfigurationChangeWithItsPlaylistTrackAndDialog() {
        open();
        row(1).performClick();
        settle();
        trackInfo(1);

        controller.recreate();
        screen = controller.get();
        settle();
        assertEquals(2, list().getAdapter().getCount());
        assertTrue(row(1).isActivated());
        assertEquals("Tone E", text(R.id.track_title));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone E", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }
}
