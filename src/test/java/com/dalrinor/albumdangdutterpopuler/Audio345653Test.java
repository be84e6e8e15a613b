/*
 * Runs the Audio345653 album screen from its launcher entry under Robolectric, one test for each
 * job, with 60-second tracks and a local station that reports "Elvy - Gula". The tests open the
 * screen, drive clicks, menus and context items, let the bound services run until a condition
 * holds, and check the player state, the views, dialogs, toasts, broadcasts and the saved playlist
 * status. This screen's info dialog leaves tags hidden even for a tagged track, and a station or
 * track that answers 404 only removes the progress dialog.
 */
package com.dalrinor.albumdangdutterpopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;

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
        // Tracks last 60000 ms, shown as "1:00".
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
        assertTrue(savedPlaylist().contains("Tone E"));

        reopenOnASavedPlaylistAdding(new AudioItem(url("/song.mp3"), "Saved song", "", AudioItem.TrackType.NETWORK_FILE));
        // After reopening on a saved playlist, the playlist manager's stored status reads SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio345653_PlaylistManager.readStatus(screen));
    }

    @Test
    public void aTappedRowPlaysWithItsTitleTimesAndCurrentRow() throws Exception {
        openAndPlayTheSecondRow();
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertTheSecondTrackIsCurrent();
        assertEquals("1:00", text(R.id.time_total));
        idleFor(3000);
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void openedAgainItLeavesThePlayingTrackPlaying() throws Exception {
        playTheSecondRowLeaveAndOpenAgain();
        assertTheSecondTrackIsCurrent();
    }

    @Test
    public void controlsPauseWithABlinkingTimeResumeStepSeekAndStop() throws Exception {
        open();
        pauseAndSeeTheTimeBlink();
        resume();

        stepToTheNextTrackAndBack();
        seek(30000);
        // Integer division by 1000 keeps whole seconds, so any position from 30000 to 30999 ms
        // passes.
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
        shuffleOnAndOffThenRepeatTheCurrentSong();
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        goToTheCurrentTrackWithNone();
        shadowOf(app).clearBroadcastIntents();
        menu(R.id.refresh);
        // After clearing, the first broadcast from refresh must be PLAYLIST_EXPANDED under this
        // screen's prefix.
        assertEquals("com.dalrinor.albumdangdutterpopuler.Audio345653.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals("Tone A*;Tone E;", rows());
        menu(R.id.share);
        assertEquals("Listening to Tone A", shared());
    }

    @Test
    public void trackInfoShowsTitleDescriptionAndAStationsStatusWithTheTagsHidden() throws Exception {
        tagFirstTrack("Begadang", "Rhoma", "1978");
        savePlaylist(new AudioItem(url("/;stream"), "Radio", "Live", AudioItem.TrackType.LIVE_STREAM));
        open();
        // Nulls are expected for all three tags even though the first track was tagged, so this
        // screen hides them.
        checkTheFirstTracksInfo(null, null, null);
        checkTheSecondTracksInfo();
        assertNull(shown(R.id.shoutcast_text));
        checkTheStationsInfo(2, "Radio", "Elvy - Gula");
    }

    @Test
    public void trackInfoLoadingThroughAConfigurationChangeShows() throws Exception {
        // Only that the loading finishes and shows across the change is checked, with no tags set.
        rotateWhileTheFirstTracksInfoLoads();
    }

    @Test
    public void trackInfoOfAStationOrTrackThatAnswers404OnlyRemovesTheProgressDialog() throws Exception {
        openWithAStationAndATrackThatAnswer404();
        // Rows 2 and 3 are the station and track that answer 404.
        for (int row = 2; row <= 3; row++) {
            screen.onContextItemSelected(contextItem(row, R.string.audio_context_menu_track_info));
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog);
            // The services run until dialog 3 is gone; the latest dialog is still the same
            // progress dialog, so no info dialog was opened after the failure.
            services.runUntil(() -> shadowOf(screen).getDialogById(3) == null);
            assertSame(progress, ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void setAsSoundAsksForThePermissionsAndRefusesWhatCannotBeSet() throws Exception {
        savePlaylist(new AudioItem(url("/;stream"), "Radio", "", AudioItem.TrackType.LIVE_STREAM));
        Audio345653 activity = open();
        writeSettings(AppOpsManager.MODE_ERRORED);
        // Row 1, the second tone, is set as the notification sound once both permissions are in
        // place.
        Intent settings = pickAndAgreeToOpenTheWriteSettings(1, R.string.audio_context_menu_notification_sound);

        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // Storage is requested with request code 2 after the settings result.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        grantStorage(2);
        assertTheSoundIsSet(RingtoneManager.TYPE_NOTIFICATION);

        pick(2, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream can't be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        pickTheRingtoneWithoutPhoneService(0);
        // The refused picks start no service.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void sharesARowAndTheCacheStatusFollowsPlaybackAndTheSettings() throws Exception {
        shareTheSecondRowAndFollowTheCacheStatus(url("/song.mp3"));
    }

    @Test
    public void survivesAConfigurationChangeWithItsPlaylistTrackAndDialog() throws Exception {
        playTheSecondTrackShowItsInfoAndRecreate();
        assertTheSecondTrackIsCurrent();
        assertTheSecondTracksInfoShows();
        assertEquals("One second of E (660 Hz).", shown(R.id.description_text));
    }
}
