/*
 * Exercises Audio345391, whose tracks run 90 s to the player, through AlbumScreenTestSupport:
 * saving and reloading its playlist, playback times and controls, the options menu modes, track
 * info for tagged, untagged, live and unreadable tracks, setting sounds through the settings and
 * storage permissions, and the cache status following playback. Tests that need a station and a
 * network file open through openSaved, which serves a status page and saves those two entries
 * before opening. Assertions compare the shown English strings directly.
 */
package com.dalrinor.albumdangdutterpopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio345391 started from its launcher entry; the services it starts and binds run as the system
 * would run them, and each test reads what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio345391Test extends AlbumScreenTestSupport<Audio345391> {

    public Audio345391Test() {
        // 90000 ms is the reported track length, which shows as 1:30 in time_total.
        super(Audio345391.class, 90000);
    }

    @Before
    public void tags() throws Exception {
        // The first track gets no album tag, so its info leaves the album blank while artist and
        // year show.
        tagFirstTrack(null, "Rhoma", "1977");
    }

    /** Opens the screen on a saved playlist: the bundled tracks, a live stream, a network file. */
    private void openSaved() throws Exception {
        serve("Begadang");
        // These follow the bundled tracks as rows 2 and 3: the station, then the network file.
        savePlaylist(new AudioItem(url("/;stream"), "Radio Dangdut", "Live.", AudioItem.TrackType.LIVE_STREAM),
                new AudioItem(url("/song.mp3"), "Song", "", AudioItem.TrackType.NETWORK_FILE));
        open();
    }

    @Test
    public void opensWithItsPlaylistSavedAndLoadsItAgain() throws Exception {
        open();
        assertEquals("Dangdut Album 2", screen.getTitle().toString());
        assertEquals("Tone A*;Tone E;", rows());
        assertTrue(app.getFileStreamPath("Audio345391_playlist.json").exists());

        close();
        openSaved();
        // The saved entries come after the two bundled rows, and the first row keeps its star.
        assertEquals("Tone A*;Tone E;Radio Dangdut;Song;", rows());
    }

    @Test
    public void aTappedRowPlaysWithItsTitleAndTimes() throws Exception {
        openAndPlayTheSecondRow();
        assertEquals("Tone E", text(R.id.track_title));
        assertEquals("1:30", text(R.id.time_total));
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
        // After 2100 ms the current time reads 0:02, because the label counts whole seconds.
        idleFor(2100);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void openedAgainItLeavesThePlayingTrackPlaying() throws Exception {
        playTheSecondRowLeaveAndOpenAgain();
        assertTheSecondTrackIsCurrent();
    }

    @Test
    public void controlsPauseBlinkPlayMoveSeekAndStop() throws Exception {
        open();
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        idleFor(600);
        // After 600 ms of pause, the current time is hidden in its blink; pressing play shows it
        // again.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        stepToTheNextTrackAndBack();

        seekTo(45000, "0:45");

        menu(R.id.stop);
        assertTrue(audio.isStopped());
        // Stop clears the track title and resets the time to 0:00.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void optionsMenuSetsModesGoesToCurrentRefreshesAndShares() throws Exception {
        open();
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        // From ALL_TRACKS, the repeat indicator first turns repeat off, and a second tap moves on
        // to ONE_TRACK; each step has its own toast.
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());

        goToTheCurrentTrackWithNone();

        // With the saved file deleted, refresh must write it again and show the default rows.
        app.deleteFile("Audio345391_playlist.json");
        menu(R.id.refresh);
        assertTrue(app.getFileStreamPath("Audio345391_playlist.json").exists());
        assertEquals("Tone A*;Tone E;", rows());

        menu(R.id.share);
        assertEquals("Listening to Tone A", shared());
    }

    @Test
    public void trackInfoShowsTagsNoTagsAndTheStationStatus() throws Exception {
        openSaved();
        checkTheFirstTracksInfo(null, "Rhoma", "1977");
        checkTheSecondTracksInfo();
        checkTheStationsInfo(2, "Radio Dangdut", "Begadang");
        // The figures are those the served status page gives, laid out one per line, with unique
        // listeners beside the current count.
        assertEquals("Station is online\nListeners: 12 (9 unique)\nPeak listeners: 45\nMaximum listeners: 100\n"
                + "Bitrate: 128 kbps", shown(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoLoadingThroughAConfigurationChangeShowsTheTags() throws Exception {
        rotateWhileTheFirstTracksInfoLoads();
        assertEquals("Rhoma", shown(R.id.artist_text));
    }

    @Test
    public void trackInfoOfAStationThatAnswers404OpensWithoutStatusAndOfAnUnreadableTrackSaysSo() throws Exception {
        openWithAStationAndATrackThatAnswer404();
        trackInfo(2);
        assertEquals("Radio", shown(R.id.title_text));
        // A station whose status page answers 404 still opens its info dialog, with the title but
        // no status text.
        assertNull(shown(R.id.shoutcast_text));

        screen.onContextItemSelected(contextItem(3, R.string.audio_context_menu_track_info));
        services.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // For a track that can't be read, the failure goes to a toast with the HTTP code, no info
        // dialog is made, and the progress dialog is the latest one shown.
        assertEquals("Could not get the track info: HTTP 404", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void setAsSoundAsksForPermissionsThenSetsItOrRefuses() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        openSaved();
        Intent settings = pickAndAgreeToOpenTheWriteSettings(0, R.string.audio_context_menu_ringtone);

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The result code 0 shows that the screen moves on to ask for storage by checking the
        // setting itself, not by the code the settings page returns.
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        grantStorage(1);
        assertTheSoundIsSet(RingtoneManager.TYPE_RINGTONE);

        pick(2, R.string.audio_context_menu_alarm_sound);
        // A live stream is refused as the alarm sound, whatever permissions are held.
        assertEquals("A live stream can't be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone service, the ringtone item disappears from the menu, while the
        // notification sound can still be set.
        assertNull(contextItem(0, R.string.audio_context_menu_ringtone));
        pick(1, R.string.audio_context_menu_notification_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void contextShareAndTheCacheStatusFollowingPlayback() throws Exception {
        openSaved();
        pick(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone E", shared());

        String stream = url("/;stream"), song = url("/song.mp3");
        queueTheSongAndPause(song);
        click(R.id.play);
        services.runUntil(() -> cache.getStatus("track1.wav") == CacheItem.CacheState.PLAYING);
        row(2).performClick();
        services.runUntil(() -> cache.getStatus(stream) == CacheItem.CacheState.STREAMING);
        // Moving from the bundled track to the live stream marks the stream STREAMING and stops
        // the bundled track's status.
        assertEquals(CacheItem.CacheState.STOPPED, cache.getStatus("track1.wav"));
    }

    @Test
    public void survivesAConfigurationChangeWithItsPlaylistTrackAndDialog() throws Exception {
        playTheSecondTrackShowItsInfoAndRecreate();
        assertTheSecondTrackIsCurrent();
        assertTheSecondTracksInfoShows();
    }
}
