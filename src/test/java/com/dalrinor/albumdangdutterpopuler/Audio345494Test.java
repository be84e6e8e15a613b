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
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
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

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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

/** The album jobs on Audio345494, started from its launcher entry (tracks last 61 s here). */
@RunWith(RobolectricTestRunner.class)
public class Audio345494Test {
    private static final String P = "com.dalrinor.albumdangdutterpopuler.";
    private static final String FOLDER = "Audio345494/playlist_820410_495624_345494/";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> started = new ArrayList<>();
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private ActivityController<Audio345494> controller;
    private Audio345494 screen;
    private int startId;

    @Before
    public void services() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.addMediaInfo(asset("track1.wav"), new ShadowMediaPlayer.MediaInfo(61000, 0));
        ShadowMediaPlayer.addMediaInfo(asset("track2.wav"), new ShadowMediaPlayer.MediaInfo(61000, 0));
        cache = Robolectric.buildService(AudioCacheService.class).create();
        bindable(new Intent(app, AudioCacheService.class), cache.get().onBind(new Intent()));
        audio = Robolectric.buildService(AudioService.class).create();
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        bindable(start, audio.get().onBind(start));
    }

    private DataSource asset(String file) throws Exception {
        try (AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + file)) {
            return DataSource.toDataSource("asset@" + afd.getStartOffset());
        }
    }

    private void bindable(Intent intent, android.os.IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    /**
     * Lets the screen's work run: posted work, the services it starts, background tasks. Robolectric
     * records a bind as a start too: those (START without a track, the cache without an action) are
     * not run.
     */
    private void pump() throws Exception {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                started.add(intent);
                String name = intent.getComponent().getClassName();
                if (name.equals(AudioService.class.getName())) {
                    if (intent.hasExtra(P + "extra.TRACK_INDEX") || !intent.getAction().endsWith("START")) {
                        audio.withIntent(intent).startCommand(0, ++startId);
                    }
                } else if (name.equals(AudioCacheService.class.getName()) && intent.getAction() != null) {
                    cache.withIntent(intent).startCommand(0, ++startId);
                } else if (name.equals(Audio345494_PlaylistManager.class.getName())) {
                    Robolectric.buildService(Audio345494_PlaylistManager.class).create().get().onHandleIntent(intent);
                } else if (name.equals(SetRingtoneService.class.getName())) {
                    Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
                }
            }
            Thread.sleep(5);
        }
    }

    private Audio345494 open() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        assertTrue(app.getPackageManager().queryIntentActivities(launcher, 0).stream()
                .anyMatch(info -> info.activityInfo.name.equals(Audio345494.class.getName())));
        controller = Robolectric.buildActivity(Audio345494.class, launcher.setClassName(app, Audio345494.class.getName())).setup();
        screen = controller.get();
        pump();
        return screen;
    }

    /** A saved playlist with a bundled track and a live stream, as the manager writes one. */
    private void savePlaylist(String secondTrack) throws Exception {
        Files.write(app.getFileStreamPath("Audio345494_playlist.json").toPath(), ("{\"id\":\"" + FOLDER.substring(0, FOLDER.length() - 1)
                + "\",\"folder\":\"" + FOLDER.substring(0, FOLDER.length() - 1) + "\",\"entries\":[{\"url\":\"track1.wav\",\"title\":\"Tone A\","
                + "\"description\":\"One second of A (440 Hz).\",\"trackType\":\"ASSET\"}," + secondTrack + "]}").getBytes(StandardCharsets.UTF_8));
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            titles.add(text(list().getChildAt(i), R.id.row_title));
        }
        return titles;
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private String shown(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        pump();
    }

    private void menu(int id) throws Exception {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        pump();
    }

    /** Opens the row's context menu and picks the entry with this title; null when it has none. */
    private MenuItem contextItem(int row, int titleId) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleId))) {
                screen.onContextItemSelected(menu.getItem(i));
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    private String sharedText() {
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithItsPlaylistSavedAndLoadsTheSavedOneAgain() throws Exception {
        open();
        assertEquals("Dangdut Album 4", screen.getTitle().toString());
        assertEquals(List.of("Tone A", "Tone E"), rows());
        String saved = new String(Files.readAllBytes(app.getFileStreamPath("Audio345494_playlist.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved.contains("\"title\":\"Tone E\""));

        controller.pause().stop().destroy();
        pump();
        savePlaylist("{\"url\":\"track2.wav\",\"title\":\"Tone E, saved\",\"trackType\":\"ASSET\"}");
        open();
        assertEquals(List.of("Tone A", "Tone E, saved"), rows());
    }

    @Test
    public void aTappedRowPlaysWithItsTitleAndTimes() throws Exception {
        open();
        list().getChildAt(1).performClick();
        pump();
        assertTrue(audio.get().isPlaying());
        assertEquals("Tone E", shown(R.id.track_title));
        assertEquals("1:01", shown(R.id.time_total));
        assertTrue(list().getChildAt(1).isActivated());
        assertFalse(list().getChildAt(0).isActivated());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("0:02", shown(R.id.time_current));
    }

    @Test
    public void controlsPauseResumeStepAndSeek() throws Exception {
        open();
        assertEquals("Tone A", shown(R.id.track_title));
        click(R.id.pause);
        assertTrue(audio.get().isPaused());
        View time = screen.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        click(R.id.play);
        assertTrue(audio.get().isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.next);
        assertEquals("Tone E", shown(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", shown(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        pump();
        assertEquals("0:30", shown(R.id.time_current));
        assertTrue(audio.get().getCurrentPosition() >= 30000);
    }

    @Test
    public void optionsMenuSetsModesGoesToCurrentRefreshesAndShares() throws Exception {
        open();
        menu(R.id.repeat_mode_single);
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.get().getShuffleMode());

        menu(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());

        started.clear();
        menu(R.id.refresh);
        assertTrue(started.stream().anyMatch(i -> i.getAction().endsWith("PlaylistManager.action.EXPAND")));
        assertEquals(List.of("Tone A", "Tone E"), rows());

        menu(R.id.share);
        assertEquals("Listening to Tone A", sharedText());
    }

    @Test
    public void trackInfoShowsTheTagsAndBlanksForATrackWithout() throws Exception {
        DataSource tagged = asset("track1.wav");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dangdut");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rhoma");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1977");
        open();
        contextItem(0, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        pump();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        View view = info.findViewById(R.id.title_text).getRootView();
        assertEquals("Tone A", text(view, R.id.title_text));
        assertEquals("Rhoma", text(view, R.id.artist_text));
        assertEquals("Dangdut", text(view, R.id.album_text));
        assertEquals("1977", text(view, R.id.year_text));
        assertEquals("One second of A (440 Hz).", text(view, R.id.description_text));
        info.dismiss();
        // Robolectric prepares a managed dialog only when it creates it; Android does on every show.
        screen.removeDialog(2);

        contextItem(1, R.string.audio_context_menu_track_info);
        pump();
        view = ShadowDialog.getLatestDialog().findViewById(R.id.title_text).getRootView();
        assertEquals("Tone E", text(view, R.id.title_text));
        assertEquals(null, text(view, R.id.artist_text));
        assertEquals(null, text(view, R.id.year_text));
    }

    @Test
    public void aSoundIsSetThroughBothPermissionsAndALiveStreamIsRefused() throws Exception {
        savePlaylist("{\"url\":\"http://127.0.0.1:9/live\",\"title\":\"Radio\",\"trackType\":\"LIVE_STREAM\"}");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextItem(0, R.string.audio_context_menu_notification_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        pump();
        assertEquals("The sound is set.", ShadowToast.getTextOfLatestToast());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        contextItem(1, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream can't be set as the alarm sound.", ShadowToast.getTextOfLatestToast());

        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(null, contextItem(0, R.string.audio_context_menu_ringtone));
    }

    @Test
    public void aSharedRowNamesItsTrackAndTheCacheStatusFollowsPlayback() throws Exception {
        String song = "http://127.0.0.1:9/song.mp3";
        savePlaylist("{\"url\":\"" + song + "\",\"title\":\"Song\",\"trackType\":\"NETWORK_FILE\"}");
        cache.get().setStatus(song, CacheItem.CacheState.QUEUED);
        open();
        contextItem(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Song " + song, sharedText());

        assertEquals(CacheItem.CacheState.PLAYING, cache.get().getStatus("track1.wav"));
        assertTrue(started.stream().anyMatch(i -> i.getComponent().getClassName().endsWith("FileDownloader")
                && song.equals(i.getStringExtra(P + "extra.FROM_URI"))));
        click(R.id.pause);
        assertEquals(CacheItem.CacheState.PAUSED, cache.get().getStatus("track1.wav"));
    }

    @Test
    public void aConfigurationChangeKeepsThePlaylistTheCurrentTrackAndTheInfoDialog() throws Exception {
        open();
        list().getChildAt(1).performClick();
        contextItem(1, R.string.audio_context_menu_track_info);
        pump();
        controller.recreate();
        screen = controller.get();
        pump();
        // Robolectric keeps no managed dialogs; Android's restoreManagedDialogs shows them again.
        assertTrue(screen.showingTrackInfo);
        screen.showDialog(2);
        assertEquals(List.of("Tone A", "Tone E"), rows());
        assertTrue(list().getChildAt(1).isActivated());
        assertEquals("Tone E", shown(R.id.track_title));
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(screen, info.getOwnerActivity());
        assertEquals("Tone E", text(info.findViewById(R.id.title_text).getRootView(), R.id.title_text));
    }
}
