/*
 * Runs playlist loading, expanding and saving as queued work on the IntentService worker thread,
 * and reports each outcome by broadcast. Every request records a status both in a field and in
 * private shared preferences, so other components can poll progress through the static readStatus
 * helpers without binding to the service. A loaded or expanded playlist is kept in a static field
 * shared across the process. Expand and save requests read from that field, so a successful load,
 * expand or setCurrentPlaylist call must come first. Cancel requests arrive through onStartCommand
 * on the main thread, and the worker sees them through volatile fields.
 */
package com.dalrinor.albumdangdutterpopuler;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio345494_PlaylistManager extends IntentService {
	
	 /**
	  * Request actions that callers put in the intents they send to start this service.
	  */
	 public static final String ACTION_LOAD_PLAYLIST = "com.dalrinor.albumdangdutterpopuler.Audio345494.PlaylistManager.action.LOAD";
	 public static final String ACTION_SAVE_PLAYLIST = "com.dalrinor.albumdangdutterpopuler.Audio345494.PlaylistManager.action.SAVE";
	 public static final String ACTION_EXPAND_PLAYLIST = "com.dalrinor.albumdangdutterpopuler.Audio345494.PlaylistManager.action.EXPAND";	 
	 public static final String ACTION_CANCEL_PLAYLIST = "com.dalrinor.albumdangdutterpopuler.Audio345494.PlaylistManager.action.CANCEL";
	 
	 public static final String EXTRA_FILENAME = "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILENAME";
	 public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.MAX_AGE_MILLISECS";
	 public static final String EXTRA_PLAYLIST_ID = "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.PLAYLIST_ID";
	 public static final String EXTRA_FILES_RES_ID = "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILES_RES_ID";
	 public static final String EXTRA_TITLES_RES_ID = "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.TITLES_RES_ID";
	 public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	 public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	 public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	 public static final String EXTRA_STATUS = "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.STATUS";
	 
	 /**
	  * Broadcast actions sent back when a request finishes; every one carries
	  * Intent.CATEGORY_DEFAULT.
	  */
	 public static final String ACTION_PLAYLIST_LOADED = "com.dalrinor.albumdangdutterpopuler.Audio345494.PlaylistManager.broadcast.PLAYLIST_LOADED";
	 public static final String ACTION_PLAYLIST_NOT_LOADED = "com.dalrinor.albumdangdutterpopuler.Audio345494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	 public static final String ACTION_PLAYLIST_EXPANDED = "com.dalrinor.albumdangdutterpopuler.Audio345494.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	 public static final String ACTION_PLAYLIST_SAVED = "com.dalrinor.albumdangdutterpopuler.Audio345494.PlaylistManager.broadcast.PLAYLIST_SAVED";
	 public static final String ACTION_ERROR = "com.dalrinor.albumdangdutterpopuler.Audio345494.PlaylistManager.broadcast.ERROR";
			
	/**
	 * Written on the worker thread and read or cancelled from the main thread in onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives each service instance for as long as the process lives.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Reads the last committed status, so the answer reflects the most recent request even after
	 * the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been stored; valueOf throws IllegalArgumentException
	 * if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.dalrinor.albumdangdutterpopuler.Audio345494.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
		
	public Audio345494_PlaylistManager() {
		super("Audio345494_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
       super.onCreate();	
	}
	
	/**
	 * Uses the instance status: a load is cancelled through its file state unless a write is under
	 * way, while an expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		// MUST not destroy this thread when it is saving the file to internal storage
		if (status != PlaylistStatus.SAVING) {
			// only cancel loading, never cancel saving
			if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();		
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD_PLAYLIST.equals(action)) {
	    		setStatus(PlaylistStatus.LOADING);	
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
	        	final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
	        	if (filename != null && !"".equals(filename)) {
	        		Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs); // time consuming loading
		        	// A cancelled load also returns null, so cancellation must be checked before
		        	// the null test, or it would be reported as NOT_LOADED.
		        	if (cancelled || (playlistFile != null && playlistFile.isCancelled()) 
		        			|| (playlistExpander != null && playlistExpander.isCancelled())) {
		        		// cancel request
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
		        	} else if (playlist != null) {
		        		if (playlist != null) {
			            	Intent finishedIntent = new Intent();
			            	finishedIntent.setAction(ACTION_PLAYLIST_LOADED);
			                finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                // The playlist is published before the broadcast so that receivers can
			                // fetch it through getCurrentPlaylist; the status stays FRESH as set
			                // by loadPlaylist.
			                currentPlaylist = playlist;
			                finishedIntent.putExtra(EXTRA_FILENAME, filename);
			                sendBroadcast(finishedIntent);
			        	}		        		
		        	} else {
		            	// The status here is the reason loadPlaylist recorded (STALE, NOT_FOUND or
		            	// ERROR_LOADING), passed on so that receivers can tell these cases apart.
		            	Intent finishedIntent = new Intent();
		            	finishedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		                finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                finishedIntent.putExtra(EXTRA_STATUS, status.name());
		                finishedIntent.putExtra(EXTRA_FILENAME, filename);
		                sendBroadcast(finishedIntent);
		        	}
	        	} else {
	        		// A missing or empty filename fails at once without touching storage.
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        	}
	        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
	    		setStatus(PlaylistStatus.EXPANDING);
            	Resources res = getResources();
            	final Playlist oldPlaylist = currentPlaylist;
            	Playlist playlist = null;
            	String oldPlaylistId = null;
            	boolean saveAfterExpanding = false;
            	final String filename = intent.getStringExtra(Audio345494_PlaylistManager.EXTRA_FILENAME);
            	if (oldPlaylist != null) {
	            	oldPlaylistId = oldPlaylist.id;
	            	// Each resource id defaults to 0 when absent; getStringArray throws
	            	// Resources.NotFoundException for an id that does not exist, so callers must
	            	// supply all four ids.
	            	final int filesResId = intent.getIntExtra(Audio345494_PlaylistManager.EXTRA_FILES_RES_ID, 0);
	            	final int titlesResId = intent.getIntExtra(Audio345494_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
	            	final int descriptionsResId = intent.getIntExtra(Audio345494_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypesResId = intent.getIntExtra(Audio345494_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
	            	
	            	// A null filename passes this check, so saving can be requested; savePlaylist
	            	// then reports ERROR_SAVING.
	            	if (!"".equals(filename)) {
	            		saveAfterExpanding = intent.getBooleanExtra(Audio345494_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
	            	}
        			
	        		// Catches a cancel that arrived before the expansion started.
	        		if (cancelled) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, oldPlaylist.id);
	        			return;
	        		} else if (oldPlaylist != null && res != null){
		            	
		        		// The expander takes the old id and title; the remaining metadata is
		        		// copied onto it before expanding, so the new playlist keeps it.
		        		playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
		        		if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
					        String[] titles = res.getStringArray(titlesResId);
					        String[] descriptions = res.getStringArray(descriptionsResId);
					        String[] types = res.getStringArray(trackTypesResId);	
		            		
					        playlistExpander.description = oldPlaylist.description;
					        playlistExpander.genre = oldPlaylist.genre;
					        playlistExpander.author = oldPlaylist.author;
					        playlistExpander.artwork = oldPlaylist.artwork;
					        
					        playlist = playlistExpander.expand(files, titles, descriptions, types).build(); // time consuming
		        		}			            	
	        		}
		            	
            		// The expander may have been cancelled from the main thread during expand, so
            		// cancellation is checked before the result is used.
            		if (playlistExpander != null && playlistExpander.isCancelled()) {
            			// cancel request
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, oldPlaylistId);
	        		} else {
	            		if (playlist != null) {
		            		setStatus(PlaylistStatus.EXPANDED);
	            			
			            	if (playlist != null) {
					        	Intent finishedIntent = new Intent();
					        	finishedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					            finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					            // Replaces the shared playlist before broadcasting its id.
					            currentPlaylist = playlist;
					            finishedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					            sendBroadcast(finishedIntent);
			            	}
			            	
			            	// Saving runs on the same worker thread after the expanded broadcast,
			            	// moving the status on to SAVING and then SAVED or ERROR_SAVING.
			            	if (saveAfterExpanding) {
			            		savePlaylist(playlist, filename);
			            	}
		            	} else {
		            		setStatus(PlaylistStatus.ERROR_EXPANDING);
		            		broadcastError(null, oldPlaylistId);
		            	}	            		
	            	} 
	            } else {
            		// No current playlist to expand, so the error carries neither filename nor id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
	            }
	        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
	    		setStatus(PlaylistStatus.SAVING);	
	    		// Saves whatever is in the shared field; a null playlist or filename ends as
	    		// ERROR_SAVING.
	    		savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));	    		
	        } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
	        	// cancelling is handled in onStartCommand()
	        }
	    }		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so flags can be set while the
		// worker is busy. The cancel intent is still queued and later ignored by onHandleIntent.
		// The cancelled flag is never reset, so it also applies to later requests handled by this
		// instance.
		if (intent != null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Lets other components read the playlist produced by the last load or expand.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Lets a caller supply the playlist that a later save or expand request will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Validates its inputs first, so a failed save reports ERROR_SAVING together with the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || 
    		filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
		setStatus(PlaylistStatus.SAVING);
		// Kept in the field so that cancel paths can reach it, although onDestroy leaves it alone
		// while the status is SAVING.
		playlistFile = new Playlist.PlaylistFile(playlist);
    	if (playlistFile == null) {
    		return;
    	}
		try {
			// Status becomes SAVED and the broadcast is sent only after write returns without an
			// IOException.
			playlistFile.write(this, filename); // time consuming				
			setStatus(PlaylistStatus.SAVED);                    			
        	Intent finishedIntent = new Intent();
        	finishedIntent.setAction(Audio345494_PlaylistManager.ACTION_PLAYLIST_SAVED);
            finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            finishedIntent.putExtra(Audio345494_PlaylistManager.EXTRA_FILENAME, filename);
            sendBroadcast(finishedIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		} 		
	}
	
	/**
	 * Returns null on every failure and records the reason in the status for the caller's
	 * NOT_LOADED broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
		playlistFile = new Playlist.PlaylistFile();
    	if (playlistFile == null) {
    		return null;
    	}
		try {
			// The time is taken before the load, so age is measured from when the request began.
			long now = System.currentTimeMillis();
			playlistFile.load(this, filename); // time consuming
			// A cancel without an error leaves the status at LOADING; the caller detects
			// cancellation on its own.
			if (playlistFile.isCancelled() || playlistFile.hasError()) {
				if (playlistFile.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			} else {
	    		// Example: a file written two hours ago has an age of 7,200,000 ms, which is
	    		// within the 86,400,000 ms default, so it is FRESH. A maxAge of 0 or less accepts
	    		// any age. A negative age, from a timestamp later than now, counts as STALE unless
	    		// maxAge is 0 or less.
	    		long ageInMilliSecs = now - playlistFile.lastModified;
	    		if (maxAgeInMilliSecs <= 0 || (ageInMilliSecs >= 0 && ageInMilliSecs <= maxAgeInMilliSecs)) {
	    	    	Playlist playlist = playlistFile.toPlaylist(this);
		    		setStatus(PlaylistStatus.FRESH);
	    	    	return playlist;
	    		} else {
	    			setStatus(PlaylistStatus.STALE);
	    			return null;
	    		}
			}
		} catch (FileNotFoundException e) {
			// Caught before IOException because FileNotFoundException is its subclass.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}
	
	/**
	 * commit writes synchronously, so readStatus in another component sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.dalrinor.albumdangdutterpopuler.Audio345494.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Includes the current status so receivers know which step failed; filename and id are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
    	Intent finishedIntent = new Intent();
    	finishedIntent.setAction(ACTION_ERROR);
        finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        finishedIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            finishedIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            finishedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(finishedIntent);		
	}
}
