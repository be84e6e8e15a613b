/*
 * Runs SetRingtoneService's intent handling on the test thread and takes the last broadcast it
 * sent as the outcome. It then follows the default notification sound through RingtoneManager to
 * its MediaStore row and checks that this row points at a copy of the bundled track in the
 * notifications folder.
 */
package com.dalrinor.albumdangdutterpopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Extra keys and broadcast actions are the service's class name, a dot and a key.
     */
    private static final String P = "com.dalrinor.albumdangdutterpopuler.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The service handles the intent the screens send, as its worker thread would. */
    private String set(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", "Audio345389/playlist_820410_495624_345389")
                .putExtra(P + "RINGTONE_TYPE", type);
        // After create(), onHandleIntent is called directly, so the work is finished before the
        // broadcasts are read.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // sent.get(sent.size() - 1) throws if the service sent no broadcast at all.
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void aBundledTrackBecomesTheNotificationSound() {
        String action = set(new AudioItem("track2.wav", "Tone two", "", AudioItem.TrackType.ASSET),
                RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(P + "RINGTONE_SET", action);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // try-with-resources closes the cursor even when an assertion inside fails.
        try (Cursor row = app.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.DATA,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // Column 0 is DATA, the path of the file the ringtone URI stands for.
            File copy = new File(row.getString(0));
            assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_NOTIFICATIONS),
                    copy.getParentFile());
            // The copy must hold exactly 8044 bytes, the length the test expects of the bundled
            // track.
            assertEquals(8044, copy.length());
            // Column 1 is IS_NOTIFICATION, which must be 1 for the row to count as a notification
            // sound.
            assertEquals(1, row.getInt(1));
        }
    }
}
