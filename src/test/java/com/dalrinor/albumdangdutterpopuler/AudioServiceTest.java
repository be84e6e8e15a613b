/*
 * Drives AudioService through the play, pause, next, previous and stop intents whose action
 * strings it supplies, with Robolectric's ShadowMediaPlayer doing the playback. Durations
 * registered per asset offset let the shadow player prepare at once and complete tracks on the
 * looper clock, so idleFor() moves playback forward by a known number of milliseconds. Each test
 * then reads the order of STATE_CHANGED broadcasts, the playlist's current index and the service's
 * getters.
 */
package com.dalrinor.albumdangdutterpopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService started and bound as the album screens do, on a playlist of the bundled test tones
 * (Audio345389's bundled track1.wav and track2.wav, given 250 ms and 400 ms).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.dalrinor.albumdangdutterpopuler.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so command() can send further start intents to the same created service.
     */
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private int startId;

    @Before
    public void bind() throws Exception {
        // What a device knows of each bundled file: its duration.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        addDuration("track1.wav", 250);
        addDuration("track2.wav", 400);

        playlist = new Playlist();
        playlist.id = "tones";
        playlist.folder = "Audio345389/playlist_820410_495624_345389";
        playlist.entries.add(new AudioItem("track1.wav", "Tone one", "", AudioItem.TrackType.ASSET));
        playlist.entries.add(new AudioItem("track2.wav", "Tone two", "", AudioItem.TrackType.ASSET));
        // The third entry reuses track1.wav, so it shares the first entry's 250 ms duration.
        playlist.entries.add(new AudioItem("track1.wav", "Tone three", "", AudioItem.TrackType.ASSET));

        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class)
                .putExtra(P + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The service is reached through the ServiceBinder that onBind returns, as a bound screen
        // would reach it.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(start)).serviceReference.get();
        service.setPlaylist(playlist);
        service.playerType = 0;
        service.setAutoResume(false);
    }

    private void addDuration(String file, int millis) throws Exception {
        try (AssetFileDescriptor afd = app.getAssets().openFd("Audio345389/playlist_820410_495624_345389/" + file)) {
            // MediaInfo takes a duration and a preparation delay; a delay of 0 lets prepare finish
            // as soon as the looper idles.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                    new ShadowMediaPlayer.MediaInfo(millis, 0));
        }
    }

    private void command(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index leaves the extra out, for actions that take no track.
        if (trackIndex >= 0) intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        controller.withIntent(intent).startCommand(0, ++startId);
        // Idling the main looper runs whatever the service posted, so broadcasts and state are
        // settled when command() returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> sent(String name) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((P + "broadcast." + name).equals(intent.getAction())) found.add(intent);
        }
        return found;
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : sent("STATE_CHANGED")) states.add(intent.getStringExtra(P + "extra.STATE"));
        return states;
    }

    private void play(int index) {
        command(service.getPlayAction(), index);
    }

    @Test
    public void startPlaysTheTrackAtTheIndex() {
        play(1);
        // A first play passes through Preparing before Playing.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals(1, sent("TRACK_CHANGED").get(0).getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals("Tone two", sent("NOW_PLAYING_TEXT_CHANGED").get(0).getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals("Tone two", service.getNowPlayingText());
        // 400 is the duration registered for track2.wav.
        assertEquals(400, service.getDuration());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void pauseThenPlayGoesOnFromThePositionAndSeekIsBroadcast() {
        play(1);
        // Advancing the looper clock by 100 ms moves the shadow player's position forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        command(service.getPauseAction(), -1);
        int position = service.getCurrentPosition();
        assertTrue(position > 0);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        // Playing the same index after a pause resumes it: the state list gains Playing without a
        // new Preparing, and the position stays put because the clock did not move.
        play(1);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());
        assertEquals(position, service.getCurrentPosition());

        service.seekTo(300);
        shadowOf(Looper.getMainLooper()).idle();
        // The first POSITION_CHANGED broadcast carries the seek target.
        assertEquals(300, sent("POSITION_CHANGED").get(0).getIntExtra(P + "extra.SEEK_POSITION", -1));
        assertEquals(300, service.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousStepAsThePlaylistDecides() {
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        play(2);
        // With three entries, next from index 2 wraps to 0.
        command(service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());   // a manual step leaves the repeated track
        command(service.getPreviousAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Tone three", service.getCurrentItem().title);

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            command(service.getNextAction(), -1);
            order.add(playlist.getCurrentIndex());
        }
        // Six steps over three tracks: the last three repeat the first three, so the shuffled
        // order is a fixed cycle.
        assertEquals(order.subList(0, 3), order.subList(3, 6));
        assertEquals(2, (int) order.get(2));                     // the order starts at the current track
        // The cycle visits every index once.
        assertEquals(3, new java.util.HashSet<>(order).size());
    }

    @Test
    public void aCompletedTrackMovesOnAsTheRepeatModeSays() {
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        play(2);
        // The track at index 2 lasts 250 ms, so 300 ms is enough for it to complete; with
        // ALL_TRACKS the service wraps to index 0 and keeps playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Index 0 started about 250 ms into the previous 300 ms, so by now it has completed once,
        // and ONE_TRACK keeps the index at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0, playlist.getCurrentIndex());
        // Three TRACK_CHANGED broadcasts: the play of index 2, the move to 0, and the repeat of 0,
        // so a repeat is announced too.
        assertEquals(3, sent("TRACK_CHANGED").size());
        assertTrue(service.isPlaying());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        play(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // With OFF, completing the last track neither wraps nor advances; playback stops on index
        // 2.
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void stopReleasesThePlayer() {
        play(0);
        command(service.getStopAction(), -1);
        assertEquals("Stopped", states().get(states().size() - 1));
        assertFalse(service.isPrepared());
        // -1 is the duration reported once no player is prepared.
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void aTrackThatCannotBeOpenedIsAnError() {
        playlist.entries.add(new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET));
        // missing.wav is not among the assets, so opening it fails.
        play(3);
        // Preparing goes straight to Stopped and never reaches Playing.
        assertEquals(List.of("Preparing", "Stopped"), states());
        String message = sent("ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE");
        assertNotNull(message);
        assertTrue(message.contains("Missing"));
    }

    @Test
    public void aRemoteTrackStreamsFromItsUrlUntilThePlayerFails() {
        String url = "http://127.0.0.1/remote.mp3";
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // The shadow player raises MEDIA_ERROR_UNKNOWN 500 ms into the 1000 ms track.
        info.scheduleErrorAtOffset(500, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        playlist.entries.add(new AudioItem(url, "Remote", "", AudioItem.TrackType.NETWORK_FILE));
        play(3);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());

        // 600 ms passes the scheduled error, which stops playback and sends an ERROR naming the
        // track's title.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(List.of("Preparing", "Playing", "Stopped"), states());
        assertTrue(sent("ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("Remote"));
    }
}
