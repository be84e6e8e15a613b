/*
 * Runs the Audio345511 album screen from its launcher entry under Robolectric, one test for each
 * job, with 60-second tracks and a local station that reports "Rhoma - Begadang". Each test opens
 * the screen, drives it through clicks, menus, context items and permission results, and checks
 * the player's PlaybackState, its modes, the views, broadcasts, dialogs and toasts. Saved
 * playlists mix the built-in tones with a live stream and a network song from the local server, so
 * row numbers past the tones refer to those saved items.
 */
package com.dalrinor.albumdangdutterpopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The album screen Audio345511 started from its launcher entry, one test a job; the services it
 * starts and binds run as the system would run them, and tracks on the network come from a server
 * on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio345511Test extends AlbumScreenTestSupport<Audio345511> {

    public Audio345511Test() {
        // Tracks here last 60000 ms, shown as "1:00" in the total-time view.
        super(Audio345511.class, 60000);
    }

    /**
     * Every test gets the local server reporting this title and mounted external storage, so the
     * station and sound tests need no setup of their own.
     */
    @Before
    public void station() throws Exception {
        serve("Rhoma - Begadang");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void opensWithItsPlaylistSavedAndLoadsTheSavedOneAgain() throws Exception {
        Audio345511 activity = open();
        // The title is read from the activity's action bar.
        assertEquals("Dangdut Album 7", activity.getActionBar().getTitle().toString());
        assertEquals("Tone A*;Tone E;", rows());
        assertTrue(savedPlaylist().contains("Tone E"));

        reopenOnASavedPlaylistAdding(new AudioItem(url("/song.mp3"), "Saved song", "", AudioItem.TrackType.NETWORK_FILE));
    }

    @Test
    public void aTappedRowPlaysWithItsTitleTimesAndCurrentRow() throws Exception {
        openAndPlayTheSecondRow();
        // The player's state is checked through its PlaybackState value rather than a boolean.
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertTheSecondTrackIsCurrent();
        assertEquals("1:00", text(R.id.time_total));
        // 3000 ms of idling shows "0:03".
        idleFor(3000);
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void openedAgainItLeavesThePlayingTrackPlaying() throws Exception {
        playTheSecondRowLeaveAndOpenAgain();
        assertTheSecondTrackIsCurrent();
    }

    @Test
    public void controlsPauseWithBlinkingTimePlayStopStepAndSeek() throws Exception {
        open();
        pauseAndSeeTheTimeBlink();
        // After play, 1500 ms of idling must leave playback running with the time and pause button
        // visible, so the pause blink is over.
        click(R.id.play);
        idleFor(1500);
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

        stepToTheNextTrackAndBack();
        seek(30000);
        // The position may be up to 999 ms past the 30000 ms seek and still show "0:30".
        assertEquals(30000, audio.getCurrentPosition(), 999);
        assertEquals("0:30", text(R.id.time_current));

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        assertEquals("0:00", text(R.id.time_current));
        // Stop clears the track title as well as the time.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void menuSetsShuffleAndRepeatGoesToCurrentRefreshesAndShares() throws Exception {
        open();
        shuffleOnAndOffThenRepeatTheCurrentSong();
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        goToTheCurrentTrackWithNone();
        // Broadcasts are cleared first, so the check below sees only those sent by refresh, among
        // them PLAYLIST_EXPANDED under the screen's own prefix.
        shadowOf(app).clearBroadcastIntents();
        menu(R.id.refresh);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(intent -> intent.getAction()
                .equals("com.dalrinor.albumdangdutterpopuler.Audio345511.PlaylistManager.broadcast.PLAYLIST_EXPANDED")));
        assertEquals("Tone A*;Tone E;", rows());
        menu(R.id.share);
        assertEquals("Listening to Tone A", shared());
    }

    @Test
    public void trackInfoShowsTagsBlanksWithoutThemAndAStationsStatus() throws Exception {
        tagFirstTrack("Begadang", "Rhoma", "1978");
        savePlaylist(new AudioItem(url("/;stream"), "Radio", "Live", AudioItem.TrackType.LIVE_STREAM));
        open();
        checkTheFirstTracksInfo("Begadang", "Rhoma", "1978");
        checkTheSecondTracksInfo();
        // The untagged second track has no station status text.
        assertNull(shown(R.id.shoutcast_text));
        checkTheStationsInfo(2, "Radio", "Rhoma - Begadang");
    }

    @Test
    public void trackInfoLoadingThroughAConfigurationChangeShowsTheTags() throws Exception {
        tagFirstTrack("Begadang", "Rhoma", "1978");
        rotateWhileTheFirstTracksInfoLoads();
        assertEquals("Rhoma", shown(R.id.artist_text));
    }

    @Test
    public void setAsSoundAsksForThePermissionsAndRefusesWhatCannotBeSet() throws Exception {
        // Two items are saved after the tones: the stream at row 2 and the network song at row 3,
        // while the notification sound is set from row 1, the second tone.
        savePlaylist(new AudioItem(url("/;stream"), "Radio", "", AudioItem.TrackType.LIVE_STREAM),
                new AudioItem(url("/song.mp3"), "Song", "", AudioItem.TrackType.NETWORK_FILE));
        Audio345511 activity = open();
        writeSettings(AppOpsManager.MODE_ERRORED);
        Intent settings = pickAndAgreeToOpenTheWriteSettings(1, R.string.audio_context_menu_notification_sound);

        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // This time storage is requested with request code 2.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        grantStorage(2);
        assertTheSoundIsSet(RingtoneManager.TYPE_NOTIFICATION);
        // Picking the network song as the alarm sound leaves no default alarm set.
        pick(3, R.string.audio_context_menu_alarm_sound);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        pick(2, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream can't be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        pickTheRingtoneWithoutPhoneService(0);
        // After the refusals, no service has been started.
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

    @Test
    public void trackInfoOfAStationWithoutAStatusPageAsksItsServerOnceAndOfAnUnreadableTrackHasNoTags() throws Exception {
        checkAStationWithoutStatusIsAskedOnce();
    }
}
