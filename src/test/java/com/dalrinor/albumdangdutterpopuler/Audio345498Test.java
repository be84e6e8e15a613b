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
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Album screen Audio345498, started from its launcher entry, doing the album jobs. */
@RunWith(RobolectricTestRunner.class)
public class Audio345498Test extends AlbumScreenTestSupport<Audio345498> {

    public Audio345498Test() {
        super(Audio345498.class, 2000);
    }

    @Test
    public void opensWithItsTitleAndTracksSavesThePlaylistAndLoadsItWhenOpenedAgain() throws Exception {
        open();
        assertEquals("Dangdut Album 5", screen.getTitle().toString());
        assertEquals("Tone A*;Tone E;", rows());
        File saved = app.getFileStreamPath("Audio345498_playlist.json");
        assertTrue(saved.exists());

        close();
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replace("Tone E", "Saved tone").getBytes(StandardCharsets.UTF_8));
        open();
        assertEquals("Tone A*;Saved tone;", rows());

        // Refresh expands the arrays again.
        menu(R.id.refresh);
        assertEquals("Tone A*;Tone E;", rows());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsShowIt() throws Exception {
        open();
        row(1).performClick();
        settle();
        assertTrue(audio.isPlaying());
        assertEquals("Tone E", audio.getCurrentItem().title);
        assertEquals("Tone E", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        idleFor(1100);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void theControlsPauseResumeStepSeekAndStop() throws Exception {
        open();
        click(R.id.pause);
        assertTrue(audio.isPaused());
        idleFor(600);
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
        settle();
        assertEquals(1500, audio.getCurrentPosition(), 100);
        assertEquals("0:01", text(R.id.time_current));

        menu(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatSetTheServiceAndTheIndicatorsGoToCurrentAndShare() throws Exception {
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
        tagFirstTrack("Begadang", "Rhoma", "1978");
        open();

        trackInfo(0);
        assertTrue(screen.showingTrackInfo);
        assertEquals("Tone A", shown(R.id.title_text));
        assertEquals("Rhoma", shown(R.id.artist_text));
        assertEquals("Begadang", shown(R.id.album_text));
        assertEquals("1978", shown(R.id.year_text));
        assertEquals("One second of A (440 Hz).", shown(R.id.description_text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(screen.showingTrackInfo);

        trackInfo(1);
        assertEquals("Tone E", shown(R.id.title_text));
        assertNull(shown(R.id.artist_text));
        assertNull(shown(R.id.year_text));
        assertEquals("One second of E (660 Hz).", shown(R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStationStatus() throws Exception {
        serve("Elvy - Gula Gula");
        savePlaylist(new AudioItem(url("/;stream"), "Radio", "", AudioItem.TrackType.LIVE_STREAM));
        open();
        trackInfo(2);
        assertEquals("Radio\n\nElvy - Gula Gula", shown(R.id.title_text));
        assertTrue(shown(R.id.shoutcast_text).startsWith("Station is online\nListeners: 12 (9 unique)"));
        assertNull(shown(R.id.artist_text));
    }

    @Test
    public void setAsSoundHandsTheTrackToTheServiceAndAsksForThePermissionsFirst() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();

        // Without the settings permission: the request, then the system settings screen.
        pick(0, R.string.audio_context_menu_notification_sound);
        AlertDialog request = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request), shadowOf(request).getMessage());
        request.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // Granted there; then the storage permission is asked for.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(app).peekNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("The sound is set.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsSoundRefusesALiveStreamAndARingtoneWithoutPhoneService() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        savePlaylist(new AudioItem("http://127.0.0.1:1/;stream", "Radio", "", AudioItem.TrackType.LIVE_STREAM));
        open();
        pick(2, R.string.audio_context_menu_alarm_sound);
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
        serve("Elvy - Gula Gula");
        String remote = url("/tone.mp3");
        savePlaylist(new AudioItem(remote, "Song", "", AudioItem.TrackType.NETWORK_FILE));
        open();
        pick(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Song " + remote, shared());

        String first = "track1.wav";
        services.runUntil(() -> cache.getStatus(first) == CacheItem.CacheState.PLAYING);
        cache.setStatus(remote, CacheItem.CacheState.QUEUED);
        click(R.id.pause);
        services.runUntil(() -> cache.getStatus(first) == CacheItem.CacheState.PAUSED);
        // The sync hands the queued track to the downloader, which saves it under a path of its name.
        services.runUntil(() -> cache.isDownloaded(remote));
        assertTrue(cache.getPath(remote).endsWith("_tone.mp3"));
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
        assertTrue(audio.isPlaying());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone E", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }
}
