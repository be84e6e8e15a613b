/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. The latest PlaylistStatus is mirrored into private
 * SharedPreferences, so other components can poll it through readStatus and the is* helpers. A
 * loaded or expanded playlist goes into the static currentPlaylist, which EXPAND takes as input
 * and SAVE writes out, so one of those must hold a playlist first. CANCEL is acted on in
 * onStartCommand as soon as it arrives; the volatile fields let the worker thread see what it
 * changes.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio345511_PlaylistManager extends IntentService {

	public Audio345511_PlaylistManager() {
		super("Audio345511_PlaylistManager");
	}

	/**
	 * Static, so it outlives each service instance while the process lives; the service sets it
	 * only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread; once true it stays true for this instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile ioTask;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the status that setStatus also persists; broadcastError reads this field,
	 * not the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Gives UNKNOWN when the preferences have no STATUS key yet; within this class only setStatus
	 * writes that key, always with a constant's name, so valueOf can parse it.
	 */
	static PlaylistStatus readStatus(ContextWrapper w) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = w.getSharedPreferences("com.dalrinor.albumdangdutterpopuler.Audio345511.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper w) {
		return readStatus(w) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expand can end with a
	 * save.
	 */
	static boolean isLoading(ContextWrapper w) {
		PlaylistStatus status = readStatus(w);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING; 
	}

	static boolean isSaving(ContextWrapper w) {
		PlaylistStatus status = readStatus(w);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING; 
	}

	/**
	 * Returns null when stale, missing, unreadable, or when the task is cancelled or has
	 * failed. A maxAgeMilliseconds of 0 or less skips the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		ioTask = new Playlist.PlaylistFile();
		Playlist p;
		if (null != ioTask) {
			try {
				p = null;
				// Taken before the load, so the age is measured from when loading started.
				long now = System.currentTimeMillis();
				ioTask.load(this, filename);
				// For a cancelled task the status is left unchanged, usually LOADING.
				if (!ioTask.isCancelled() && !ioTask.hasError()) {
					long age = now - ioTask.lastModified;
					// Example: with the default maxAge of 86400000 and a file modified 25 hours
					// ago, age is 90000000, which exceeds the limit and gives STALE; a negative
					// age, a modification time in the future, is also stale.
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
						// Too old. Need to fetch a new one 
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						p = ioTask.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						return p;
					}
				} else {
					if (ioTask.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					// p is still null here, so cancelled or failed loads return null.
					return p;
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		p = null;
		return p;
	}

	/**
	 * Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename; a null playlist, a null
	 * or empty filename, or an IOException all end in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		boolean error = false;

		if (p == null || filename == null || "".equals(filename)) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			ioTask = new Playlist.PlaylistFile(p);
			if (ioTask != null) {
				try {
					ioTask.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.dalrinor.albumdangdutterpopuler.Audio345511.PlaylistManager.broadcast.PLAYLIST_SAVED"); 	
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}

		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is updated before the preferences, so a broadcastError right after this call
	 * carries the new status; commit writes synchronously on the calling thread.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;

		SharedPreferences prefs = getSharedPreferences("com.dalrinor.albumdangdutterpopuler.Audio345511.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("STATUS", s.name());
				e.commit();
			}
		}
	}

	/**
	 * The STATUS extra is always present; FILENAME and PLAYLIST_ID are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.dalrinor.albumdangdutterpopuler.Audio345511.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILENAME", filename);			
		}

		if (null != playlistId) {
			intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.PLAYLIST_ID", playlistId);			
		}

		sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A file task is not marked cancelled while the status is SAVING.
		if (status != PlaylistStatus.SAVING && null != ioTask && (ioTask.isLoading() || ioTask.isSaving())) {
			ioTask.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		
		if (null != expander && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dalrinor.albumdangdutterpopuler.Audio345511.PlaylistManager.action.LOAD".equals(action)) {
				Playlist p = null;
				final String filename;
				final long maxAge;
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILENAME");
				// defaults to one day
				maxAge = intent.getLongExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Sets STALE, NOT_FOUND, ERROR_LOADING or FRESH, or leaves LOADING when the
					// file task was cancelled.
					p = loadPlaylist(filename, maxAge);

					// Cancellation wins even when a playlist was read; it is discarded and
					// currentPlaylist keeps its old value.
					if (cancelled || ioTask != null && ioTask.isCancelled() || expander != null && expander.isCancelled()) {
						// cancelled. Discard
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						// done loading OK
						if (p != null) {
							Intent loaded = new Intent();
							loaded.setAction("com.dalrinor.albumdangdutterpopuler.Audio345511.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast so receivers can fetch the new
							// playlist through getCurrentPlaylist.
							currentPlaylist = p;
							loaded.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loaded);
						}
					} else {
						// failure loading the old one
						Intent notLoaded = new Intent();
						notLoaded.setAction("com.dalrinor.albumdangdutterpopuler.Audio345511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason set by loadPlaylist (STALE, NOT_FOUND or
						// ERROR_LOADING).
						notLoaded.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.STATUS", status.name());
						notLoaded.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notLoaded);
					}
				}
			} else
			if ("com.dalrinor.albumdangdutterpopuler.Audio345511.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist p = null;
				// Read once, so every step below works on the same input playlist.
				final Playlist inputPlaylist = currentPlaylist;
				final String inputPlaylistId;
				if (null != inputPlaylist) {
					inputPlaylistId = inputPlaylist.id;
					final int filesResId;
					final int titlesResId;
					final int descriptionsResId;
					final int trackTypesResId;
					// A missing extra gives 0, which getStringArray does not accept, so callers
					// need to supply all four resource ids.
					filesResId = intent.getIntExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String outputFileName;
					outputFileName = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILENAME");
					// False when the flag is absent; a null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveOutput = !"".equals(outputFileName) && intent.getBooleanExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					} else {
						// expand
						Resources res;
						String[] files;
						String[] titles; 
						String[] descriptions;
						String[] trackTypes;
						if (null != inputPlaylist && null != (res = getResources())) {
							// Kept in the field, not only locally, so onStartCommand and onDestroy
							// can cancel the expansion while it runs.
							if (null != (expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title))) {
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander currentExpander = expander;
								currentExpander.updatedTime = inputPlaylist.updatedTime;
								currentExpander.tag = inputPlaylist.tag;
								currentExpander.source = inputPlaylist.source;
								currentExpander.extra = inputPlaylist.extra;
								p = currentExpander.expand(files, titles, descriptions, trackTypes).build();	
							}
						}
					}

					// A cancel that arrives during expand is only seen here, after expand returns.
					if (expander != null && expander.isCancelled()) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylistId);
					} else if (p != null) {
						// done expanding OK
						setStatus(PlaylistStatus.EXPANDED);
						if (p != null) {
							Intent expanded = new Intent();
							expanded.setAction("com.dalrinor.albumdangdutterpopuler.Audio345511.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the input, and it is this playlist
							// that the optional save writes.
							currentPlaylist = p;
							expanded.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.PLAYLIST_ID", p.id);
							sendBroadcast(expanded);
						}

						if (saveOutput) {
							// Runs after the EXPANDED broadcast, moving the status on to SAVING
							// and then SAVED or ERROR_SAVING.
							savePlaylist(p, outputFileName);
						}
					} else {
						// error expanding
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, inputPlaylistId);
					}
				} else {
					// No current playlist to expand, so the error broadcast carries neither
					// filename nor playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else
			if ("com.dalrinor.albumdangdutterpopuler.Audio345511.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILENAME");
				// SAVING is set again inside savePlaylist unless the playlist or filename is
				// invalid, in which case it becomes ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);			
			} else {
				if ("com.dalrinor.albumdangdutterpopuler.Audio345511.PlaylistManager.action.CANCEL".equals(action)) {
					// cancellation is handled in onStartCommand
				}
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// cancel requests are handled right away instead of being queued for onHandleIntent
		if (intent != null && "com.dalrinor.albumdangdutterpopuler.Audio345511.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// Flags the whole instance, so queued LOAD and EXPAND requests that run later also end
			// as cancelled.
			cancelled = true;
			if (ioTask != null) {
				ioTask.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			// The service stops once the work already taken from the queue returns; onDestroy then
			// cancels any task still running.
			stopSelf();
		}

		// The CANCEL intent is still passed on and queued; onHandleIntent takes no action for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
