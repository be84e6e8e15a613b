/*
 * Runs playlist load, expand and save jobs as an IntentService, one queued intent at a time, and
 * reports each outcome by broadcast instead of a return value. The current status is kept in the
 * volatile field and also persisted to SharedPreferences, so other components can query it through
 * readStatus and the is* helpers without binding to the service. The loaded or expanded playlist
 * is stored in a static field shared through getCurrentPlaylist and setCurrentPlaylist, and
 * ACTION_SAVE and ACTION_EXPAND both read it. This means a load or expand, or setCurrentPlaylist,
 * must run before a save or expand has anything to work on. Cancellation arrives through
 * onStartCommand, which flags the loader and expander while a worker may still be running.
 */
package com.dalrinor.albumdangdutterpopuler;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio345653_PlaylistManager extends IntentService {
    /*
     - Nonstatic methods to load, expand and save the playlist.
       Dont return result; instead, broadcast results
     - readStatus to get state
     */

    public static final String EXTRA_FILENAME = "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * ACTION_CANCEL is acted on in onStartCommand and matches no branch in onHandleIntent.
     */
    public static final String ACTION_LOAD = "com.dalrinor.albumdangdutterpopuler.Audio345653.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.dalrinor.albumdangdutterpopuler.Audio345653.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.dalrinor.albumdangdutterpopuler.Audio345653.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.dalrinor.albumdangdutterpopuler.Audio345653.PlaylistManager.action.EXPAND";

    /**
     * Each broadcast is sent with CATEGORY_DEFAULT; ERROR and NOT_LOADED carry the status name in
     * EXTRA_STATUS.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.dalrinor.albumdangdutterpopuler.Audio345653.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalrinor.albumdangdutterpopuler.Audio345653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalrinor.albumdangdutterpopuler.Audio345653.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.dalrinor.albumdangdutterpopuler.Audio345653.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.dalrinor.albumdangdutterpopuler.Audio345653.PlaylistManager.broadcast.ERROR";

    /**
     * SharedPreferences file name; the status enum name is stored under PREFS_STATUS.
     */
    private static final String PREFS = "com.dalrinor.albumdangdutterpopuler.Audio345653.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
		
	/**
	 * In-process copy of the persisted status, written only through updateStatus; broadcastError
	 * and the NOT_LOADED broadcast read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance and is visible to other classes in the
	 * package.
	 */
	private static Playlist currentPlaylist;

    /**
     * Held in fields so onStartCommand and onDestroy, running on the main thread, can cancel work
     * the worker thread has in progress.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;

	public Audio345653_PlaylistManager() {
		super("Audio345653_PlaylistManager");
	}
	
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
	/**
	 * Returns null on cancel, failure, stale data or an I/O error. Status becomes STALE, FRESH,
	 * NOT_FOUND or ERROR_LOADING; on cancel it stays as the caller left it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader == null) {
			return null;
		}
        // The time is taken before loading, so the age is measured from the moment the load
        // started.
        long now = System.currentTimeMillis();
        try {
    		playlistLoader.load(this, filename);
    		if (playlistLoader.isCancelled() || playlistLoader.hasError()) {
                // Cancelled or failed
    			if (playlistLoader.hasError()) {
    				updateStatus(PlaylistStatus.ERROR_LOADING);
    			}
    			return null;
    		}
    		// Example: maxAgeMillis 86400000 with a file last modified two days earlier gives age
    		// 172800000, so the result is STALE. A negative age, from a timestamp in the future,
    		// is also stale. A maxAgeMillis of 0 or less turns the check off.
    		long age = now - playlistLoader.lastModified;
    		if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
    		    updateStatus(PlaylistStatus.STALE);
    			return null;
    		}
    		Playlist playlist = playlistLoader.toPlaylist(this);
    		updateStatus(PlaylistStatus.FRESH);
    		return playlist;
        } catch (FileNotFoundException ex) {
        	updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
           ex.printStackTrace();
        	updateStatus(PlaylistStatus.ERROR_LOADING);
        }

        return null;
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
     * stored string is not an enum constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PREFS_STATUS)) {
    		status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
	    
	/**
	 * error stays true for a null playlist, a null or empty filename, or an IOException from
	 * write; each of these ends in ERROR_SAVING and an ERROR broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.write(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				error = false;
		        Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        sendBroadcast(broadcastIntent);
			} catch (IOException ex) {
			   ex.printStackTrace();
			}
		}
		if (error) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
		}
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call from another component afterwards sees
	 * the new value.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
    	SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    	if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
	    		editor.putString(PREFS_STATUS, newStatus.name());
	    		editor.commit();
	    	}
    	}
    }
	
    /**
     * Extras that are null are left out, so receivers must treat FILENAME and PLAYLIST_ID as
     * optional.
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
    
    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * context, including when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is not flagged as cancelled while the status is SAVING, so a write in progress
        // is left to finish.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = (Playlist.PlaylistFile.LoadState.CANCELLED);
            }
        }
        if (playlistExpander != null) {
        	if (playlistExpander.isPending() || playlistExpander.isRunning()) {
        		playlistExpander.cancel();
        	}
        }
        super.onDestroy();
    }

    /**
     * IntentService runs this on its single worker thread, so load, expand and save jobs never
     * overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	updateStatus(PlaylistStatus.LOADING);
       			String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Default of 24 * 60 * 60 * 1000 = 86400000 ms.
            	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // default is 1 day
           		Playlist playlist = null;
               	if (filename == null || "".equals(filename)) {
               		updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
               	} else {
               		playlist = loadPlaylist(filename, maxAgeMillis);
                   	// A cancel counts whether it came through the service-wide flag or through the
                   	// loader's or expander's own state.
                   	if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                   		updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                   	} else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    } else {
                    	if (playlist != null) {
	                        Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                		// currentPlaylist is replaced only after a successful load; failures
	                		// leave the previous playlist in place.
	                		currentPlaylist = playlist;
	                		
	                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                        sendBroadcast(broadcastIntent);
                    	}
                    }
               	}
            } else if (ACTION_EXPAND.equals(action)) {
            	updateStatus(PlaylistStatus.EXPANDING);
           		Playlist templatePlaylist = currentPlaylist;
           		if (templatePlaylist != null) {
           			String playlistId = templatePlaylist.id;
           			// A missing extra yields 0, and getStringArray throws
           			// Resources.NotFoundException for that id.
           			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
           			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
           			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
           			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                  	String filename = intent.getStringExtra(EXTRA_FILENAME);
                   	// A null filename passes the empty check, so with the flag set, save is true
                   	// and savePlaylist then reports ERROR_SAVING.
                   	boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                   	Playlist playlist = null;
               		// The cancelled flag is checked before any work starts; the expander's own
               		// cancel state is checked after expand returns.
               		if (cancelled) {
                  		updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylist.id);
                        return;
               		} else if (templatePlaylist != null) {
               			Resources res = getResources();
               			if (res != null) {
	                   		playlistExpander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.title);
	                   		if (playlistExpander != null) {
	                   			String[] files = res.getStringArray(filesResId);
	                   			String[] titles = res.getStringArray(titlesResId);
	                   			String[] descriptions = res.getStringArray(descriptionsResId);
	                   			String[] trackTypes = res.getStringArray(trackTypesResId);
	                       		Playlist.PlaylistExpander expander = playlistExpander;
	                       		expander.description = templatePlaylist.description;
	                       		expander.genre = templatePlaylist.genre;
	                       		expander.author = templatePlaylist.author;
	                       		expander.artwork = templatePlaylist.artwork; 
	                       		playlist = expander.expand(
	                               	files,
	                               	titles,
	                               	descriptions,
	                               	trackTypes
	                       		).build();
	                   		}
                   		}
               		}

               		// Cancellation takes precedence over the result, so a playlist built after a
               		// cancel is discarded.
               		if (playlistExpander != null && playlistExpander.isCancelled()) {
               			updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                   		updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                   	} else {
               			updateStatus(PlaylistStatus.EXPANDED);
                    	if (playlist != null) {
	                        Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    	// The expanded playlist replaces the template, so a later ACTION_SAVE
	                    	// or ACTION_EXPAND works on it.
	                    	currentPlaylist = playlist;
	                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        sendBroadcast(broadcastIntent);
                    	}
                   		// Saving runs after the EXPANDED broadcast, so receivers may get EXPANDED
                   		// followed later by SAVED or ERROR.
                   		if (save) {
                   			savePlaylist(playlist, filename);
                   		}
                   	}
           		} else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
            	}
           	} else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever currentPlaylist holds at the time; savePlaylist reports a null
            	// playlist as ERROR_SAVING.
            	updateStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
           	}
        }
    }
    
    /**
     * This runs on the main thread before the intent is queued, so a cancel reaches the loader and
     * expander while the worker thread is still busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = (Playlist.PlaylistFile.LoadState.CANCELLED);
                }
            	if (playlistExpander != null) {
            		playlistExpander.cancel();
            	}
            	stopSelf();
           	}
    	}
        // The cancel intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
