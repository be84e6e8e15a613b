/*
 * Checks that PlaylistAdapter fills one RecyclerView row per playlist entry, marks the current
 * entry's row as activated, and passes clicks and long clicks to its two listeners along with the
 * row position. The adapter reads the playlist itself, so moving the mark needs only a change of
 * current index, notifyDataSetChanged and a looper idle.
 */
package com.dalrinor.albumdangdutterpopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void rowsShowTracksAndTheCurrentOneAndHandOnClicksAndContextMenus() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.audio_main);
        RecyclerView recycler = activity.findViewById(R.id.recycler);

        Playlist playlist = new Playlist();
        playlist.entries.add(new AudioItem("Audio345389/track1.wav", "First", "One", AudioItem.TrackType.ASSET));
        // The second entry has an empty title, so the placeholder text can be checked.
        playlist.entries.add(new AudioItem("Audio345389/track2.wav", "", "Two", AudioItem.TrackType.ASSET));
        playlist.setCurrentIndex(1);

        final List<String> calls = new ArrayList<>();
        PlaylistAdapter adapter = new PlaylistAdapter(activity,
                new PlaylistAdapter.TrackClickListener() {
                    @Override
                    public void onTrackClick(int position) {
                        calls.add("click " + position);
                    }
                },
                new PlaylistAdapter.TrackContextMenuListener() {
                    @Override
                    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
                        calls.add("menu " + position);
                        // The menu item's id is the row position, so a selection can be traced
                        // back to its track.
                        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                    }
                },
                playlist, R.layout.audio_list_row_audio345389);
        recycler.setAdapter(adapter);
        // RecyclerView lays out its rows on a later pass, so the main looper is idled before the
        // children are counted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, recycler.getChildCount());
        View first = recycler.getChildAt(0);
        View second = recycler.getChildAt(1);
        assertEquals("First", ((TextView) first.findViewById(R.id.row_title)).getText().toString());
        assertEquals("One", ((TextView) first.findViewById(R.id.row_description)).getText().toString());
        // An empty title is shown as "(no title)".
        assertEquals("(no title)", ((TextView) second.findViewById(R.id.row_title)).getText().toString());
        assertFalse(first.isActivated());
        assertTrue(second.isActivated());
        assertEquals(playlist.entries.get(1), adapter.getItem(1));

        first.performClick();
        // A long click builds the context menu, which reaches the listener with that row's
        // position.
        second.performLongClick();
        // The order shows that each listener got its own row's position and that no other call was
        // made.
        assertEquals("[click 0, menu 1]", calls.toString());

        playlist.setCurrentIndex(0);
        adapter.notifyDataSetChanged();
        // Idling again lets the rebound rows pick up the new activated state.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recycler.getChildAt(0).isActivated());
        assertFalse(recycler.getChildAt(1).isActivated());
    }
}
