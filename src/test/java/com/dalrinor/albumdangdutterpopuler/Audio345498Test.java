package com.dalrinor.albumdangdutterpopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Album screen Audio345498, started from its launcher entry, doing the album jobs. */
@RunWith(RobolectricTestRunner.class)
public class Audio345498Test {
    private static final String P = "com.dalrinor.albumdangdutterpopuler.";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio345498> controller;
    private Audio345498 screen;

    @Before
    public void services() {
        // What a device knows of each bundled track: it lasts two seconds.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        audio = bound(AudioService.class, new Intent(P + "audio.action.START", null, app, AudioService.class));
        cache = bound(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    /** The service the screen gets when it binds with this intent. */
    private <T extends Service> T bound(Class<T> type, Intent intent) {
        T service = Robolectric.buildService(type, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
        return service;
    }

    /** Starts the launcher entry and lets the services it starts do their work. */
    private void open() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName()).setClassName(app, Audio345498.class.getName());
        assertEquals(Audio345498.class.getName(),
                app.getPackageManager().resolveActivity(launch, 0).activityInfo.name);
        controller = Robolectric.buildActivity(Audio345498.class, launch).setup();
        screen = controller.get();
        run();
    }

    /** Hands each intent the screen started to its service, as the system would, until none is left. */
    private void run() {
        for (int i = 1; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) return;
            String name = next.getComponent().getClassName();
            if (name.equals(Audio345498_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio345498_PlaylistManager.class).create().get().onHandleIntent(next);
            } else if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(next, 0, i);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(next);
            }
        }
    }

    private String row(int position) {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        return ((TextView) rows.getChildAt(position).findViewById(R.id.row_title)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsTitleAndTracksSavesThePlaylistAndLoadsItWhenOpenedAgain() throws Exception {
        open();
        assertEquals("Dangdut Album 5", screen.getTitle().toString());
        assertEquals("Tone A", row(0));
        assertEquals("Tone E", row(1));
        File saved = app.getFileStreamPath("Audio345498_playlist.json");
        assertTrue(saved.exists());

        controller.pause().stop().destroy();
        run();
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replace("Tone E", "Saved tone").getBytes(StandardCharsets.UTF_8));
        open();
        assertEquals("Saved tone", row(1));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsShowIt() {
        open();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        run();
        assertTrue(audio.isPlaying());
        assertEquals("Tone E", audio.getCurrentItem().title);
        assertEquals("Tone E", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).isActivated());
    }
}
