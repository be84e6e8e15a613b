/*
 * Runs playlist jobs on the IntentService worker thread: it loads a playlist file, expands the
 * current playlist from string-array resources, and saves it, and it reports results by broadcast.
 * LOAD and EXPAND store their result in the static currentPlaylist, which EXPAND and SAVE then
 * read, so a load or setCurrentPlaylist must come first. Each stage goes through setStatus, which
 * writes a PlaylistStatus into private shared preferences, so other components can poll
 * readStatus, isLoading and related checks without binding. CANCEL is acted on in onStartCommand
 * on the main thread, which flags the running file or expander so the worker reports a cancelled
 * status.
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

public class Audio345391_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance of the service and by callers through getCurrentPlaylist and
	 * setCurrentPlaylist; replaced only after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	
	public final static String INTENT_ACTION_PREFIX =
			"com.dalrinor.albumdangdutterpopuler.Audio345391.PlaylistManager.";
	
	public final static String INTENT_ACTION_BROADCAST_PREFIX = INTENT_ACTION_PREFIX + "broadcast.";
	
	public final static String INTENT_ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
	public final static String INTENT_ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
	public final static String INTENT_ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";
	public final static String INTENT_ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";
	
	public final static String INTENT_ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
			INTENT_ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public final static String INTENT_ACTION_BROADCAST_PLAYLIST_LOADED =
					INTENT_ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public final static String INTENT_ACTION_BROADCAST_PLAYLIST_EXPANDED =
					INTENT_ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public final static String INTENT_ACTION_BROADCAST_PLAYLIST_SAVED =
					INTENT_ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public final static String INTENT_ACTION_BROADCAST_ERROR =
					INTENT_ACTION_BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Extra keys use a different prefix than the action strings, so callers should use these
	 * constants rather than building keys themselves.
	 */
	public final static String EXTRA_PREFIX =
			"com.dalrinor.albumdangdutterpopuler.PlaylistManager.";
	
	public final static String EXTRA_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME";
	public final static String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public final static String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_STATUS =
			EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * The stored value is a PlaylistStatus name, which readStatus parses back with valueOf.
	 */
	public final static String PREF_KEY_STATUS = "STATUS";
	
	public final static String PLAYLIST_MANAGER_SHARED_PREFS =
			"com.dalrinor.albumdangdutterpopuler.Audio345391.PlaylistManager";
	
	/**
	 * In-memory copy of the last persisted status; the worker thread writes it and onDestroy reads
	 * it on the main thread, hence volatile; broadcastError sends it as the reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced for each load or save; onStartCommand and onDestroy may set its state to CANCELLED
	 * from the main thread while the worker is using it.
	 */
	private volatile Playlist.PlaylistFile playlistIo;
	
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile boolean cancelled;
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * Returns a playlist only when the file loaded without error or cancellation and is fresh
	 * enough; otherwise it returns null and the status gives the reason. The time is taken before
	 * loading, so load time does not count toward the age. A maxPlaylistAge of zero or less turns
	 * off the age check. Example: max 86400000 and a file modified two days ago gives age
	 * 172800000, which is too old, so the status becomes STALE and null is returned. A negative
	 * age, meaning a modification time in the future, also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
		Playlist playlist = null;
		
		playlistIo = new Playlist.PlaylistFile();   // create playlist file object
		if (playlistIo != null) {
			try {
				long now = System.currentTimeMillis();
				playlistIo.load(this, filename);
				// A cancelled load leaves status as the caller set it.
				if (!playlistIo.isCancelled() && !playlistIo.hasError()) {
					long age = now - playlistIo.lastModified;
					if (maxPlaylistAge > 0 && (age < 0 || age > maxPlaylistAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistIo.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistIo.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored value must match a current enum
	 * name, because valueOf throws for any other.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				ctx.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Lets other code supply the playlist that EXPAND and SAVE work on without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) { currentPlaylist = newPlaylist; }
	
	/**
	 * Needs a non-null playlist and a non-empty filename. On success the status is SAVED, a SAVED
	 * broadcast carries the filename, and the early return skips the error path. Bad input or an
	 * IOException falls through to ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistIo = new Playlist.PlaylistFile(playlist);   // create playlist file object
			if (playlistIo == null) {
				return;
			}
			try {
				playlistIo.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(INTENT_ACTION_BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				
				return;
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field is set first so that broadcastError, which reads it, sends the new value; commit
	 * writes synchronously, so the status is stored before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs =
				getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Call this after setStatus, since the current status is the only error reason it sends;
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(INTENT_ACTION_BROADCAST_ERROR);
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
		
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving, since an expansion can
	 * be followed by a save.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	public Audio345391_PlaylistManager() {
		super("Audio345391_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * This runs on the main thread when the intent arrives, so CANCEL reaches a job that
	 * onHandleIntent is still running; the CANCEL intent is still queued by super, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (INTENT_ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistIo != null) {
					playlistIo.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * A pending or running file load is cancelled unless a save is in progress, so a save is not
	 * cut off; a live expander is cancelled in either case.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistIo != null) {
				if (playlistIo.isPending() || playlistIo.isRunning()) {
					playlistIo.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
			}
		}
		if (expandTask != null) {
			if (expandTask.isPending() || expandTask.isRunning()) {
				expandTask.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Intents are handled one at a time on a single worker thread, so a queued EXPAND or SAVE sees
	 * the currentPlaylist set by an earlier LOAD.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (INTENT_ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				
				if (filename != null && !"".equals(filename)) {
					final Playlist loadedPlaylist;
					loadedPlaylist = loadPlaylist(filename, maxPlaylistAge);
					// Any of the three cancel signals overrides the status loadPlaylist set and
					// reports CANCELLED_LOADING instead.
					if (!cancelled && (playlistIo == null || !playlistIo.isCancelled())
							&& (expandTask == null || !expandTask.isCancelled())) {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(INTENT_ACTION_BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast so receivers can
								// fetch it with getCurrentPlaylist.
								currentPlaylist = loadedPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(INTENT_ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status is STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename is reported as a load error without touching any
					// file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			
			} else if (INTENT_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlistToExpand = currentPlaylist;
				
				final boolean saveAfterExpanding;
				final String filename;
				
				String playlistIdForErrorBroadcast = null;
				Playlist expandedPlaylist = null;
				
				if (playlistToExpand != null) {
					playlistIdForErrorBroadcast = playlistToExpand.id;
					
					// All four ids default to 0; getStringArray throws Resources.NotFoundException
					// for an id that does not exist, so callers must supply real array ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// An empty filename turns saving off. A null filename leaves the extra's value
					// in place, and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);					

					// A cancel that arrived before expansion began skips building entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources res = getResources();
						if (res != null) {
							expandTask = new Playlist.PlaylistExpander(playlistToExpand.id,
									playlistToExpand.title);
							if (expandTask != null) {
								String [] files = res.getStringArray(filesResId);
								String [] titles = res.getStringArray(titlesResId);
								String [] descriptions = res.getStringArray(descriptionsResId);
								String [] trackTypes = res.getStringArray(trackTypesResId);

								// The expanded playlist keeps the source playlist's id, title and
								// these metadata fields; only the tracks come from the resource
								// arrays.
								expandTask.description = playlistToExpand.description;
								expandTask.genre = playlistToExpand.genre;
								expandTask.artwork = playlistToExpand.artwork;
								expandTask.source = playlistToExpand.source;
								expandedPlaylist = expandTask.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
				
					// A cancel during expansion wins even if a playlist was built, so
					// currentPlaylist keeps the unexpanded playlist.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistIdForErrorBroadcast);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(INTENT_ACTION_BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								sendBroadcast(broadcastIntent);
							}
							// The save runs after the EXPANDED broadcast, so the status then moves
							// on to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistIdForErrorBroadcast);
						}
					}
				} else {
					// With no current playlist the error broadcast carries no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (INTENT_ACTION_SAVE.equals(action)) {
				// If currentPlaylist is null or the filename is missing, savePlaylist turns this
				// into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (INTENT_ACTION_CANCEL.equals(action)) {
				// nothing to do here - the cancelled flag is set in onStartCommand
			}
		}
	}
}
