/*
 * Handles load, expand, save and cancel requests for a playlist on an IntentService worker thread,
 * and reports each outcome by broadcast. onHandleIntent picks the work by intent action. LOAD
 * reads a file through loadPlaylist and checks its age. EXPAND builds a new playlist from the held
 * playlist plus four string-array resources. SAVE writes the held playlist through savePlaylist.
 * The playlist lives in a static field shared through the package accessors, and each status
 * change passes through setStatus, which also commits it to shared preferences so the static
 * getStatus helpers can read it from any context. CANCEL is caught in onStartCommand, on the
 * calling thread, so it can flag a loader or expander that is already running.
 */
package com.dalrinor.albumdangdutterpopuler;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager can be used to load and save a Playlist, and to expand one using media files
 * packed into an APK.
 */
public class Audio345498_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread;
     * volatile makes a newly assigned loader or expander visible there so it can be cancelled.
     */
    private volatile Playlist.PlaylistFile loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Mirrors the last value committed by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it to report which failure happened.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by onStartCommand on the main thread and checked by onHandleIntent on the worker thread
     * between steps.
     */
    private volatile boolean cancelRequested = false;

    /**
     * Static so the playlist outlives this service instance; an IntentService stops once its queue
     * drains, and a later EXPAND or SAVE intent may be handled by a new instance.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Returns null when the load is cancelled, fails, is stale or throws. Only a fresh load sets
     * FRESH; a cancelled load leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist p = null;
        // Stored in the field before loading so a CANCEL arriving mid-load can mark this loader
        // cancelled.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Save this time in order to calc. the age of the loaded playlist against it.
                long now = System.currentTimeMillis();
                loader.load(Audio345498_PlaylistManager.this, filename);
                // p is still null here, so both cancellation and error return null; only an error
                // changes the status.
                if (loader.isCancelled() || loader.hasError()) {
                    if (loader.hasError()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return p;
                }
                
                // Example: with the default max age of 86400000 ms and a file last modified 25
                // hours ago, the difference is 90000000 ms, above the limit, so the result is
                // STALE. A negative difference, a modification time later than now, is also
                // treated as stale. A max age of zero or less skips the check entirely.
                long maxAgeDiff = now - loader.lastModified;
                if (maxAgeMillisecs > 0 &&
                   (maxAgeDiff < 0 || maxAgeDiff > maxAgeMillisecs)) {
                	// The current playlist is stale, so return null (i.e. no playlist).
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                p = loader.toPlaylist(Audio345498_PlaylistManager.this);
                setStatus(PlaylistStatus.FRESH);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return p;
    }

    /**
     * Writes p to filename and broadcasts PLAYLIST_SAVED with the filename; a null playlist, a
     * null or empty filename, or a failed write ends in ERROR_SAVING plus an error broadcast
     * instead.
     */
    private void savePlaylist(Playlist p, String filename) {
        // Starts true so every path that does not finish the write falls through to the error
        // block below.
        boolean error_saving = true;
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(p);
            if (loader != null) {
                try {
                    loader.write(Audio345498_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    error_saving = false;
                    Intent i = new Intent();
                    i.setAction("com.dalrinor.albumdangdutterpopuler.Audio345498.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(i);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        if (error_saving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Keeps the in-memory status and the saved copy in step; commit writes synchronously, so
     * getStatus called from another thread afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences("com.dalrinor.albumdangdutterpopuler.Audio345498.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
	            editor.putString("STATUS", newStatus.name());
	            editor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN until setStatus has run once; valueOf maps the stored name() back to its
     * constant and throws for a string that is not one.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = c.getSharedPreferences("com.dalrinor.albumdangdutterpopuler.Audio345498.PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * EXPANDING counts as loading as well, so callers treat an expansion as a load still in
     * progress.
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Carries the current status name so receivers can tell the failure kind; the filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.dalrinor.albumdangdutterpopuler.Audio345498.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(i);
    }
        
    public Audio345498_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio345498_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy, so handling
        // CANCEL here lets it reach work already running; the intent still goes to super and is
        // later queued to the empty CANCEL branch.
        if (intent != null &&
            "com.dalrinor.albumdangdutterpopuler.Audio345498.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelRequested = true;
            if (loader != null) {
                // loadPlaylist sees this through isCancelled once load returns.
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist p = null;
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is committed first so isLoading reports true for the whole load.
            if ("com.dalrinor.albumdangdutterpopuler.Audio345498.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String rfile = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILENAME");
                // The default max age is 24 hours (24 × 60 × 60 × 1000 ms).
                final long maxAgeMillisecs = intent.getLongExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (rfile == null || "".equals(rfile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(rfile, null);
                } else {
                    p = loadPlaylist(rfile, maxAgeMillisecs);
                    // Checked after the load and before the result is used, so a cancel arriving
                    // after a successful load still keeps that playlist out of currentPlaylist.
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(rfile, null);
                        return;
                    }
                    if (p != null) {
                        // Playlist found and loaded - send broadcast, so that interested activities
                        // can be notified that the playlist is ready to go.
                        if (p != null) {
	                        Intent i = new Intent();
	                        i.setAction("com.dalrinor.albumdangdutterpopuler.Audio345498.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                        i.addCategory(Intent.CATEGORY_DEFAULT);
	                        // Assigned before the broadcast so receivers calling
	                        // getCurrentPlaylist get the new playlist.
	                        currentPlaylist = p;
	                        i.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILENAME", rfile);
	                        sendBroadcast(i);
                        }
                    } else {
                    	// The status extra holds whatever loadPlaylist left: STALE, NOT_FOUND or
                    	// ERROR_LOADING.
                    	Intent i = new Intent();
	                    i.setAction("com.dalrinor.albumdangdutterpopuler.Audio345498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	                    i.addCategory(Intent.CATEGORY_DEFAULT);
	                    i.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.STATUS", status.name());
	                    i.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILENAME", rfile);
	                    sendBroadcast(i);
                    }
                }
            } else if ("com.dalrinor.albumdangdutterpopuler.Audio345498.PlaylistManager.action.EXPAND".equals(action)) {
                // Starts from currentPlaylist, so a LOAD or setCurrentPlaylist must come first;
                // without one this ends in ERROR_EXPANDING with no id.
                setStatus(PlaylistStatus.EXPANDING);
                p = currentPlaylist;
                if (p != null) {
	                final String playlistId = p.id;
	                // Each of the four ids must name a string-array resource; getStringArray
	                // throws for an id it cannot find, including the default 0.
	                final int filesResId = intent.getIntExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILES_RES_ID", 0);
	                final int titlesResId = intent.getIntExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.TITLES_RES_ID", 0);
	                final int descResId = intent.getIntExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	                final int trackTypesResId = intent.getIntExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String rfile = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test, since "".equals(null) is false, so a
                    // requested save then reaches savePlaylist and reports ERROR_SAVING.
                    if (!"".equals(rfile)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist expandedPlaylist = null;
	                // Catches a cancel that arrived before expansion began.
	                if (cancelRequested) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, p.id);
	                    return;
	                } else if (p != null) {
	                    Resources r = getResources();
	                    if (r != null) {
                            expander = new Playlist.PlaylistExpander(p.id, p.title);
	                        if (expander != null) {
	                            String[] files = r.getStringArray(filesResId);
	                            String[] titles = r.getStringArray(titlesResId);
	                            String[] descriptions = r.getStringArray(descResId);
	                            String[] trackTypes = r.getStringArray(trackTypesResId);
                                // Only id and title go through the constructor, so the remaining
                                // metadata is copied across to keep it on the expanded playlist.
                                expander.description = p.description;
                                expander.artwork = p.artwork;
                                expander.author = p.author;
                                expander.createdTime = p.createdTime;
                                expandedPlaylist = expander
		                                .expand(files, titles, descriptions, trackTypes)
		                                .build();
	                        }
	                    }
	                }
                    // Checked after expand so a cancel during expansion discards the result
                    // instead of replacing currentPlaylist.
                    if (expander != null && expander.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId);
	                    return;
                    }
                    if (expandedPlaylist != null) {
	                    setStatus(PlaylistStatus.EXPANDED);
	                    if (expandedPlaylist != null) {
		                    // Playlist found, expanded, and loaded - send broadcast, so that
		                    // interested activities can be notified that the playlist is ready
		                    // to go.
		                    Intent i = new Intent();
		                    i.setAction("com.dalrinor.albumdangdutterpopuler.Audio345498.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		                    i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
		                    i.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.PLAYLIST_ID",
                                       expandedPlaylist.id);
		                    sendBroadcast(i);
		                }
	                    // Runs after the EXPANDED broadcast, so receivers hear of the expansion
	                    // before the save result.
	                    if (saveAfterExpanding) {
	                        savePlaylist(expandedPlaylist, rfile);
	                    }
                    } else {
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, playlistId);
                    }
                } else {
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
	                return;
                }
            } else if ("com.dalrinor.albumdangdutterpopuler.Audio345498.PlaylistManager.action.SAVE".equals(action)) {
                // Set here and again inside savePlaylist for a valid save; an invalid request
                // moves on to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String rfile = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, rfile);
            } else if ("com.dalrinor.albumdangdutterpopuler.Audio345498.PlaylistManager.action.CANCEL".equals(action)) {
	            // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled only when the status is not SAVING, so a write in progress is
        // left alone; a pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING
        		&& loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
}
