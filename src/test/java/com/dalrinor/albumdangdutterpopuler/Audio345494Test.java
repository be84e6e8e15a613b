/*
 * Runs the Audio345494 album screen from its launcher entry under Robolectric, with one test for
 * each job: loading and saving the playlist, tapping rows, the transport controls, the options
 * menu, track info, setting a sound, sharing and surviving a configuration change. Each test opens
 * the screen through open() or a support helper, then checks views, toasts and the player object
 * the support class exposes as audio. Most steps are shared through AlbumScreenTestSupport, so the
 * tests here mostly add what this screen shows, such as its title, its saved JSON and its
 * 61-second tracks.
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
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;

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

    /**
     * The second argument is the track length in milliseconds given to the support class; 61000 ms
     * appears as "1:01" in the total-time view, which the row test checks.
     */
    public Audio345494Test() {
        super(Audio345494.class, 61000);
    }

    @Test
    public void opensWithItsPlaylistSavedAndLoadsTheSavedOneAgain() throws Exception {
        open();
        assertEquals("Dangdut Album 4", screen.getTitle().toString());
        // The expected rows list both tracks in order, with a star after the first one, the track
        // the controls show right after opening.
        assertEquals("Tone A*;Tone E;", rows());
        // The saved playlist is checked as raw JSON text, so the title must appear as a quoted
        // "title" field.
        assertTrue(savedPlaylist().contains("\"title\":\"Tone E\""));

        reopenOnASavedPlaylistAdding(new AudioItem("http://127.0.0.1:9/live", "Radio", "", AudioItem.TrackType.LIVE_STREAM));
    }

    @Test
    public void aTappedRowPlaysWithItsTitleAndTimes() throws Exception {
        openAndPlayTheSecondRow();
        assertTrue(audio.isPlaying());
        assertEquals("Tone E", text(R.id.track_title));
        assertEquals("1:01", text(R.id.time_total));
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
        // Two seconds of idle time move the current-time view to "0:02", so the clock follows
        // playback.
        idleFor(2000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void openedAgainItLeavesThePlayingTrackPlaying() throws Exception {
        playTheSecondRowLeaveAndOpenAgain();
        assertTheSecondTrackIsCurrent();
    }

    @Test
    public void controlsPauseResumeStepAndSeek() throws Exception {
        open();
        assertEquals("Tone A", text(R.id.track_title));
        click(R.id.pause);
        assertTrue(audio.isPaused());
        // The view is fetched once so that both visibility checks read the same view, before and
        // after resuming.
        View time = screen.findViewById(R.id.time_current);
        // While paused, 500 ms of idling leaves the time view invisible; pressing play makes it
        // visible again.
        idleFor(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());

        stepToTheNextTrackAndBack();

        // Seeking to 30000 ms shows "0:30"; the position is checked with >= because playback may
        // have moved on past the seek point.
        seek(30000);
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
        // Clicking the repeat indicator moves ONE_TRACK to ALL_TRACKS and toasts the new mode; the
        // shuffle indicator likewise turns SHUFFLE back to SEQUENTIAL.
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());

        goToTheCurrentTrackWithNone();

        // Refresh goes straight to onOptionsItemSelected, and the started service is peeked, not
        // consumed, before settle() lets the rows be checked.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
        settle();
        assertEquals("Tone A*;Tone E;", rows());

        menu(R.id.share);
        // The share text names the current track, here the first one, since nothing else was
        // played.
        assertEquals("Listening to Tone A", shared());
    }

    @Test
    public void trackInfoShowsTheTagsAndBlanksForATrackWithout() throws Exception {
        // Tags are written to the first track before open(), so its info dialog has an artist,
        // album and year to show.
        tagFirstTrack("Dangdut", "Rhoma", "1977");
        open();
        checkTheFirstTracksInfo("Dangdut", "Rhoma", "1977");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        checkTheSecondTracksInfo();
    }

    @Test
    public void trackInfoLoadingThroughAConfigurationChangeShowsTheTags() throws Exception {
        tagFirstTrack("Dangdut", "Rhoma", "1977");
        rotateWhileTheFirstTracksInfoLoads();
        assertEquals("Rhoma", shown(R.id.artist_text));
    }

    @Test
    public void aSoundIsSetThroughBothPermissionsAndALiveStreamIsRefused() throws Exception {
        // The saved playlist holds one live stream, which the screen lists after its two tones as
        // row 2, the row picked later for the alarm sound.
        savePlaylist(new AudioItem("http://127.0.0.1:9/live", "Radio", "", AudioItem.TrackType.LIVE_STREAM));
        // External storage is reported as mounted, so setting a sound can go on to the storage
        // permission step.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        // Write-settings access starts refused, so choosing the notification sound leads to the
        // system settings screen; it is allowed before that screen's result comes back, after
        // which WRITE_EXTERNAL_STORAGE is requested.
        writeSettings(AppOpsManager.MODE_ERRORED);
        Intent settings = pickAndAgreeToOpenTheWriteSettings(0, R.string.audio_context_menu_notification_sound);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        grantStorage(2);
        assertTheSoundIsSet(RingtoneManager.TYPE_NOTIFICATION);

        pick(2, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream can't be set as the alarm sound.", ShadowToast.getTextOfLatestToast());

        // With no phone type, the ringtone entry is expected to be missing from row 0's context
        // menu.
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(contextItem(0, R.string.audio_context_menu_ringtone));
    }

    @Test
    public void aSharedRowNamesItsTrackAndTheCacheStatusFollowsPlayback() throws Exception {
        // The local server is given this title before the network song is opened and shared; the
        // song's address is then used to queue it and pause.
        serve("Rhoma - Begadang");
        queueTheSongAndPause(openWithANetworkSongAndShareIt("/song.mp3"));
    }

    @Test
    public void aConfigurationChangeKeepsThePlaylistTheCurrentTrackAndTheInfoDialog() throws Exception {
        playTheSecondTrackShowItsInfoAndRecreate();
        // Robolectric keeps no managed dialogs; Android's restoreManagedDialogs shows them again.
        assertTrue(screen.showingTrackInfo);
        // showDialog(2) is expected to bring back the info dialog, owned by the recreated screen
        // and still showing the second track.
        screen.showDialog(2);
        assertTheSecondTrackIsCurrent();
        Dialog info = ShadowDialog.getLatestDialog();
        // The owner check proves that the dialog belongs to the new screen instance, not the one
        // destroyed by the change.
        assertEquals(screen, info.getOwnerActivity());
        assertEquals("Tone E", shown(R.id.title_text));
    }

    @Test
    public void trackInfoOfAStationWithoutAStatusPageAsksItsServerOnceAndOfAnUnreadableTrackHasNoTags() throws Exception {
        checkAStationWithoutStatusIsAskedOnce();
    }
}
