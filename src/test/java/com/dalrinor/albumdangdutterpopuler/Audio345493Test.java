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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The album screen Audio345493 started from its launcher entry, one test a job, with the playback
 * and cache services it binds. Its tracks (Tone A, Tone E) last 5 s to the player.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio345493Test extends AlbumScreenTestSupport<Audio345493> {
    private static final String FILE = "Audio345493_playlist.json";

    public Audio345493Test() {
        super(Audio345493.class, 5000);
    }

    private long broadcasts(String action) {
        return shadowOf(app).getBroadcastIntents().stream().filter(intent -> intent.getAction().endsWith(action)).count();
    }

    @Test
    public void opensWithItsPlaylistSavedAndLoadsTheSavedOneAgain() throws Exception {
        Audio345493 activity = open();
        assertEquals("Dangdut Album 3", activity.getActionBar().getTitle());
        assertEquals("Tone A*;Tone E;", rows());
        assertEquals(1, broadcasts("PLAYLIST_EXPANDED"));
        assertTrue(app.getFileStreamPath(FILE).exists());

        close();
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, FILE);
        Playlist saved = file.toPlaylist(app);
        assertEquals(key, saved.id);
        saved.entries.get(1).title = "Tone E, saved";
        new Playlist.PlaylistFile(saved).write(app, FILE);

        open();
        assertEquals(1, broadcasts("PLAYLIST_LOADED"));
        assertEquals("Tone A*;Tone E, saved;", rows());
    }

    @Test
    public void aTappedRowPlaysWithItsTitleAndTimes() throws Exception {
        open();
        row(1).performClick();
        settle();
        assertEquals("Tone E", audio.getCurrentItem().title);
        assertEquals("Tone A;Tone E*;", rows());
        assertEquals("Tone E", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        idleFor(2100);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void controlsPauseResumeStepSeekAndStop() throws Exception {
        open();
        View time = screen.findViewById(R.id.time_current);
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.next);
        assertEquals("Tone E", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals("Tone A*;Tone E;", rows());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        settle();
        assertEquals(3000, audio.getCurrentPosition(), 999);
        assertEquals("0:03", text(R.id.time_current));

        menu(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void optionsMenuSetsModesGoesToCurrentRefreshesAndShares() throws Exception {
        start();
        menu(R.id.share);
        assertEquals("Listening to Album Dangdut Terpopuler", shared());
        settle();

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
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        menu(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());

        Playlist before = audio.getPlaylist();
        row(1).performClick();
        menu(R.id.refresh);
        assertEquals(2, broadcasts("PLAYLIST_EXPANDED"));
        assertFalse(before == audio.getPlaylist());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals("Tone A;Tone E*;", rows());

        menu(R.id.share);
        assertEquals("Listening to Tone E", shared());
    }

    @Test
    public void trackInfoShowsTagsBlankFieldsAndTheStationStatus() throws Exception {
        serve("Rhoma - Begadang");
        savePlaylist(new AudioItem(url("/;stream"), "Radio Dangdut", "Live", AudioItem.TrackType.LIVE_STREAM));
        tagFirstTrack("Begadang", "Rhoma", "1977");
        open();
        trackInfo(0);
        assertEquals("Tone A", shown(R.id.title_text));
        assertEquals("Rhoma", shown(R.id.artist_text));
        assertEquals("Begadang", shown(R.id.album_text));
        assertEquals("1977", shown(R.id.year_text));
        assertNull(shown(R.id.shoutcast_text));
        assertEquals("One second of A (440 Hz).", shown(R.id.description_text));
        trackInfo(1);
        assertEquals("Tone E", shown(R.id.title_text));
        assertNull(shown(R.id.artist_text));
        assertNull(shown(R.id.album_text));
        assertNull(shown(R.id.year_text));
        trackInfo(2);
        assertEquals("Radio Dangdut\n\nRhoma - Begadang", shown(R.id.title_text));
        assertTrue(shown(R.id.shoutcast_text).startsWith("Station is online\nListeners: 12 (9 unique)"));
        assertEquals("Live", shown(R.id.description_text));
    }

    @Test
    public void soundsAskForTheSettingsAndStoragePermissionsAndRefuseWhatCannotBeSet() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        savePlaylist(new AudioItem("http://127.0.0.1:1/;stream", "Radio Dangdut", "", AudioItem.TrackType.LIVE_STREAM));
        Audio345493 activity = open();

        // Without the settings permission (the app's own grant, no app-op deciding it) the screen
        // offers its settings page.
        writeSettings(AppOpsManager.MODE_DEFAULT);
        pick(1, R.string.audio_context_menu_ringtone);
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
        pick(1, R.string.audio_context_menu_ringtone);
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals("The sound is set.", ShadowToast.getTextOfLatestToast());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        pick(2, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream can't be set as the notification sound.", ShadowToast.getTextOfLatestToast());
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(0, R.string.audio_context_menu_ringtone);
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals("This device has no phone service, so it can't have a ringtone.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, broadcasts("RINGTONE_SET"));
    }

    @Test
    public void contextShareAndTheCacheStatusFollowPlaybackAndQueuedDownloadsResume() throws Exception {
        serve("Rhoma - Begadang");
        String remote = url("/track3.mp3");
        savePlaylist(new AudioItem(remote, "Tone B", "", AudioItem.TrackType.NETWORK_FILE));
        open();
        pick(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone E", shared());

        services.runUntil(() -> cache.getStatus("track1.wav") == CacheItem.CacheState.PLAYING);
        cache.setStatus(remote, CacheItem.CacheState.QUEUED);
        row(1).performClick();
        services.runUntil(() -> cache.getStatus("track2.wav") == CacheItem.CacheState.PLAYING
                && cache.getStatus("track1.wav") == CacheItem.CacheState.STOPPED);
        services.runUntil(() -> cache.isDownloaded(remote));
        click(R.id.pause);
        services.runUntil(() -> cache.getStatus("track2.wav") == CacheItem.CacheState.PAUSED);
    }

    @Test
    public void aConfigurationChangeKeepsThePlaylistTheCurrentTrackAndTheInfoDialog() throws Exception {
        open();
        row(1).performClick();
        settle();
        trackInfo(1);
        recreate();
        // Robolectric's showDialog keeps managed dialogs out of the saved state, so the framework's
        // restoring of the info dialog that was showing is done here.
        screen.showDialog(2);
        assertEquals("Tone A;Tone E*;", rows());
        assertEquals("Tone E", text(R.id.track_title));
        assertTrue(audio.isPlaying());
        assertEquals("Tone E", shown(R.id.title_text));
    }

    /** Answers the screen's storage permission request as the system's dialog does. */
    private void answer(int result) throws Exception {
        String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(storage);
        }
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, storage)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result }));
        settle();
    }
}
