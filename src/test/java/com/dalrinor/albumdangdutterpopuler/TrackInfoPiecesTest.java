/*
 * Starts the Audio345391 screen under Robolectric and then drives three of its track-info pieces
 * by hand against that one screen. Each step reads back what was shown: text views in the latest
 * dialog, or the latest toast. Between the first two steps the dialog is removed, so the second
 * step shows freshly built content.
 */
package com.dalrinor.albumdangdutterpopuler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The track-info pieces Audio345391 can hand its work to, those of album 345688 and the merged
 * copies among them: each shows what the screen's own track info shows.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoPiecesTest {
    private final AppStarter.Services services = new AppStarter.Services();

    /**
     * Reads a text view in the most recently shown dialog; this fails if no dialog has been shown
     * yet.
     */
    private static String shown(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void piecesHandedAudio345391sWorkShowItsTrackInfo() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).setComponent(
                new ComponentName(RuntimeEnvironment.getApplication(), Audio345391.class));
        // setup() takes the screen through create, start and resume, so it can show dialogs.
        Audio345391 screen = Robolectric.buildActivity(Audio345391.class, launcher).setup().get();
        AudioItem tone = new AudioItem("track1.wav", "Tone A", "One second of A.", AudioItem.TrackType.ASSET);

        // The artist and year come from the loaded tags, while the description comes from the
        // AudioItem.
        new TrackInfoLoadCallback(screen, tone).onTagsLoaded("Dangdut", "Rhoma", "1999");
        assertEquals("Rhoma", shown(R.id.artist_text));
        assertEquals("1999", shown(R.id.year_text));
        assertEquals("One second of A.", shown(R.id.description_text));

        // removeDialog drops the screen's managed dialog with id 2, so that a later showDialog for
        // that id builds it anew.
        screen.removeDialog(2);
        AudioItem radio = new AudioItem("http://127.0.0.1:1/;stream", "Radio", "Live.",
                AudioItem.TrackType.LIVE_STREAM);
        new TrackInfoFetchCallback(screen, radio).onInfoLoaded(
                ShoutcastInfo.parse("<html><body>12,1,45,100,9,128,Begadang</body></html>"));
        // The posted work runs only when the main looper is idled, and the dialog text is read
        // after that.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Radio\n\nBegadang", shown(R.id.title_text));

        // The error task shows the unable_to_get_track_info string as a toast.
        new TrackInfoErrorTask(screen).run();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
