/*
 * Runs the Audio345506 album screen from its launcher entry under Robolectric, one test for each
 * job, with 5-second tracks. Each test opens the screen, acts through clicks, menu items, context
 * items and permission results, and then lets the bound services run until a condition holds
 * before checking views, toasts, dialogs, the player and the cache. The track-info tests follow
 * the info flow from its progress dialog to the finished dialog, for tagged and untagged tracks
 * and for a station whose status page the local server provides. The sound tests cover a denied
 * storage permission as well as the granted path.
 */
package com.dalrinor.albumdangdutterpopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Album screen Audio345506 started from its launcher entry, with the playback, cache, playlist
 * and ringtone services it starts and binds run as the system would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio345506Test extends AlbumScreenTestSupport<Audio345506> {

    public Audio345506Test() {
        // Tracks here last 5000 ms, shown as "0:05" in the total-time view.
        super(Audio345506.class, 5000);
    }

    @Test
    public void opensWithItsTitleAndTracksSavesThePlaylistLoadsItWhenOpenedAgainAndRefreshes() throws Exception {
        open();
        // This screen's title is read from its toolbar view rather than from the activity title.
        assertEquals("Dangdut Album 6", ((android.widget.Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Tone A*;Tone E;", rows());
        assertTrue(app.getFileStreamPath("Audio345506_playlist.json").exists());

        reopenWithTheSecondTrackSavedAs("Saved tone");

        menu(R.id.refresh);
        assertEquals("Tone A*;Tone E;", rows());
        // After refresh the saved playlist still names "Tone E", so the refreshed list is written
        // back to the file.
        assertTrue(savedPlaylist().contains("Tone E"));
    }

    @Test
    public void aTappedRowPlaysWithItsTitleTimesAndRowShown() throws Exception {
        openAndPlayTheSecondRow();
        assertEquals("Tone E", audio.getCurrentItem().title);
        assertTrue(audio.isPlaying());
        assertEquals("Tone E", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        // 2100 ms of idling, just over two seconds, shows "0:02".
        idleFor(2100);
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void openedAgainItLeavesThePlayingTrackPlaying() throws Exception {
        playTheSecondRowLeaveAndOpenAgain();
        assertTheSecondTrackIsCurrent();
    }

    @Test
    public void controlsPauseBlinkingResumeStopStepAndSeek() throws Exception {
        open();
        // Playback is already running once the screen opens, before any row is tapped.
        assertTrue(audio.isPlaying());
        pauseAndSeeTheTimeBlink();

        resume();
        stepToTheNextTrackAndBack();

        seekTo(3000, "0:03");

        menu(R.id.stop);
        assertTrue(audio.isStopped());
        // After stop the play button is visible and the track title is blank.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void optionsSetShuffleAndRepeatGoToCurrentAndShare() throws Exception {
        open();
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        // A second click on the repeat indicator goes from ALL_TRACKS to OFF, so the indicator
        // cycles ONE_TRACK, ALL_TRACKS, OFF, with a toast at each step.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        goToTheCurrentTrackWithNone();

        menu(R.id.share);
        assertEquals("Listening to Tone A", shared());
        // Sharing after stop still names "Tone A", so the share text does not need a track to be
        // playing.
        menu(R.id.stop);
        menu(R.id.share);
        assertEquals("Listening to Tone A", shared());
    }

    @Test
    public void trackInfoShowsTheProgressThenTheTagsAndDescription() throws Exception {
        tagFirstTrack("Dangdut", "Rhoma", "1977");
        open();
        // Choosing track info first shows a progress dialog with the "Getting track info…" message
        // while the info loads.
        screen.onContextItemSelected(contextItem(0, R.string.audio_context_menu_track_info));
        assertEquals("Getting track info…", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The services are run until the latest dialog is no longer the progress dialog, that is
        // until the info dialog has replaced it.
        services.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals("Tone A", shown(R.id.title_text));
        assertEquals("Rhoma", shown(R.id.artist_text));
        assertEquals("Dangdut", shown(R.id.album_text));
        assertEquals("1977", shown(R.id.year_text));
        // Each tone has its own description; the first track's reads "One second of A (440 Hz).".
        assertEquals("One second of A (440 Hz).", shown(R.id.description_text));
    }

    @Test
    public void trackInfoLoadingThroughAConfigurationChangeShowsTheTags() throws Exception {
        tagFirstTrack("Dangdut", "Rhoma", "1977");
        rotateWhileTheFirstTracksInfoLoads();
        assertEquals("Rhoma", shown(R.id.artist_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStationStatus() throws Exception {
        serve("Begadang");
        savePlaylist(new AudioItem(url("/live"), "Radio", "", AudioItem.TrackType.LIVE_STREAM));
        open();
        checkTheStationsInfo(2, "Radio", "Begadang");
        // The status lines are joined with the platform line separator, the separator the screen's
        // text is expected to use.
        String lineBreak = System.getProperty("line.separator");
        // The five lines come from the station figures served by the local server: online state,
        // listeners, peak, maximum and bitrate.
        assertEquals(String.join(lineBreak, "Station is online", "Listeners: 12 (9 unique)", "Peak listeners: 45",
                "Maximum listeners: 100", "Bitrate: 128 kbps"), shown(R.id.shoutcast_text));
        // For a station the artist view is hidden with GONE, not just left empty.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void soundsAreSetAfterThePermissionsAndRefusedForAStreamOrWithoutPhone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        savePlaylist(new AudioItem("http://127.0.0.1:1/live", "Radio", "", AudioItem.TrackType.LIVE_STREAM));
        open();

        Intent settings = pickAndAgreeToOpenTheWriteSettings(0, R.string.audio_context_menu_ringtone);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        settle();
        // After the settings result, storage is requested with request code 1; the denial below
        // answers that same code.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Storage is denied by calling onRequestPermissionsResult directly; after settling, no
        // default ringtone has been set.
        screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_DENIED });
        settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // With storage already granted, the alarm sound for row 0 is set without any further
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(0, R.string.audio_context_menu_alarm_sound);
        assertTheSoundIsSet(RingtoneManager.TYPE_ALARM);

        pick(2, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream can't be set as the notification sound.", ShadowToast.getTextOfLatestToast());

        pickTheRingtoneWithoutPhoneService(0);
        assertNull(contextItem(0, R.string.audio_context_menu_ringtone));
    }

    @Test
    public void shareNamesTheTrackAndTheCacheStateFollowsPlaybackAndResumesDownloads() throws Exception {
        serve("Begadang");
        String song = openWithANetworkSongAndShareIt("/song.mp3");

        // The first tone, "track1.wav", shows as PLAYING in the cache before the network row is
        // tapped.
        services.runUntil(() -> cache.getStatus("track1.wav") == CacheItem.CacheState.PLAYING);
        // Row 2 is the shared network song; playing it moves the song to STREAMING and the first
        // tone to STOPPED.
        row(2).performClick();
        services.runUntil(() -> cache.getStatus(song) == CacheItem.CacheState.STREAMING);
        assertEquals(CacheItem.CacheState.STOPPED, cache.getStatus("track1.wav"));
        // Pausing is reflected in the song's cache state as PAUSED.
        click(R.id.pause);
        services.runUntil(() -> cache.getStatus(song) == CacheItem.CacheState.PAUSED);

        // A queued download starts again once the screen brings the states up to date.
        cache.setStatus(song, CacheItem.CacheState.QUEUED);
        click(R.id.play);
        services.runUntil(() -> cache.isDownloaded(song));
    }

    /**
     * Also the info of a track with no tags: Robolectric prepares a screen's dialog only when it
     * first creates it, so a second track's info is read here, on a new screen.
     */
    @Test
    public void aConfigurationChangeKeepsThePlaylistCurrentTrackAndTheInfoOfAnUntaggedTrack() throws Exception {
        playTheSecondTrackShowItsInfoAndRecreate();
        assertTheSecondTrackIsCurrent();
        assertTheSecondTracksInfoShows();
        Dialog info = ShadowDialog.getLatestDialog();
        // Without tags, the artist, album and year views are all hidden, while the description
        // still shows.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        assertEquals("One second of E (660 Hz).", shown(R.id.description_text));
    }

    @Test
    public void trackInfoOfAStationWithoutAStatusPageAsksItsServerOnceAndOfAnUnreadableTrackHasNoTags() throws Exception {
        checkAStationWithoutStatusIsAskedOnce();
    }
}
