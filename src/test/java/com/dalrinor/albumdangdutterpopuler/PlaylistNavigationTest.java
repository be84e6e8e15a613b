/*
 * Checks how Playlist moves between tracks under each repeat mode and under shuffle, using a
 * three-track playlist built through PlaylistExpander. Each test builds its own playlist, so mode
 * changes made in one test never reach the other. The tests tell apart automatic advances, which
 * can stop at the end, from manual ones, which always move.
 */
package com.dalrinor.albumdangdutterpopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistNavigationTest {

    /**
     * Four arrays of equal length, one entry per track, give three asset tracks titled A, B and C
     * with empty descriptions.
     */
    private static Playlist threeTracks() {
        return new Playlist.PlaylistExpander("album", "Album")
                .expand(new String[] {"a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C"},
                        new String[] {"", "", ""}, new String[] {"asset", "asset", "asset"})
                .build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = threeTracks();
        assertEquals(0, p.getCurrentIndex());
        // With the starting repeat mode, previous from the first track wraps to the last (0 → 2)
        // and returns true.
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        // An automatic advance at the end stops: it returns false and leaves the index at 2, while
        // a manual one wraps to 0.
        assertFalse(p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceType.MANUAL));
        assertEquals(0, p.getCurrentIndex());

        // ONE_TRACK makes an automatic advance replay the current track (stays at 0), but a manual
        // advance still moves on (0 → 1).
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceType.MANUAL));
        assertEquals(1, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, even an automatic advance from the last track (2) wraps to the first,
        // titled A.
        p.setCurrentIndex(2);
        assertTrue(p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals("A", p.getCurrentItem().title);
    }

    @Test
    public void shuffleOrderStartsAtTheCurrentTrackAndPlaysEachOnce() {
        Playlist p = threeTracks();
        p.setCurrentIndex(1);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Track 1 is current when shuffle() runs, and the three positions visited afterwards must
        // be three distinct indices.
        p.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceType.AUTOMATIC));
        played.add(p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceType.AUTOMATIC));
        played.add(p.getCurrentIndex());
        assertEquals(3, played.size());
        // Once the shuffled order is used up, an automatic advance returns false, while a manual
        // one wraps to the order's first entry, which is track 1.
        assertFalse(p.next(Playlist.AdvanceType.AUTOMATIC));
        assertTrue(p.next(Playlist.AdvanceType.MANUAL));
        assertEquals(1, p.getCurrentIndex());
    }
}
