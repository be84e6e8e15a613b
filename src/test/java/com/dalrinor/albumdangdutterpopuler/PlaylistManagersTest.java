/*
 * Runs the same playlist scenarios against every album's playlist manager, an IntentService that
 * expands, saves, loads and cancels a shared current playlist and reports through broadcasts and a
 * stored status. The managers give their static helpers different names, so each one is wrapped in
 * a Manager holding method references, and its action, broadcast and file names are derived from
 * its class name. No work is left to a background queue: run() records the startService intent,
 * checks its target, then calls onHandleIntent directly by reflection, or onStartCommand for a
 * CANCEL. Every test loops over all the managers and tags its assertions with the album name.
 */
package com.dalrinor.albumdangdutterpopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * All managers share these extra keys, while their actions and broadcasts carry the album in
     * their prefix.
     */
    private static final String EXTRA = "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.";

    /** One playlist manager with its own names for the static helpers. */
    static final class Manager {
        final Class<? extends IntentService> type;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * Readers of the stored status that tell whether a load, a save or an expansion is under
         * way.
         */
        final Predicate<ContextWrapper> loading, saving, expanding;

        Manager(Class<? extends IntentService> type, Consumer<Playlist> setCurrent, Supplier<Playlist> current,
                Function<ContextWrapper, PlaylistStatus> status, Predicate<ContextWrapper> loading,
                Predicate<ContextWrapper> saving, Predicate<ContextWrapper> expanding) {
            this.type = type;
            this.setCurrent = setCurrent;
            this.current = current;
            this.status = status;
            this.loading = loading;
            this.saving = saving;
            this.expanding = expanding;
        }

        String album() {
            // The album is the class name without its suffix, e.g. Audio345389_PlaylistManager
            // gives Audio345389.
            return type.getSimpleName().replace("_PlaylistManager", "");
        }

        String prefix() {
            // e.g. com.dalrinor.albumdangdutterpopuler.Audio345389.PlaylistManager., to be
            // followed by action. or broadcast. and a name.
            return "com.dalrinor.albumdangdutterpopuler." + album() + ".PlaylistManager.";
        }

        String file() {
            // e.g. Audio345389_playlist.json, in the app files directory where getFileStreamPath
            // finds it.
            return album() + "_playlist.json";
        }
    }

    /**
     * Nine managers; some give the status reader and the loading and saving checks other names,
     * but the tests expect the same behaviour from all of them.
     */
    static final List<Manager> MANAGERS = Arrays.asList(
            new Manager(Audio345389_PlaylistManager.class, Audio345389_PlaylistManager::setCurrentPlaylist,
                    Audio345389_PlaylistManager::getCurrentPlaylist, Audio345389_PlaylistManager::readStatus,
                    Audio345389_PlaylistManager::isLoading, Audio345389_PlaylistManager::isSaving,
                    Audio345389_PlaylistManager::isExpanding),
            new Manager(Audio345391_PlaylistManager.class, Audio345391_PlaylistManager::setCurrentPlaylist,
                    Audio345391_PlaylistManager::getCurrentPlaylist, Audio345391_PlaylistManager::readStatus,
                    Audio345391_PlaylistManager::isLoading, Audio345391_PlaylistManager::isSaving,
                    Audio345391_PlaylistManager::isExpanding),
            new Manager(Audio345493_PlaylistManager.class, Audio345493_PlaylistManager::setCurrentPlaylist,
                    Audio345493_PlaylistManager::getCurrentPlaylist, Audio345493_PlaylistManager::getStatus,
                    Audio345493_PlaylistManager::isLoadingOrExpanding,
                    Audio345493_PlaylistManager::isSavingOrExpanding, Audio345493_PlaylistManager::isExpanding),
            new Manager(Audio345494_PlaylistManager.class, Audio345494_PlaylistManager::setCurrentPlaylist,
                    Audio345494_PlaylistManager::getCurrentPlaylist, Audio345494_PlaylistManager::readStatus,
                    Audio345494_PlaylistManager::isLoadingOrExpanding,
                    Audio345494_PlaylistManager::isSavingOrExpanding, Audio345494_PlaylistManager::isExpanding),
            new Manager(Audio345498_PlaylistManager.class, Audio345498_PlaylistManager::setCurrentPlaylist,
                    Audio345498_PlaylistManager::getCurrentPlaylist, Audio345498_PlaylistManager::getStatus,
                    Audio345498_PlaylistManager::isLoading, Audio345498_PlaylistManager::isSavingOrExpanding,
                    Audio345498_PlaylistManager::isExpanding),
            new Manager(Audio345506_PlaylistManager.class, Audio345506_PlaylistManager::setCurrentPlaylist,
                    Audio345506_PlaylistManager::getCurrentPlaylist, Audio345506_PlaylistManager::readStatus,
                    Audio345506_PlaylistManager::isLoadingOrExpanding,
                    Audio345506_PlaylistManager::isSavingOrExpanding, Audio345506_PlaylistManager::isExpanding),
            new Manager(Audio345511_PlaylistManager.class, Audio345511_PlaylistManager::setCurrentPlaylist,
                    Audio345511_PlaylistManager::getCurrentPlaylist, Audio345511_PlaylistManager::readStatus,
                    Audio345511_PlaylistManager::isLoading, Audio345511_PlaylistManager::isSaving,
                    Audio345511_PlaylistManager::isExpanding),
            new Manager(Audio345653_PlaylistManager.class, Audio345653_PlaylistManager::setCurrentPlaylist,
                    Audio345653_PlaylistManager::getCurrentPlaylist, Audio345653_PlaylistManager::readStatus,
                    Audio345653_PlaylistManager::isLoadingOrExpanding,
                    Audio345653_PlaylistManager::isSavingOrExpanding, Audio345653_PlaylistManager::isExpanding),
            new Manager(Audio345688_PlaylistManager.class, Audio345688_PlaylistManager::setSharedPlaylist,
                    Audio345688_PlaylistManager::getSharedPlaylist, Audio345688_PlaylistManager::getStatus,
                    Audio345688_PlaylistManager::isLoading, Audio345688_PlaylistManager::isSaving,
                    Audio345688_PlaylistManager::isExpanding));

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Starts the manager by intent, as the screens do, and returns the broadcasts it sent. A
     * CANCEL goes to onStartCommand, where the managers handle it; other work runs its
     * onHandleIntent on this thread.
     */
    private List<Intent> run(Manager m, ServiceController<? extends IntentService> service, Intent intent) {
        // Uses the controller's service instance, so several commands can reach one manager in
        // turn.
        return run(m, service.get(), intent);
    }

    private List<Intent> run(Manager m, IntentService service, Intent intent) {
        // Clearing first means the returned list holds only what this command broadcast.
        shadowOf(app).clearBroadcastIntents();
        handle(m, service, start(m, intent));
        // Copied into a new list before the next run clears the recorded broadcasts.
        return new ArrayList<>(shadowOf(app).getBroadcastIntents());
    }

    private Intent start(Manager m, Intent intent) {
        // Under Robolectric startService only records the intent; start() takes it back so it can
        // be handed on.
        app.startService(intent);
        Intent started = shadowOf(app).getNextStartedService();
        // Fails if the intent resolved to any class other than this manager.
        assertEquals(m.type.getName(), started.getComponent().getClassName());
        return started;
    }

    private void handle(Manager m, IntentService service, Intent started) {
        try {
            if (started.getAction().endsWith(".CANCEL")) {
                // A CANCEL goes only to onStartCommand and is never passed to onHandleIntent here;
                // the start id is always 1.
                service.onStartCommand(started, 0, 1);
            } else {
                // onHandleIntent is looked up on the manager class itself and made accessible, so
                // it must be declared there; it then runs on the caller's thread.
                Method work = m.type.getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                work.invoke(service, started);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private List<Intent> run(Manager m, Intent intent) {
        // A fresh, created manager for each call, so separate commands share no service instance.
        return run(m, Robolectric.buildService(m.type).create(), intent);
    }

    private Intent action(Manager m, String action) {
        return new Intent(m.prefix() + "action." + action, null, app, m.type);
    }

    private Intent load(Manager m, String filename) {
        return action(m, "LOAD").putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand(Manager m) {
        // Every manager expands the same Audio345389 track arrays, so the expected tracks are the
        // same for all and only the target file differs.
        return action(m, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio345389_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio345389_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio345389_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio345389_track_types)
                .putExtra(EXTRA + "FILENAME", m.file())
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** A new, empty playlist set as the screens set it before asking for an expansion. */
    private Playlist newPlaylist(Manager m) {
        // The expander gets only an id, and build() gives a playlist with no entries yet.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(app);
        pe.id = m.album() + "/playlist";
        Playlist playlist = pe.build();
        // Set as the manager's current playlist, which the expansion then fills.
        m.setCurrent.accept(playlist);
        return playlist;
    }

    private static void assertBroadcast(Intent intent, Manager m, String name, PlaylistStatus status) {
        // The album name is the assertion message, so a failure names the manager.
        assertEquals(m.album(), m.prefix() + "broadcast." + name, intent.getAction());
        // A null status skips the check of the STATUS extra.
        if (status != null) {
            assertEquals(m.album(), status.name(), intent.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void expandSavesThenLoadBringsTheTracksBack() {
        for (Manager m : MANAGERS) {
            Playlist empty = newPlaylist(m);
            List<Intent> sent = run(m, expand(m));
            // Exactly two broadcasts, expanded then saved, because the intent asks for a save
            // after expanding.
            assertEquals(m.album(), 2, sent.size());
            assertBroadcast(sent.get(0), m, "PLAYLIST_EXPANDED", null);
            // The expanded broadcast names the playlist by the id set in newPlaylist.
            assertEquals(empty.id, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertBroadcast(sent.get(1), m, "PLAYLIST_SAVED", null);
            assertTrue(m.album(), app.getFileStreamPath(m.file()).exists());
            Playlist expanded = m.current.get();
            assertEquals(2, expanded.size());
            AudioItem second = expanded.getItem(1);
            assertEquals("track2.wav", second.url);
            assertEquals("Tone E", second.title);
            assertEquals("One second of E (660 Hz).", second.description);
            assertEquals(AudioItem.TrackType.ASSET, second.trackType);

            // With the current playlist cleared, anything found after the load must have come from
            // the file.
            m.setCurrent.accept(null);
            sent = run(m, load(m, m.file()));
            assertBroadcast(sent.get(0), m, "PLAYLIST_LOADED", null);
            Playlist loaded = m.current.get();
            assertEquals(empty.id, loaded.id);
            assertEquals(2, loaded.size());
            assertEquals("track1.wav", loaded.getItem(0).url);
            assertEquals("Tone A", loaded.getItem(0).title);
            assertEquals("One second of A (440 Hz).", loaded.getItem(0).description);
            assertTrue(loaded.getItem(0).isAsset());
            assertEquals("Tone E", loaded.getItem(1).title);
            // A successful load leaves the stored status at FRESH.
            assertEquals(PlaylistStatus.FRESH, m.status.apply(app));
        }
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() {
        for (Manager m : MANAGERS) {
            newPlaylist(m);
            run(m, expand(m));
            File file = app.getFileStreamPath(m.file());
            // Backdating the file by two days (2 × 86400000 ms) makes the next load reject it as
            // STALE.
            assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
            List<Intent> sent = run(m, load(m, m.file()));
            assertBroadcast(sent.get(0), m, "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);

            // A file that does not exist gives NOT_FOUND, also broadcast as PLAYLIST_NOT_LOADED
            // rather than ERROR.
            sent = run(m, load(m, "missing.json"));
            assertBroadcast(sent.get(0), m, "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

            // An empty filename is an ERROR with ERROR_LOADING, not NOT_FOUND.
            sent = run(m, load(m, ""));
            assertBroadcast(sent.get(0), m, "ERROR", PlaylistStatus.ERROR_LOADING);
        }
    }

    @Test
    public void saveWithoutPlaylistOrFilenameFails() {
        for (Manager m : MANAGERS) {
            // With no current playlist the save fails even though a filename is given.
            m.setCurrent.accept(null);
            List<Intent> sent = run(m, action(m, "SAVE").putExtra(EXTRA + "FILENAME", m.file()));
            assertBroadcast(sent.get(0), m, "ERROR", PlaylistStatus.ERROR_SAVING);

            newPlaylist(m);
            // A playlist with no FILENAME extra fails the same way, and the failure is also stored
            // as the status.
            sent = run(m, action(m, "SAVE"));
            assertBroadcast(sent.get(0), m, "ERROR", PlaylistStatus.ERROR_SAVING);
            assertEquals(PlaylistStatus.ERROR_SAVING, m.status.apply(app));
        }
    }

    /**
     * A manager whose resources send it a CANCEL, through its own onStartCommand, when an
     * expansion first reads a track array.
     */
    private IntentService cancellingOnArrays(Manager m) throws Exception {
        // Built with its public no-argument constructor rather than through Robolectric, so its
        // base context can be set before onCreate.
        IntentService service = m.type.getConstructor().newInstance();
        Resources res = app.getResources();
        // Built from the app's assets, display metrics and configuration, so only getStringArray
        // behaves differently.
        Resources arrays = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            boolean cancelled;

            @Override
            public String[] getStringArray(int id) {
                // The flag sends a single CANCEL on the first array read; later reads go straight
                // to the real arrays.
                if (!cancelled) {
                    cancelled = true;
                    // The CANCEL goes through the same handle() as a real command, so it reaches
                    // this instance's onStartCommand while its onHandleIntent is still on the
                    // stack.
                    handle(m, service, start(m, action(m, "CANCEL")));
                }
                return res.getStringArray(id);
            }
        };
        // attachBaseContext is protected, so it is called by reflection to give the service a
        // context whose resources are the cancelling ones.
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(service, new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return arrays;
            }
        });
        // onCreate runs only after the context is attached, the order the system uses.
        service.onCreate();
        return service;
    }

    @Test
    public void cancelStopsARunningLoadOrExpansion() throws Exception {
        for (Manager m : MANAGERS) {
            newPlaylist(m);
            run(m, expand(m));
            // These saved bytes are written into the pipe later, so the load would succeed if the
            // cancel were ignored.
            byte[] saved = Files.readAllBytes(app.getFileStreamPath(m.file()).toPath());

            // The load blocks reading a pipe until the cancel has arrived.
            File pipe = app.getFileStreamPath("pipe.json");
            pipe.delete();
            // Needs the mkfifo command on the host; a nonzero exit code fails the test here.
            assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
            ServiceController<? extends IntentService> service = Robolectric.buildService(m.type).create();
            Intent started = start(m, load(m, pipe.getName()));
            // The load runs on its own thread because opening the pipe for reading blocks until a
            // writer opens it.
            Thread worker = new Thread(() -> handle(m, service.get(), started));
            worker.start();
            // The pause gives the worker time to reach the blocking open before the cancel is
            // sent.
            Thread.sleep(100);
            // The CANCEL goes to the same service instance as the blocked load.
            run(m, service, action(m, "CANCEL"));
            // Opening the pipe for writing and sending the saved playlist releases the blocked
            // load.
            try (FileOutputStream out = new FileOutputStream(pipe)) {
                out.write(saved);
            }
            worker.join();
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            // The broadcasts recorded since the cancel begin with CANCELLED_LOADING, even though
            // valid data arrived.
            assertBroadcast(sent.get(0), m, "ERROR", PlaylistStatus.CANCELLED_LOADING);

            // An expansion queued behind the cancel ends with the one cancellation.
            sent = run(m, service, expand(m));
            assertEquals(m.album(), 1, sent.size());
            assertBroadcast(sent.get(0), m, "ERROR", PlaylistStatus.CANCELLED_EXPANDING);

            // The expansion is cancelled as it reads the track arrays.
            Playlist empty = newPlaylist(m);
            sent = run(m, cancellingOnArrays(m), expand(m));
            assertEquals(1, sent.size());
            assertBroadcast(sent.get(0), m, "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
            // The cancelled expansion leaves the current playlist as it was.
            assertEquals(empty, m.current.get());
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(app));
        }
    }

    @Test
    public void statusHelpersAnswerFromTheStoredStatus() {
        for (Manager m : MANAGERS) {
            // Writes the status straight into the manager's preferences, stored under its prefix
            // without the trailing dot and keyed STATUS.
            app.getSharedPreferences("com.dalrinor.albumdangdutterpopuler." + m.album() + ".PlaylistManager", 0)
                    .edit().putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
            assertEquals(PlaylistStatus.EXPANDING, m.status.apply(app));
            // While the status is EXPANDING, all three checks answer true, including the loading
            // and saving ones.
            assertTrue(m.album(), m.loading.test(app) && m.saving.test(app) && m.expanding.test(app));

            app.getSharedPreferences("com.dalrinor.albumdangdutterpopuler." + m.album() + ".PlaylistManager", 0)
                    .edit().putString("STATUS", PlaylistStatus.SAVING.name()).commit();
            assertTrue(m.album(), m.saving.test(app));
            // SAVING makes only the saving check answer true.
            assertFalse(m.album(), m.loading.test(app) || m.expanding.test(app));
        }
    }
}
