/*
 * Runs playlist loading, expansion and saving one intent at a time on the IntentService worker
 * thread, and reports each outcome by broadcast. A successful load or expand stores its result in
 * a static shared playlist that other code reads through getSharedPlaylist. EXPAND and SAVE work
 * on that shared value, so a LOAD or a setSharedPlaylist call must come first. Each step is
 * mirrored into a private SharedPreferences entry, so the static helpers such as isLoading can
 * query progress from any ContextWrapper. A CANCEL intent is acted on in onStartCommand, on the
 * main thread, where it flags the loader or expander that the worker thread may be busy with.
 */
package com.dalrinor.albumdangdutterpopuler;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio345688_PlaylistManager extends IntentService {

    /**
     * The four actions that onHandleIntent dispatches on; CANCEL is also caught earlier in
     * onStartCommand.
     */
    private final static String ACTION_LOAD = "com.dalrinor.albumdangdutterpopuler.Audio345688.PlaylistManager.action.LOAD";
    private final static String ACTION_EXPAND = "com.dalrinor.albumdangdutterpopuler.Audio345688.PlaylistManager.action.EXPAND";
    private final static String ACTION_SAVE = "com.dalrinor.albumdangdutterpopuler.Audio345688.PlaylistManager.action.SAVE";
    private final static String ACTION_CANCEL = "com.dalrinor.albumdangdutterpopuler.Audio345688.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent back to receivers, each with CATEGORY_DEFAULT added; ERROR carries
     * the status name so a receiver can tell which operation failed and how.
     */
    private final static String BROADCAST_PLAYLIST_LOADED = "com.dalrinor.albumdangdutterpopuler.Audio345688.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalrinor.albumdangdutterpopuler.Audio345688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = "com.dalrinor.albumdangdutterpopuler.Audio345688.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED = "com.dalrinor.albumdangdutterpopuler.Audio345688.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_ERROR = "com.dalrinor.albumdangdutterpopuler.Audio345688.PlaylistManager.broadcast.ERROR";

    /**
     * Keys for intent extras, used both for incoming commands and for outgoing broadcasts, so
     * senders and receivers must use these exact strings.
     */
    private final static String EXTRA_FILENAME = "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_STATUS = "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.STATUS";
    private final static String EXTRA_FILES_RES_ID = "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_PLAYLIST_ID = "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Name of the private preferences file; PREF_STATUS holds a PlaylistStatus name as written by
     * setStatus.
     */
    private final static String PREFERENCES = "com.dalrinor.albumdangdutterpopuler.Audio345688.PlaylistManager";
    private final static String PREF_STATUS = "STATUS";

    /**
     * Written by a successful LOAD or EXPAND on the worker thread and by setSharedPlaylist; EXPAND
     * and SAVE read it as their input.
     */
    private static Playlist sharedPlaylist;

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, the default maximum file age for LOAD.
     */
    static final long MILLISECS_IN_DAY = 24 * 60 * 60 * 1000;

    /**
     * In-memory copy of the last status, read when building broadcasts; volatile because onDestroy
     * runs on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile loader;
    /**
     * Only ever set to true, in onStartCommand, so it stays set for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    public Audio345688_PlaylistManager() {
        super ("Audio345688_PlaylistManager");
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expand both helpers
     * return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; Enum.valueOf would throw for a stored
     * string that is not a PlaylistStatus name, but setStatus only ever writes name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setSharedPlaylist(Playlist data) {
        sharedPlaylist = data;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    // Used to order Service shutdown
    @Override
    public int onStartCommand(Intent intent, int flags, int startid){
        // Runs on the main thread before the intent is queued, so a cancel takes effect at once
        // instead of waiting behind the LOAD or EXPAND that onHandleIntent is still processing.
        // The super call still queues the CANCEL intent, and onHandleIntent then ignores it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null ) {
                    // Marks the loader cancelled directly; loadPlaylist and the check after it in
                    // onHandleIntent read this state.
                    loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startid);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                String filename;
                long maxAge;

                // Status is written before the filename is validated, so callers polling isLoading
                // see LOADING for the whole call.
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_DAY);

                // A null or empty filename fails at once with ERROR_LOADING and a broadcast that
                // omits the filename extra when it is null.
                if ( (filename == null) || (("".equals(filename))) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist result = loadPlaylist(filename, maxAge);

                // A cancel can arrive while loadPlaylist is running, so both the service flag and
                // the worker objects' own cancelled state are checked before any result is
                // reported.
                if  (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if ( ((loader != null) && loader.isCancelled()) ||
                     ((expander != null) && expander.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The status that loadPlaylist set (STALE, NOT_FOUND or ERROR_LOADING) is sent
                // along, so a receiver can tell why nothing was loaded.
                if (result == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                } else if (result != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is stored before the broadcast is sent, so a receiver
                    // reacting to it can read the result through getSharedPlaylist.
                    sharedPlaylist = result;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                boolean saveAfterExpand;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String filename = null;
                String sharedPlaylistId = null;

                setStatus(PlaylistStatus.EXPANDING);

                // Reads the static field once into a local, so a later setSharedPlaylist does not
                // change the source partway through the expansion.
                Playlist sources = sharedPlaylist;
                if (sources == null ) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                sharedPlaylistId = sources.id;

                // All four resource ids are required; the default of 0 is not a valid resource id,
                // and getStringArray throws for it.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                saveAfterExpand = false;
                // Saving needs the flag and a non-empty filename; a null filename passes this
                // test, but savePlaylist then rejects it with ERROR_SAVING.
                if ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpand = true;
                }

                Playlist result = null;

                if  (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sources.id);
                    return;
                } else if (sources != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expand runs, so onStartCommand or onDestroy
                        // can cancel it from the main thread.
                        expander = new Playlist.PlaylistExpander(sources.id, sources.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Copies the source playlist's metadata onto the expander, so the
                            // built playlist keeps it.
                            expander.description = sources.description;
                            expander.album = sources.album;
                            expander.author = sources.author;
                            expander.artwork = sources.artwork;

                            result = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after expansion because a cancel during expand still lets expand return;
                // a cancelled expansion is reported as CANCELLED_EXPANDING, and its result is
                // dropped.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sharedPlaylistId);
                    return;
                }
                if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sharedPlaylistId);
                    return;
                }

                if (result != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaces the shared playlist with the expanded one before broadcasting its
                    // id.
                    sharedPlaylist = result;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                    sendBroadcast(broadcastIntent);
                }

                // The save broadcasts separately, so a receiver first gets EXPANDED and then SAVED
                // or ERROR; the status moves from EXPANDED to SAVING, then to SAVED or
                // ERROR_SAVING.
                if ( (result != null) && (saveAfterExpand) ) {
                    savePlaylist(result, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                String filename;

                setStatus(PlaylistStatus.SAVING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is currently shared; a null shared playlist ends in ERROR_SAVING
                // inside savePlaylist.
                savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * commit writes synchronously, so the static status helpers see the new value as soon as this
     * returns; it blocks only the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(Audio345688_PlaylistManager.PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor pe = preferences.edit();
            if (pe != null) {
                pe.putString(Audio345688_PlaylistManager.PREF_STATUS, newStatus.name());
                pe.commit();
            }
        }
    }

    @Override
    public void onDestroy() {
        // A loader used for writing is left alone while SAVING, so an in-progress write is not
        // marked cancelled when the service is destroyed.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isRunning()) || (loader.isPending()))) {
            loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns null on every failure path; the status it leaves behind tells the caller which one
     * occurred.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        // Replaces any loader left from an earlier call, so cancel requests reach this load.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before load(), so time spent opening the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if ((loader.isCancelled()) || (loader.hasError())) {
                    // A failed load is ERROR_LOADING; for a cancelled one the caller's cancel
                    // checks decide what is reported.
                    if (loader.hasError()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
                long age = now - loader.lastModified;
                // A maxAge of 0 or less turns the age check off, and a negative age (a
                // modification time later than now) counts as stale. Example: maxAge 86,400,000
                // and a file modified 25 hours earlier gives an age of 90,000,000, which is
                // greater, so the status is STALE and null is returned.
                if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                result = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty argument fails at once, before the status becomes SAVING.
        if ( (playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return ;
        }

        setStatus(PlaylistStatus.SAVING);

        // Reuses the loader field for the writer, replacing any loader left from a previous load.
        loader = new Playlist.PlaylistFile(playlist);
        if (loader != null) {
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            return;
        }

        // Reached only when write threw an IOException; the success path returns after its
        // broadcast.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers set the failure status before calling
     * this; the filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
}
