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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio345653 started from its launcher entry, a test a job. The services it starts and binds run
 * as the system would run them (AppStarter.Services); network tracks and the station's status page
 * come from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio345653Test extends AlbumScreenTestSupport<Audio345653> {

    public Audio345653Test() {
        super(Audio345653.class, 60000);
    }

    @Before
    public void station() throws Exception {
        serve("Elvy - Gula");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void opensWithItsPlaylistSavedAndLoadsTheSavedOneAgain() throws Exception {
        Audio345653 activity = open();
        assertEquals("Dangdut Album 8", activity.getActionBar().getTitle().toString());
        assertEquals("Tone A*;Tone E;", rows());
        String json = new String(Files.readAllBytes(app.getFileStreamPath("Audio345653_playlist.json").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(json.contains("Tone E"));

        close();
        savePlaylist(new AudioItem(url("/song.mp3"), "Saved song", "", AudioItem.TrackType.NETWORK_FILE));
        open();
        assertEquals(PlaylistStatus.SAVED, Audio345653_PlaylistManager.readStatus(screen));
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
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        idleFor(500);
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        idleFor(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

        click(R.id.next);
        assertEquals("Tone E", text(R.id.track_title));
        click(R.id.prev);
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
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        click(R.id.indicator_repeat);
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
        tagFirstTrack("Begadang", "Rhoma", "1978");
        savePlaylist(new AudioItem(url("/;stream"), "Radio", "Live", AudioItem.TrackType.LIVE_STREAM));
        open();
        trackInfo(0);
        assertEquals("Tone A", shown(R.id.title_text));
        assertEquals("Rhoma", shown(R.id.artist_text));
        assertEquals("Begadang", shown(R.id.album_text));
        assertEquals("1978", shown(R.id.year_text));
        assertEquals("One second of A (440 Hz).", shown(R.id.description_text));

        trackInfo(1);
        assertEquals("Tone E", shown(R.id.title_text));
        assertNull(shown(R.id.artist_text));
        assertNull(shown(R.id.year_text));
        assertNull(shown(R.id.shoutcast_text));

        trackInfo(2);
        String eol = System.getProperty("line.separator");
        assertEquals("Radio" + eol + eol + "Elvy - Gula", shown(R.id.title_text));
        assertTrue(shown(R.id.shoutcast_text).startsWith("Station is online" + eol + "Listeners: 12 (9 unique)"));
    }

    @Test
    public void setAsSoundAsksForThePermissionsAndRefusesWhatCannotBeSet() throws Exception {
        savePlaylist(new AudioItem(url("/;stream"), "Radio", "", AudioItem.TrackType.LIVE_STREAM));
        Audio345653 activity = open();
        writeSettings(AppOpsManager.MODE_ERRORED);
        pick(1, R.string.audio_context_menu_notification_sound);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        settle();
        assertEquals("The sound is set.", ShadowToast.getTextOfLatestToast());
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);

        pick(2, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream can't be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        MenuItem ringtone = contextItem(0, R.string.audio_context_menu_ringtone);
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        activity.onContextItemSelected(ringtone);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void sharesARowAndTheCacheStatusFollowsPlaybackAndTheSettings() throws Exception {
        String song = url("/song.mp3");
        savePlaylist(new AudioItem(song, "Song", "", AudioItem.TrackType.NETWORK_FILE));
        open();
        pick(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone E", shared());

        services.runUntil(() -> cache.getStatus("track1.wav") == CacheItem.CacheState.PLAYING);
        row(1).performClick();
        services.runUntil(() -> cache.getStatus("track2.wav") == CacheItem.CacheState.PLAYING);
        assertEquals(CacheItem.CacheState.STOPPED, cache.getStatus("track1.wav"));
        click(R.id.pause);
        services.runUntil(() -> cache.getStatus("track2.wav") == CacheItem.CacheState.PAUSED);

        // A queued download waits while the settings say so, and resumes once they allow it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_download_enabled", false).commit();
        cache.setStatus(song, CacheItem.CacheState.QUEUED);
        click(R.id.play);
        services.runUntil(() -> cache.getStatus("track2.wav") == CacheItem.CacheState.PLAYING);
        assertFalse(cache.isDownloaded(song));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_download_enabled", true).commit();
        click(R.id.pause);
        services.runUntil(() -> cache.isDownloaded(song));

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
        recreate();
        assertEquals("Tone A;Tone E*;", rows());
        assertEquals("Tone E", text(R.id.track_title));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tone E", shown(R.id.title_text));
        assertEquals("One second of E (660 Hz).", shown(R.id.description_text));
    }
}
