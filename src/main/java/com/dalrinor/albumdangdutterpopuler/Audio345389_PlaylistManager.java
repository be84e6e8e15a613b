package com.dalrinor.albumdangdutterpopuler;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helper to manage and save playlists.<br/>
 * Static accessor methods can be called to get the status of various operations that
 * this service might be performing.
 *
 */
public class Audio345389_PlaylistManager extends IntentService {
	static final String PLAYLIST_MANAGER_PREFERENCES_NAME="com.dalrinor.albumdangdutterpopuler.Audio345389.PlaylistManager";
	static final String     PLAYLIST_MANAGER_STATUS_KEY="STATUS";
	
    static final String PLAYLIST_LOADED_INTENT_ACTION_NAME="com.dalrinor.albumdangdutterpopuler.Audio345389.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED_INTENT_ACTION_NAME="com.dalrinor.albumdangdutterpopuler.Audio345389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_SAVED_INTENT_ACTION_NAME="com.dalrinor.albumdangdutterpopuler.Audio345389.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String PLAYLIST_EXPANDED_INTENT_ACTION_NAME="com.dalrinor.albumdangdutterpopuler.Audio345389.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_MANAGER_ERROR_ACTION_NAME="com.dalrinor.albumdangdutterpopuler.Audio345389.PlaylistManager.broadcast.ERROR";
    
    static final String PLAYLIST_LOAD_ACTION="com.dalrinor.albumdangdutterpopuler.Audio345389.PlaylistManager.action.LOAD";
    static final String PLAYLIST_SAVE_ACTION="com.dalrinor.albumdangdutterpopuler.Audio345389.PlaylistManager.action.SAVE";
    static final String PLAYLIST_EXPAND_ACTION="com.dalrinor.albumdangdutterpopuler.Audio345389.PlaylistManager.action.EXPAND";
    static final String PLAYLIST_MANAGER_CANCEL_ACTION="com.dalrinor.albumdangdutterpopuler.Audio345389.PlaylistManager.action.CANCEL";
    
    static final String PLAYLIST_FILENAME_EXTRA="com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILENAME";
	static final String MILLISECS_BEFORE_STALE_EXTRA="com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String FILES_RES_ID_EXTRA="com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILES_RES_ID";
	static final String TITLES_RES_ID_EXTRA="com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID_EXTRA="com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID_EXTRA="com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String SAVE_AFTER_EXPANDING="com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	static final String PLAYLIST_ID_EXTRA="com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.PLAYLIST_ID";
	static final String PLAYLIST_STATUS_EXTRA="com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.STATUS";

	/** The currently loaded Playlist is held here */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread in onHandleIntent writes these fields, while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	public Audio345389_PlaylistManager() {
		super("Audio345389_PlaylistManager");
	}

	/**
	 * Called after class creation.
	 * This method is currently a no-op.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Reads and returns the current PlaylistManager status as read from settings
	 * @param wrapper Allows a shared preferences handle to be obtained
	 * @return the PlaylistManager status
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = wrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_MANAGER_STATUS_KEY)) {

			// Stored names must match PlaylistStatus constants; renaming a constant makes valueOf
			// throw IllegalArgumentException for values already stored.
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	/**
	 * Allows the given playlist to be set as the 'current' one.
	 *
	 * @param playlist The new 'current playlist'
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist=playlist;
	}

	/**
	 * Returns the 'current playlist', i.e. the last one loaded or expanded.
	 *
	 * @return The current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Cancels any unfinished loading and expanding before the service is destroyed.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled on destroy; only loading is.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isLoading() || loader.isSaving()) {
				loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Takes an action and loads/saves/expands a Playlist accordingly.
	 *
	 * @param intent A PLAYLIST_LOAD_ACTION, PLAYLIST_SAVE_ACTION or PLAYLIST_EXPAND_ACTION action
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (PLAYLIST_LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String playlistFilename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
				// 24 × 60 × 60 × 1000 = 86,400,000 ms.
				long maxAgeMillis = intent.getLongExtra(MILLISECS_BEFORE_STALE_EXTRA, 86400000L); // default: one day

				Playlist p = null;
				// A null or empty filename is reported as ERROR_LOADING without touching the
				// loader.
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					p = loadPlaylist(playlistFilename, maxAgeMillis);

					// A loader cancelled while loading is reported as cancelled,
					// as is a cancelled expander left from an earlier expansion.
					if ( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}

				if (p != null) {
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(PLAYLIST_LOADED_INTENT_ACTION_NAME);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before sendBroadcast so receivers of PLAYLIST_LOADED find the new
					// playlist.
					setCurrentPlaylist(p);
					loadedIntent.putExtra(PLAYLIST_FILENAME_EXTRA, playlistFilename);
					sendBroadcast(loadedIntent);
				} else {
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_INTENT_ACTION_NAME);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status explains the null: STALE, NOT_FOUND or ERROR_LOADING, or FRESH if
					// read() returned null.
					notLoadedIntent.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
					notLoadedIntent.putExtra(PLAYLIST_FILENAME_EXTRA, playlistFilename);
					sendBroadcast(notLoadedIntent);
				}
			} else if (PLAYLIST_EXPAND_ACTION.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				final Playlist oldPlaylist = currentPlaylist;
				String oldPlaylistId = null;
				if (oldPlaylist != null) { // Expand the old tracks
					oldPlaylistId = oldPlaylist.id;
					// A missing extra gives 0, and getStringArray(0) throws
					// Resources.NotFoundException, so callers must pass all four ids.
					final int filesResourceId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					final int titlesResourceId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					final int descriptionsResouceId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int trackTypesResourceId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					final String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = ( !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false) );

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {

						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (expander != null) {
								final String [] files = res.getStringArray(filesResourceId);
								final String [] titles = res.getStringArray(titlesResourceId);
								final String [] descriptions = res.getStringArray(descriptionsResouceId);
								final String [] trackTypes = res.getStringArray(trackTypesResourceId);

								// The old playlist's tracks are put into the expander before
								// expand(), so the result is built on top of them.
								expander.entries=oldPlaylist.entries;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();

							}
						} /* else there is no Resources object to get the Expanded Playlist from  */
					}

					// Cancellation is checked before success, so a cancelled expansion is never
					// published even if build() returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
						return;
					} else if (expandedPlaylist != null) { // Successfully expanded playlist
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(PLAYLIST_EXPANDED_INTENT_ACTION_NAME);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The current playlist is replaced before the broadcast, so receivers
							// that call getCurrentPlaylist() get the expanded one.
							setCurrentPlaylist(expandedPlaylist);
							expandedIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
							sendBroadcast(expandedIntent);
						}
						// Saving runs only after the EXPANDED broadcast and moves the status on to
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else { // No old playlist: expand nothing
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (PLAYLIST_SAVE_ACTION.equals(action)) { // Save the current playlist
				// Read once into a local, so a later setCurrentPlaylist cannot change which
				// playlist this save writes.
				final Playlist playlist = currentPlaylist;

				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
				savePlaylist(playlist, filename);
			} else if (PLAYLIST_MANAGER_CANCEL_ACTION.equals(action)) {
				// Cancelling is handled in onStartCommand
			} /* otherwise an unknown action was passed */
		}
	}

	/**
	 * Sets the PlaylistManager status and stores it in the preferences
	 *
	 * @param newStatus the new status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(PLAYLIST_MANAGER_STATUS_KEY, newStatus.name());
				// commit() writes before returning, so readStatus() called right after this sees
				// the new value.
				prefsEdit.commit();
			}
		}
	}

	/**
	 * Loads and returns a Playlist and updates the status. The status is also stored in preferences.
	 *
	 * @param filename The filename to load the Playlist from
	 * @param maxAgeMillis the maximum number of milliseconds that the Playlist can be old
	 * @return the newly loaded Playlist, or null if there was a problem loading the specified Playlist
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

		Playlist p = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			PlaylistStatus loaderError = null;
			try {
				// The time is taken before load(), so time spent loading does not add to the
				// playlist's age.
				final long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if ( !loader.isCancelled() && !loader.hasError() ) {
					final long playlistAgeMillis = currentTimeMillis - loader.lastModified;
					// A maxAgeMillis of zero or less turns the age check off. A negative age
					// (lastModified in the future) counts as stale. Example: with the default of
					// 86,400,000 ms, a file modified 90,000,000 ms ago is STALE and null is
					// returned.
					if (maxAgeMillis <= 0 || (playlistAgeMillis >= 0 && playlistAgeMillis <= maxAgeMillis)) { // If the playlist is 'fresh', then return it...
						p = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE); // ...otherwise return null
					}
				} else if (loader.hasError()) {
					loaderError = PlaylistStatus.ERROR_LOADING;
				}
			} catch (final FileNotFoundException e) {
				loaderError = PlaylistStatus.NOT_FOUND;
			} catch (final IOException e) {
				e.printStackTrace();
				loaderError = PlaylistStatus.ERROR_LOADING;
			}
			// FileNotFoundException must be caught before IOException because it is a subclass; in
			// the other order the second catch would be unreachable and would not compile.
			if (loaderError != null) { // If the FileNotFoundException or an IOException happened then set the right errors
				setStatus(loaderError);
			}
		}
		return p;
	}

	/**
	 * Saves the given playlist and broadcasts whether it was saved
	 *
	 * @param playlist the Playlist to save
	 * @param filename the filename to save the Playlist as
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Starts true, so a null playlist or a null or empty filename is reported as ERROR_SAVING.
		boolean broadcastError = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			broadcastError = false;
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);

					final Intent savedIntent = new Intent();
					savedIntent.setAction(PLAYLIST_SAVED_INTENT_ACTION_NAME);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
					sendBroadcast(savedIntent);
				} catch (final IOException e) {
					// A write failure falls through to the ERROR_SAVING broadcast below.
					broadcastError = true;
					e.printStackTrace();
				}
			}
		}
		if (broadcastError)	{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Broadcasts the current status and what it relates to
	 *
	 * @param filename the filename the status of the PlaylistManager relates to (or null if not an operation that would use a filename)
	 * @param playlistId the ID the status of the PlaylistManager relates to (or null if not known)
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(PLAYLIST_MANAGER_ERROR_ACTION_NAME);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the status field as it is now, so callers must call setStatus before
		// broadcastError.
		errorIntent.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
		if (filename != null) {
			errorIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		sendBroadcast(errorIntent);
	}

	/**
	 * Indicates if the PlaylistManager is currently loading or expanding a Playlist
	 * 
	 * @return true if the PlaylistManager is loading or expanding a PlayList, otherwise false
	 */
	static boolean isLoading(final ContextWrapper c) {
		final PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Indicates if the PlaylistManager is currently saving or expanding a Playlist
	 *
	 * @return true if the PlaylistManager is saving or expanding a PlayList, otherwise false
	 */
	static boolean isSaving(final ContextWrapper c) {
		final PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Indicates if the PlaylistManager is currently expanding a playlist
	 *
	 * @return true if the PlaylistManager is expanding an existing playlist, otherwise false
	 */
	static boolean isExpanding(final ContextWrapper c) {
		final PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Cancels loading and expanding in response to an Intent which has the action PLAYLIST_MANAGER_CANCEL_ACTION
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onStartCommand runs on the main thread as each intent
		// arrives, while onHandleIntent runs queued intents one at a time on a worker thread; a
		// cancel handled there would wait until the running job finished.
		if (intent != null && PLAYLIST_MANAGER_CANCEL_ACTION.equals(intent.getAction())) {
			cancelled = true;

			// Cancel any loading or saving:
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
			
			// Cancel any expansion that was occurring:
			if (expander != null) {
				expander.cancel();
			}
			
			// super.onStartCommand still queues this intent afterwards, and onHandleIntent ignores
			// it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
