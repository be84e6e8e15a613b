/*
 * Runs playlist work on the worker thread of an IntentService: it loads a playlist file, expands
 * the current playlist from string-array resources, and saves it. Each step records a
 * PlaylistStatus in a volatile field and in private shared preferences, so the static helpers can
 * report progress to other components without holding the service. Results go out as broadcasts in
 * the default category that carry the filename or playlist id. The loaded or expanded playlist is
 * kept in a static field that callers read through getCurrentPlaylist. A cancel intent is seen in
 * onStartCommand, before queueing, and flags the running file or expander so that onHandleIntent
 * reports a cancelled state.
 */
package com.dalrinor.albumdangdutterpopuler;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio345493_PlaylistManager extends IntentService {
    /**
     * Prefix for the action and broadcast names; the extra keys below are built without the
     * ".Audio345493" part.
     */
    private static final String PACKAGE_NAME = "com.dalrinor.albumdangdutterpopuler.Audio345493";

    private static final String ACTION_LOAD = PACKAGE_NAME + ".PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_NAME + ".PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_NAME + ".PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_NAME + ".PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.STATUS";

    /**
     * Written only through setStatus, which also persists it; broadcastError reads this field, so
     * the matching setStatus must come before each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives the service instance; it is replaced by a successful load or
     * expansion and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
     * hence volatile; the shown code only ever sets it to true.
     */
    private volatile boolean cancelled;
    /**
     * Kept in a field so that onDestroy and a cancel request can mark the file being loaded or
     * written as cancelled.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    public Audio345493_PlaylistManager() {
        super("Audio345493_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the load is cancelled or failed, or the file is stale, not found or
     * unreadable. On cancelled loads no status is set here, so LOADING stays in place.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null) {
            return playlist;
        }
        long now;
        long ageMillisecs;
        PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
        try {
            // The time is taken before the load, so time spent reading the file does not count
            // towards its age.
            now = System.currentTimeMillis();

            playlistFile.load(this, filename);

            if (!playlistFile.isCancelled() && !playlistFile.hasError()) {
                // With the default one-day limit of 86400000 ms, a file modified 25 hours before
                // (90000000 ms) is STALE; a negative age, from a timestamp later than now, is also
                // STALE, and a limit of zero or less turns the check off.
                ageMillisecs = now - playlistFile.lastModified;
                if (maxAgeMilliSecs > 0
                        && (ageMillisecs < 0 || ageMillisecs > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = playlistFile.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            } else if (playlistFile.hasError()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        }
        catch (FileNotFoundException ignored) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(errorStatus);
        return playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works without a reference
     * to the service and still returns the last state after the service stops; valueOf needs the
     * stored string to be a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        final String prefsName = "com.dalrinor.albumdangdutterpopuler.Audio345493.PlaylistManager";
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(prefsName, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename is rejected before anything is written, and the error broadcast
        // then carries no filename extra.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While the status is SAVING, onDestroy leaves the file alone, so a write in progress is
        // not marked as cancelled.
        setStatus(PlaylistStatus.SAVING);

        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.write(this, filename);
            setStatus(PlaylistStatus.SAVED);

            final Intent intent = new Intent();
            intent.setAction(PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra(EXTRA_FILENAME, filename);

            sendBroadcast(intent);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        // commit writes synchronously, so a receiver of the broadcast that follows sees the new
        // status through getStatus; the preference name must match the one in getStatus.
        this.status = status;

        final String prefsName = "com.dalrinor.albumdangdutterpopuler.Audio345493.PlaylistManager";
        final SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(PACKAGE_NAME + ".PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the status as it stands at the moment of sending.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * All three helpers read the persisted status, so they reflect the last state written even
     * when no service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A load or save is marked CANCELLED unless the status is SAVING, which leaves a save that
        // is under way to finish.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isLoading() || playlistFile.isSaving()) {
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            // A running or pending expander is cancelled here as well, so the service can stop
            // during an expansion.
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the filename is checked, so isLoadingOrExpanding is true
            // for the whole request.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the maximum age defaults to 86400000 ms, which is 24 hours.
            long maxAgeMilliSecs = intent
                    .getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylistFile(filename, maxAgeMilliSecs);
            // A cancel request, a cancelled load and a cancelled expander are all reported as
            // CANCELLED_LOADING.
            if (cancelled
                    || (playlistFile != null && playlistFile.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // currentPlaylist is replaced before the broadcast is sent, so receivers can read the
            // new playlist through getCurrentPlaylist.
            if (playlist != null) {
                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                }
            }
            else {
                // The status extra tells receivers why nothing was loaded, for example STALE,
                // NOT_FOUND or ERROR_LOADING as set by loadPlaylistFile.
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // This local variable shadows the static field for the rest of the branch.
            final Playlist currentPlaylist = getCurrentPlaylist();
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist expandedPlaylist = null;
            final String currentPlaylistId = currentPlaylist.id;

            // Callers must supply all four array ids; a missing extra leaves 0, which is not a
            // valid resource id.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, so with the flag set savePlaylist later rejects it
            // with ERROR_SAVING; an empty filename turns the save off.
            final boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // The do/while(false) block runs once and lets each break jump straight to the
            // cancellation and result checks below.
            do {
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                if (currentPlaylist == null) {
                    break;
                }
                Resources res = getResources();
                if (res == null) {
                    break;
                }
                if ((expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title)) == null) {
                    break;
                }
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);

                // Copies the current playlist's times, version and checksum onto the expander so
                // that the expanded playlist keeps them.
                expander.createdTime = currentPlaylist.createdTime;
                expander.version = currentPlaylist.version;
                expander.updatedTime = currentPlaylist.updatedTime;
                expander.checksum = currentPlaylist.checksum;

                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();

            } while (false);

            // Checked after the block because a cancel request can reach the expander from the
            // main thread while expand is running.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                if (expandedPlaylist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The class name is needed here because the local variable hides the static
                    // field.
                    Audio345493_PlaylistManager.currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    sendBroadcast(broadcastIntent);
                }
                // The save runs after the expansion broadcast, so the status moves from EXPANDED
                // to SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentPlaylistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // Saves the static current playlist; if there is none, savePlaylist sets ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // do nothing
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel can
        // reach work already running on the worker thread; the cancel intent is still passed on
        // and queued, where onHandleIntent ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop; onDestroy then cancels any file or expander
                // that is still active.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
