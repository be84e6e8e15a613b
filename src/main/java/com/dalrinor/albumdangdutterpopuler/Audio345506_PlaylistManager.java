/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. A load action reads
 * a playlist file, checks its age and publishes it as the static current playlist. An expand
 * action grows that current playlist from four string-array resources and can then save it. A save
 * action writes the current playlist to a file. Each step records a PlaylistStatus in a volatile
 * field and in private shared preferences, where the static readStatus helpers poll it, and
 * results go out as broadcasts. Expand and save read currentPlaylist, so a load, an earlier expand
 * or setCurrentPlaylist must have set it first.
 */
package com.dalrinor.albumdangdutterpopuler;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.dalrinor.albumdangdutterpopuler.Playlist.PlaylistExpander;
import com.dalrinor.albumdangdutterpopuler.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio345506_PlaylistManager extends IntentService {

	public Audio345506_PlaylistManager() {
		super(Audio345506_PlaylistManager.class.getSimpleName());
	}

	private static final String PACKAGE_NAME = 
			"com.dalrinor.albumdangdutterpopuler.Audio345506";

	// Intent actions processed:
	private static final String
	ACTION_LOAD     =  PACKAGE_NAME + ".PlaylistManager.action.LOAD",
	ACTION_EXPAND   =  PACKAGE_NAME + ".PlaylistManager.action.EXPAND",
	ACTION_SAVE     =  PACKAGE_NAME + ".PlaylistManager.action.SAVE",
	ACTION_CANCEL   =  PACKAGE_NAME + ".PlaylistManager.action.CANCEL";

	private static final String
	// Extras waited:
	EXTRA_FILENAME      =  "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILENAME",
	EXTRA_MAX_AGE_MS    =  "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.MAX_AGE_MILLISECS"
	,
	// Extras:
	EXTRA_STATUS        =  "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.STATUS",
	EXTRA_PLAYLIST_ID   =  "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.PLAYLIST_ID"
	,
	EXTRA_FILES                       =  "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILES_RES_ID",
	EXTRA_TITLES                      =  "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.TITLES_RES_ID",
	EXTRA_DESCRIPTIONS                =  "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
	EXTRA_TRACK_TYPES                 =  "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID",
	EXTRA_SAVE_PLAYLIST_AFTER_EXPAND  =  "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// playlist broadcasts
	public static final String
	BROADCAST_ERROR           =   PACKAGE_NAME + ".PlaylistManager.broadcast.ERROR",
	BROADCAST_PLAYLIST_LOADED =   PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED",
	BROADCAST_PLAYLIST_EXPANDED  =   PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED",
	BROADCAST_PLAYLIST_SAVED                   =   PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED",
	BROADCAST_UNABLE_TO_LOAD_PLAYLIST          =   PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; it changes only after a successful load or
	 * expand.
	 */
	private static Playlist currentPlaylist;
	
	private static final String PLAYLIST_MANAGER_PREFS = PACKAGE_NAME + ".PlaylistManager";
	public static final String
	PREF_STATUS   = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand by a CANCEL intent; the load and expand branches check it once
	 * their work is done.
	 */
	private volatile boolean cancelRequested;
	private volatile PlaylistExpander playlistExpander;
	private volatile PlaylistFile playlistLoader;
	
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, unreadable or stale, or when the loader reports
     * cancelled or failed after load; when cancelled, status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
    	Playlist playlist = null;
		playlistLoader = new PlaylistFile();
		if (playlistLoader != null) {
			PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
			try {
				// The time is taken before reading, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
					long age = now - playlistLoader.lastModified;
					// A maxAgeMS of zero or less turns the age check off, and a negative age (a
					// file time in the future) counts as stale. With the default of 86,400,000 ms,
					// a file written 25 hours earlier has an age of 90,000,000 and is STALE, so
					// null is returned.
					if (maxAgeMS <= 0 || (0 <= age && age <= maxAgeMS)) {
						// load okay
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// stale
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasError()) {
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
        		errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
        		errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// UNKNOWN stands for no error here; on a cancelled load nothing is set, so status
			// stays LOADING for the caller to replace.
			if (errorStatus != PlaylistStatus.UNKNOWN) {
				setStatus(errorStatus);
			}
		}
    	return playlist;
    }
    
    /**
     * Reads the persisted value, so any component can check progress without a service instance;
     * UNKNOWN is returned when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
    	PlaylistStatus value = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains(PREF_STATUS)) {
    			value = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return value;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
	
	/**
	 * A null playlist or a null or empty filename skips the write and falls through to
	 * ERROR_SAVING with an error broadcast, as does an IOException; only a completed write
	 * broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && (filename != null && !"".equals(filename))) {
    		setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistFile(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				return; // okay
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so the stored status is in place before any broadcast that
	 * follows it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
    	SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
        		editor.putString(PREF_STATUS, status.name());
        		editor.commit();
    		}
    	}
	}
	
	/**
	 * The broadcast carries the current status name, so setStatus must be called before this.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return (PlaylistStatus.EXPANDING == readStatus(ctx));
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx); 
		return (PlaylistStatus.LOADING == status) 
				|| (PlaylistStatus.EXPANDING == status);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx); 
		return (PlaylistStatus.SAVING == status) 
				|| (PlaylistStatus.EXPANDING == status);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * A save in progress is left to finish so the file write is not cut off; loads and pending or
	 * running expansions are flagged as cancelled.
	 */
	@Override
	public void onDestroy() {
		// NB: not called from onHandleIntent:
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
				// abort loading or saving
				playlistLoader.state = PlaylistFile.LoadState.CANCELLED;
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
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 24 h, which is 86,400,000 ms.
				long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MS, (long)24 * 60 * 60 * 1000);
				if (filename != null && (filename != null && !"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMS);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) 
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null || (playlist != null)) {
						// broadcast loaded
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on success; on failure the previous
						// playlist stays.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(loadedIntent);
					}
					else {
						// The status extra (STALE, NOT_FOUND, ERROR_LOADING or LOADING) tells
						// receivers why nothing was loaded.
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_UNABLE_TO_LOAD_PLAYLIST);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedIntent.putExtra(EXTRA_STATUS, status.name());
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(loadedIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				return;
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Snapshot of the shared playlist; the expansion builds on its id, title, version,
				// creation time and entries.
				Playlist partialPlaylist = currentPlaylist;
				if (partialPlaylist != null) {
					String playlistID = partialPlaylist.id;
					// All four ids must name string-array resources; they are used only after the
					// cancel check.
					int entryFilesResID = intent.getIntExtra(EXTRA_FILES, 0);
					int entryTitlesResID = intent.getIntExtra(EXTRA_TITLES, 0);
					int entryDescriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS, 0);
					int entryTrackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so with the extra set the expanded
					// playlist goes to savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpanding = 
							!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_PLAYLIST_AFTER_EXPAND, false);
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, partialPlaylist.id);
						return;
					}
					else if (partialPlaylist != null) {
						// expand
						Resources r = getResources();
						if (r != null) {
							playlistExpander = new PlaylistExpander(partialPlaylist.id, partialPlaylist.title);
							if (playlistExpander != null) {
								String[] files = r.getStringArray(entryFilesResID);
								String[] titles = r.getStringArray(entryTitlesResID);
								String[] descriptions = r.getStringArray(entryDescriptionsResID);
								String[] trackTypes = r.getStringArray(entryTrackTypesResID);
								PlaylistExpander expander = playlistExpander;
								// The existing entries and metadata are copied into the expander
								// so the new entries are added to them, not built from scratch.
								expander.createdTime = partialPlaylist.createdTime;
								expander.version = partialPlaylist.version;
								expander.title = partialPlaylist.title;
								expander.entries = partialPlaylist.entries;
								playlist = expander
										.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// The expander can be cancelled from onStartCommand or onDestroy while expand
					// runs, so the flag is checked after build.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// expansion cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return;
					}
					if (playlist != null) {
						// expanded okay
						setStatus(PlaylistStatus.EXPANDED);
						// broadcast
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the optional save, so the broadcast receivers and
							// savePlaylist both see the expanded playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(loadedIntent);
						}
						
						// save playlist?
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						// expansion error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
						return;
					}
					return;
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Writes whatever playlist is current; when none is set, this ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				return;
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (playlistLoader != null) {
					playlistLoader.state = PlaylistFile.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
        // The parent queues every intent, CANCEL included, for onHandleIntent, where CANCEL does
        // nothing more.
        return super.onStartCommand(intent, flags, startId);
    }
	
}
