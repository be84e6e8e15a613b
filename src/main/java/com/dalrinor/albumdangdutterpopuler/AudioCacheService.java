/*
 * Keeps an in-memory audio cache map inside a service and coordinates separate saver, loader and
 * downloader services, sending them intents and following their progress through three broadcast
 * receivers registered in onCreate. Every status change in the map is rebroadcast as STATUS_CHANGE
 * and then passed to an optional external listener. The CacheStore methods delegate to the current
 * map and return neutral values once onDestroy has cleared it. Switching to another cache file
 * first saves the loaded one and loads the new name only when that save reports saved, cancelled
 * or failed. onDestroy unregisters the receivers and starts a last save of the loaded file.
 */
package com.dalrinor.albumdangdutterpopuler;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
	/**
	 * Name of the save in flight; startSave ignores a second request for the same name until a
	 * saver broadcast resets it to "".
	 */
	private String savingFileName;
	/**
	 * Stays "" until a LOADED broadcast arrives, and while it is empty switchCache loads directly
	 * instead of saving first.
	 */
	private String loadedFileName = "";
	private String loadingFileName;
	/**
	 * File that switchCache wants loaded next; the saver receiver loads it once the current save
	 * ends, whatever its outcome.
	 */
	private String pendingFileName = "";
    private boolean saving;
	private boolean loading;
	/**
	 * External listener, called after each status change has been broadcast.
	 */
	private CacheListener listener;
	/**
	 * Replaced as a whole by the map carried in a LOADED broadcast and set to null in onDestroy,
	 * which is why every delegating method checks it for null.
	 */
	private CacheStore cache = new AudioCacheMap();
	private final Handler handler = new Handler();
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Clients get a binder wrapping this service, so they can call its public methods such as
		// switchCache directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all of
		// them had unbound.
		return true;
	}
	
	@Override
	public void onCreate() {
		// A null map or the EMPTY one is replaced with a new map before the listener is attached
		// to it.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}		
		// The same wrapper is attached again in the loader receiver, because a loaded map replaces
		// this one and would otherwise report to no one.
		cache.setListener(new CacheListener() {
			@Override
			public final void onStatusChanged(String uriString, CacheItem.CacheState status) {
				broadcastStatus(uriString, status);
				if (listener != null) listener.onStatusChanged(uriString, status);
			}
		});
		// Each receiver is created and registered only while its field is null, so it cannot be
		// registered twice.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalrinor.albumdangdutterpopuler.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.dalrinor.albumdangdutterpopuler.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.dalrinor.albumdangdutterpopuler.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.dalrinor.albumdangdutterpopuler.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) registerAppReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalrinor.albumdangdutterpopuler.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.dalrinor.albumdangdutterpopuler.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.dalrinor.albumdangdutterpopuler.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// Save state starts idle, so the first startSave of any non-empty name goes
				// through.
				saving = false;
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalrinor.albumdangdutterpopuler.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.dalrinor.albumdangdutterpopuler.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.dalrinor.albumdangdutterpopuler.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				// Load state starts idle, so the first loadCache of any non-empty name goes
				// through.
				loading = false;
				loadingFileName = "";
			}
		}
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// On API 33 and later the not-exported flag is passed, so these receivers accept
		// broadcasts only from this app; older versions take no flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered before the last save below, so the saver's reply to that save
		// is not handled here.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		// savingFileName was reset just above, so the duplicate check in startSave cannot skip
		// this save; nothing is saved if no file was ever loaded. It must run before cache is
		// cleared, since startSave needs a non-null map.
		startSave(loadedFileName);
		// Detaches the wrapper listener so the released map no longer calls back into this
		// service.
		if (cache != null) cache.setListener(null);
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		
		if (action.equals("com.dalrinor.albumdangdutterpopuler.AudioCache.action.START")) {
			// nothing to do, the service is just started
		} else if (action.equals("com.dalrinor.albumdangdutterpopuler.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.extra.FILENAME");
			// A missing or empty FILENAME extra falls back to the default cache file name.
			startSave((filename == null || filename.length() == 0) ? "com.dalrinor.albumdangdutterpopuler_cache.dat" : filename);
		} else if (action.equals("com.dalrinor.albumdangdutterpopuler.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.extra.FILENAME");
			loadCache((filename == null || filename.length() == 0) ? "com.dalrinor.albumdangdutterpopuler_cache.dat" : filename);
		} else if (action.equals("com.dalrinor.albumdangdutterpopuler.AudioCache.action.SET_ITEM")) {
			// not handled
		} else if (action.equals("com.dalrinor.albumdangdutterpopuler.AudioCache.action.DOWNLOAD")) {
			String uriString = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.dalrinor.albumdangdutterpopuler.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.dalrinor.albumdangdutterpopuler.extra.AUTOPLAY", false);
			// Both flags default to false when their extras are absent.
			download(uriString, overwrite, autoplay);
		} else if (action.equals("com.dalrinor.albumdangdutterpopuler.AudioCache.action.DELETE")) {
			String uriString = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.extra.FROM_URI");
			// The boolean result is dropped here; the outcome reaches the app as a DELETED or
			// ERROR broadcast.
			deleteCachedFile(uriString);
		}   
	    // START_NOT_STICKY: if the process is killed, the system does not recreate the service
	    // just to redeliver nothing.
	    return Service.START_NOT_STICKY;
	}

	private void startSave(String filename) {
		if (filename == null || filename.length() == 0) return;
		// Duplicate requests are skipped: two SAVE_CACHE intents for "x.dat" before its SAVED
		// broadcast start only one saver.
		if (cache != null && !filename.equals(savingFileName)) {
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			// The cast holds because cache is only ever assigned an AudioCacheMap, either in
			// onCreate or from a LOADED broadcast.
			saveIntent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			saveIntent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.FILENAME", filename);
			saving = true;
			savingFileName = filename;
		    startService(saveIntent);
		}
	}

	@Override
    public final CacheItem getItem(String uriString) {
    	// After onDestroy, getters answer with an empty item, "", false or NONE instead of
    	// touching a null map.
    	return (cache != null) ? cache.getItem(uriString) : CacheItem.empty();
    }
	
	@Override
	public final String getCacheDirPath() {
		return (cache != null) ? cache.getCacheDirPath() : "";
	}
	
	@Override
	public final void setListener(CacheListener listener) {
		// Only the external listener changes; the map keeps the wrapper listener, which reads this
		// field on each change.
		this.listener = listener;
	}
	
	@Override
	public final void setProgress(String uriString, int progress) {
		// Setters do nothing once onDestroy has cleared the map.
		if (cache != null) cache.setProgress(uriString, progress);
	}

	@Override
	public final void setItemStatus(String uriString, int progress, CacheItem.CacheState status) {
		if (cache != null) cache.setItemStatus(uriString, progress, status);
	}

	@Override
	public final void setStatus(String uriString, CacheItem.CacheState status) {
		if (cache != null) cache.setStatus(uriString, status);
	}

	@Override
	public final void setPath(String uriString, String path) {
		if (cache != null) cache.setPath(uriString, path);
	}

	@Override
	public final void setDownloaded(String uriString, boolean downloaded) {
		if (cache != null) cache.setDownloaded(uriString, downloaded);
	}

	@Override
	public final boolean hasItem(String uriString) {
    	return (cache != null) ? cache.hasItem(uriString) : false;
    }
	
	@Override
	public final boolean isDownloaded(String uriString) {
    	return (cache != null) ? cache.isDownloaded(uriString) : false;
    }

    @Override
    public final CacheItem.CacheState getStatus(String uriString) {
    	return (cache != null) ? cache.getStatus(uriString) : CacheItem.CacheState.NONE;
    }

	@Override
	public final String getPath(String uriString) {
		return (cache != null) ? cache.getPath(uriString) : "";
	}
	
	@Override
	public final String getFileName(String uriString) {
		return (cache != null) ? cache.getFileName(uriString) : "";
	}
	
	@Override
	public final String generatePath(String uriString) {
		return (cache != null) ? cache.generatePath(uriString) : "";
	}

	/**
	 * Only the file name goes to the loader service; the map itself arrives later in the LOADED
	 * broadcast, so cache holds the previous entries until then. A load of the name already in
	 * loadingFileName is not started again.
	 */
	final void loadCache(String filename) {
		if (filename == null || filename.length() == 0) return;
		if (cache != null && !filename.equals(loadingFileName)) {
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.FILENAME", filename);
			loading = true;
			loadingFileName = filename;
		    startService(loadIntent);
		    // The pending switch is satisfied by this load, so it is cleared to keep the saver
		    // receiver from loading it a second time.
		    if (filename.equals(pendingFileName)) {
				pendingFileName = "";
			}
		} 
	}

	/**
	 * Example: with "a.dat" loaded, switchCache("b.dat") records "b.dat" as pending and saves
	 * "a.dat"; when the saver reports SAVED, CANCELLED or ERROR for "a.dat", the receiver loads
	 * "b.dat". Asking for the already loaded name just drops any pending switch. The name must be
	 * non-null; an empty one is ignored.
	 */
	public final void switchCache(String filename) {
		if (filename.length() == 0) return;
		if (loadedFileName == null || loadedFileName.length() == 0) {
			loadCache(filename);
		} else if (!filename.equals(loadedFileName)) {
			// save the current cache first, the pending one is loaded once saving ends
			pendingFileName = filename;
			// If a save of loadedFileName is already running, startSave skips, and the pending
			// name still loads when that save ends.
			startSave(loadedFileName);
		} else {
			pendingFileName = "";
		}
	}
	
	/**
	 * Only an item whose status is DOWNLOADING gets a CANCEL intent sent to the downloader; the
	 * result comes back as a CANCELLED broadcast that FileDownloaderReceiver handles.
	 */
	public final void cancelDownload(String uriString) {
		if (cache != null && uriString != null && uriString.length() > 0) {
			CacheItem.CacheState status = cache.getStatus(uriString);
			if (status != CacheItem.CacheState.QUEUED && status == CacheItem.CacheState.DOWNLOADING) {
				Intent cancelIntent = new Intent("com.dalrinor.albumdangdutterpopuler.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.FROM_URI", uriString);
				startService(cancelIntent);
			}
		}
	}

	/**
	 * Returns false when the map is gone, the URI is empty, caching is disabled or the item is not
	 * marked downloaded; otherwise true, even when the path is empty or the deletion later fails,
	 * because the real outcome is reported by broadcast.
	 */
	public final boolean deleteCachedFile(String uriString) {
		if (cache != null && uriString != null && uriString.length() > 0 && CachePrefs.isCachingEnabled() && cache.isDownloaded(uriString)) {
			final String path = cache.getPath(uriString);
			final String fromUri = uriString;
			
			// An item marked downloaded but with no stored path is left unchanged.
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					// The callback runs after FileDeleteTask has tried to delete path; path and
					// fromUri are captured as finals because the callback outlives this call.
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public final void onDeleteResult(boolean result) {
							if (result) {
								// The service may have been destroyed while the file was deleted.
								if (cache != null) {
									cache.setDownloaded(fromUri, false);
									cache.setStatus(fromUri, CacheItem.CacheState.READY);
								}
								Intent intent = new Intent();
								intent.setAction("com.dalrinor.albumdangdutterpopuler.AudioCache.broadcast.DELETED");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.FROM_URI", fromUri);
								// Receivers get the path captured before deletion, so they can
								// match the removed file.
								intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.TO_PATH", path);
								AudioCacheService.this.sendBroadcast(intent);
							} else {
								// A failed deletion is reported as ERROR with a formatted message
								// naming the path and the URI under FILE.
								String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
								Intent intent = new Intent();
								intent.setAction("com.dalrinor.albumdangdutterpopuler.AudioCache.broadcast.ERROR");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.ERROR_MESSAGE", message);
								intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.FILE", fromUri);
								AudioCacheService.this.sendBroadcast(intent);
							}
						}
					})
					.execute(path);
					return true;
				} else {
					// When the file is already missing from disk, the item is simply marked not
					// downloaded and READY, and no DELETED broadcast is sent.
					cache.setDownloaded(uriString, false);
					cache.setStatus(uriString, CacheItem.CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true when the file is already cached or a download was started; false when the map
	 * is gone, the URI is empty, or caching is disabled and no usable cached copy exists.
	 */
	public final boolean download(String uriString, boolean overwrite, boolean autoplay) {
		if (cache != null && uriString != null && uriString.length() > 0) {

			// The cached copy is reused only without overwrite and while its file still exists; an
			// item marked downloaded whose file is gone falls through to a fresh download.
			if (!overwrite && cache.isDownloaded(uriString)) {
				String path = cache.getPath(uriString);
				File file = new File(path);
				if (file.exists()) {
					cache.setStatus(uriString, CacheItem.CacheState.READY);
					Intent intent = new Intent();
					intent.setAction("com.dalrinor.albumdangdutterpopuler.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.FROM_URI", uriString);
					intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.TO_PATH", path);
					// The autoplay flag is passed on unchanged with the cached path.
					intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.AUTOPLAY", autoplay);
					this.sendBroadcast(intent);
					return true;
				}
			}
			
			if (CachePrefs.isCachingEnabled()) {
				// The item is QUEUED before the downloader starts; the downloader's DOWNLOADING
				// broadcast moves it on.
				cache.setStatus(uriString, CacheItem.CacheState.QUEUED);
				// Creates the cache directory and its parents; the result is ignored because the
				// directory may already exist.
				new File(cache.getCacheDirPath()).mkdirs();
				// The generated path is stored on the item first and then read back for the
				// intent, so the item and the downloader use the same path.
				String path = cache.generatePath(uriString);
				cache.setPath(uriString, path);
				
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.FROM_URI", uriString);
				intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.TO_PATH", cache.getPath(uriString));
				intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.AUTOPLAY", autoplay);
				// The downloader always gets OVERWRITE false; the overwrite parameter only decides
				// whether the cached-copy shortcut above is skipped.
				intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.dalrinor.albumdangdutterpopuler.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				this.startService(intent);
				
				return true;
			}
		}
		return false;
	}
	
	final void broadcastStatus(String uriString, CacheItem.CacheState status) {
		Intent intent = new Intent();
		intent.setAction("com.dalrinor.albumdangdutterpopuler.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS carries the enum name, such as "DOWNLOADED", so receivers can rebuild it with
		// CacheState.valueOf.
		intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.STATUS", status.name());
		intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.FILE", uriString);
		this.sendBroadcast(intent);
	}
	
	/**
	 * Generic error with an empty FILE and no message, used when no specific message is at hand.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.dalrinor.albumdangdutterpopuler.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.FILE", "");
		this.sendBroadcast(intent);
	}
	
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.dalrinor.albumdangdutterpopuler.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.FILENAME", filename);
		this.sendBroadcast(intent);
	}
	
	/**
	 * Receive broadcast from AudioCacheSaver
	 *
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		/**
		 * Only replies for the name in savingFileName count; broadcasts for other names are
		 * ignored. Every outcome clears the save state first and then starts any pending load, so
		 * a cache switch goes ahead even when the save failed or was cancelled.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalrinor.albumdangdutterpopuler.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					Intent i = new Intent();
					i.setAction("com.dalrinor.albumdangdutterpopuler.AudioCache.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.dalrinor.albumdangdutterpopuler.extra.FILENAME", filename);
					// The saver's reply is re-sent under this service's own SAVED action with the
					// same file name.
					AudioCacheService.this.sendBroadcast(i);
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						// Cleared after loadCache because loadCache already clears it only when it
						// actually starts the load.
						pendingFileName = "";
					}
				}
			} else if ("com.dalrinor.albumdangdutterpopuler.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.dalrinor.albumdangdutterpopuler.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Receive broadcast from AudioCacheLoader
	 *
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		/**
		 * LOADED swaps in the map from the broadcast, but only for the name in loadingFileName; a
		 * cancelled or failed load keeps the old map and loadedFileName.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalrinor.albumdangdutterpopuler.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					// Recording the loaded name is what lets later switchCache calls save this
					// file before loading another.
					loadedFileName = filename;
					cache = (AudioCacheMap)intent.getParcelableExtra("com.dalrinor.albumdangdutterpopuler.extra.AUDIO_CACHE");
					if (filename.equals(pendingFileName)) {
						pendingFileName = "";
					}
					// The wrapper listener is attached before LOADED is sent, so status changes
					// made by anyone reacting to LOADED are already broadcast.
					cache.setListener(new CacheListener() {
						@Override
						public final void onStatusChanged(String uriString, CacheItem.CacheState status) {
							broadcastStatus(uriString, status);
							if (listener != null) listener.onStatusChanged(uriString, status);
						}
					});
					Intent i = new Intent();
					i.setAction("com.dalrinor.albumdangdutterpopuler.AudioCache.broadcast.LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.dalrinor.albumdangdutterpopuler.extra.FILENAME", filename);
					AudioCacheService.this.sendBroadcast(i);
					loading = false;
					loadingFileName = "";
				}
			} else if ("com.dalrinor.albumdangdutterpopuler.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loading = false;
					loadingFileName = "";
				}
			} else if ("com.dalrinor.albumdangdutterpopuler.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loading = false;
					loadingFileName = "";
				}
			}
		}
	}
	
	/**
	 * Receive broadcast from FileDownloader
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Updates apply only to URIs already in the map. DOWNLOADING falls through to checks that
		 * cannot match its action, DOWNLOADED and CANCELLED return after handling, and ERROR is
		 * the last check.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String error;
			String action = intent.getAction();
			
			if ("com.dalrinor.albumdangdutterpopuler.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uriString = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.extra.FROM_URI");
				if (uriString != null && uriString.length() > 0 && cache.hasItem(uriString)) {
					String path = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.extra.TO_PATH");
					// DOWNLOADING is forwarded under this service's action with the target path
					// from the downloader.
					cache.setStatus(uriString, CacheItem.CacheState.DOWNLOADING);
					Intent i = new Intent();
					i.setAction("com.dalrinor.albumdangdutterpopuler.AudioCache.broadcast.DOWNLOADING");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.dalrinor.albumdangdutterpopuler.extra.FROM_URI", uriString);
					i.putExtra("com.dalrinor.albumdangdutterpopuler.extra.TO_PATH", path);
					AudioCacheService.this.sendBroadcast(i);
				}
			}
			
			if ("com.dalrinor.albumdangdutterpopuler.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uriString = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.extra.FROM_URI");
				if (uriString != null && uriString.length() > 0 && cache.hasItem(uriString)) {
					String path = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.extra.TO_PATH");
					// setDownloaded comes first, so the item is marked downloaded by the time its
					// status becomes DOWNLOADED.
					cache.setDownloaded(uriString, true);
					cache.setStatus(uriString, CacheItem.CacheState.DOWNLOADED);
					// The autoplay flag sent with the download request comes back from the
					// downloader and is passed on.
					boolean autoplay = intent.getBooleanExtra("com.dalrinor.albumdangdutterpopuler.extra.AUTOPLAY", false);
					Intent i = new Intent();
					i.setAction("com.dalrinor.albumdangdutterpopuler.AudioCache.broadcast.DOWNLOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.dalrinor.albumdangdutterpopuler.extra.FROM_URI", uriString);
					i.putExtra("com.dalrinor.albumdangdutterpopuler.extra.TO_PATH", path);
					i.putExtra("com.dalrinor.albumdangdutterpopuler.extra.AUTOPLAY", autoplay);
					AudioCacheService.this.sendBroadcast(i);
				}
				return;
			}
			
			if ("com.dalrinor.albumdangdutterpopuler.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uriString = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.extra.FROM_URI");
				if (uriString != null && uriString.length() > 0 && cache.hasItem(uriString)) {
					// A cancelled download only changes the status; no separate CANCELLED
					// broadcast is sent from here.
					cache.setStatus(uriString, CacheItem.CacheState.CANCELLED);
				}
				return;
			}
			
			if ("com.dalrinor.albumdangdutterpopuler.FileDownloader.broadcast.ERROR".equals(action)) {
				String uriString = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.extra.FROM_URI");
				if (uriString != null && uriString.length() > 0 && cache.hasItem(uriString)) {
					cache.setStatus(uriString, CacheItem.CacheState.ERROR);
					error = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.extra.ERROR_MESSAGE");
					// A non-empty message from the downloader is forwarded with the URI; otherwise
					// the generic error goes out with no message.
					if (error != null && error.length() > 0) {
						Intent i = new Intent();
						i.setAction("com.dalrinor.albumdangdutterpopuler.AudioCache.broadcast.ERROR");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.dalrinor.albumdangdutterpopuler.extra.ERROR_MESSAGE", error);
						i.putExtra("com.dalrinor.albumdangdutterpopuler.extra.FILE", uriString);
						AudioCacheService.this.sendBroadcast(i);
					} else {
						broadcastError();
					}
				}
			}
		}	
	}
	
}
