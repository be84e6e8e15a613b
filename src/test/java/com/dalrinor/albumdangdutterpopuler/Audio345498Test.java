/*
 * Runs the Audio345498 album screen from its launcher entry under Robolectric, one test for each
 * job, using 2-second tracks so time changes show after short idles. The tests open the screen,
 * act on its views, menus and context items, and check the player exposed as audio, toasts,
 * dialogs and the playlist file saved in the app's files directory. Permission flows are driven
 * step by step: write-settings access is refused and then allowed, results are fed back to the
 * screen, and storage is granted through the support helpers. The network tests rely on a local
 * server started by serve().
 */
package com.dalrinor.albumdangdutterpopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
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

/** Album screen Audio345498, started from its launcher entry, doing the album jobs. */
@RunWith(RobolectricTestRunner.class)
public class Audio345498Test extends AlbumScreenTestSupport<Audio345498> {

    public Audio345498Test() {
        // Tracks here last 2000 ms, shown as "0:02" in the total-time view.
        super(Audio345498.class, 2000);
    }

    @Test
    public void opensWithItsTitleAndTracksSavesThePlaylistAndLoadsItWhenOpenedAgain() throws Exception {
        open();
        assertEquals("Dangdut Album 5", screen.getTitle().toString());
        assertEquals("Tone A*;Tone E;", rows());
        // The playlist file is named after the screen class and sits in the app's private files
        // directory, the place getFileStreamPath resolves.
        assertTrue(app.getFileStreamPath("Audio345498_playlist.json").exists());

        reopenWithTheSecondTrackSavedAs("Saved tone");

        // Refresh expands the arrays again.
        menu(R.id.refresh);
        // After refresh the rows are the two built-in tones again, with the first one current.
        assertEquals("Tone A*;Tone E;", rows());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsShowIt() throws Exception {
        openAndPlayTheSecondRow();
        assertTrue(audio.isPlaying());
        assertEquals("Tone E", audio.getCurrentItem().title);
        assertEquals("Tone E", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        // Right after the tap the time reads "0:00"; 1100 ms of idling, just over a second, moves
        // it to "0:01".
        assertEquals("0:00", text(R.id.time_current));
        idleFor(1100);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void openedAgainItLeavesThePlayingTrackPlaying() throws Exception {
        playTheSecondRowLeaveAndOpenAgain();
        assertTheSecondTrackIsCurrent();
    }

    @Test
    public void theControlsPauseResumeStepSeekAndStop() throws Exception {
        open();
        click(R.id.pause);
        assertTrue(audio.isPaused());
        // While paused, 600 ms of idle time leaves the time view invisible; play brings it back.
        idleFor(600);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        stepToTheNextTrackAndBack();

        seek(1500);
        // The position must be within 100 ms of the 1500 ms seek, and the view shows "0:01", so
        // partial seconds are dropped rather than rounded up.
        assertEquals(1500, audio.getCurrentPosition(), 100);
        assertEquals("0:01", text(R.id.time_current));

        // Stop leaves the player stopped and resets the shown time to "0:00".
        menu(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatSetTheServiceAndTheIndicatorsGoToCurrentAndShare() throws Exception {
        open();
        shuffleOnAndOffThenRepeatTheCurrentSong();
        // The repeat indicator moves the mode on to ALL_TRACKS, as its toast says; repeat_mode_off
        // from the menu then sets OFF directly.
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());

        goToTheCurrentTrackWithNone();

        menu(R.id.share);
        assertEquals("Listening to Tone A", shared());
    }

    @Test
    public void trackInfoShowsATracksTagsAndOpensForATrackWithoutTags() throws Exception {
        tagFirstTrack("Begadang", "Rhoma", "1978");
        open();

        checkTheFirstTracksInfo("Begadang", "Rhoma", "1978");
        assertTrue(screen.showingTrackInfo);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(screen.showingTrackInfo);

        checkTheSecondTracksInfo();
        // The second track has no tags but still shows its own description.
        assertEquals("One second of E (660 Hz).", shown(R.id.description_text));
    }

    @Test
    public void trackInfoLoadingThroughAConfigurationChangeShowsTheTags() throws Exception {
        tagFirstTrack("Begadang", "Rhoma", "1978");
        rotateWhileTheFirstTracksInfoLoads();
        assertEquals("Rhoma", shown(R.id.artist_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStationStatus() throws Exception {
        serve("Elvy - Gula Gula");
        // The saved playlist holds only the station on the local server, so the screen lists it as
        // row 2, after the two tones.
        savePlaylist(new AudioItem(url("/;stream"), "Radio", "", AudioItem.TrackType.LIVE_STREAM));
        open();
        checkTheStationsInfo(2, "Radio", "Elvy - Gula Gula");
        // A station's dialog has no artist text at all, so shown() returns null.
        assertNull(shown(R.id.artist_text));
    }

    @Test
    public void setAsSoundHandsTheTrackToTheServiceAndAsksForThePermissionsFirst() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();

        // Without the settings permission: the request, then the system settings screen.
        Intent settings = pickAndAgreeToOpenTheWriteSettings(0, R.string.audio_context_menu_notification_sound);

        // Granted there; then the storage permission is asked for.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Until storage is granted, no service has been started, so the sound is not set early.
        assertNull(shadowOf(app).peekNextStartedService());

        grantStorage(2);
        assertTheSoundIsSet(RingtoneManager.TYPE_NOTIFICATION);
    }

    @Test
    public void setAsSoundRefusesALiveStreamAndARingtoneWithoutPhoneService() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is granted up front, so only the live-stream and phone checks decide whether a
        // sound is refused.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        savePlaylist(new AudioItem("http://127.0.0.1:1/;stream", "Radio", "", AudioItem.TrackType.LIVE_STREAM));
        open();
        // Row 2 is the saved stream; the expected toast is built from the same resource with
        // "alarm sound" filled in, so it matches the screen's wording.
        pick(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, "alarm sound"),
                ShadowToast.getTextOfLatestToast());

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // A hand-made item with id 0 in group 1 is sent as the ringtone choice; with no phone type
        // it is refused with the no-phone toast, and no service is started.
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        screen.onContextItemSelected(ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void shareATrackItsCacheStatusFollowsPlaybackAndAQueuedDownloadResumes() throws Exception {
        serve("Elvy - Gula Gula");
        String remote = openWithANetworkSongAndShareIt("/tone.mp3");
        // The sync hands the queued track to the downloader, which saves it under a path of its name.
        queueTheSongAndPause(remote);
        // The saved path is expected to end in "_tone.mp3", the server file name after a prefix.
        assertTrue(cache.getPath(remote).endsWith("_tone.mp3"));
    }

    @Test
    public void survivesAConfigurationChangeWithItsPlaylistTrackAndDialog() throws Exception {
        playTheSecondTrackShowItsInfoAndRecreate();
        assertTheSecondTrackIsCurrent();
        // Playback must still be running after the screen is recreated, not just the track
        // selected.
        assertTrue(audio.isPlaying());
        assertTheSecondTracksInfoShows();
    }

    @Test
    public void trackInfoOfAStationWithoutAStatusPageAsksItsServerOnceAndOfAnUnreadableTrackHasNoTags() throws Exception {
        checkAStationWithoutStatusIsAskedOnce();
    }
}
