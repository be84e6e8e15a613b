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
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The album jobs on Audio345494, started from its launcher entry (tracks last 61 s here). */
@RunWith(RobolectricTestRunner.class)
public class Audio345494Test extends AlbumScreenTestSupport<Audio345494> {

    public Audio345494Test() {
        super(Audio345494.class, 61000);
    }

    @Test
    public void opensWithItsPlaylistSavedAndLoadsTheSavedOneAgain() throws Exception {
        open();
        assertEquals("Dangdut Album 4", screen.getTitle().toString());
        assertEquals("Tone A*;Tone E;", rows());
        String saved = new String(Files.readAllBytes(app.getFileStreamPath("Audio345494_playlist.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved.contains("\"title\":\"Tone E\""));

        close();
        savePlaylist(new AudioItem("http://127.0.0.1:9/live", "Radio", "", AudioItem.TrackType.LIVE_STREAM));
        open();
        assertEquals("Tone A*;Tone E;Radio;", rows());
    }

    @Test
    public void aTappedRowPlaysWithItsTitleAndTimes() throws Exception {
        open();
        row(1).performClick();
        settle();
        assertTrue(audio.isPlaying());
        assertEquals("Tone E", text(R.id.track_title));
        assertEquals("1:01", text(R.id.time_total));
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
        idleFor(2000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void controlsPauseResumeStepAndSeek() throws Exception {
        open();
        assertEquals("Tone A", text(R.id.track_title));
        click(R.id.pause);
        assertTrue(audio.isPaused());
        View time = screen.findViewById(R.id.time_current);
        idleFor(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.next);
        assertEquals("Tone E", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        settle();
        assertEquals("0:30", text(R.id.time_current));
        assertTrue(audio.getCurrentPosition() >= 30000);
    }

    @Test
    public void optionsMenuSetsModesGoesToCurrentRefreshesAndShares() throws Exception {
        open();
        menu(R.id.repeat_mode_single);
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());

        menu(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
        settle();
        assertEquals("Tone A*;Tone E;", rows());

        menu(R.id.share);
        assertEquals("Listening to Tone A", shared());
    }

    @Test
    public void trackInfoShowsTheTagsAndBlanksForATrackWithout() throws Exception {
        tagFirstTrack("Dangdut", "Rhoma", "1977");
        open();
        trackInfo(0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tone A", shown(R.id.title_text));
        assertEquals("Rhoma", shown(R.id.artist_text));
        assertEquals("Dangdut", shown(R.id.album_text));
        assertEquals("1977", shown(R.id.year_text));
        assertEquals("One second of A (440 Hz).", shown(R.id.description_text));

        trackInfo(1);
        assertEquals("Tone E", shown(R.id.title_text));
        assertNull(shown(R.id.artist_text));
        assertNull(shown(R.id.year_text));
    }

    @Test
    public void aSoundIsSetThroughBothPermissionsAndALiveStreamIsRefused() throws Exception {
        savePlaylist(new AudioItem("http://127.0.0.1:9/live", "Radio", "", AudioItem.TrackType.LIVE_STREAM));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        writeSettings(AppOpsManager.MODE_ERRORED);
        pick(0, R.string.audio_context_menu_notification_sound);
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
        settle();
        assertEquals("The sound is set.", ShadowToast.getTextOfLatestToast());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        pick(2, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream can't be set as the alarm sound.", ShadowToast.getTextOfLatestToast());

        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(contextItem(0, R.string.audio_context_menu_ringtone));
    }

    @Test
    public void aSharedRowNamesItsTrackAndTheCacheStatusFollowsPlayback() throws Exception {
        serve("Rhoma - Begadang");
        String song = url("/song.mp3");
        savePlaylist(new AudioItem(song, "Song", "", AudioItem.TrackType.NETWORK_FILE));
        open();
        pick(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Song " + song, shared());

        services.runUntil(() -> cache.getStatus("track1.wav") == CacheItem.CacheState.PLAYING);
        cache.setStatus(song, CacheItem.CacheState.QUEUED);
        click(R.id.pause);
        services.runUntil(() -> cache.getStatus("track1.wav") == CacheItem.CacheState.PAUSED);
        services.runUntil(() -> cache.isDownloaded(song));
    }

    @Test
    public void aConfigurationChangeKeepsThePlaylistTheCurrentTrackAndTheInfoDialog() throws Exception {
        open();
        row(1).performClick();
        settle();
        trackInfo(1);
        recreate();
        // Robolectric keeps no managed dialogs; Android's restoreManagedDialogs shows them again.
        assertTrue(screen.showingTrackInfo);
        screen.showDialog(2);
        assertEquals("Tone A;Tone E*;", rows());
        assertEquals("Tone E", text(R.id.track_title));
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(screen, info.getOwnerActivity());
        assertEquals("Tone E", shown(R.id.title_text));
    }
}
