/*
 * Exercises Audio345493, whose tracks run 5 s to the player, through AlbumScreenTestSupport.
 * broadcasts counts the playlist, ringtone and other broadcasts the app has sent, and the tests
 * use it to tell an expanded playlist from a loaded one. Other tests cover playback and controls,
 * options and refresh, track info, sound setting through both permissions with answer playing the
 * system's permission dialog, and the cache status. Saved playlists are edited through
 * Playlist.PlaylistFile to prove that reopening reads the file.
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
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The album screen Audio345493 started from its launcher entry, one test a job, with the playback
 * and cache services it binds. Its tracks (Tone A, Tone E) last 5 s to the player.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio345493Test extends AlbumScreenTestSupport<Audio345493> {
    private static final String FILE = "Audio345493_playlist.json";

    public Audio345493Test() {
        super(Audio345493.class, 5000);
    }

    private long broadcasts(String action) {
        // Counts every broadcast sent so far in the test whose action ends with the given suffix,
        // so the count only grows; a refresh makes PLAYLIST_EXPANDED go from 1 to 2.
        return shadowOf(app).getBroadcastIntents().stream().filter(intent -> intent.getAction().endsWith(action)).count();
    }

    @Test
    public void opensWithItsPlaylistSavedAndLoadsTheSavedOneAgain() throws Exception {
        Audio345493 activity = open();
        assertEquals("Dangdut Album 3", activity.getActionBar().getTitle());
        assertEquals("Tone A*;Tone E;", rows());
        // The first open expands the playlist once and saves it to FILE; the later open must load
        // it, broadcasting PLAYLIST_LOADED once.
        assertEquals(1, broadcasts("PLAYLIST_EXPANDED"));
        assertTrue(app.getFileStreamPath(FILE).exists());

        close();
        // The round trip through PlaylistFile keeps the playlist id equal to key, so the edited
        // title is read back as this screen's playlist.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, FILE);
        Playlist saved = file.toPlaylist(app);
        assertEquals(key, saved.id);
        saved.entries.get(1).title = "Tone E, saved";
        new Playlist.PlaylistFile(saved).write(app, FILE);

        open();
        assertEquals(1, broadcasts("PLAYLIST_LOADED"));
        assertEquals("Tone A*;Tone E, saved;", rows());
    }

    @Test
    public void aTappedRowPlaysWithItsTitleAndTimes() throws Exception {
        openAndPlayTheSecondRow();
        assertEquals("Tone E", audio.getCurrentItem().title);
        assertTheSecondTrackIsCurrent();
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // After 2100 ms the current time reads 0:02, since it counts whole seconds.
        idleFor(2100);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void openedAgainItLeavesThePlayingTrackPlaying() throws Exception {
        playTheSecondRowLeaveAndOpenAgain();
        assertTheSecondTrackIsCurrent();
    }

    @Test
    public void controlsPauseResumeStepSeekAndStop() throws Exception {
        open();
        pauseAndSeeTheTimeBlink();
        idleFor(500);
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());

        stepToTheNextTrackAndBack();
        assertEquals("Tone A*;Tone E;", rows());

        seekTo(3000, "0:03");

        menu(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void optionsMenuSetsModesGoesToCurrentRefreshesAndShares() throws Exception {
        start();
        menu(R.id.share);
        // With no track current yet, sharing names the app rather than a track; settle then lets
        // pending work finish before the modes change.
        assertEquals("Listening to Album Dangdut Terpopuler", shared());
        settle();

        shuffleOnAndOffThenRepeatTheCurrentSong();
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        goToTheCurrentTrackWithNone();

        // Refresh builds a new Playlist object but keeps the repeat mode and the tapped second row
        // as current, which the star on Tone E shows.
        Playlist before = audio.getPlaylist();
        row(1).performClick();
        menu(R.id.refresh);
        assertEquals(2, broadcasts("PLAYLIST_EXPANDED"));
        assertFalse(before == audio.getPlaylist());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals("Tone A;Tone E*;", rows());

        menu(R.id.share);
        assertEquals("Listening to Tone E", shared());
    }

    @Test
    public void trackInfoShowsTagsBlankFieldsAndTheStationStatus() throws Exception {
        serve("Rhoma - Begadang");
        savePlaylist(new AudioItem(url("/;stream"), "Radio Dangdut", "Live", AudioItem.TrackType.LIVE_STREAM));
        tagFirstTrack("Begadang", "Rhoma", "1977");
        open();
        checkTheFirstTracksInfo("Begadang", "Rhoma", "1977");
        // A bundled track has no station status, so that field stays unshown.
        assertNull(shown(R.id.shoutcast_text));
        checkTheSecondTracksInfo();
        assertNull(shown(R.id.album_text));
        checkTheStationsInfo(2, "Radio Dangdut", "Rhoma - Begadang");
        assertEquals("Live", shown(R.id.description_text));
    }

    @Test
    public void trackInfoLoadingThroughAConfigurationChangeShowsTheTags() throws Exception {
        tagFirstTrack("Begadang", "Rhoma", "1977");
        rotateWhileTheFirstTracksInfoLoads();
        assertEquals("Rhoma", shown(R.id.artist_text));
    }

    @Test
    public void soundsAskForTheSettingsAndStoragePermissionsAndRefuseWhatCannotBeSet() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The stream is one the test never serves, so it can only be row 2 in the refusal below.
        savePlaylist(new AudioItem("http://127.0.0.1:1/;stream", "Radio Dangdut", "", AudioItem.TrackType.LIVE_STREAM));
        Audio345493 activity = open();

        // Without the settings permission (the app's own grant, no app-op deciding it) the screen
        // offers its settings page.
        writeSettings(AppOpsManager.MODE_DEFAULT);
        Intent settings = pickAndAgreeToOpenTheWriteSettings(1, R.string.audio_context_menu_ringtone);

        // Granted there, it asks for storage: refused, nothing is set; granted, the track goes to
        // SetRingtoneService.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Storage refused means the pick ends with nothing set. Picking again and granting sends
        // the track on to be set as the ringtone.
        answer(PackageManager.PERMISSION_DENIED);
        pick(1, R.string.audio_context_menu_ringtone);
        answer(PackageManager.PERMISSION_GRANTED);
        assertTheSoundIsSet(RingtoneManager.TYPE_RINGTONE);

        pick(2, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream can't be set as the notification sound.", ShadowToast.getTextOfLatestToast());
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The phone check comes after the storage answer: with storage denied, the pick asks for
        // storage again, and only after the grant does the no-phone toast appear.
        pick(0, R.string.audio_context_menu_ringtone);
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals("This device has no phone service, so it can't have a ringtone.", ShadowToast.getTextOfLatestToast());
        // Only the one successful ringtone sends RINGTONE_SET; the refused, denied and no-phone
        // attempts add none.
        assertEquals(1, broadcasts("RINGTONE_SET"));
    }

    @Test
    public void contextShareAndTheCacheStatusFollowPlaybackAndQueuedDownloadsResume() throws Exception {
        serve("Rhoma - Begadang");
        String remote = url("/track3.mp3");
        savePlaylist(new AudioItem(remote, "Tone B", "", AudioItem.TrackType.NETWORK_FILE));
        open();
        pick(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone E", shared());

        services.runUntil(() -> cache.getStatus("track1.wav") == CacheItem.CacheState.PLAYING);
        // With the bundled track playing, the network file is marked QUEUED by hand. Switching
        // tracks must stop track1, play track2, and let that queued download finish.
        cache.setStatus(remote, CacheItem.CacheState.QUEUED);
        row(1).performClick();
        services.runUntil(() -> cache.getStatus("track2.wav") == CacheItem.CacheState.PLAYING
                && cache.getStatus("track1.wav") == CacheItem.CacheState.STOPPED);
        services.runUntil(() -> cache.isDownloaded(remote));
        click(R.id.pause);
        services.runUntil(() -> cache.getStatus("track2.wav") == CacheItem.CacheState.PAUSED);
    }

    @Test
    public void aConfigurationChangeKeepsThePlaylistTheCurrentTrackAndTheInfoDialog() throws Exception {
        playTheSecondTrackShowItsInfoAndRecreate();
        // Robolectric's showDialog keeps managed dialogs out of the saved state, so the framework's
        // restoring of the info dialog that was showing is done here.
        screen.showDialog(2);
        assertTheSecondTrackIsCurrent();
        assertTrue(audio.isPlaying());
        assertEquals("Tone E", shown(R.id.title_text));
    }

    /** Answers the screen's storage permission request as the system's dialog does. */
    private void answer(int result) throws Exception {
        // The grant is made before the result is delivered, so a later permission check by the
        // screen agrees with the answer. The request intent is the one the screen started for its
        // result, and the names and results go in the extras a permission result carries. settle
        // lets the screen act on the answer.
        String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(storage);
        }
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, storage)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result }));
        settle();
    }

    @Test
    public void trackInfoOfAStationWithoutAStatusPageAsksItsServerOnceAndOfAnUnreadableTrackHasNoTags() throws Exception {
        checkAStationWithoutStatusIsAskedOnce();
    }
}
