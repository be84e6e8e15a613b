/*
 * Runs an audio playlist screen: a RecyclerView of tracks plus a control bar (play, pause,
 * previous, next, shuffle, repeat, seek bar) that drives a bound AudioService, with a second bound
 * AudioCacheService tracking downloaded copies. The playlist is either built at once from resource
 * arrays or, when expandable, loaded or expanded by the Audio345498_PlaylistManager service, whose
 * results come back as broadcasts to PlaylistManagerReceiver. Playback broadcasts go to
 * AudioServiceReceiver, which updates the seek bar, time labels, title and buttons, then starts a
 * CacheSyncTask. Whenever either list changes, the activity's list and the service's list are
 * reconciled through matches() and isSameAs(), which decide whether the service list is adopted,
 * replaced or left alone. onStart binds both services and registers the receivers, and onStop
 * unbinds and unregisters them, so the two must stay paired; shuffle and repeat choices live in
 * SharedPreferences and override the values stored in a playlist.
 */
package com.dalrinor.albumdangdutterpopuler;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the adapter's click and context-menu listener for track rows and as the click listener
 * for every control-bar button. audioService and cacheService are only usable after their
 * ServiceConnection callbacks have run.
 */
public class Audio345498 extends AndromoActivity implements PlaylistAdapter.TrackClickListener,
	PlaylistAdapter.TrackContextMenuListener, View.OnClickListener
{
	/*
	 * Private classes
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Handles broadcasts from AudioService. Every branch works on the shared fields of the
		 * enclosing activity (seekBar, currentTimeView, statusText, blinkTimer), which onStop may
		 * have cleared, so each view is null-checked or looked up again before use.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Do nothing if there is no active track
			if (!hasActiveTrack()) return;

			if ("com.dalrinor.albumdangdutterpopuler.broadcast.STATE_CHANGED".equals(action))
			{
				String sStatus = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.extra.STATE");
				intent.getIntExtra("com.dalrinor.albumdangdutterpopuler.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant, because Enum.valueOf throws
				// for an unknown name and for a null one.
				AudioService.PlaybackState eStatus = AudioService.PlaybackState.valueOf(sStatus);

				switch (eStatus)
				{
					// Playing: updateSeekBar reads the duration and position again and schedules
					// progressUpdater. The blink is stopped and the time label is forced visible,
					// because a blink tick may have left it invisible.
					case Playing:
						updateSeekBar();
						updateControls(true);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// Preparing means a new track is loading, so the progress goes back to zero
					// and the title shows the service's now-playing text before any position
					// broadcasts arrive.
					case Preparing:
						if (audioService != null) setStatusText(audioService.getNowPlayingText());
						updateControls(true);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					// Paused: blinkTimer starts toggling the current-time label; each of the other
					// three states stops it again.
					case Paused:
						updateControls(false);
						if (blinkTimer != null) blinkTimer.start();
						break;

					// onStop sets seekBar to null, so it is looked up again here before being
					// reset to zero.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updateControls(false);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked on stop unless it already shows the no_track
						// placeholder, which is kept so that the empty-list message stays visible.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setStatusText("");
						}
						break;

					default:
						break;
				}
				// Track state changed; redraw the list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				// The adapter is redrawn first so the row markers follow the new state; syncCache
				// then cancels any running CacheSyncTask and starts a fresh one, which writes
				// PLAYING, STREAMING or PAUSED into the cache record of the current track.
				syncCache();
			}
			else if ("com.dalrinor.albumdangdutterpopuler.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// AudioService has seek position
					int iSeekPos = intent.getIntExtra("com.dalrinor.albumdangdutterpopuler.extra.SEEK_POSITION", 0);
					// The position is applied on the same scale as the seek bar maximum, which
					// updateSeekBar takes from getDuration(); the label shows the same value
					// through TimeFormatter.
					seekBar.setProgress(iSeekPos);
					setCurrentTimeText(TimeFormatter.format(iSeekPos));
				}
			}
			else if ("com.dalrinor.albumdangdutterpopuler.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String sNowPlayingText = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.extra.NOW_PLAYING_TEXT");
				// A missing or empty now-playing text falls back to the no_track string, so the
				// title is never left blank by this broadcast.
				if (sNowPlayingText == null || sNowPlayingText.length() == 0)
					sNowPlayingText = getString(R.string.no_track);
				else
				{
					// While the service is stopped, a real track text is replaced by "" unless the
					// title currently shows the placeholder, which keeps this branch in line with
					// the Stopped case above.
					if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							sNowPlayingText = "";
					}
				}
				setStatusText(sNowPlayingText);
			}
			else if ("com.dalrinor.albumdangdutterpopuler.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.dalrinor.albumdangdutterpopuler.broadcast.ERROR".equals(action))
			{
				// An error occured while preparing the media player
				String sError = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.extra.ERROR_MESSAGE");
				// A null message leaves the current title unchanged.
				if (sError != null) setStatusText(sError);
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dalrinor.albumdangdutterpopuler.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.dalrinor.albumdangdutterpopuler.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Receives the results of the requests that loadPlaylist, expandPlaylist and savePlaylist
		 * send to Audio345498_PlaylistManager; the lists themselves are passed through the
		 * manager's static getCurrentPlaylist/setCurrentPlaylist holder, not inside the intents.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// playlistWasActive has to be computed before the playlist field is replaced, because
			// it compares the service list with the old list. It is true when the service has no
			// list or its list matches the old one.
			if ("com.dalrinor.albumdangdutterpopuler.Audio345498.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
                /*
                 * The playlist has been saved and loaded
                 */

                // Remember if the playlist is currently active
                boolean playlistWasActive = (audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

				// Retrieve the current shuffle and repeat modes, if any
				Playlist.RepeatMode eRepeatMode = currentRepeatMode();
				// The modes come from getPrefs(), and they are copied onto the loaded list below
				// so that a file read from disk cannot override the user's shuffle and repeat
				// choice.
				Playlist.ShuffleMode eShuffleMode = currentShuffleMode();

				// A null result leaves the current list and the UI untouched.
				Playlist newPlaylist = Audio345498_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = eRepeatMode;
					playlist.shuffleMode = eShuffleMode;

					// Transfer the playlist position from audio service
					transfer:
					if (audioService != null && playlist != null)
					{
						Playlist serviceList = audioService.getPlaylist();
						if (serviceList != null)
						{
							// This runs before the isSameAs and matches comparisons that
							// follow; the same order is used in the PLAYLIST_EXPANDED branch.
							Playlist.prepare();
							// Three outcomes: the same list (isSameAs) skips the position
							// transfer; a different list that does not match breaks out of the
							// labelled block, so the service keeps its own list; a matching copy
							// takes over the service's current index before it is installed.
							if (!serviceList.isSameAs(playlist))
							{
								// Current list is not the list that's playing;
								// leave the service alone unless they're the same
								if (!serviceList.matches(playlist))
									break transfer;

								// The lists are identical; transfer the current
								// position

								// First try using the index from the service
								// list
								int currentTrackIdx = serviceList.getCurrentIndex();
								// The service list's own index is trusted only when the item at
								// that index is the service's current item. Otherwise the new list
								// is searched by item, then by URL; for example, a current item
								// whose URL sits at position 5 in the new list yields 5 even if
								// the service list said 3.
								if (currentTrackIdx == -1 || !AudioItem.areSame(
									serviceList.getItem(currentTrackIdx), audioService.getCurrentItem()))
								{
									// Derive index from the currently
									// playing item, if any
									AudioItem currentItem = audioService.getCurrentItem();
									if (currentItem != null)
									{
										// Get index by item first;
										// then by path if needed
										currentTrackIdx = playlist.indexOf(currentItem);
										if (currentTrackIdx == -1)
										{
											// Searching by URL covers an item that is equal by URL
											// but is not found by indexOf, for example a fresh
											// object read back from the saved file.
											currentTrackIdx = playlist.indexOfUrl(currentItem.url);
										}
									}
									else
									{
										currentTrackIdx = -1;
									}
								}
								// Index is now either the correct index or -1
								if (playlist.isValidIndex(currentTrackIdx))
								{
									// An index of -1 or one outside the list fails isValidIndex,
									// so the new list keeps the current index it was loaded with.
									playlist.setCurrentIndex(currentTrackIdx);
								}
							}

							// Playlist state is transferred whenever the lists match
							playlist.playerState = audioService.getPlaybackState();
						}

						// Install the new current list into the service
						audioService.setPlaylist(playlist);
						// Every time this class hands a list to the service, playerType is set to
						// 0, the same value that onStart and the play button send as the
						// PLAYER_TYPE extra.
						audioService.playerType = 0;
					}

					// refreshList installs or updates the adapter, scrolls to the position saved
					// by savePosition, and on a first load may start track 0.
					refreshList();

                // Update the shuffle and repeat indicators
                updateShuffleButton(currentShuffleMode());
                // The indicators are read back through currentShuffleMode/currentRepeatMode, so
                // they show the stored preferences rather than the raw list fields.
                updateRepeatButton(currentRepeatMode());

                // Save the loaded playlist
                    savePlaylist();

                    // This covers the case where the transfer block broke out early: if the old
                    // list was the service's list, or the service had none, the new list is
                    // installed anyway.
                    if (playlistWasActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // Once the service holds the new list, hasActiveTrack may have changed, so the
                    // seek bar is enabled or disabled again, and a paused track resumes its
                    // blinking time label.
                    updateSeekBar();
                    if (audioService != null &&
                        hasActiveTrack()
                        )
                    {
                        // A paused track restarts the time label blinking, as onServiceConnected
                        // does.
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                }
			}
			else if ("com.dalrinor.albumdangdutterpopuler.Audio345498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// We need to expand the playlist first
				Audio345498.this.expandPlaylist();
			}
			else if ("com.dalrinor.albumdangdutterpopuler.Audio345498.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				/*
				 * The playlist has been expanded
				 * 
				 * This method is almost identical to the PLAYLIST_LOADED case
				 * If anything is changed here it probably needs to be changed
				 * there too
				 */

                // Remember if the playlist is currently active
                boolean playlistWasActive = (audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

				// Retrieve the current shuffle and repeat modes, if any
				Playlist.RepeatMode eRepeatMode = currentRepeatMode();
				Playlist.ShuffleMode eShuffleMode = currentShuffleMode();

				Playlist newPlaylist = Audio345498_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = eRepeatMode;
					playlist.shuffleMode = eShuffleMode;

					// Transfer the playlist position from audio service
					transfer:
					if (audioService != null && playlist != null)
					{
						Playlist serviceList = audioService.getPlaylist();
						if (serviceList != null)
						{
							Playlist.prepare();
							if (!serviceList.isSameAs(playlist))
							{
								// Current list is not the list that's playing;
								// leave the service alone unless they're the same
								if (!serviceList.matches(playlist))
									break transfer;

								// The lists are identical; transfer the current
								// position

								// First try using the index from the service
								// list
								int currentTrackIdx = serviceList.getCurrentIndex();
								if (currentTrackIdx == -1 || !AudioItem.areSame(
									serviceList.getItem(currentTrackIdx), audioService.getCurrentItem()))
								{
									// Derive index from the currently
									// playing item, if any
									AudioItem currentItem = audioService.getCurrentItem();
									if (currentItem != null)
									{
										// Get index by item first;
										// then by path if needed
										currentTrackIdx = playlist.indexOf(currentItem);
										if (currentTrackIdx == -1)
											currentTrackIdx = playlist.indexOfUrl(currentItem.url);
									}
									else
									{
										currentTrackIdx = -1;
									}
								}
								// Index is now either the correct index or -1
								if (playlist.isValidIndex(currentTrackIdx))
								{
									playlist.setCurrentIndex(currentTrackIdx);
								}
							}

							// Playlist state is transferred whenever the lists match
							playlist.playerState = audioService.getPlaybackState();
						}

						// Install the new current list into the service
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					refreshList();

                // Update the shuffle and repeat indicators
                updateShuffleButton(currentShuffleMode());
                updateRepeatButton(currentRepeatMode());

                // Unlike the loaded case, nothing is saved here, because expandPlaylist asks the
                // manager to save after expanding; the refresh spinner is stopped below even when
                // getCurrentPlaylist returned null.
                if (playlistWasActive)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                }
				}

				// Remove any refresh progress
				Audio345498.this.stopRefreshProgress();
			}
			else if ("com.dalrinor.albumdangdutterpopuler.Audio345498.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.dalrinor.albumdangdutterpopuler.Audio345498.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra holds a PlaylistStatus name; valueOf throws if it names no
				// constant.
				String sStatus = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.STATUS");
				if (sStatus != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
					switch (status)
					{
						// Only an expansion failure changes the UI, by stopping the refresh
						// spinner that expandPlaylist started; loading and saving failures leave
						// the screen as it is.
						case ERROR_EXPANDING:
							Audio345498.this.stopRefreshProgress();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Brings the cache records of the playlist's tracks into line with the files on disk and with
	 * the playback state, off the UI thread. The raw AsyncTask passes an Object array in and a
	 * Boolean out, and the Boolean tells onPostExecute whether any record changed.
	 */
	@SuppressWarnings("unchecked")
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute(); doInBackground dereferences it at once. syncCache is the
		 * only place in this class that starts the task and sets it.
		 */
		Audio345498 activity;
		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean changed = false;
			// With no playlist or no bound cache service, no record is touched and the task
			// returns false.
			if (activity.playlist != null && activity.cacheService != null)
			{
                // Both preferences are read once per run, so a change made while the loop is
                // running takes effect on the next sync.
                boolean cachingEnabled = CachePrefs.isCachingEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// AudioService is active
					AudioItem current = null;
					// When this list is not the service's list, AudioItem.empty() takes the place
					// of the current item; the status-writing branch further down also requires
					// matchesCurrent, so it never runs for a list the service is not playing.
					boolean matchesCurrent =
						activity.playlist.matches(activity.audioService.getPlaylist());

					if (matchesCurrent)
					{
						current = activity.audioService.getCurrentItem();
					}
					else
					{
						current = AudioItem.empty();
					}
					int items = activity.playlist.size();
					String assetFile;
					// Each iteration checks isCancelled(), so a newer sync started by syncCache,
					// or onStop, ends this loop after the item in progress.
					for (int ix = 0; ix < items && !isCancelled(); ix++)
					{
						AudioItem item = activity.playlist.getItem(ix);
						if (item != null)
						{
							assetFile = item.url;
							boolean isCurrent = item.matches(current);

							// Don't get cached item if it doesn't exist
							if (activity.cacheService.hasItem(assetFile))
							{
								// getItem is called only after hasItem, and its result is
								// dereferenced without a null check.
								CacheItem cached = activity.cacheService.getItem(assetFile);

                                    // Verify that the downloaded file exists
                                if (cached.downloaded &&
                                    !(cachingEnabled && activity.isDownloaded(assetFile))
                                   )
                                    {
                                        // A record marked downloaded is cleared when caching is
                                        // off or when isDownloaded finds no file at the cache
                                        // path; for example, a cached file deleted from storage
                                        // gets downloaded=false and changed=true.
                                        activity.cacheService.setDownloaded(assetFile, false);
                                        changed = true;
                                    }

                                // Only the QUEUED state counts here, despite the variable's name.
                                boolean downloadingOrQueued =
                                    (
                                        cached.state == CacheItem.CacheState.QUEUED
                                    );
                                if (autoDownload && downloadingOrQueued)
                                {
                                    // Download queued items
                                    if (item.isDownloadable() && !item.trackType.isLiveStream())
                                    {
                                        // A queued item is started only when auto-download is on
                                        // and the track can be downloaded and is not a live
                                        // stream; the flags match those of context-menu group 12.
                                        activity.cacheService.download(item.url,
                                            false, false);
                                    }
                                }
								else if (cached.state == CacheItem.CacheState.PLAYING ||
									cached.state == CacheItem.CacheState.STREAMING)
								{
                                    /*
                                     * The status is either PLAYING or STREAMING, which
                                     * is not a good state for items that are not playing
                                     */
								    if (!matchesCurrent || !isCurrent)
                                {
                                    // A PLAYING or STREAMING record on any item other than the
                                    // service's current item is stale and is set back to STOPPED.
                                    activity.cacheService.setStatus(
                                        assetFile, CacheItem.CacheState.STOPPED);
								        changed = true;
                                }
								}
							}

							// For the service's current item, the state is derived: playing and
							// streaming gives STREAMING, playing gives PLAYING, paused gives
							// PAUSED; any other service state hits continue, so the record is left
							// alone and changed is not set.
							if (matchesCurrent && isCurrent)
							{
							    CacheItem.CacheState status = null;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										status = CacheItem.CacheState.STREAMING;
									else
										status = CacheItem.CacheState.PLAYING;
								}
								else if (activity.audioService.isPaused())
									status = CacheItem.CacheState.PAUSED;
								else
									continue;

								activity.cacheService.setStatus(assetFile, status);
								changed = true;
							}
						}
					}
				}
				else
				{
					// No active track; update status in all cached items
					int items = activity.playlist.size();
										
					// Without a bound audio service, only the downloaded flags are checked; the
					// playback states in the records are left as they are.
					for (int ix = 0; ix < items && !isCancelled(); ix++)
					{
						AudioItem item = activity.playlist.getItem(ix);
						if (item != null)
						{
							String assetFile = item.url;

							// Don't get cached item if it doesn't exist
								if (activity.cacheService.hasItem(assetFile))
							{
								CacheItem cached = activity.cacheService.getItem(assetFile);
                                if (cached.downloaded &&
                                    (!(cachingEnabled && activity.isDownloaded(assetFile)))
                                   )
                                {
                                    activity.cacheService.setDownloaded(assetFile, false);
                                    changed = true;
                                }

							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService cacheService = activity.cacheService;
				}
			}
			// Returned boxed because the raw AsyncTask type works in Object.
			return new Boolean(changed);
		}
		@Override
		protected final void onCancelled()
		{
		}
		@Override
		protected final void onPostExecute(Object oResult)
		{
			// Runs on the UI thread only for a run that was not cancelled; any change leads to one
			// full notifyDataSetChanged, not to per-row updates.
			Boolean result = (Boolean) oResult;
			if (!isCancelled() && result)
			{
				if (activity.recyclerView != null)
				{
					// One or more changes made; perform a full refresh of
					// the list
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/*
	 * Private static properties
	 */
	@SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
	private static boolean initialized = true;

	/**
	 * Shared by all instances of this activity; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static ParentHelper parentHelper = new ParentHelper();

	/*
	 * Private properties
	 */
	int fallbackNameId = -1;

	// Used to display the track info dialog
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog, captured in onSaveInstanceState while the dialog
	 * shows and reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info dialog 3 is fetching. A non-null value saved in the instance state makes
	 * onCreate treat a fetch as still in progress.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running fetch; it is cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	InfoLoadTask infoLoadTask;
	/**
	 * isNewUrl treats a URL equal to this value as already tried, so dialog 3 skips the shoutcast
	 * fetch for that stream; the value is kept across recreation under the key LastBad7Html.
	 */
	volatile String lastBadHtml;

	// Saved instance state members
	private boolean playlistExpandable;
	/**
	 * True only for a fresh create (no saved state); it is cleared by whichever of refreshList and
	 * onServiceConnected first sees both the list and the service, so track 0 is started at most
	 * once.
	 */
	private boolean needsInitialLoad;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when the refresh spinner is requested before the options menu exists;
	 * onCreateOptionsMenu starts the spinner once refreshItem is available.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;

	// Member properties
	private String statusText;
	/**
	 * May become the very same object as the service's list when onServiceConnected adopts it, in
	 * which case changes to either one are seen by both.
	 */
	private Playlist playlist;
	/**
	 * Set in onServiceConnected; onStop unbinds but leaves the reference in place, and only
	 * onDestroy clears it.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private CacheStore cacheStore;
	/**
	 * Looked up lazily by updateSeekBar and the receivers, and cleared in onStop.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * At most one sync is kept: syncCache cancels the previous one, and onStop cancels and drops
	 * it.
	 */
	private CacheSyncTask cacheSyncTask;

	// Members for hanging on to the toolbar color
	private int toolbarColor;

	// View references
	private ImageButton playButton;
	private ImageButton pauseButton;

	// If permissions are being requested, remember which requestCode and
	// trackIndex is involved
	private int pendingRequestCode = -1;
	/**
	 * -1 in both fields means no ringtone request is waiting; every path that ends a request
	 * resets the two together.
	 */
	private int pendingTrackIndex = -1;

	// Player type from the podcast preferences
	private PlayerType playerType = PlayerType.STREAM;

	// Colors for icons in the music controls bar
	private int activeColor = 0xDFFFFFFF;
	/**
	 * Both start as the same value and are replaced by applyToolbarColor in onCreate and when the
	 * toolbar swatch is ready.
	 */
	private int inactiveColor = 0xDFFFFFFF;

	// Property for displaying messages
	private Toast toast = null;

	/**
	 * serviceBinding is set as soon as bindService is called and serviceBound once the connection
	 * arrives; onStart checks both so that a bind still in flight is not issued again.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	private boolean blinkOn = false;
	/**
	 * Created while the activity is constructed; showTrackInfo posts its dialog work through it,
	 * and the fetch error paths in onPrepareDialog post their runnables through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick flips the current-time label between visible and invisible; the Playing, Preparing
	 * and Stopped broadcasts stop the timer and force the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Records the display rotation at creation time.
	 */
	private int lastRotation = -1;

	/*
	 * Service connections
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Order matters: the service reference is stored first, because updateSeekBar, the
		// playlist reconciliation and the indicator updates all read audioService.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// Fetch current progress from this service, if possible
			updateSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null) blinkTimer.start();
			}

			// Update the current playlist with the one from AudioService
			if (playlist != null && audioService != null)
			{
				Playlist newList = audioService.getPlaylist();
				
				/*
				 * Compare the lists
				 * If the service has no list, give it ours; if the lists
				 * match, use the service's list and update the attached adapter
				 */
				if (newList == null || newList.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.matches(newList))
				{
					// The activity adopts the service's list object, so later changes to shuffle
					// mode or position made through either reference are shared; the adapter is
					// pointed at it as well.
					playlist = newList;
					audioService.playerType = 0;
					audioService.setAutoResume(false);

					// Force a list refresh here; it may not have successfully refreshed
					// due to the (prior) list being empty
					PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (listAdapter != null) listAdapter.setPlaylist(playlist);
				}
				
				// Play track #1 if the activity was just created and, as in refreshList, the
				// service is stopped or paused on another list
				if (needsInitialLoad)
				{
					// The first connection after a fresh create starts track 0 when the service is
					// stopped, or when it is paused on another list; a service that is playing, or
					// paused on this list, is left alone.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
						playTrack(0);
					needsInitialLoad = false;
				}
			}
			updateShuffleButton(currentShuffleMode());
			updateRepeatButton(currentRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps pointing at the old service object.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Each screen keeps its cache records in its own file, named here, and the first sync
			// runs as soon as the service is bound.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.switchCache("Audio345498_cache.dat");
			syncCache();
		}
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// cacheService itself is kept, so code that checks it for null still sees the old
			// service after a disconnect.
			cacheStore = null;
		}
	};
	private boolean cacheBound;

	/*
	 * Private methods
	 */
	private SharedPreferences getPrefs()
	{
		// Holds REPEAT_MODE and PLAYLIST_MODE. This file is separate from getPreferences(), which
		// holds the list position, the player state and the current track.
		return this.getSharedPreferences("com.dalrinor.albumdangdutterpopuler." + "AudioActivity",
			MODE_PRIVATE);
	}
	/**
	 * Maps a RingtoneManager type to its label for toasts; any other type throws
	 * IllegalArgumentException, so callers pass only the three types handled here.
	 */
	private String typeLabel(int type)
	{
		int sId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				sId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				sId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				sId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(sId);
	}
	/**
	 * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; with no
	 * manager it returns true.
	 */
	private boolean hasPhoneService()
	{
		boolean result = true;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				result = false;
		}

		return result;
	}
	/**
	 * The checks run in this order: external storage mounted, playlist present, valid index, not a
	 * live stream, and phone service for the ringtone type only. The actual work goes to
	 * SetRingtoneService with the item, the list folder and the type.
	 */
	private void setAs(int listIndex, int ringtoneType)
	{
		// First check if external storage is available
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null;
				if (audioItem != null)
				{
					// Ringtones can't be set from a live stream
					if (audioItem.trackType.isLiveStream())
					{
						// Live streams cannot be used
						Toast.makeText(
							Audio345498.this,
							getString(R.string.unable_to_set_live_stream,
								typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						// Ringtone cannot be set without phone service
						Toast.makeText(Audio345498.this,
							R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// Set ringtone in the background
						Intent setRingtoneIntent = new Intent(Audio345498.this,
							SetRingtoneService.class);
						setRingtoneIntent
							.putExtra("com.dalrinor.albumdangdutterpopuler.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtoneIntent.putExtra("com.dalrinor.albumdangdutterpopuler.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
						setRingtoneIntent.putExtra("com.dalrinor.albumdangdutterpopuler.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
						startService(setRingtoneIntent);
					}
				}
				else
				{
					Toast.makeText(Audio345498.this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage, typeLabel(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService == null) || !hasActiveTrack())
			{
				seekBar.setEnabled(false);
			}
			else
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					// Set the track length
					seekBar.setMax(audioService.getDuration());

					// Update now playing text
					if (titleView == null)
					{
						// This runs only while titleView is null, as after onStop or playTrack
						// cleared it, so a new track's text is pulled from the service once and
						// not on every seek bar refresh.
						setStatusText(audioService.getNowPlayingText());
					}

					// Set current progress
					int pos = audioService.getCurrentPosition();
					// -1 means the position is unknown, so the bar and label show zero.
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// Set total playtime
					int total = audioService.getDuration();
					if (total != -1)
					{
						setTotalTimeText(TimeFormatter.format(total));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					// Start progress timer
					if (audioService.isPlaying())
					{
						// progressUpdater reposts itself every second while the service plays,
						// which keeps the bar moving without broadcasts.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// setOnSeekBarChangeListener replaces the earlier listener, so calling
				// updateSeekBar again does not stack handlers.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar bar)
					{
					}
					@Override
					public void onStopTrackingTouch(SeekBar bar)
					{
					}
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						// Seek while the user drags
						if (fromUser && audioService != null)
						{
							// Only user drags seek, because programmatic setProgress calls report
							// fromUser false. Without an active track the label still follows the
							// thumb but the service is not moved.
							if (Audio345498.this.hasActiveTrack())
								audioService.seekTo(progress);
							// Update time display while the user drags to scrub
							String newText = TimeFormatter.format(progress);
							setCurrentTimeText(newText);
						}
					}
				});

				// Set play/pause button state
				updateControls(audioService.isPlaying());
			}
		}
	}
	/**
	 * Polls the service once a second while it plays and stops rescheduling itself as soon as
	 * isPlaying() turns false.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int progress = audioService.getCurrentPosition();
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
					else
					{
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}

					// Rescheduling depends only on the play state, so a pause ends the chain and
					// the next Playing broadcast starts it again through updateSeekBar.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * statusText is stored even when the view cannot be found, because onSaveInstanceState keeps
	 * it and onCreate shows it again.
	 */
	private void setStatusText(String text)
	{
		statusText = text;

		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * Builds the share text: for title "Song", no album, artist "A" and year "1999" the text is
	 * "Song (A, 1999)", followed by " url" when shouldShareUrl(). Without a title only the URL is
	 * used, and the result is always wrapped in the listening_to string.
	 */
	private String listeningText(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				// Determine the parameters that can be used to build the
				// technical info string
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// The parenthesis is added only when at least one of album, artist or year is
				// non-empty, so a bare title gets no empty "()".
				if (hasAlbum || hasArtist || hasYear)
				{
					// Add a space between the title and the technical
					// info and begin the technical info
					title += " (";

					// List album if available
					if (hasAlbum)
					{
						title += album;
						// List artist if available
						if (hasArtist)
							title += ", " + artist;
						// List the year if available
						if (hasYear)
							title += ", " + year;
					}
					else if (hasArtist)
					{
						// List artist if available
						title += artist;
						// List the year if available
						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear)
					{
						// List the year if no other technical info is
						// available
						title += year;
					}

					// End the technical info string
					title += ")";
				}

				// Add the track location if it has a URL
				if (item.shouldShareUrl())
				{
					// Add a space between the title and the location
					if (title.length() > 0)
						title += " ";
					// The location goes after the title and any details, separated by a single
					// space.
					title += item.url;
				}

				text = title;
			}
			else
			{
				// No title available; just set the track file name
				String file = item.url;
				// An item with neither a title nor a URL leaves text empty, and listening_to is
				// formatted with "".
				if (file != null && file.length() > 0)
					text = item.url;
			}
		}
		return getString(R.string.listening_to, text);
	}
	/**
	 * Before Android M no runtime check exists, so true is returned; from M on
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}
	/**
	 * Remembers the request and then asks for confirmation; the positive button opens the system
	 * write-settings screen with request code 50, and onActivityResult continues the request from
	 * the saved fields.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Show a dialog informing the user that this permission is needed
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:" + "com.dalrinor.albumdangdutterpopuler"));
							// The package: URI makes the settings screen open for this app
							// directly.
							startActivityForResult(intent, 50);
							// The result is checked in onActivityResult()
							break;
						// default falls through to BUTTON_NEGATIVE, so any other button also drops
						// the pending request.
						default:
						case DialogInterface.BUTTON_NEGATIVE:
							// No write settings permission
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// No write settings permission
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}
	/**
	 * Without storage permission it shows a rationale dialog or requests the permission, and the
	 * result arrives in onRequestPermissionsResult with codes 1 to 3. With permission it sets the
	 * sound at once: 1 ringtone, 2 notification, 3 alarm.
	 */
	private void requestSetAs(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show a dialog informing the user that this permission is
				// needed
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// The listener runs after this method has returned, so it
									// reads the code back from pendingRequestCode.
									ActivityCompat.requestPermissions(
										Audio345498.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
									break;
								default:
								case DialogInterface.BUTTON_NEGATIVE:
									// No storage permission
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// No storage permission
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(
					this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		}
		else
		{
			// Codes outside 1 to 3 do nothing, and the pending fields are cleared in every case.
			switch (requestCode)
			{
				case 1:
					setAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAs(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * SEQUENTIAL gets the inactive tint and SHUFFLE the active one; SHUFFLE keeps whichever
	 * drawable is already set. Any other mode resets the icon and returns early.
	 */
	private void updateShuffleButton(Playlist.ShuffleMode mode)
	{
		// Update shuffle indicator if it exists
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			int color = inactiveColor;

			switch (mode)
			{
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				// The missing break in default is covered by its return, so execution never falls
				// into SEQUENTIAL.
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * OFF: plain icon, inactive tint. ONE_TRACK: repeat-one icon, active tint. ALL_TRACKS: plain
	 * icon, active tint; the SRC_IN filter applied after the switch is the one left in place.
	 */
	private void updateRepeatButton(Playlist.RepeatMode mode)
	{
		// Update repeat indicator if it exists
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			int color = inactiveColor;

			switch (mode)
			{
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				// The primary-color filter set in this case is replaced by the activeColor filter
				// after the switch.
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playing is true and this list is
	 * the service's list, and play in every other case.
	 */
	private void updateControls(boolean playing)
	{
		boolean audioServiceStarted = (playing && hasActiveTrack());

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (audioServiceStarted)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (audioServiceStarted)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Evaluates to "audio_event".
	 */
	private static String eventName()
	{
		return "Audio".toLowerCase() + "_" + "event";
	}

	/**
	 * True only when both objects exist and this screen's list matches the one the service holds;
	 * most controls and broadcasts use it to decide whether they act on the service or only on the
	 * local list.
	 */
	private boolean hasActiveTrack()
	{
		return (audioService != null) &&
			(playlist != null) &&
			playlist.matches(audioService.getPlaylist());
	}

	/**
	 * False for null and for the URL stored in lastBadHtml.
	 */
	private boolean isNewUrl(String path)
	{
		return path != null && !path.equals(lastBadHtml);
	}

	/**
	 * One Toast is reused, so rapid toggles replace its text instead of queueing several toasts.
	 */
	private void showMessage(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Stores the first fully visible row under "listIndex" (0 for an empty list) in
	 * getPreferences(), the key refreshList reads back, together with the list's player state and
	 * current index.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			// NO_POSITION happens when no row is fully visible, as with an empty list.
			int newPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (newPos == RecyclerView.NO_POSITION)
			{
				// Fallback code for empty list
				newPos = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", newPos);
					if (playlist != null)
					{
						// playlist.playerState must be non-null here, or name() throws.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit() writes synchronously, so the position is on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}
	/**
	 * Sets the list's current index, then hands the list to the service and sends the play action
	 * with TRACK_INDEX. Nothing is sent unless the adapter returns an item at the position and the
	 * service is bound.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);

		// Find the track to be played on; it must exist
		PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The row is taken from the adapter, which shows the same list object the field holds
		// after refreshList.
		AudioItem track = (listAdapter != null) ? (AudioItem) listAdapter.getItem(position) : null;

		// Start playing the selected item
		if (track != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoResume(false);

			final Intent audioServiceIntent = new Intent(
					audioService.getPlayAction(), null,
					this,
					audioService.getClass());
			audioServiceIntent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.TRACK_INDEX", position);
			startService(audioServiceIntent);
			// Clearing titleView makes the next updateSeekBar take the now-playing text from the
			// service.
			titleView = null;
			// When not yet bound, the play intent also serves to bind; the seek bar is refreshed
			// later by onServiceConnected instead of here.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekBar();
		}
	}
	/**
	 * Package-private entry point for fetch results: it drops the task and pending item at once,
	 * then posts to the handler, which closes progress dialog 3, fills the trackInfo fields and
	 * shows dialog 2.
	 */
	void showTrackInfo(AudioItem pendingItem, ShoutcastInfo info)
	{
		final ShoutcastInfo finalInfo = info;
		final AudioItem item = pendingItem;
		infoLoadTask = null;
		pendingInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// removeDialog discards dialog 3 so that the next showDialog(3) builds it
					// again and its onPrepareDialog starts a new fetch.
					removeDialog(3);
					// ShoutcastInfo.empty() is compared by identity, so only that instance means no
					// metadata.
					if (finalInfo != null && finalInfo != ShoutcastInfo.empty())
					{
						String newline = System.getProperty("line.separator");
						// A known song title goes under the item title after two line separators,
						// for example "Station", a blank line, then "Current Song".
						trackInfoTitle = (finalInfo.getSongTitle().length() > 0)
							? item.title + newline + newline + finalInfo.getSongTitle()
							: item.title;
						// A non-zero serverStatus counts as online, followed by the
						// current/unique, peak and maximum listener counts and the bitrate, one
						// per line.
						trackInfoShoutcast =
							getString((finalInfo.serverStatus != 0) ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ newline
								+ getString(R.string.metadata_current_listeners, finalInfo.currentListeners,
									finalInfo.uniqueListeners) + newline
								+ getString(R.string.metadata_peak_listeners, finalInfo.peakListeners) + newline
								+ getString(R.string.metadata_max_listeners, finalInfo.maxListeners)
								+ newline
								+ getString(R.string.metadata_bitrate, finalInfo.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// These fields are always cleared, so onPrepareDialog hides the artist, album
					// and year sections of the dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUrl(item.url);
				}
			});
		}
	}

	/**
	 * The stored REPEAT_MODE wins, defaulting to OFF; a stored name that is not a RepeatMode
	 * constant throws in valueOf.
	 */
	private Playlist.RepeatMode currentRepeatMode()
	{
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()));
		}
		// The playlist and service fallbacks apply only when getPrefs() returned null.
		if (result == null)
		{
			if (playlist != null)
				result = playlist.repeatMode;
			else if (audioService != null)
				result = audioService.getRepeatMode();
			else
				result = Playlist.RepeatMode.OFF;
		}
		return result;
	}
	/**
	 * Same scheme as currentRepeatMode, with PLAYLIST_MODE and a SEQUENTIAL default.
	 */
	private Playlist.ShuffleMode currentShuffleMode()
	{
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (result == null)
		{
			if (playlist != null)
				result = playlist.shuffleMode;
			else if (audioService != null)
				result = audioService.getShuffleMode();
			else
				result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return result;
	}
	/**
	 * Applies the mode to the service, the local list, the indicator and the preferences, in that
	 * order, and only then shows the optional message; currentRepeatMode reads the stored value
	 * back later.
	 */
	private void setRepeatMode(Playlist.RepeatMode nextMode, String text)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(nextMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = nextMode;
		}
		updateRepeatButton(nextMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", nextMode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0)
		{
			showMessage(text);
		}
	}
	/**
	 * Switching to SHUFFLE reorders the local list at once; switching to SEQUENTIAL only changes
	 * the mode field.
	 */
	private void setShuffleMode(Playlist.ShuffleMode nextMode, String text)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = nextMode;
			if (nextMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		eachServiceBlock: 
		{
			// The labelled block lets a missing service or service list skip straight to the
			// indicator update.
			Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
			if (serviceList == null)
				break eachServiceBlock;
			serviceList.shuffleMode = nextMode;
			// The service list is shuffled only when hasSameOrder does not report that it already
			// follows the local list's order, which avoids shuffling it a second time.
			if (nextMode == Playlist.ShuffleMode.SHUFFLE &&
				!(playlist != null && serviceList.hasSameOrder(playlist)))
			{
				serviceList.shuffle();
			}
		}
		updateShuffleButton(nextMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", nextMode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0)
		{
			showMessage(text);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(
			cancelListener).create().show();
	}

	/**
	 * Requires recyclerView from onCreate; it creates the adapter on first use and afterwards only
	 * swaps its playlist. It then restores the saved scroll position and may start the first
	 * track.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}
		// Initialize the new list
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(
				this, // context
				this, // clickListener
				this, // contextMenuListener
				playlist, // playlist
				// listitem
				R.layout.audio_list_row_audio345498
				));
		else
		{
			PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (listAdapter != null) listAdapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Scroll to the previously saved position
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Needs the playlist and the service together, so whichever of this and onServiceConnected
		// sees both first does the initial play.
		if (needsInitialLoad && playlist != null && audioService != null)
		{
			// The list has just been loaded for the first time;
            // start playback if the service is stopped, or paused on another list
            boolean isActiveList = playlist.matches(audioService.getPlaylist());
            // Evaluated as stopped || (paused && not active list): a service paused on this very
            // list is left paused, while one paused on another screen's list is taken over.
            if (audioService.isStopped() ||
                audioService.isPaused() && !isActiveList)
            {
                playTrack(0);
            }
			needsInitialLoad = false;
		}
	}
	/**
	 * Asks the manager to read Audio345498_playlist.json if it is no older than maxAgeMillis; the
	 * answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		// Begin loading the playlist
		Intent loadIntent = new Intent(
			"com.dalrinor.albumdangdutterpopuler.Audio345498.PlaylistManager.action.LOAD",
			null, this, Audio345498_PlaylistManager.class);
		loadIntent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILENAME",
			"Audio345498_playlist.json");
		loadIntent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);
		startService(loadIntent);
	}
	/**
	 * Expansion goes through the service: a list with the fixed id, the current modes and this
	 * class as owner is stored in the manager's holder first, and the resource arrays for files,
	 * titles, descriptions and types travel as ids in the intent.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent(
			"com.dalrinor.albumdangdutterpopuler.Audio345498.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio345498_PlaylistManager.class);
		Playlist.PlaylistExpander expander =
			new Playlist.PlaylistExpander(this);
		expander.id = "Audio345498/playlist_820410_495624_345498";
		expander.type = Playlist.Type.AUTOMATIC;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = currentRepeatMode();
		expander.ownerClassName = getClass().getName();
		// setCurrentPlaylist has to run before startService, because the manager reads the list
		// from this holder rather than from the intent.
		Audio345498_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio345498_track_files);
		expandIntent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio345498_track_titles);
		expandIntent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio345498_track_descriptions);
		expandIntent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio345498_track_types);
		expandIntent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILENAME",
			"Audio345498_playlist.json");
		// The manager saves the file after expanding, which is why the PLAYLIST_EXPANDED handler
		// does not call savePlaylist.
		expandIntent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshProgress();
	}
	/**
	 * Publishes the current list through the manager's static holder and then sends only the file
	 * name in the intent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.dalrinor.albumdangdutterpopuler.Audio345498.PlaylistManager.action.SAVE",
			null, this, Audio345498_PlaylistManager.class);
		intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILENAME",
			"Audio345498_playlist.json");
		// The holder is set before startService so the manager saves this list and not an older
		// one.
		Audio345498_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

    /**
     * @param file Path of the track
     * @return Whether the cached copy of the track exists
     */
    private boolean isDownloaded(String file)
    {
        // False when the cache service is not bound or the path is empty; otherwise it checks that
        // the file exists at the location cacheService.getPath maps the track path to.
        return cacheService != null && file != null && file.length() > 0 &&
            new File(cacheService.getPath(file)).exists();
    }

	/**
	 * Brings the tracks' cache records up to date in the background, replacing a sync already
	 * running.
	 */
	private void syncCache()
	{
		// cancel(true) makes the old task stop at its next isCancelled check and keeps its
		// onPostExecute from running.
		if (cacheSyncTask != null) cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Without a menu item yet, only the flag is set, and onCreateOptionsMenu starts the spinner
	 * once refreshItem exists.
	 */
	private void startRefreshProgress()
	{
		// Animate the refresh item if it's available; otherwise do it once it is
		boolean visible = true;
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			visible = false;
		}
		startProgressWhenReady = visible;
	}
	/**
	 * Clears the deferred flag too, so a spinner requested earlier does not appear once the menu
	 * is built.
	 */
	private void stopRefreshProgress()
	{
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}

	/*
	 * Protected methods
	 */

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio345498_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Delegates to the shared ParentHelper with the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 is the return from the write-settings screen opened by requestWriteSettings;
	 * every result is also passed on to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the write settings screen
		if (requestCode == 50)
		{
			// With the permission granted, the flow continues in requestSetAs, which may still ask
			// for storage permission before setting the sound.
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					requestSetAs(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				// Finished without granting the permission, nothing
				// to do
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Managed dialogs: 2 is the track info and 3 the progress shown while it loads; any other id
	 * goes to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			default:
				return super.onCreateDialog(id);
			case 2:
				// Track info is available; show a dialog
				LayoutInflater factory = LayoutInflater.from(this);
				// The view is kept so that onPrepareDialog can fill it and onSaveInstanceState can
				// read its scroll offset.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			case 3:
				// Progress dialog shown while the track info is fetched
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// The cancel also discards dialog 3, so the next showDialog(3) creates it
						// again and starts a fresh fetch.
						if (infoLoadTask != null)
						{
							infoLoadTask.cancel(true);
							infoLoadTask = null;
							pendingInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
		}
	}
	/**
	 * Runs before each showing of a managed dialog: for id 2 it copies the trackInfo fields into
	 * the view, and for id 3 it starts the fetch that will later lead to dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Contents are filled only while showingTrackInfo is true and the view exists; otherwise
		// the dialog keeps whatever it showed before.
		if (id == 2)
		{
			// Update content if it exists already
			if (!showingTrackInfo || trackInfoView == null)
				return;

			// Update the title
			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null)
			{
				titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
					? trackInfoTitle : getString(R.string.track_has_no_title));
			}

			// Update musical artist
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// Each section (artist, album, year, shoutcast, description) is shown only when its
			// text is non-empty, with its heading and divider line hidden or shown together.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
				if (artistText != null)
				{
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null) artistHeading.setVisibility(View.GONE);
				if (artistLine != null) artistLine.setVisibility(View.GONE);
				if (artistText != null) artistText.setVisibility(View.GONE);
			}

			// Update musical album
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
				if (albumText != null)
				{
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null) albumHeading.setVisibility(View.GONE);
				if (albumLine != null) albumLine.setVisibility(View.GONE);
				if (albumText != null) albumText.setVisibility(View.GONE);
			}

			// Update musical year
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
				if (yearText != null)
				{
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null) yearHeading.setVisibility(View.GONE);
				if (yearLine != null) yearLine.setVisibility(View.GONE);
				if (yearText != null) yearText.setVisibility(View.GONE);
			}

			// Update shoutcast info
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null)
				{
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
			}

			// Update track description
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null)
				{
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					// Restore previous scroll position - need to use scrollview.post()
					// to make sure the description text view has been sized
					// before the scroll position is applied
					final ScrollView scrollView = (ScrollView)
						trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// post() delays the scroll until after layout, when the description's
						// height is known.
						scrollView.post(
							new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
			}
			else
			{
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null) descriptionText.setVisibility(View.GONE);
			}
		}
		else if (id == 3)
		{
			// Fetch the track info
			AudioItem item = pendingInfoItem;

			// Dialog 3 relies on pendingInfoItem, which the context menu or the restored instance
			// state sets before showDialog(3).
			if (item != null)
			{
				// Live streams get shoutcast statistics at most once per URL; a URL equal to
				// lastBadHtml goes straight to showTrackInfo with ShoutcastInfo.empty().
				if (item.trackType.isLiveStream())
				{
					// Stream may be a shoutcast stream; check it for
					// shoutcast info and display the result
					if (isNewUrl(item.url))
					{
						// Remember which item the result is for
						pendingInfoItem = item;
						ShoutcastResultCallback shoutcastCallback =
							new ShoutcastResultCallback(Audio345498.this, item);
						HtmlFetchTask fetchTask = new HtmlFetchTask(shoutcastCallback);
						infoLoadTask = fetchTask;
						fetchTask.execute(new String[]{ item.url });
						// Wait until track info arrives before continuing
						return;
					}

					// Show track info; no shoutcast metadata available
					showTrackInfo(item, ShoutcastInfo.empty());
				}
				else
				{
					// Fetch metadata from the track file
					pendingInfoItem = item;
					TrackInfoResultCallback trackInfoCallback =
						new TrackInfoResultCallback(Audio345498.this, item);
					// Bundled asset tracks are opened through AssetManager; remote tracks go to
					// NetworkInfoTask with the URL.
					if (item.isAsset())
					{
						// Asset file
						AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
						infoLoadTask = assetTask;
						try
						{
							String filename = item.url;
							// A screen restored while its list still loads has no list yet; the
							// folder is then the list's id, a built list's folder.
							String folder = (playlist != null) ? playlist.folder : "Audio345498/playlist_820410_495624_345498";

							// A non-empty folder is put in front of the file name, for example
							// "a.mp3" inside folder "Audio345498/playlist_820410_495624_345498"
							// opens "Audio345498/playlist_820410_495624_345498/a.mp3".
							if (folder != null && !"".equals(folder))
							{
								filename = folder + "/" + filename;
							}

							// openFd throws IOException when the asset is missing or cannot be
							// opened this way, and the catch block below handles it.
							AssetFileDescriptor afd = getAssets().openFd(filename);
							assetTask.execute(new AssetFileDescriptor[]{ afd });
						}
						catch (IOException e)
						{
							// On failure the task and the pending item are cleared, so a later
							// showDialog(3) starts clean, and FetchErrorRunnable is posted through
							// the handler.
							e.printStackTrace();
							infoLoadTask = null;
							pendingInfoItem = null;
							if (handler != null)
							{
								handler.post(new FetchErrorRunnable(Audio345498.this, item));
							}
							return;
						}
					}
					else
					{
						// Remote file
						NetworkInfoTask networkTask = new NetworkInfoTask(trackInfoCallback);
						infoLoadTask = networkTask;
						networkTask.execute(new String[]{ item.url });
					}
					// Wait until track info arrives before continuing
				}
			}
			else
			{
				if (handler != null)
				{
					// With no pending item there is nothing to fetch, so NoTrackRunnable is posted
					// instead.
					handler.post(new NoTrackRunnable(Audio345498.this));
				}
			}
		}
	}

	/**
	 * Sets up the control bar and the list, restores the track-info and refresh state, then gets a
	 * playlist by one of three routes: load or expand through the manager, build directly from
	 * resources, or wait for a manager that is already loading.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio345498_activity_title);

		// Inflate music control bar
		ViewStub rightControls = (ViewStub) findViewById(R.id.music_controls);
		if (rightControls != null)
		{
			rightControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps the id of its own root instead of taking one
			// from the stub.
			rightControls.setInflatedId(View.NO_ID);

			View inflated = rightControls.inflate();
			if (inflated == null)
			{
				rightControls.setVisibility(View.GONE);
			}
		}

		// Initialize view references
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Retrieve the id of the app name (the share text's fallback)
		if (fallbackNameId == -1)
		{
			// The id of the app name, used as the share text when a track gives none.
			fallbackNameId = AppInfo.getDefaultNameId(this);
		}

		boolean gettingTrackInfo = false;

		if (savedInstanceState != null)
		{
			// Restore the track info state, in case rotation cleared it
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A dialog showing or a fetch pending both count as getting track info, which sets the
			// load's maximum age to 0 below.
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A non-null parcel means a fetch was still running when the activity was recreated.
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null)
			{
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Load status text
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setStatusText(statusText);

			// Are we supposed to show a refresh progress spinner initially?
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			// Is the playlist refresh action visible?
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			// Remember if this activity uses an expandable playlist
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh start (no saved state) may auto-play track 0.
		needsInitialLoad = (savedInstanceState == null);

		// When the manager is idle, an expandable list is loaded with a one-day limit (24 * 60 *
		// 60 * 1000 = 86,400,000 ms), and a fixed list is built directly from the four resource
		// arrays and shown at once.
		if (!Audio345498_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio345498_track_types,
				R.array.Audio345498_track_files);
			// needRefreshAction keeps the refresh menu item, which calls expandPlaylist.
			if (playlistExpandable)
			{
				needRefreshAction = true; // this will be shown within the
											// activity
				loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0
					: 24 * 60 * 60 * 1000);
			}
			else
			{
				// The non-expandable path builds the list synchronously, so the receivers are not
				// needed to show it.
				Playlist.PlaylistExpander expander =
					new Playlist.PlaylistExpander(this);
				expander.id = "Audio345498/playlist_820410_495624_345498";
				Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
						R.array.Audio345498_track_files,
						R.array.Audio345498_track_titles,
						R.array.Audio345498_track_descriptions,
					R.array.Audio345498_track_types);
				trackExpander.type = Playlist.Type.AUTOMATIC;
				trackExpander.shuffleMode = currentShuffleMode();
				trackExpander.repeatMode = currentRepeatMode();
				trackExpander.ownerClassName = getClass().getName();
				playlist = trackExpander.build();
				refreshList();
			}
		}
		else
		{
			// When the manager is already working, as after a rotation, its broadcasts will
			// deliver the list; here only the refresh flags are restored when missing and the
			// spinner is resumed.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio345498_track_types,
					R.array.Audio345498_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Animate the refresh item if we're currently expanding the
			// playlist
			if (Audio345498_PlaylistManager.isExpanding(this))
			{
				// The spinner is resumed only while the manager is still expanding.
				startRefreshProgress();
			}
		}

		// Allow music to be controlled
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show the ad
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Store display rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			// getRotation() returns one of the Surface rotation constants.
			lastRotation = display.getRotation();
		}

		// -1 tells applyToolbarColor that no body text color was chosen, so the colors come from
		// the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * Keeps share as an always-visible action and the refresh item only when needRefreshAction; a
	 * spinner requested earlier is started here once refreshItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show share menu item as an action
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh item will need to be monitored if it exists
		if (needRefreshAction)
		{
			// refreshItem may be null if the menu resource lacks the item; startRefreshProgress
			// then defers the spinner again.
			refreshItem = menu.findItem(R.id.refresh);
			// If we're supposed to animate the refresh item, do so now that it
			// has been acquired
			if (startProgressWhenReady)
				startRefreshProgress();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The three-argument super call belongs to the AndromoActivity base class.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancelling the info task stops a fetch that would otherwise deliver into a destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Cancel any pending info load task
		if (infoLoadTask != null)
		{
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}
		pendingInfoItem = null;

		// Release variables for garbage collection
		audioService = null;
	}

	/**
	 * Share builds its text from the service's now-playing text and URL when the service is
	 * prepared, otherwise from the playlist's current item through listeningText, and falls back
	 * to the app name when the text is empty.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.share:
				String text = "";

				// Only a prepared service has now-playing text; the no_track placeholder is not
				// shared.
				if (audioService != null && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.shouldShareUrl()) 
					{
						if (text.length() > 0) text += " ";
						text += current.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Get the current track
					AudioItem audioItem = playlist.getCurrentItem();
					// listeningText already wraps the text in listening_to.
					text = listeningText(audioItem);
				}

				// When no track text is available, the app name from AppInfo is used
				// instead.
				if (text.length() == 0)
					text = getString(R.string.listening_to,
						AppInfo.getDefaultName(this, fallbackNameId));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				// Stop playing the current item if there is any
				if (audioService != null)
				{
					final Intent audioServiceIntent = new Intent(
							audioService.getStopAction(), null,
							this,
							audioService.getClass());
					startService(audioServiceIntent);
				}
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first so that refreshList, run after expansion,
				// returns to the same row.
				savePosition();
				expandPlaylist();

				// Analytics event data
				eventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				// handled stays false for the shuffle items, so they are also passed to
				// super.onOptionsItemSelected.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			default:
				break;
		}
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				return true;
			return false;
		}
		else
		{
			return true;
		}
	}
	/**
	 * Context items carry the track index as the item id and the action as the group id. Groups 1
	 * to 4 and 6 are added by onCreateTrackContextMenu; groups 11 to 19 are not added there.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Get intent from context menu
		int trackIndex = item.getItemId();
		int groupId = item.getGroupId();
		// An id of -1 has no track, so the superclass handles it.
		if (trackIndex == -1)
			return super.onContextItemSelected(item);

		switch (groupId)
		{
			// Group 6 stores the item and shows progress dialog 3, whose onPrepareDialog starts
			// the fetch.
			case 6:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null)
					{
						selectedItem.trackType.isLiveStream();

						// Show a "getting info" dialog while fetching info
						pendingInfoItem = selectedItem;
						showDialog(3);
					}
				}
				break;
			case 1: // ringtone
				if (ringtoneEnabled)
				{
					// Write-settings permission is checked first; requestSetAs then checks storage
					// permission before setting the sound.
					if (canWriteSettings())
						requestSetAs(1, trackIndex);
					else
					{
						requestWriteSettings(1, trackIndex);
					}
					return true;
				}
				break;
			case 2: // notification sound
				if (notificationEnabled)
				{
					if (canWriteSettings())
						requestSetAs(2, trackIndex);
					else
					{
						requestWriteSettings(2, trackIndex);
					}
					return true;
				}
				break;
			case 3: // alarm
				if (alarmEnabled)
				{
					if (canWriteSettings())
						requestSetAs(3, trackIndex);
					else
					{
						requestWriteSettings(3, trackIndex);
					}
					return true;
				}
				break;
			case 4:
				if (shareEnabled)
				{
					// Share
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem shareItem = playlist.getItem(trackIndex);
						if (shareItem != null)
						{
							String text = listeningText(shareItem);
							if (text.length() == 0)
								text = getString(R.string.listening_to,
									AppInfo.getDefaultName(this, fallbackNameId));

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, 
								R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
					{
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			case 11:
				if (playlist == null)
					break;
				AudioItem cacheItem = playlist.getItem(trackIndex);
				if (cacheItem == null)
					break;
				if (!cacheItem.isDownloadable() || cacheItem.trackType.isLiveStream())
					break;
				// Without a bound cache service the request goes through an intent, and the
				// service is started to handle it.
				if (cacheService != null)
				{
					// The third argument differs between groups 11 and 12 in the same way as the
					// AUTOPLAY extra of the fallback intent.
					cacheService.download(cacheItem.url, false, true);
				}
				else
				{
					Intent cacheIntent = new Intent(
							"com.dalrinor.albumdangdutterpopuler.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.FROM_URI", cacheItem.url);
					cacheIntent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.AUTOPLAY", true);
					startService(cacheIntent);
				}
				// Analytics event data
				eventName();
				getActivityTitleForAnalytics();
				return true;
			case 12:
				if (playlist == null)
					break;
				cacheItem = playlist.getItem(trackIndex);
				if (cacheItem == null)
					break;
				if (!cacheItem.isDownloadable() || cacheItem.trackType.isLiveStream())
					break;
				if (cacheService != null)
				{
					cacheService.download(cacheItem.url, false, false);
				}
				else
				{
					Intent cacheIntent = new Intent(
							"com.dalrinor.albumdangdutterpopuler.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.FROM_URI", cacheItem.url);
					cacheIntent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.AUTOPLAY", false);
					startService(cacheIntent);
				}
				return true;
			case 13:
				if (playlist != null && cacheService != null)
				{
					cacheItem = playlist.getItem(trackIndex);
					if (cacheItem != null)
					{
						// Cancels the download
						cacheService.cancelDownload(cacheItem.url);
						return true;
					}
				}
				break;
			case 15:
			case 14:
				// Groups 14 and 15 both play the chosen track.
				playTrack(trackIndex);
				// Analytics event data
				eventName();
				getActivityTitleForAnalytics();
				return true;
			case 16: // Stream - Pause
				// Pause and stop act only when the service is playing this screen's list and the
				// chosen row is its current track.
				if (audioService == null || playlist == null ||
					!playlist.matches(audioService.getPlaylist()) || !playlist.isCurrentIndex(trackIndex))
					break;
				audioService.playerType = 0;
				audioService.setAutoResume(false);
				Intent pauseIntent =
					new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
				return true;
			case 17: // Stream - Stop
				if (audioService == null || playlist == null ||
					!playlist.matches(audioService.getPlaylist()) || !playlist.isCurrentIndex(trackIndex))
					break;
				audioService.playerType = 0;
				audioService.setAutoResume(false);
				Intent stopIntent =
					new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
				return true;
			case 18: // Reset stream progress
			{
				if (audioService == null || playlist == null)
					break;
				boolean updateList = false;
				// For the service's current track, playback is seeked to 0 as well as clearing the
				// stored progress; for any other track only the cached progress is reset.
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.playerType = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (cacheService != null)
						cacheService.setProgress(playlist.getUrl(trackIndex), 0);
					updateList = true;
				}
				else if (cacheService != null)
				{
					// Without a cache service, nothing changes for a non-current track, and the
					// method falls through to return true.
					cacheService.setProgress(playlist.getUrl(trackIndex), 0);
					updateList = true;
				}

				if (updateList)
				{
					RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					if (listAdapter != null)
					{
						listAdapter.notifyDataSetChanged();
						return true;
					}
				}
				break;
			}
			case 19:
				if (playlist == null)
					break;
				cacheItem = playlist.getItem(trackIndex);
				if (cacheItem == null)
					break;
				if (cacheService != null)
				{
					cacheService.deleteCachedFile(cacheItem.url);
				}
				else
				{
					// Send intent to the service
					Intent deleteCacheIntent = new Intent(
							"com.dalrinor.albumdangdutterpopuler.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					deleteCacheIntent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.FROM_URI",
						cacheItem.url);
					startService(deleteCacheIntent);
				}

				return true;
			default:
				return super.onContextItemSelected(item);
		}
		// Groups that break out of the switch still report the selection as handled.
		return true;
	}

	@Override
	protected void onPause()
	{
		// The position is saved on every pause, which is what refreshList restores.
		super.onPause();

		// Remember where the list is scrolled to
		savePosition();

		retainingConfig = false;
	}
	/**
	 * Ticks the submenu items that match the stored shuffle and repeat modes before the menu
	 * shows.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check the current repeat and shuffle mode
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null)
		{
			SubMenu shuffleSubmenu = shuffleMode.getSubMenu();
			if (shuffleSubmenu != null)
			{
				MenuItem item = shuffleSubmenu.findItem(
					currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on
				);
				if (item != null) item.setChecked(true);
			}
		}
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null)
		{
			SubMenu repeatSubmenu = repeatMode.getSubMenu();
			if (repeatSubmenu != null)
			{
				MenuItem item;
				switch (currentRepeatMode())
				{
					case OFF:
					default:
						item = repeatSubmenu.findItem(R.id.repeat_mode_off);
						break;
					case ONE_TRACK:
						item = repeatSubmenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						item = repeatSubmenu.findItem(R.id.repeat_mode_all);
						break;
				}
				if (item != null) item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the storage permission requests made by requestSetAs; the track index comes
	 * from the pending field, which is cleared afterwards for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			case 2:
			case 3:
				// An empty result array, as when the request is interrupted, counts as denied.
				boolean permissionGranted = (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED);
				if (permissionGranted)
				{
					// If permission was granted, set the ringtone
					setAs(pendingTrackIndex,
						requestCode == 1 ? RingtoneManager.TYPE_RINGTONE :
						requestCode == 2 ? RingtoneManager.TYPE_NOTIFICATION :
						RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared after any result, including the superclass's codes.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return to a stopped screen, an expandable list is expanded again when the manager's
	 * status is EXPANDED, or reloaded when SAVED if the file is older than one day.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdLoader.refresh();

			// Any other status leaves the current list in place.
			PlaylistStatus status = Audio345498_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Reload the saved playlist if it's out of date
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * retainingConfig is set during a configuration change and cleared again in onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Every key written here is read back by onCreate under the same name, including
	 * "LastBad7Html" and "GettingTrackInfo".
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is stored only while the dialog shows; otherwise onCreate reads the
		// default of 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds AudioService with its START action and the cache service, registers the three
	 * receivers, then refreshes the seek bar; onStop undoes each of these steps.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the service if it is not running; serviceBinding stops a second
		// bind before onServiceConnected has run.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			final Intent audioStartIntent =
				new Intent("com.dalrinor.albumdangdutterpopuler.audio.action.START", null,
					this, AudioService.class);
			audioStartIntent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.PLAYER_TYPE", 0);
			bindService(audioStartIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound becomes true only in cacheConnection, so a cache bind still in flight could
		// be issued again.
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Create customized broadcast intent receiver for music service
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = null;
			filter = new IntentFilter("com.dalrinor.albumdangdutterpopuler.broadcast.STATE_CHANGED");
			filter.addAction("com.dalrinor.albumdangdutterpopuler.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalrinor.albumdangdutterpopuler.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalrinor.albumdangdutterpopuler.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalrinor.albumdangdutterpopuler.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			// Each receiver is created and registered only while its field is null, and onStop
			// nulls the field after unregistering, so each start registers exactly once.
			if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
		}

		// Create customized broadcast intent receiver for playlist manager
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalrinor.albumdangdutterpopuler.Audio345498.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalrinor.albumdangdutterpopuler.Audio345498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalrinor.albumdangdutterpopuler.Audio345498.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalrinor.albumdangdutterpopuler.Audio345498.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalrinor.albumdangdutterpopuler.Audio345498.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalrinor.albumdangdutterpopuler.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalrinor.albumdangdutterpopuler.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) registerReceiver(setRingtoneReceiver, filter);
		}

		updateSeekBar();
	}
	/**
	 * Undoes onStart in turn: saves an expandable list unless the manager is already saving or
	 * expanding, cancels the cache sync, unbinds, unregisters the receivers, drops view references
	 * and stops the spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist unless the playlist manager is busy with it
		if (playlistExpandable)
		{
			// Skipping the save while the manager is busy avoids writing over a file it is
			// producing.
			if (!Audio345498_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		// The sync is stopped before unbinding, and its loop ends at its next isCancelled check.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Release service connections
		if (serviceBound || serviceBinding)
		{
			// A bind still pending is unbound too. Both flags are reset so the next onStart binds
			// again.
			unbindService(audioConnection);
			// A bind that is still pending is unbound too, and both flags are reset so the next
			// onStart binds again.
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unregister receivers
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Release view references
		titleView = null;
		// The views are looked up again after restart, because setStatusText, updateSeekBar and
		// the receivers use them lazily.
		seekBar = null;

		// Also clears startProgressWhenReady, so a menu rebuilt later does not start a spinner for
		// a stale request.
		stopRefreshProgress();
	}

	/**
	 * A titleColor of -1 means no swatch color, so the controls background keeps its layout color;
	 * the text color is applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleColor, int bodyTextColor)
	{
		if (titleColor != -1)
		{
			// Store the toolbar color if a color has been set
			toolbarColor = titleColor;

			// Set the music controls background to the same color as the toolbar
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(bodyTextColor);
	}

	/**
	 * Picks activeColor from the given text color, or from the toolbar theme's primary text color
	 * when given -1, and derives inactiveColor from the theme's secondary text color; play, pause,
	 * previous, next and the time labels get the active color and the two indicators the inactive
	 * one.
	 */
	private void applyToolbarColor(int bodyTextColor)
	{
		int theme;
		if (bodyTextColor == -1)
		{
			// Body text color wasn't selected; find a color based on the toolbar theme
			theme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeStyle(this, theme));
			}
		}
		else
		{
			activeColor = bodyTextColor;
		}

		// Choose inactive color based on active color
		inactiveColor = activeColor;
		// Without a toolbar theme (id 0) inactiveColor stays equal to activeColor, so both
		// indicators look active.
		theme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			// The secondary color is derived with the chosen active color as an input.
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeStyle(this, theme), activeColor);
		}

		// Set the play and pause button icon colors to the active color
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// Set text color to the chosen active color
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeColor);

		// Update icon tinting in the controls themselves
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// Shuffle and repeat indicator icons use the inactive color
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		// Finally set the total time color
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	/**
	 * Negative positions, such as a row without a position, are ignored.
	 */
	@Override
	public void onTrackClick(int position)
	{
		if (position < 0) return;
		playTrack(position);
		
		// Analytics event data
		eventName();
		getActivityTitleForAnalytics();
	}
	/**
	 * Builds the row menu with the track index as each item id and the action as the group id;
	 * these are the group values onContextItemSelected switches on.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int listIndex)
	{
		// Show context menu
		if (playlist == null)
			return;
		if (!playlist.isValidIndex(listIndex))
			return;
		AudioItem audioItem = playlist.getItem(listIndex);
		if (audioItem != null)
		{
			// Use the track title as header and offer the track info
			menu.setHeaderTitle(audioItem.title);
			// Track info is offered only when the row has an item, and only the header falls back
			// to a generic title without one.
			menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry needs phone service, matching the check setAs makes again.
		if (ringtoneEnabled && hasPhoneService())
			menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone); // ringtone
		if (notificationEnabled)
			menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Play, pause and stop talk to the service whenever it is bound; previous and next go to the
	 * service only when this list is its active list, and otherwise only move the local list's
	 * cursor and redraw the rows.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;

				// Start playing the current item
				final Intent audioServiceIntent = new Intent(
						audioService.getPlayAction(), null,
						this, audioService.getClass());
				// Play resumes at the list's current index, or 0 when there is no list.
				audioServiceIntent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.TRACK_INDEX",
					(playlist != null) ? playlist.getCurrentIndex() : 0);
				audioServiceIntent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.PLAYER_TYPE", 0);
				startService(audioServiceIntent);

				// Analytics event data
				eventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				final Intent audioServiceIntent = new Intent(
						audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(audioServiceIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				final Intent audioServiceIntent = new Intent(
					audioService.getStopAction(), null,
					this, audioService.getClass());
				startService(audioServiceIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// Previous and next are routed to the service only when this list is the one it plays.
			if (hasActiveTrack())
			{
				final Intent audioServiceIntent = new Intent(
						audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(audioServiceIntent);
			}
			else
			{
				// Without an active track only the local cursor moves, so the highlighted row
				// changes but nothing plays.
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (hasActiveTrack())
			{
				final Intent audioServiceIntent = new Intent(
						audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(audioServiceIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggle shuffle mode
			if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				// Shuffle mode was off; turn it on
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				// Shuffle mode was on; turn it off
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Toggle repeat mode
			switch (currentRepeatMode())
			{
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing
				// a message at each step.
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
			}
		}

	}
}
