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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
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

/** Album screen Audio345498, started from its launcher entry, doing the album jobs. */
@RunWith(RobolectricTestRunner.class)
public class Audio345498Test {
    private static final String P = "com.dalrinor.albumdangdutterpopuler.";
    private static final String FOLDER = "Audio345498/playlist_820410_495624_345498/";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio345498> controller;
    private Audio345498 screen;

    @Before
    public void services() {
        // What a device knows of each bundled track: it lasts two seconds.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        audio = bound(AudioService.class, new Intent(P + "audio.action.START", null, app, AudioService.class));
        cache = bound(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    /** The service the screen gets when it binds with this intent. */
    private <T extends Service> T bound(Class<T> type, Intent intent) {
        T service = Robolectric.buildService(type, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
        return service;
    }

    /** Starts the launcher entry and lets the services it starts do their work. */
    private void open() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName()).setClassName(app, Audio345498.class.getName());
        assertEquals(Audio345498.class.getName(),
                app.getPackageManager().resolveActivity(launch, 0).activityInfo.name);
        controller = Robolectric.buildActivity(Audio345498.class, launch).setup();
        screen = controller.get();
        run();
    }

    /** Opens the screen on its saved playlist, whose second track is now this one. */
    private void openWithSecondTrack(String url, String type) throws Exception {
        open();
        controller.pause().stop().destroy();
        run();
        File saved = app.getFileStreamPath("Audio345498_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        json.getJSONArray("entries").getJSONObject(1).put("url", url).put("trackType", type);
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        open();
    }

    /** Hands each intent the screen started to its service, as the system would, until none is left. */
    private void run() {
        for (int i = 1; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) return;
            String name = next.getComponent().getClassName();
            if (name.equals(Audio345498_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio345498_PlaylistManager.class).create().get().onHandleIntent(next);
            } else if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(next, 0, i);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(next);
            }
        }
    }

    /** Waits for the screen's background work (tag reads, status pages, the cache sync). */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private RecyclerView rows() {
        return screen.findViewById(R.id.recycler);
    }

    private String row(int position) {
        return ((TextView) rows().getChildAt(position).findViewById(R.id.row_title)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        run();
    }

    /** Long-presses a row and picks the entry of its context menu with this title. */
    private void contextItem(int position, String title) {
        rows().getChildAt(position).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no context menu entry " + title);
    }

    private String dialogText(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private String shared() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithItsTitleAndTracksSavesThePlaylistAndLoadsItWhenOpenedAgain() throws Exception {
        open();
        assertEquals("Dangdut Album 5", screen.getTitle().toString());
        assertEquals("Tone A", row(0));
        assertEquals("Tone E", row(1));
        File saved = app.getFileStreamPath("Audio345498_playlist.json");
        assertTrue(saved.exists());

        controller.pause().stop().destroy();
        run();
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replace("Tone E", "Saved tone").getBytes(StandardCharsets.UTF_8));
        open();
        assertEquals("Saved tone", row(1));

        // Refresh expands the arrays again.
        menu(R.id.refresh);
        assertEquals("Tone E", row(1));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsShowIt() {
        open();
        rows().getChildAt(1).performClick();
        run();
        assertTrue(audio.isPlaying());
        assertEquals("Tone E", audio.getCurrentItem().title);
        assertEquals("Tone E", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(rows().getChildAt(1).isActivated());
        assertFalse(rows().getChildAt(0).isActivated());
    }

    @Test
    public void theControlsPauseResumeStepSeekAndStop() {
        open();
        click(R.id.pause);
        assertTrue(audio.isPaused());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        assertEquals("Tone E", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        run();
        assertEquals(1500, audio.getCurrentPosition(), 100);
        assertEquals("0:01", text(R.id.time_current));

        menu(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatSetTheServiceAndTheIndicatorsGoToCurrentAndShare() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());

        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((android.widget.ImageView)
                screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());

        menu(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());

        menu(R.id.share);
        assertEquals("Listening to Tone A", shared());
    }

    @Test
    public void trackInfoShowsATracksTagsAndOpensForATrackWithoutTags() throws Exception {
        AssetFileDescriptor tagged = app.getAssets().openFd(FOLDER + "track1.wav");
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Begadang");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rhoma");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1978");
        open();

        contextItem(0, "Track info");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        await(() -> screen.showingTrackInfo);
        assertEquals("Tone A", dialogText(R.id.title_text));
        assertEquals("Rhoma", dialogText(R.id.artist_text));
        assertEquals("Begadang", dialogText(R.id.album_text));
        assertEquals("1978", dialogText(R.id.year_text));
        assertEquals("One second of A (440 Hz).", dialogText(R.id.description_text));
        // OK closes it; Robolectric prepares a managed dialog only when it creates one, so the
        // test lets the screen create it anew.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        assertFalse(screen.showingTrackInfo);
        screen.removeDialog(2);

        contextItem(1, "Track info");
        await(() -> screen.showingTrackInfo);
        assertEquals("Tone E", dialogText(R.id.title_text));
        assertEquals("", dialogText(R.id.artist_text));
        assertEquals("", dialogText(R.id.year_text));
        assertEquals("One second of E (660 Hz).", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStationStatus() throws Exception {
        HttpServer station = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        station.createContext("/", exchange -> {
            byte[] page = "<html><body>7,1,20,50,5,64,Elvy - Gula Gula</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        station.start();
        try {
            openWithSecondTrack("http://127.0.0.1:" + station.getAddress().getPort() + "/;stream", "LIVE_STREAM");
            contextItem(1, "Track info");
            await(() -> screen.showingTrackInfo);
            assertEquals("Tone E\n\nElvy - Gula Gula", dialogText(R.id.title_text));
            assertTrue(dialogText(R.id.shoutcast_text).startsWith("Station is online\nListeners: 7 (5 unique)"));
            assertEquals("", dialogText(R.id.artist_text));
        } finally {
            station.stop(0);
        }
    }

    @Test
    public void setAsSoundHandsTheTrackToTheServiceAndAsksForThePermissionsFirst() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        open();

        // Without the settings permission: the request, then the system settings screen.
        contextItem(0, "Set as notification sound");
        AlertDialog request = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request), shadowOf(request).getMessage());
        request.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // Granted there; then the storage permission is asked for.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(app).peekNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("The sound is set.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsSoundRefusesALiveStreamAndARingtoneWithoutPhoneService() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openWithSecondTrack("http://127.0.0.1:1/;stream", "LIVE_STREAM");
        contextItem(1, "Set as alarm sound");
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, "alarm sound"),
                ShadowToast.getTextOfLatestToast());

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        screen.onContextItemSelected(ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void shareATrackItsCacheStatusFollowsPlaybackAndAQueuedDownloadResumes() throws Exception {
        String remote = "http://127.0.0.1:1/tone.mp3";
        openWithSecondTrack(remote, "NETWORK_FILE");
        contextItem(1, "Share");
        assertEquals("Listening to Tone E " + remote, shared());

        String first = "track1.wav";
        await(() -> cache.getStatus(first) == CacheItem.CacheState.PLAYING);
        cache.setStatus(remote, CacheItem.CacheState.QUEUED);
        click(R.id.pause);
        await(() -> cache.getStatus(first) == CacheItem.CacheState.PAUSED);
        // The sync hands the queued track to the downloader, which gets a path for it.
        await(() -> cache.getPath(remote) != null && cache.getPath(remote).endsWith("_tone.mp3"));
    }

    @Test
    public void survivesAConfigurationChangeWithItsPlaylistTrackAndDialog() throws Exception {
        open();
        rows().getChildAt(1).performClick();
        run();
        contextItem(1, "Track info");
        await(() -> screen.showingTrackInfo);

        controller.recreate();
        screen = controller.get();
        run();
        assertEquals("Tone A", row(0));
        assertEquals("Tone E", text(R.id.track_title));
        assertTrue(rows().getChildAt(1).isActivated());
        assertTrue(audio.isPlaying());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone E", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }
}
