/*
 * Exercises Audio345389 end to end through AlbumScreenTestSupport: opening and reloading its saved
 * playlist, playback controls and times, the options menu modes, track info dialogs, setting
 * sounds under each settings permission state, and the cache status as playback moves between
 * bundled, network and live tracks. Each test opens the screen, acts on it through views, menus or
 * context items, and then waits on the services or the screen until the expected state appears.
 * The @Before step prepares first-track tags and a local server that every test may use.
 */
package com.dalrinor.albumdangdutterpopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The first album screen, started from its launcher entry, doing the album jobs. */
@RunWith(RobolectricTestRunner.class)
public class Audio345389Test extends AlbumScreenTestSupport<Audio345389> {

    /**
     * 3000 is the length the player reports for each bundled track, in milliseconds; it shows as
     * 0:03 in time_total.
     */
    public Audio345389Test() {
        super(Audio345389.class, 3000);
    }

    /** The first track's tags, and a station's status page and a downloadable track, served on this machine. */
    @Before
    public void device() throws Exception {
        tagFirstTrack("Dangdut", "Rhoma", "1977");
        // The song name given here is what the live stream's title ends with in the station test.
        serve("Rhoma - Begadang");
    }

    /** Opens the screen on a saved playlist that adds a network track and a live stream. */
    private void openWithNetworkTracks() throws Exception {
        // These entries follow the two bundled tracks, so the network file is row 2 and the live
        // stream row 3, as the row indices used in later tests show.
        savePlaylist(new AudioItem(url("/song.wav"), "Song", "", AudioItem.TrackType.NETWORK_FILE),
                new AudioItem(url("/;stream"), "Radio", "Live", AudioItem.TrackType.LIVE_STREAM));
        open();
    }

    @Test
    public void opensWithItsTitleAndTheExpandedTracksAndLoadsTheSavedPlaylistWhenOpenedAgain() throws Exception {
        open();
        assertEquals("Dangdut Album 1", screen.getActionBar().getTitle().toString());
        assertEquals("Tone A*;Tone E;", rows());
        // Waiting for SAVED before reading the file ensures the playlist has been written, not
        // just expanded.
        services.runUntil(() -> Audio345389_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
        assertTrue(savedPlaylist().contains("Tone E"));

        close();
        // The second wait lets any save from the first session finish, so the edited file is not
        // overwritten before the next open reads it; seeing "Saved E" then proves the screen loads
        // the file rather than expanding again.
        services.runUntil(() -> Audio345389_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
        Files.write(app.getFileStreamPath("Audio345389_playlist.json").toPath(),
                savedPlaylist().replace("Tone E", "Saved E").getBytes(StandardCharsets.UTF_8));
        open();
        assertEquals("Tone A*;Saved E;", rows());
    }

    @Test
    public void aTappedRowPlaysWithItsTitleAndTimesAndShowsAsCurrent() throws Exception {
        openAndPlayTheSecondRow();
        assertTheSecondTrackIsCurrent();
        assertEquals("0:03", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        idleFor(1000);
        // After 1000 ms of idling, the current time moves from 0:00 to 0:01.
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void openedAgainItLeavesThePlayingTrackPlaying() throws Exception {
        playTheSecondRowLeaveAndOpenAgain();
        assertTheSecondTrackIsCurrent();
    }

    @Test
    public void controlsPauseBlinkingResumeMoveSeekAndStop() throws Exception {
        open();
        pauseAndSeeTheTimeBlink();

        resume();
        click(R.id.next);
        services.runUntil(() -> audio.isPlaying() && text(R.id.track_title).equals("Tone E"));
        click(R.id.prev);
        services.runUntil(() -> audio.isPlaying() && text(R.id.track_title).equals("Tone A"));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // A progress change with fromUser true stands for a user drag. The 999 ms tolerance covers
        // playback moving on after the seek, while the label must still read 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, audio.getCurrentPosition(), 999);
        assertEquals("0:02", text(R.id.time_current));

        menu(R.id.stop);
        services.runUntil(() -> audio.isStopped());
        shadowOf(Looper.getMainLooper()).idle();
        // Stopping resets the current time to 0:00 and shows the play button again, which only
        // appears once the main looper has run.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void optionsSetShuffleAndRepeatGoToTheCurrentTrackRefreshAndShare() throws Exception {
        open();
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((android.widget.ImageView)
                screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        // From ONE_TRACK, tapping the repeat indicator moves to ALL_TRACKS with its toast. From
        // SHUFFLE, tapping the shuffle indicator moves to SEQUENTIAL.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

        goToTheCurrentTrackWithNone();

        menu(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Tone A"), shared());

        // Refresh is called on the screen directly, and the started service is only peeked, not
        // consumed. Its action must be the playlist manager's EXPAND, after which the default rows
        // return.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
        services.runUntil(() -> Audio345389_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
        assertEquals("Tone A*;Tone E;", rows());
    }

    @Test
    public void trackInfoShowsTheTagsAndDescriptionAndBlanksWhatATrackLacks() throws Exception {
        open();
        checkTheFirstTracksInfo("Dangdut", "Rhoma", "1977");

        checkTheSecondTracksInfo();
        // The second track carries no album tag, so that field is left unshown while its
        // description still appears.
        assertNull(shown(R.id.album_text));
        assertEquals("One second of E (660 Hz).", shown(R.id.description_text));
    }

    @Test
    public void trackInfoLoadingThroughAConfigurationChangeShowsTheTags() throws Exception {
        rotateWhileTheFirstTracksInfoLoads();
        assertEquals("Rhoma", shown(R.id.artist_text));
    }

    @Test
    public void soundsAreSetWithTheSettingsPermissionWhichIsAskedForOtherwise() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the write-settings app-op ignored, choosing a sound shows the permission dialog
        // instead of setting anything; once it is allowed, the notification sound is set directly.
        writeSettings(AppOpsManager.MODE_IGNORED);
        open();
        pick(1, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        pick(1, R.string.audio_context_menu_notification_sound);
        assertTheSoundIsSet(RingtoneManager.TYPE_NOTIFICATION);

        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // On a device with no phone service, the ringtone item is left out of the context menu, so
        // the lookup returns null.
        assertNull(contextItem(1, R.string.audio_context_menu_ringtone));
    }

    @Test
    public void aRowIsSharedAndTheCacheFollowsPlaybackResumesQueuedDownloadsAndPlaysThem() throws Exception {
        openWithNetworkTracks();
        pick(1, R.string.audio_context_menu_share);
        assertEquals(screen.getString(R.string.listening_to, "Tone E"), shared());

        String song = url("/song.wav");
        // Playing the network file streams it at first. Marking it QUEUED by hand and playing a
        // bundled track lets the queued download finish. Tapping the file again then plays it from
        // the cache, not as a stream, and the bundled track's status drops to STOPPED.
        row(2).performClick();
        settle();
        assertTrue(audio.isStreaming());
        services.runUntil(() -> cache.getStatus(song) == CacheItem.CacheState.STREAMING);
        cache.setStatus(song, CacheItem.CacheState.QUEUED);
        row(1).performClick();
        services.runUntil(() -> cache.getStatus("track2.wav") == CacheItem.CacheState.PLAYING
                && cache.isDownloaded(song));
        row(2).performClick();
        settle();
        assertFalse(audio.isStreaming());
        services.runUntil(() -> cache.getStatus("track2.wav") == CacheItem.CacheState.STOPPED
                && cache.getStatus(song) == CacheItem.CacheState.PLAYING);
        click(R.id.pause);
        // Pausing moves the playing file's cache status to PAUSED.
        services.runUntil(() -> cache.getStatus(song) == CacheItem.CacheState.PAUSED);
    }

    @Test
    public void aLiveStreamShowsItsStationStatusAndIsNotSetAsASound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        openWithNetworkTracks();
        trackInfo(3);
        // The title ends with the song from the station's status page, and the status text starts
        // with the online message.
        assertTrue(shown(R.id.title_text).endsWith("Rhoma - Begadang"));
        assertTrue(shown(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertEquals("Live", shown(R.id.description_text));
        pick(3, R.string.audio_context_menu_alarm_sound);
        // A live stream is refused as a sound with a toast that names the sound type, even with
        // both permissions in place.
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aConfigurationChangeKeepsThePlaylistTheCurrentTrackAndTheInfoDialog() throws Exception {
        playTheSecondTrackShowItsInfoAndRecreate();
        assertTheSecondTrackIsCurrent();
        assertEquals("Tone E", shown(R.id.title_text));
    }

    @Test
    public void trackInfoOfAStationWithoutAStatusPageAsksItsServerOnceAndOfAnUnreadableTrackHasNoTags() throws Exception {
        checkAStationWithoutStatusIsAskedOnce();
    }
}
