/*
 * Shows one audio playlist as a scrolling list with playback controls, and drives playback through
 * a bound AudioService while a bound AudioCacheService tracks downloaded copies of tracks. The
 * list is either built straight from resource arrays or loaded and expanded in the background by
 * Audio345653_PlaylistManager, which hands the result back through its static current-playlist
 * slot and a broadcast. onStart binds both services and registers the broadcast receivers, and
 * onStop undoes both and may save the list. A CacheSyncTask reconciles cache states off the UI
 * thread after each playback state broadcast and when the cache service connects. Shuffle and
 * repeat modes persist in shared preferences.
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
import android.support.v7.app.AlertDialog;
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
 *	Audio345653
 *
 *	<p>Purpose: Audio main activity.</p>
 */
public class Audio345653 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Static, so one helper serves every instance; isParentReachable asks it whether the parent
	 * screen can be navigated to.
	 */
	private static AndromoActivity.ParentHelper parentNavigator = new AndromoActivity.ParentHelper();


 @Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio345653_activity_title);
	}

 @Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	/**
	 *	Return the class names of this activity's parent activities.
	 *
	 *	@return The class names. The first is the default parent.
	 */
 @Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

 @Override
	protected boolean isDetailActivity() { return false; }

 @Override
	protected boolean isParentReachable()
	{
		return parentNavigator.isReachable(this, "material");
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//	ABSTRACT METHOD IMPLEMENTATIONS
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////

 @Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

 @Override
	protected boolean isToolbarEnabled() { return true; }

 @Override
	protected boolean getHandleCustomWindowColor() { return false; }

 @Override
	protected void onToolbarSwatchReady(int swatch, int textColor)
	{
		// A swatch of -1 leaves toolbarColor and the controls bar as they were; any other value
		// recolours the bar holding the playback controls to match the toolbar.
		if (swatch != -1)
		{
			toolbarColor = swatch;
			LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
			if (view != null) { view.setBackgroundColor(toolbarColor); }
		}
		// Runs for every swatch, so the control tints follow textColor even when no swatch was
		// found; a textColor of -1 makes applyToolbarTheme take the tint from the toolbar theme
		// instead.
		applyToolbarTheme(textColor);
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//	END ABSTRACT METHOD IMPLEMENTATIONS
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//	PRIVATE INNER CLASSES
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////

	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute, since doInBackground dereferences it at once; syncCache sets
		 * it to the activity. The task reads the activity's playlist and both service references
		 * from its background thread.
		 */
		Audio345653 owner;

	 @Override
		protected final Object doInBackground(Object[] _args)
		{
			// Returns Boolean true when any cache entry was changed, so onPostExecute knows
			// whether to redraw the list. Nothing is changed when the playlist or the cache
			// service is null.
			Playlist current_playlist = owner.playlist;
			boolean should_update = false;
			if ((current_playlist != null) && (owner.cacheService != null))
			{
				boolean caching_allowed = CachePrefs.isCachingEnabled();
				// Check if auto-downloading is allowed
				boolean auto_download_enabled = CachePrefs.isAutoDownloadEnabled();
				if (owner.audioService != null)
				{
					// When the service plays another playlist, the current item is
					// AudioItem.empty(), so no track of this list counts as current and every
					// PLAYING or STREAMING entry is stopped below.
					boolean playing_this_playlist = owner.playlist.matches(owner.audioService.getPlaylist());
					AudioItem current_item = playing_this_playlist? owner.audioService.getCurrentItem() : AudioItem.empty();
					// Check the status of each file
					int item_count = owner.playlist.size();
					// isCancelled is checked on each pass, so a cancel from syncCache or onStop
					// ends the scan before the next track.
					for (int i = 0; (i < item_count) && !isCancelled(); ++i)
					{
						AudioItem audio_item = owner.playlist.getItem(i);
						if (audio_item != null)
						{
							String track_url = audio_item.url;
							boolean is_current_item = audio_item.matches(current_item);
							if (owner.cacheService.hasItem(track_url))
							{
								CacheItem cache_item = owner.cacheService.getItem(track_url);
								// The downloaded flag survives only if caching is on and the file
								// is still on disk. Example: caching switched off with the file
								// present gives caching_allowed false, so the flag is cleared
								// anyway.
								if (cache_item.downloaded && !(caching_allowed && owner.isCachedFileAvailable(track_url)))
								{
									// The cached file is gone or caching is not allowed
									owner.cacheService.setDownloaded(track_url, false);
									should_update = true;
								}
								CacheItem.CacheState cache_state = cache_item.state;
								// QUEUED entries are restarted only when auto-download is on and
								// the track is a downloadable non-stream. Because the checks form
								// an if/else chain, a QUEUED entry is never also checked for a
								// stale play state; any other entry still marked PLAYING or
								// STREAMING is stopped unless it is the service's current item on
								// this same playlist.
								if (auto_download_enabled && (cache_state == CacheItem.CacheState.QUEUED))
								{
									// Enqueued tracks won't auto-start again, so start the download again
									if (audio_item.isDownloadable() && !audio_item.trackType.isLiveStream())
									{
										owner.cacheService.download(audio_item.url, false, false);
									}
								}
								else if (((cache_state == CacheItem.CacheState.PLAYING) ||
										(cache_state == CacheItem.CacheState.STREAMING)) &&
										(!playing_this_playlist || !is_current_item))
								{
									// The cache item should no longer be playing, so mark it as stopped
									owner.cacheService.setStatus(track_url, CacheItem.CacheState.STOPPED);
									should_update = true;
								}
							}
							// The current track's status is copied from the service: STREAMING or
							// PLAYING while it plays, PAUSED while paused. In any other state its
							// status is left as it is. This runs even when the cache holds no
							// entry for the URL.
							if (playing_this_playlist && is_current_item)
							{
								if (owner.audioService.isPlaying())
								{
									owner.cacheService.setStatus(track_url,
											owner.audioService.isStreaming()?
													CacheItem.CacheState.STREAMING :
													CacheItem.CacheState.PLAYING);
									should_update = true;
								}
								else if (owner.audioService.isPaused())
								{
									owner.cacheService.setStatus(track_url, CacheItem.CacheState.PAUSED);
									should_update = true;
								}
							}
						}
					}
				}
				else
				{
					// Audio service is disconnected, so only the cached files are checked
					int item_count = owner.playlist.size();
					// Same track walk as above, with the same cancel check on each pass.
					for (int i = 0; (i < item_count) && !isCancelled(); ++i)
					{
						AudioItem audio_item = owner.playlist.getItem(i);
						if (audio_item != null)
						{
							String track_url = audio_item.url;
							// Same downloaded-flag rule as above; without the service no play
							// status can be known, so statuses are left alone.
							if (owner.cacheService.hasItem(track_url) &&
									owner.cacheService.getItem(track_url).downloaded &&
									!(caching_allowed && owner.isCachedFileAvailable(track_url)))
							{
								owner.cacheService.setDownloaded(track_url, false);
								should_update = true;
							}
						}
					}
				}
			}
			else if (owner.playlist != null)
			{
				// Audio cache service is null, so we can't get any cache info
				AudioCacheService cache_service = owner.cacheService;
			}
			return new Boolean(should_update);
		}

	 @Override
		protected final void onCancelled()
		{
			// Nothing to do
		}

		@Override
		protected final void onPostExecute(Object _return)
		{
			Boolean update_obj = (Boolean)_return;
			// onPostExecute runs on the UI thread, so the adapter can be touched here. A cancelled
			// task skips the redraw; the task that replaced it does its own.
			if (!isCancelled() && (update_obj != null))
			{
				// Update UI if something changed while we were synchronizing
				boolean should_update = update_obj.booleanValue();
				if (should_update && (owner.recyclerView != null))
				{
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) { adapter.notifyDataSetChanged(); }
				}
			}
		}
	}

	/**
	 * Inner class, so it reads and updates the activity's views and service reference directly;
	 * onStart registers it for the five broadcast actions tested below.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context _context, Intent _intent)
		{
			final String action = _intent.getAction();

			// With no bound service or no playlist this is also false, so every broadcast is
			// dropped until both exist.
			if (!isPlayingThisPlaylist()) { return; }	// Ignore broadcasts for other playlists

			if ("com.dalrinor.albumdangdutterpopuler.broadcast.STATE_CHANGED".equals(action))
			{
				// valueOf needs the STATE extra to name a PlaybackState constant; a missing or
				// unknown name throws instead of reaching the default case.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
						_intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.extra.STATE"));
				_intent.getIntExtra("com.dalrinor.albumdangdutterpopuler.extra.PLAYER_TYPE", 0);
				switch (state)
				{
				// Preparing shows the new title and the pause button ahead of time, stops any
				// pause blink, and resets the position to zero. The blinker may have left the time
				// hidden, so it is made visible again.
				case Preparing:
					if (audioService != null) { setTrackTitle(audioService.getNowPlayingText()); }
					updatePlayPauseButtons(true);		// Assume we're playing
					if ((blinker != null) && (currentTimeView != null))
					{
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) { seekBar.setProgress(0); }
					setCurrentTimeText("0:00");
					break;

				case Playing:
					// setupSeekBar reads the duration and position now that the track is prepared,
					// and starts the one-second progress updater.
					setupSeekBar();
					updatePlayPauseButtons(true);
					if ((blinker != null) && (currentTimeView != null))
					{
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				case Paused:
					updatePlayPauseButtons(false);
					// The current time blinks for as long as playback stays paused; Preparing,
					// Playing and Stopped each stop it and show the time again.
					if (blinker != null) { blinker.start(); }
					break;

				case Stopped:
					// onStop nulls seekBar, so it is looked up again before being reset.
					if (seekBar == null)
					{
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) { seekBar.setProgress(0); }
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if ((blinker != null) && (currentTimeView != null))
					{
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// Clear the track title unless it already shows "no track"
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;

				default:
					break;
				}
				// Each state change also reconciles cache states, since the CacheSyncTask marks
				// the current track PLAYING, STREAMING or PAUSED from the service. The list is
				// redrawn at once, and again by the task if it changed anything.
				syncCache();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) { adapter.notifyDataSetChanged(); }
			}
			else if ("com.dalrinor.albumdangdutterpopuler.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position is in the same units as the seek bar's maximum, which
					// setupSeekBar takes from the service's duration; TimeFormatter turns it into
					// the displayed time.
					int seek_position = _intent.getIntExtra(
							"com.dalrinor.albumdangdutterpopuler.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seek_position);
					setCurrentTimeText(TimeFormatter.format(seek_position));
				}
			}
			else if ("com.dalrinor.albumdangdutterpopuler.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String now_playing = _intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.extra.NOW_PLAYING_TEXT");
				// Null or empty text shows the no_track string. Non-empty text is replaced by an
				// empty title while the service is stopped and the title does not already read
				// no_track. Example: stopped with the title showing a song name gives an empty
				// title.
				if ((now_playing == null) || (now_playing.length() == 0))
				{
					now_playing = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
							(statusText != null) && !statusText.equals(getString(R.string.no_track)))
					{
						now_playing = "";
					}
				}
				setTrackTitle(now_playing);
			}
			else if ("com.dalrinor.albumdangdutterpopuler.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.dalrinor.albumdangdutterpopuler.broadcast.ERROR".equals(action))
			{
				String error_message = _intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.extra.ERROR_MESSAGE");
				if (error_message != null)
				{
					setTrackTitle(error_message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context _context, Intent _intent)
		{
			// Nothing to do
		}
	}

	/**
	 * Registered in onStart for the two set-ringtone result actions; both branches leave the
	 * screen unchanged.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context _context, Intent _intent)
		{
			final String action = _intent.getAction();

			if ("com.dalrinor.albumdangdutterpopuler.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Nothing to do
			}
			else if ("com.dalrinor.albumdangdutterpopuler.SetRingtoneService.ERROR".equals(action))
			{
				// Nothing to do
			}
		}
	}

	/**
	 * Receives results from Audio345653_PlaylistManager. The list itself does not travel in the
	 * intent; it is read from the manager's static getCurrentPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context _context, Intent _intent)
		{
			final String action = _intent.getAction();

			if ("com.dalrinor.albumdangdutterpopuler.Audio345653.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the field is replaced: true when a service is bound and has no
				// playlist or holds one matching the old list, so the new list can be handed to it
				// afterwards.
				boolean current_item_playing = ((audioService != null) &&
						((audioService.getPlaylist() == null) ||
								audioService.getPlaylist().matches(playlist)));
				// Modes come from preferences, so the user's current shuffle and repeat settings
				// override whatever the loaded list stored.
				Playlist.RepeatMode repeat_mode = getRepeatMode();
				Playlist.ShuffleMode shuffle_mode = getShuffleMode();
				Playlist loaded_playlist = Audio345653_PlaylistManager.getCurrentPlaylist();
				if (loaded_playlist != null)
				{
					playlist = loaded_playlist;
					playlist.repeatMode = repeat_mode;
					playlist.shuffleMode = shuffle_mode;
					// Link the playlist to the service, so the service's current index
					// can be used to look up the associated entry in the list
					updatePlaylistFromService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Saving puts the same list back in the manager's static slot and writes it to
					// the JSON file again.
					savePlaylist();
					if (current_item_playing)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					// Update the seek bar and stuff
					setupSeekBar();
					// Set the blinker state
					if ((audioService != null) && isPlayingThisPlaylist() &&
							(audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
						if (blinker != null) { blinker.start(); }
					}
				}
			}
			else if ("com.dalrinor.albumdangdutterpopuler.Audio345653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved list, for example one older than the age passed to loadPlaylist,
				// so the list is rebuilt from resources in the background; PLAYLIST_EXPANDED
				// arrives when that is done.
				expandPlaylist();
			}
			else if ("com.dalrinor.albumdangdutterpopuler.Audio345653.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as PLAYLIST_LOADED, except that nothing is saved here, because
				// expandPlaylist already asks the manager to save after expanding, and the refresh
				// animation is stopped at the end.
				boolean current_item_playing = ((audioService != null) &&
						((audioService.getPlaylist() == null) ||
								audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeat_mode = getRepeatMode();
				Playlist.ShuffleMode shuffle_mode = getShuffleMode();
				Playlist loaded_playlist = Audio345653_PlaylistManager.getCurrentPlaylist();
				if (loaded_playlist != null)
				{
					playlist = loaded_playlist;
					playlist.repeatMode = repeat_mode;
					playlist.shuffleMode = shuffle_mode;
					// Link the playlist to the service, so the service's current index
					// can be used to look up the associated entry in the list
					updatePlaylistFromService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (current_item_playing)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.dalrinor.albumdangdutterpopuler.Audio345653.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.dalrinor.albumdangdutterpopuler.Audio345653.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra must name a PlaylistStatus constant, since valueOf throws
				// otherwise. Only an expanding error changes the screen, by stopping the refresh
				// animation.
				String result = _intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.STATUS");
				if (result != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(result);
					switch (status)
					{
					case ERROR_LOADING:
						break;

					case ERROR_SAVING:
						break;

					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	// Broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver field is non-null exactly while registered: onStart creates and registers it
	 * when null, onStop unregisters and nulls it.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Filled from the binder in the connection callbacks; both are also read by the CacheSyncTask
	 * from its background thread.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//	PRIVATE CONSTANTS
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private static final String MUSIC_PACKAGE_NAME = "com.dalrinor.albumdangdutterpopuler";
	/**
	 * Both package-name constants hold the same value; MUSIC_PACKAGE_NAME forms the settings URI
	 * and CUSTOM_PACKAGE_NAME prefixes the preference file name below.
	 */
	private static final String CUSTOM_PACKAGE_NAME = "com.dalrinor.albumdangdutterpopuler";
	
	/**
	 * Named preference file for the shuffle and repeat modes, read through getPrefs. The list
	 * scroll position and playback state go to the activity's own getPreferences store instead.
	 */
	private static final String AUDIO_ACTIVITY_PREFS_NAME = CUSTOM_PACKAGE_NAME + ".AudioActivity";
	/**
	 * The next three keys are written to the getPreferences store by savePlaybackState; the two
	 * mode keys after them go to the named file.
	 */
	private static final String AUDIO_ACTIVITY_RESTORE_PREFERENCES = "playerState";
	private static final String AUDIO_ACTIVITY_CURRENT_TRACK = "currentTrack";
	private static final String AUDIO_ACTIVITY_LIST_INDEX = "listIndex";
	private static final String AUDIO_ACTIVITY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String AUDIO_ACTIVITY_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Cache index the cache service switches to when this screen binds it.
	 */
	private static final String AUDIO_ACTIVITY_CACHE_FILENAME = "Audio345653_cache.dat";
	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate; each must be the same string on both
	 * sides.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_BEING_PROCESSED = "GettingTrackInfo";
	private static final String LAST_404_HTML = "LastBad7Html";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATUS_TEXT = "StatusText";
	private static final String PROGRESS_ACTION_STATE = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Managed dialog ids for showDialog: the GET dialog is an indeterminate progress dialog whose
	 * preparation starts the fetch, and the SHOW dialog displays the result.
	 */
	private static final int GET_TRACK_INFO_DIALOG = 3;
	private static final int SHOW_TRACK_INFO_DIALOG = 2;

	/**
	 * The first three double as permission request codes, so onRequestPermissionsResult receives
	 * the set-as action back as its request code. REFERENCE_WRITE_SETTINGS is the request code of
	 * the system write-settings screen, checked in onActivityResult.
	 */
	private static final int REFERENCE_WRITE_SETTINGS_RINGTONE = 1;
	private static final int REFERENCE_WRITE_SETTINGS_NOTIFICATION = 2;
	private static final int REFERENCE_WRITE_SETTINGS_ALARM = 3;
	private static final int REFERENCE_WRITE_SETTINGS = 50;

	/**
	 * Also the playlist's own no-index value, compared against getCurrentIndex and indexOf
	 * results.
	 */
	private static final int INVALID_INDEX = -1;

	/**
	 * Starting value of both tints; applyToolbarTheme overwrites inactiveTint on each call and
	 * overwrites activeTint unless no toolbar theme resolves.
	 */
	private static final int UNSPECIFIED_TINT = 0xDFFFFFFF;

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//	PRIVATE INSTANCE VARIABLES
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private int toolbarColor;
	/**
	 * -1 means not yet resolved; onCreate then takes the default name's string id.
	 */
	int fallbackNameId = -1;

	/**
	 * The one sync task this activity tracks; syncCache cancels it before starting another, and
	 * onStop cancels and drops it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Set-as action and track index waiting on a permission dialog or the settings screen. They
	 * are set together and reset together to INVALID_INDEX once the request is carried out,
	 * refused or cancelled.
	 */
	private int pendingPermissionRequest = INVALID_INDEX;
	private int pendingTrackIndex = INVALID_INDEX;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Reused by showToast, so a quick run of mode changes replaces the text of one toast rather
	 * than queuing several.
	 */
	private Toast toast = null;

	private int activeTint = UNSPECIFIED_TINT;
	private int inactiveTint = UNSPECIFIED_TINT;
	/**
	 * serviceBinding is set before bindService and stays set after the connection arrives; only
	 * onStop clears it. onStart binds only when both flags are false, and onStop unbinds when
	 * either is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Set when the cache connection arrives and cleared on disconnect or in onStop.
	 */
	private boolean cacheBound;
	private CacheStore cacheStore;
	/**
	 * All menu gates start true; the context menu builder and onContextItemSelected both check
	 * them.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;
	/**
	 * Visibility the blinker gives the current time on its next tick.
	 */
	private boolean blinkOn = false;
	/**
	 * True while the track info dialog is meant to be shown; saved across recreation and cleared
	 * by the dialog's OK button or cancel.
	 */
	boolean showingTrackInfo;
	/**
	 * Chooses between loading or expanding the list through the manager and building it directly
	 * from resources. Saved across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Remembers that the refresh animation was requested before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it later.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item.
	 */
	private boolean needRefreshAction;
	/**
	 * True only after a fresh launch. Whichever of refreshList and the service connection first
	 * has both a list and a service makes one start attempt and clears it.
	 */
	private boolean startPlaybackPending;
	/**
	 * Set while the activity hands over a configuration instance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Scroll offset of the track info text, captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Content view of the SHOW dialog, kept so onPrepareDialog and onSaveInstanceState can find
	 * its child views.
	 */
	private View trackInfoView;
	/**
	 * Null while the menu is not built or the refresh item was removed; the refresh animation
	 * helpers test it.
	 */
	private MenuItem refreshItem;
	/**
	 * Created with the activity, so it posts to the main thread; track info callbacks use it to
	 * change dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Mirror of the track title text, kept even when the view is missing so the title can be saved
	 * and restored.
	 */
	private String statusText;
	/**
	 * Fields shown by the SHOW dialog and saved across recreation; showTrackInfo fills them.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;			// Toggle 1 (/2)
	private ImageButton pauseButton;		// Toggle 2 (/2)
	/**
	 * Can be replaced by a loaded or expanded list, or by the service's own instance when the two
	 * match; the adapter is pointed at the new list each time.
	 */
	private Playlist playlist;
	private int lastRotation = -1;

	/**
	 * Background fetch for the track info dialog; cancelled when the progress dialog is cancelled
	 * and in onDestroy.
	 */
	InfoLoadTask trackInfoTask;

	/**
	 * Saved as a Parcelable, so a fetch cut off by recreation starts again when the restored GET
	 * dialog is prepared.
	 */
	AudioItem trackInfoItem;	// Item for which to get track info
	/**
	 * volatile gives every thread the latest write; the URL it holds is compared in
	 * isDifferentFromLastBad and kept across recreation.
	 */
	volatile String lastBadHtml;

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//	OVERRIDDEN PUBLIC INSTANCE METHODS
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////

 @Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

 @Override
	public void onClick(View _view)
	{
		if (_view == null) { return; }

		final int viewId = _view.getId();

		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				// Play first hands the service this list, then sends the play action with the
				// list's current index, or 0 with no list, in a started-service intent.
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				Intent play_intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int track_to_start = (playlist != null)? playlist.getCurrentIndex() : 0;
				play_intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.TRACK_INDEX", track_to_start);
				play_intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.PLAYER_TYPE", 0);
				startService(play_intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}

		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}

		else if (viewId == R.id.prev)
		{
			// When the service plays this list it moves the track itself. Otherwise only the
			// list's current index moves and the list is redrawn; no audio starts.
			if (isPlayingThisPlaylist())
			{
				Intent prev_intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prev_intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) { adapter.notifyDataSetChanged(); }
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}

		else if (viewId == R.id.next)
		{
			// Same split as previous, using a MANUAL advance when the service is not playing this
			// list.
			if (isPlayingThisPlaylist())
			{
				Intent next_intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(next_intent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceType.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) { adapter.notifyDataSetChanged(); }
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}

		else if (viewId == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode shuffle_mode = getShuffleMode();
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
			if (shuffle_mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}

		else if (viewId == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeat_mode = getRepeatMode();
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with its own toast.
			switch (repeat_mode)
			{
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

			default:
				break;
			}
		}
	}

 @Override
	public void onCreate(Bundle _savedInstanceState)
	{
		super.onCreate(_savedInstanceState);
		setToolbarTitle(R.string.Audio345653_activity_title);

		// Inflate the music controls
		ViewStub music_controls = (ViewStub) findViewById(R.id.music_controls);
		if (music_controls != null)
		{
			// The controls layout replaces the stub, so the lookups below can find the play,
			// pause, navigation and indicator buttons.
			music_controls.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated root keeps the id from its own layout instead of taking the
			// stub's.
			music_controls.setInflatedId(View.NO_ID);
			View inflated_part = music_controls.inflate();
			if (inflated_part == null)
			{
				music_controls.setVisibility(View.GONE);
			}
		}

		// Looked up only when not yet set; updatePlayPauseButtons does the same lazy lookup.
		if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
		if (playButton != null) { playButton.setOnClickListener(this); }

		if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
		if (pauseButton != null) { pauseButton.setOnClickListener(this); }

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) { prevButton.setOnClickListener(this); }

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) { nextButton.setOnClickListener(this); }

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) { shuffleIndicator.setOnClickListener(this); }
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) { repeatIndicator.setOnClickListener(this); }

		// Improve performance if adapter does not change layout size
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The layout must provide the recycler view, since it is dereferenced here and in several
		// handlers without a null check.
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (fallbackNameId == -1)
		{
			fallbackNameId = AppInfo.getDefaultNameId(this);
		}

		// Restore state
		boolean restoring_track_info;
		if (_savedInstanceState != null)
		{
			// Track info is being restored when its dialog was showing or a fetch was under way;
			// either one sets the saved-list age to zero below.
			restoring_track_info = _savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = restoring_track_info;
			lastBadHtml = _savedInstanceState.getString(LAST_404_HTML);
			trackInfoItem = (AudioItem)_savedInstanceState.getParcelable(TRACK_BEING_PROCESSED);
			if (trackInfoItem != null)
			{
				restoring_track_info = true;
			}
			trackInfoTitle = _savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = _savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = _savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = _savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = _savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = _savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = _savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = _savedInstanceState.getString(STATUS_TEXT);
			// Restoring the title through setTrackTitle also refills statusText.
			if (statusText != null) { setTrackTitle(statusText); }
			startProgressWhenReady = _savedInstanceState.getBoolean(PROGRESS_ACTION_STATE);
			needRefreshAction = _savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = _savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		else
		{
			restoring_track_info = false;
		}

		// Start playback only on a fresh launch
		startPlaybackPending = (_savedInstanceState == null);

		// When the manager is idle this screen starts the work; when it is busy, the list arrives
		// later through PlaylistManagerReceiver and only the refresh state is set here.
		if (!Audio345653_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio345653_track_types, R.array.Audio345653_track_files);
			if (playlistExpandable)
			{
				// Show "refresh" icon at all times
				needRefreshAction = true;

				// Accept a saved playlist up to a day old unless track info is being shown or restored
				long max_file_age = (!showingTrackInfo && !restoring_track_info)? 86400000 : 0;
				// 86,400,000 ms is 24 × 60 × 60 × 1000, one day; the manager answers with
				// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
				loadPlaylist(max_file_age);
			}
			else
			{
				// Build the playlist directly from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Non-expandable lists are built on the spot with the same id expandPlaylist uses,
				// the stored modes and this class as owner, then shown at once.
				expander.id = "Audio345653/playlist_820410_495624_345653";
				expander = expander.addTracks(this,
						R.array.Audio345653_track_files, R.array.Audio345653_track_titles,
						R.array.Audio345653_track_descriptions, R.array.Audio345653_track_types);
				expander.type = Playlist.Type.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			if (_savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio345653_track_types, R.array.Audio345653_track_files);
				// A recreated screen takes both flags from the saved state instead.
				needRefreshAction = playlistExpandable;
			}
			if (Audio345653_PlaylistManager.isExpanding(this))
			{
				// An expansion in flight shows the refresh animation, deferred until the menu
				// exists if need be.
				updateRefreshAnimation();
			}
		}

		// Set the stream volume to work with the volume keys
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) { lastRotation = display.getRotation(); }

		// Tints are applied last, once the controls have been inflated and can be found.
		applyToolbarTheme(-1);
	}

 @Override
	protected Dialog onCreateDialog(int _id)
	{
		Dialog dialog = null;

		switch (_id)
		{
		case SHOW_TRACK_INFO_DIALOG:
			LayoutInflater inflater = LayoutInflater.from(this);
			// Inflated once per dialog creation and kept in trackInfoView, where onPrepareDialog
			// fills it each time the dialog is shown.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			// Both OK and cancel clear showingTrackInfo, so a later recreation does not reopen the
			// dialog.
			dialog = new AlertDialog.Builder(this)
							.setCancelable(true)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
							{
								@Override
								public final void onClick(DialogInterface _dialog, int _which)
								{
									showingTrackInfo = false;
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								@Override
								public final void onCancel(DialogInterface _dialog)
								{
									showingTrackInfo = false;
								}
							})
							.create();
			break;

		case GET_TRACK_INFO_DIALOG:
			ProgressDialog progress_dialog = new ProgressDialog(this);
			progress_dialog.setMessage(getString(R.string.getting_track_info));
			progress_dialog.setIndeterminate(true);
			// Cancelling stops the fetch and drops trackInfoItem, so a recreated screen does not
			// restart it; removeDialog discards the managed instance.
			progress_dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface _dialog)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(GET_TRACK_INFO_DIALOG);
					}
				}
			});
			dialog = progress_dialog;
			break;

		default:
			dialog = super.onCreateDialog(_id);
			break;
		}

		return dialog;
	}

 @Override
	public boolean onCreateOptionsMenu(Menu _menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, _menu);

		// Hide the share menu item when appropriate
		if (shareOptionEnabled)
		{
			// Shown as an action with its own icon when sharing is on; otherwise the item is taken
			// out of the menu.
			MenuItem shareItem = _menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			_menu.removeItem(R.id.share);
		}
		// Show the refresh button if the playlist is expandable
		if (needRefreshAction)
		{
			// A refresh that began before the menu existed starts its animation now that the item
			// can be found.
			refreshItem = _menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				updateRefreshAnimation();
			}
		}
		else
		{
			// With no item kept, the animation helpers only record requests.
			refreshItem = null;
			_menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, _menu, false);
	}

 @Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
	}

 @Override
	public boolean onOptionsItemSelected(MenuItem _item) {
		// Handle item selection
		boolean handled;
		// handled is true when the item is handled here; false passes it on to the base
		// class. Shuffle items are applied and still passed on.
		final int itemId = _item.getItemId();

		// Repeat items count as handled only when a list exists; without one they go to the base
		// class.
		if (itemId == R.id.repeat_mode_off)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			else
			{
				handled = false;
			}
		}
		else if (itemId == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			else
			{
				handled = false;
			}
		}
		else if (itemId == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			else
			{
				handled = false;
			}
		}

		else if (itemId == R.id.shuffle_mode_off)
		{
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
		}
		else if (itemId == R.id.shuffle_mode_on)
		{
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
		}

		else if (itemId == R.id.goto_current_track)
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}

		else if (itemId == R.id.refresh)
		{
			// The scroll position is saved first, so refreshList can restore it when the expanded
			// list arrives.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
		}

		else if (itemId == R.id.share)
		{
			String text = "";
			// Share text is chosen in order: the service's now-playing text plus the track URL
			// when the service is prepared, else the local current item through
			// buildNowPlayingText, else the app's default name. Example: a prepared service whose
			// text is no_track and whose item does not share its URL gives empty text, so the
			// default name is used.
			if ((audioService != null) && audioService.isPrepared())
			{
				String nowPlayingText = audioService.getNowPlayingText();
				if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && !nowPlayingText.equals(getString(R.string.no_track)))
				{
					text = getString(R.string.listening_to, nowPlayingText);
				}
				AudioItem item = audioService.getCurrentItem();
				if ((item != null) && item.shouldShareUrl())
				{
					if (text.length() > 0) { text += " "; }
					String shoutcastUrl = item.url;
					text += shoutcastUrl;
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != INVALID_INDEX))
			{
				AudioItem item = playlist.getCurrentItem();
				text = buildNowPlayingText(item);
			}
			// If still no text, use the default text
			if (text.length() == 0)
			{
				String default_text = AppInfo.getDefaultName(this, fallbackNameId);
				text = getString(R.string.listening_to, default_text);
			}
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(sendIntent);
			handled = true;
		}

		else if (itemId == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
		}
		else
		{
			handled = false;
		}

		if (!handled)
		{
			return super.onOptionsItemSelected(_item) ? true : false;
		}
		return true;
	}

 @Override
	protected void onActivityResult(int _request, int _result, Intent _intent)
	{
		if (_request == REFERENCE_WRITE_SETTINGS)
		{
			// Back from the system write-settings screen: with access granted the pending set-as
			// action continues; otherwise the pending pair is dropped. The base class sees every
			// result.
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != INVALID_INDEX && pendingTrackIndex != INVALID_INDEX)
				{
					setAsWithPermission(pendingPermissionRequest, pendingTrackIndex);
				}
			}
			else
			{
				pendingPermissionRequest = INVALID_INDEX;
				pendingTrackIndex = INVALID_INDEX;
			}
		}
		super.onActivityResult(_request, _result, _intent);
	}

 @Override
	public boolean onContextItemSelected(MenuItem _item)
	{
		// onCreateTrackContextMenu stores the track position as the item id and the action as the
		// group id; an id of -1 is not a track item.
		final int trackIndex = _item.getItemId();
		if (trackIndex == INVALID_INDEX) {
			return super.onContextItemSelected(_item);
		}

		final int groupId = _item.getGroupId();
		switch (groupId)
		{
		// Get Track Info
		case 6:
			// Showing the GET dialog runs onPrepareDialog, which starts the fetch for
			// trackInfoItem.
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					audioItem.trackType.isLiveStream();
					trackInfoItem = audioItem;
					showDialog(GET_TRACK_INFO_DIALOG);
				}
			}
			return true;

		// Set as
		case 1:
			if (ringtoneMenuEnabled)
			{
				// Without write-settings access the user is first sent to the settings screen, and
				// onActivityResult resumes the action.
				if (!canWriteSettings())
				{
					setAsWriteSettings(REFERENCE_WRITE_SETTINGS_RINGTONE, trackIndex);
				}
				else
				{
					setAsWithPermission(REFERENCE_WRITE_SETTINGS_RINGTONE, trackIndex);
				}
			}
			return true;
		case 2:
			if (notificationMenuEnabled)
			{
				if (!canWriteSettings())
				{
					setAsWriteSettings(REFERENCE_WRITE_SETTINGS_NOTIFICATION, trackIndex);
				}
				else
				{
					setAsWithPermission(REFERENCE_WRITE_SETTINGS_NOTIFICATION, trackIndex);
				}
			}
			return true;
		case 3:
			if (alarmMenuEnabled)
			{
				if (!canWriteSettings())
				{
					setAsWriteSettings(REFERENCE_WRITE_SETTINGS_ALARM, trackIndex);
				}
				else
				{
					setAsWithPermission(REFERENCE_WRITE_SETTINGS_ALARM, trackIndex);
				}
			}
			return true;
		case 4:
			if (shareMenuEnabled)
			{
				Intent intent = null;
				// The share text is built for the chosen track rather than the playing one.
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						String text = buildNowPlayingText(item);
						// If still no text, use the default text
						if (text.length() == 0)
						{
							String default_text = AppInfo.getDefaultName(this, fallbackNameId);
							text = getString(R.string.listening_to, default_text);
						}
						intent = new Intent();
						intent.setAction(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null)
				{
					startActivity(intent);
				}
			}
			return true;
		// Queue
		case 11:
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				// Queue and Download start a download only for downloadable non-stream tracks.
				// With the cache service bound the call goes to it directly; otherwise a DOWNLOAD
				// intent starts the service, with AUTOPLAY true for Queue and false for Download.
				if ((item != null) && item.isDownloadable() && !item.trackType.isLiveStream())
				{
					if (cacheService != null)
					{
						cacheService.download(item.url, false, true);
					}
					else
					{
						Intent downloadIntent = new Intent("com.dalrinor.albumdangdutterpopuler.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.FROM_URI", item.url);
						downloadIntent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.AUTOPLAY", true);
						startService(downloadIntent);
					}
					// The break leads to the shared analytics calls after the switch.
					break;
				}
			}
			return true;
		// Download
		case 12:
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if ((item != null) && item.isDownloadable() && !item.trackType.isLiveStream())
				{
					if (cacheService != null)
					{
						cacheService.download(item.url, false, false);
					}
					else
					{
						Intent downloadIntent = new Intent("com.dalrinor.albumdangdutterpopuler.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.FROM_URI", item.url);
						downloadIntent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
			}
			return true;
		// Cancel download
		case 13:
			// Cancelling a download needs the bound cache service; there is no intent route.
			if ((playlist != null) && (cacheService != null))
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null)
				{
					cacheService.cancelDownload(item.url);
				}
			}
			return true;
		// Play
		case 14:
		case 15:
			// Both play groups go through playTrackAt and then the analytics calls after the
			// switch.
			playTrackAt(trackIndex);
			break;
		// Pause
		case 16:
			// Pause and Stop act only when the chosen track is the service's current track in this
			// same list, and turn off auto-resume first.
			if ((audioService != null) && (playlist != null) &&
					playlist.matches(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(trackIndex))
			{
				audioService.playerType = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			return true;
		// Stop
		case 17:
			if ((audioService != null) && (playlist != null) &&
					playlist.matches(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(trackIndex))
			{
				audioService.playerType = 0;
				audioService.setAutoResume(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			return true;

		// Clear resume point / Reset cached progress
		case 18:
			if ((audioService != null) && (playlist != null))
			{
				boolean cacheModified = false;
				// For the current track the player also seeks back to 0. Progress is keyed by
				// the track's URL, as downloads are.
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.playerType = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUrl(trackIndex), 0);
					}
					cacheModified = true;
				}
				else if (cacheService != null)
				{
					cacheService.setProgress(playlist.getUrl(trackIndex), 0);
					cacheModified = true;
				}
				if (cacheModified)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) { adapter.notifyDataSetChanged(); }
				}
			}
			return true;

		// Delete file
		case 19:
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null)
				{
					// Deletion goes through the bound service or, when unbound, a DELETE intent.
					if (cacheService != null)
					{
						cacheService.deleteCachedFile(item.url);
					}
					else
					{
						Intent deleteIntent = new Intent("com.dalrinor.albumdangdutterpopuler.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.FROM_URI", item.url);
						startService(deleteIntent);
					}
				}
			}
			return true;

		default:
			{
				return super.onContextItemSelected(_item);
			}
		}
		// Reached only from cases that break: Queue when it starts a download, and both Play
		// groups.
		getEventName();
		getActivityTitleForAnalytics();
		return true;
	}

 @Override
	protected void onRestoreInstanceState(Bundle _savedInstanceState)
	{
		super.onRestoreInstanceState(_savedInstanceState);
	}

 @Override
	protected void onResume()
	{
		super.onResume();
	}

 @Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

 @Override
	public void onSaveInstanceState(Bundle _outState)
	{
		super.onSaveInstanceState(_outState);
		// The item is written only when present; onCreate then reads null.
		if (trackInfoItem != null)
		{
			_outState.putParcelable(TRACK_BEING_PROCESSED, trackInfoItem);
		}
		_outState.putString(LAST_404_HTML, lastBadHtml);
		_outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog so a rotated dialog reopens at the same
		// place.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollingView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollingView != null)
			{
				trackInfoScrollY = scrollingView.getScrollY();
				_outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		_outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		_outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		_outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		_outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		_outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		_outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		_outState.putBoolean(PROGRESS_ACTION_STATE, startProgressWhenReady);
		_outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		_outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		_outState.putString(STATUS_TEXT, statusText);
	}

 @Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			// Set before bindService so a second onStart before onStop does not bind twice.
			serviceBinding = true;
			Intent audio_service_intent = new Intent("com.dalrinor.albumdangdutterpopuler.audio.action.START", null, this, AudioService.class);
			audio_service_intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed; playerConnection receives it.
			bindService(audio_service_intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			// The cache service is bound separately; cacheConnection switches its cache file and
			// runs a sync.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register the receiver
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalrinor.albumdangdutterpopuler.broadcast.STATE_CHANGED");
			filter.addAction("com.dalrinor.albumdangdutterpopuler.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalrinor.albumdangdutterpopuler.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalrinor.albumdangdutterpopuler.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalrinor.albumdangdutterpopuler.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register the set ringtone service receiver
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalrinor.albumdangdutterpopuler.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalrinor.albumdangdutterpopuler.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Register the playlist manager receiver
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalrinor.albumdangdutterpopuler.Audio345653.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalrinor.albumdangdutterpopuler.Audio345653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalrinor.albumdangdutterpopuler.Audio345653.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalrinor.albumdangdutterpopuler.Audio345653.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalrinor.albumdangdutterpopuler.Audio345653.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Sets up the seek bar from any service reference already held; playerConnection calls it
		// again once the service connects.
		setupSeekBar();
	}

 @Override
	protected void onRestart()
	{
		super.onRestart();

		// Only manager-backed lists are refreshed. The manager's stored status picks the action:
		// EXPANDED re-expands from resources, SAVED reloads a list up to a day old, and other
		// statuses leave the list alone.
		if (playlistExpandable)
		{
			AdLoader.refresh();
			PlaylistStatus status = Audio345653_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000);		// milliseconds in 24 hours
			}
		}
	}

 @Override
	protected void onPrepareDialog(int _id, Dialog _dialog)
	{
		super.onPrepareDialog(_id, _dialog);
		switch (_id)
		{
		case SHOW_TRACK_INFO_DIALOG:
			// Runs on every showDialog. Each optional field shows its heading, divider and text
			// only when non-empty and hides all three otherwise; an empty title shows the no-title
			// string.
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))?
							trackInfoTitle : getString(R.string.track_has_no_title);
					titleText.setText(title);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
					if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
					if (artistLine != null) { artistLine.setVisibility(View.GONE); }
					if (artistText != null) { artistText.setVisibility(View.GONE); }
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
					if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
					if (albumLine != null) { albumLine.setVisibility(View.GONE); }
					if (albumText != null) { albumText.setVisibility(View.GONE); }
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
					if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
					if (yearLine != null) { yearLine.setVisibility(View.GONE); }
					if (yearText != null) { yearText.setVisibility(View.GONE); }
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
					if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
					if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
					if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
					if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after the dialog has laid out its text,
							// when the saved offset can be reached.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
					if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
					if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
				}
			}
			break;

		case GET_TRACK_INFO_DIALOG:
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null)
			{
				// Live streams fetch station data; other tracks read their tags from an asset or
				// from the network.
				if (audioItem.trackType.isLiveStream())
				{
					// A stream whose URL equals lastBadHtml is not fetched again; the dialog shows
					// the item's own details with ShoutcastInfo.empty().
					if (isDifferentFromLastBad(audioItem.url))
					{
						trackInfoItem = audioItem;
						HtmlFetchTask.Listener listener = new HtmlFetchTask.Listener()
						{
							@Override
							public void onInfoLoaded(ShoutcastInfo _result)
							{
								showTrackInfo(audioItem, _result);
							}

							@Override
							public void onTrackInfoError()
							{
								// Failure and cancellation both clear the fetch fields and drop
								// the progress dialog.
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(GET_TRACK_INFO_DIALOG);
							}

							@Override
							public void onTrackInfoCancelled()
							{
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(GET_TRACK_INFO_DIALOG);
							}
						};
						HtmlFetchTask fetcher = new HtmlFetchTask(listener);
						trackInfoTask = fetcher;
						fetcher.execute(new String[]{audioItem.url});
					}
					else
					{
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					}
				}
				else
				{
					trackInfoItem = audioItem;
					InfoLoadTask.Listener listener = new InfoLoadTask.Listener()
					{
						// Loaded tags lead to showTrackInfo with ShoutcastInfo.empty(), which
						// fills the dialog from the item's own title and description.
						@Override
						public void onTagsLoaded(String _album, String _artist, String _year)
						{
							showTrackInfo(audioItem, ShoutcastInfo.empty());
						}

						@Override
						public void onTrackInfoError()
						{
							trackInfoTask = null;
							trackInfoItem = null;
							// removeDialog is posted to the main-thread handler rather than called
							// from inside the callback.
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									public void run()
									{
										removeDialog(GET_TRACK_INFO_DIALOG);
									}
								});
							}
						}

						@Override
						public void onTrackInfoCancelled()
						{
							// Nothing to do
						}
					};
					// Asset tracks are opened by path inside the list's folder; a missing asset
					// raises IOException, handled below like a failed fetch.
					if (audioItem.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try
						{
							String filename = audioItem.url;
							// A screen restored while its list still loads has no list yet; the
							// folder is then the list's id, a built list's folder.
							String audioFolder = (playlist != null) ? playlist.folder : "Audio345653/playlist_820410_495624_345653";
							String assetPath = filename;
							if ((audioFolder != null) && !"".equals(audioFolder))
							{
								// Example: folder F and file a.mp3 give F/a.mp3; an empty or null
								// folder leaves the bare file name.
								assetPath = audioFolder + "/" + filename;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						}
						catch (IOException ioException)
						{
							ioException.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									public void run()
									{
										removeDialog(GET_TRACK_INFO_DIALOG);
									}
								});
							}
						}
					}
					else
					{
						NetworkInfoTask networkTask = new NetworkInfoTask(listener);
						trackInfoTask = networkTask;
						networkTask.execute(new String[]{audioItem.url});
					}
				}
			}
			else
			{
				// The dialog was opened without an item to show info for
				if (handler != null)
				{
					// Posting lets onPrepareDialog finish before the dialog is removed.
					handler.post(new Runnable()
					{
						public void run()
						{
							removeDialog(GET_TRACK_INFO_DIALOG);
						}
					});
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu _menu)
	{
		// Each time the menu opens, the submenu entry for the stored shuffle and repeat modes is
		// checked; repeat falls back to the off entry for OFF or any other mode.
		MenuItem shuffle_item = _menu.findItem(R.id.shuffle_mode);
		if (shuffle_item != null)
		{
			SubMenu shuffle_menu = shuffle_item.getSubMenu();
			if (shuffle_menu != null)
			{
				Playlist.ShuffleMode shuffle_mode = getShuffleMode();
				int check_item_id = (shuffle_mode == Playlist.ShuffleMode.SEQUENTIAL)?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem check_item = shuffle_menu.findItem(check_item_id);
				if (check_item != null) { check_item.setChecked(true); }
			}
		}
		MenuItem repeat_item = _menu.findItem(R.id.repeat_mode);
		if (repeat_item != null)
		{
			SubMenu repeat_menu = repeat_item.getSubMenu();
			if (repeat_menu != null)
			{
				Playlist.RepeatMode repeat_mode = getRepeatMode();
				int check_item_id = R.id.repeat_mode_off;
				switch (repeat_mode)
				{
				case ONE_TRACK:
					check_item_id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					check_item_id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem check_item = repeat_menu.findItem(check_item_id);
				if (check_item != null) { check_item.setChecked(true); }
			}
		}
		return super.onPrepareOptionsMenu(_menu);
	}

	@Override
	public void onRequestPermissionsResult(int _request, String[] _permissions, int[] _grantResults)
	{
		switch (_request)
		{
		case REFERENCE_WRITE_SETTINGS_RINGTONE:
			// The request code is the set-as action; granted storage permission runs it for the
			// remembered track. The pending pair is cleared afterwards whatever the outcome.
			if ((_grantResults.length > 0) && (_grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REFERENCE_WRITE_SETTINGS_NOTIFICATION:
			if ((_grantResults.length > 0) && (_grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REFERENCE_WRITE_SETTINGS_ALARM:
			if ((_grantResults.length > 0) && (_grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(_request, _permissions, _grantResults);
			break;
		}
		pendingPermissionRequest = INVALID_INDEX;
		pendingTrackIndex = INVALID_INDEX;
	}

 @Override
	protected void onPause()
	{
		super.onPause();

		// Saves the list scroll position and playback state on every pause.
		savePlaybackState();

		retainingConfig = false;
	}

 @Override
	protected void onStop()
	{
		super.onStop();

		// Manager-backed lists are saved unless the manager is already saving or expanding.
		if (playlistExpandable)
		{
			// Save the playlist
			if (!Audio345653_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind the service, also while a bind is still pending
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unregister the receiver
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister the ringtone receiver
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unregister the playlist manager receiver
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached title and seek bar views are dropped so they are looked up again; this also
		// ends the progress updater, which stops when seekBar is null.
		trackTitleView = null;
		seekBar = null;

		// Stop the refresh animation
		stopRefreshAnimation();
	}

 @Override
	protected void onUserLeaveHint()
	{
	}

 @Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//	PRIVATE INSTANCE METHODS
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 *	Builds the analytics event name.
	 *
	 *	@return	The name.
	 */
	private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

	private void setTrackTitle(String _title)
	{
		// statusText is updated even when the view cannot be found, so the title survives a save
		// and restore.
		statusText = _title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(_title);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode _mode)
	{
		ImageView repeat_indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat_indicator != null)
		{
			int tint;
			// Each mode picks an icon and tint, applied after the switch; OFF uses the inactive
			// tint, ONE_TRACK and ALL_TRACKS the active one. The default case sets its own filter
			// and returns.
			switch (_mode)
			{
			case OFF:
				repeat_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				tint = inactiveTint;
				break;
			case ONE_TRACK:
				repeat_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				tint = activeTint;
				break;
			case ALL_TRACKS:
				repeat_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat_indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				tint = activeTint;
				break;
			default:
				repeat_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat_indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeat_indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode _mode)
	{
		ImageButton shuffle_indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle_indicator != null)
		{
			int tint;
			// SHUFFLE keeps the current icon and only changes the tint.
			switch (_mode)
			{
			case SEQUENTIAL:
				shuffle_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				tint = inactiveTint;
				break;
			case SHUFFLE:
				tint = activeTint;
				break;
			default:
				shuffle_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle_indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffle_indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Links _playlist to the service. If the service holds another instance with the same id,
	 * the service's current index is checked. When it is stale, the index is found again in
	 * _playlist, first by item identity and then by URL. If the ids differ, the method returns
	 * before setPlaylist, so the service keeps its own list. Callers pass the playlist field,
	 * which is what the identity test below compares against.
	 */
	private void updatePlaylistFromService(Playlist _playlist)
	{
		if ((audioService != null) && (_playlist != null))
		{
			Playlist service_playlist = audioService.getPlaylist();
			if (service_playlist != null)
			{
				Playlist.prepare();
				if (!service_playlist.isSameAs(playlist))
				{
					boolean matching_urls = service_playlist.matches(_playlist);
					if (!matching_urls) { return; }

					// Test the playlist index from the service
					int item_index = service_playlist.getCurrentIndex();
					// Example: the service's index is 3 but its item 3 is no longer its current
					// item; the current item is looked up in _playlist, say found at 5, and index
					// 5 is set.
					if ((item_index == INVALID_INDEX) ||
							!AudioItem.areSame(
								service_playlist.getItem(item_index),
								audioService.getCurrentItem()))
					{
						// The index is out of date, probably because the playlist has been updated
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							// Try to find the item by object identity rather than by URL
							item_index = _playlist.indexOf(item);
							if (item_index == INVALID_INDEX)
							{
								item_index = _playlist.indexOfUrl(item.url);
							}
						}
						else
						{
							item_index = INVALID_INDEX;
						}
					}
					// An item not found leaves INVALID_INDEX, and _playlist keeps its own current
					// index.
					if (_playlist.isValidIndex(item_index))
					{
						_playlist.setCurrentIndex(item_index);
					}
				}
				// The service's playback state is copied so savePlaybackState stores it with this
				// list.
				_playlist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(_playlist);
			audioService.playerType = 0;
		}
	}

	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The first call creates the adapter; later calls only swap in the current list.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio345653));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) { adapter.setPlaylist(playlist); }
		}

		// Restore the previous scroll position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// Restores the first visible row saved by savePlaybackState, 0 when nothing was saved.
		if (prefs != null)
		{
			int first_visible = prefs.getInt(AUDIO_ACTIVITY_LIST_INDEX, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(first_visible);
			}
		}

		// Needs both a list and a service; if the service connects later, playerConnection makes
		// the same check.
		if (startPlaybackPending && (playlist != null) && (audioService != null))
		{
			// Start playing from the first track if the service is idle,
			// or paused on another playlist
			boolean resume = false;
			boolean current_track_playing = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped())
			{
				resume = true;
			}
			else if (audioService.isPaused() && !current_track_playing)
			{
				resume = true;
			}
			if (resume) { playTrackAt(0); }
			// Cleared whether or not playback started, so the attempt happens once.
			startPlaybackPending = false;
		}
	}

 @Override
	public final void onTrackClick(int _index)
	{
		if (_index < 0) return;
		playTrackAt(_index);
		getEventName();
		getActivityTitleForAnalytics();
	}

 @Override
	public final void onCreateTrackContextMenu(ContextMenu _menu, int _position)
	{
		if (playlist != null && playlist.isValidIndex(_position))
		{
			AudioItem audioItem = playlist.getItem(_position);
			if (audioItem != null)
			{
				_menu.setHeaderTitle(audioItem.title);
				// Each item's id is the track position and its group the action, decoded by
				// onContextItemSelected.
				_menu.add(6, _position, 0, R.string.audio_context_menu_track_info);
			} else {
				_menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Set as...
			if (ringtoneMenuEnabled && hasCellularService())
			{
				// The ringtone entry appears only on devices that report a phone radio.
				_menu.add(1, _position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				_menu.add(2, _position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				_menu.add(3, _position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				_menu.add(4, _position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.dalrinor.albumdangdutterpopuler.Audio345653.PlaylistManager.action.SAVE",
				null, this, Audio345653_PlaylistManager.class);
		saveIntent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILENAME", "Audio345653_playlist.json");
		// The manager takes the list from its static slot, so it is stored there before the SAVE
		// intent starts the service.
		Audio345653_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void loadPlaylist(long maxAgeMilliseconds)
	{
		// Load the playlist in the background
		Intent loadIntent = new Intent("com.dalrinor.albumdangdutterpopuler.Audio345653.PlaylistManager.action.LOAD",
				null, this, Audio345653_PlaylistManager.class);
		loadIntent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILENAME", "Audio345653_playlist.json");
		// Max age in milliseconds; the manager answers with PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED.
		loadIntent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loadIntent);
	}

	private void expandPlaylist()
	{
		// Refresh the playlist in the background
		Intent expand_intent = new Intent("com.dalrinor.albumdangdutterpopuler.Audio345653.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio345653_PlaylistManager.class);
		// The shell list carries only id, type, modes and owner; the manager fills it from the
		// four resource arrays and then writes it to the JSON file.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio345653/playlist_820410_495624_345653";
		expander.type = Playlist.Type.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist new_play_list = expander.build();
		Audio345653_PlaylistManager.setCurrentPlaylist(new_play_list);
		expand_intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio345653_track_files);
		expand_intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio345653_track_titles);
		expand_intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio345653_track_descriptions);
		expand_intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio345653_track_types);
		expand_intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILENAME",
				"Audio345653_playlist.json");
		expand_intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand_intent);
		updateRefreshAnimation();
	}

	private void playTrackAt(int _index)
	{
		if (playlist != null) { playlist.setCurrentIndex(_index); }
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item comes from the adapter; the play intent is sent only when it exists and a
		// service is bound.
		AudioItem audioItem = adapter != null? (AudioItem)adapter.getItem(_index) : null;
		if ((audioItem != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoResume(false);
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.TRACK_INDEX", _index);
			startService(startIntent);
			// Clearing the title view makes setupSeekBar refill the title from the service.
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				// Not yet bound: the same intent binds the service, and playerConnection sets up
				// the seek bar when it arrives.
				bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				setupSeekBar();
			}
		}
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(AUDIO_ACTIVITY_PREFS_NAME, MODE_PRIVATE);
	}

	private void setCurrentTimeText(String _time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(_time);
		}
	}

	private void setTotalTimeText(String _time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(_time);
		}
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int first_visible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, when no row is fully visible, is stored as 0.
			if (first_visible == RecyclerView.NO_POSITION) { first_visible = 0; }
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefs_editor = prefs.edit();
				if (prefs_editor != null)
				{
					prefs_editor.putInt(AUDIO_ACTIVITY_LIST_INDEX, first_visible);
					if (playlist != null)
					{
						prefs_editor.putString(AUDIO_ACTIVITY_RESTORE_PREFERENCES, playlist.playerState.name());
						prefs_editor.putInt(AUDIO_ACTIVITY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before the method
					// returns.
					prefs_editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only with a bound service whose list matches this one, so a service busy with
		// another list does not count.
		boolean playingThisPlaylist = ((audioService != null) &&
				(playlist != null) &&
				playlist.matches(audioService.getPlaylist()));
		return playingThisPlaylist;
	}
	
	private void setPlaylistMode(final Playlist.ShuffleMode _mode, String _message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = _mode;
			if (_mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		// The service's list is shuffled only if its order differs from the local one. When both
		// fields hold the same instance, the local shuffle has already reordered it and
		// hasSameOrder is true, so it is not shuffled twice.
		Playlist playback_playlist = (audioService != null)? audioService.getPlaylist() : null;
		if (playback_playlist != null)
		{
			playback_playlist.shuffleMode = _mode;
			if (_mode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean same_playlist = ((playlist != null)? playback_playlist.hasSameOrder(playlist) : false);
				if (!same_playlist)
				{
					playback_playlist.shuffle();
				}
			}
		}
		updateShuffleIndicator(_mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// The mode is persisted by name and read back by getShuffleMode.
				editor.putString(AUDIO_ACTIVITY_PLAYLIST_MODE, _mode.name());
				editor.commit();
			}
		}
		if ((_message != null) && (_message.length() > 0))
		{
			showToast(_message);
		}
	}

	private void setRepeatMode(final Playlist.RepeatMode _mode, String _message)
	{
		// The service gets the mode directly; the local list and preferences follow.
		if (audioService != null) { audioService.setRepeatMode(_mode); }
		if (playlist != null)
		{
			playlist.repeatMode = _mode;
		}
		updateRepeatIndicator(_mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(AUDIO_ACTIVITY_REPEAT_MODE, _mode.name());
				editor.commit();
			}
		}
		if ((_message != null) && (_message.length() > 0))
		{
			showToast(_message);
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// valueOf returns a constant or throws, so the fallbacks below are reached only when
			// getPrefs returns null. A stored name that is not a constant throws.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(
					AUDIO_ACTIVITY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// Same lookup as getShuffleMode, defaulting to OFF.
			mode = Playlist.RepeatMode.valueOf(prefs.getString(
					AUDIO_ACTIVITY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private void showToast(String _message)
	{
		if ((_message != null) && (_message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(_message);
				toast.show();
			}
		}
	}

	/**
	 * _textColor -1 takes the active tint from the toolbar theme; any other value is used as the
	 * tint itself. The inactive tint is a dimmed active tint, or the same as it when there is no
	 * toolbar theme.
	 */
	private void applyToolbarTheme(int _textColor)
	{
		// Apply the theme
		if (_textColor == -1)
		{
			int toolbarThemeRef = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
			if (toolbarThemeRef != 0)
			{
				activeTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeStyle(this, toolbarThemeRef));
			}
		}
		else
		{
			activeTint = _textColor;
		}

		// Without a toolbar theme the inactive tint equals the active one; with one,
		// getSecondaryTextColor derives it from the theme and the active tint.
		inactiveTint = activeTint;
		int toolbarThemeRef = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
		if (toolbarThemeRef != 0)
		{
			inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeStyle(this, toolbarThemeRef), activeTint);
		}

		ImageView playIndicator = (ImageView)findViewById(R.id.play);
		if (playIndicator != null)
		{
			playIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		playIndicator = (ImageView)findViewById(R.id.pause);
		if (playIndicator != null)
		{
			playIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		TextView extraDetailsText = (TextView)findViewById(R.id.track_title);
		if (extraDetailsText != null)
		{
			extraDetailsText.setTextColor(activeTint);
		}
		extraDetailsText = (TextView)findViewById(R.id.time_current);
		if (extraDetailsText != null)
		{
			extraDetailsText.setTextColor(activeTint);
		}
		ImageView navigationButton = (ImageView)findViewById(R.id.prev);
		if (navigationButton != null)
		{
			navigationButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		navigationButton = (ImageView)findViewById(R.id.next);
		if (navigationButton != null)
		{
			navigationButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start inactive here; updateShuffleIndicator and updateRepeatIndicator
		// retint them by mode.
		ImageView shuffle_or_repeat_indicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle_or_repeat_indicator != null)
		{
			shuffle_or_repeat_indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		shuffle_or_repeat_indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (shuffle_or_repeat_indicator != null)
		{
			shuffle_or_repeat_indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		extraDetailsText = (TextView)findViewById(R.id.time_total);
		if (extraDetailsText != null)
		{
			extraDetailsText.setTextColor(activeTint);
		}
	}

	private void updatePlayPauseButtons(boolean _playing)
	{
		// Playing counts only for this list. Example: the service plays another list, so the play
		// button shows and the pause button hides.
		final boolean currently_playing = _playing && isPlayingThisPlaylist();
		if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
		if (playButton != null)
		{
			if (currently_playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
		if (pauseButton != null)
		{
			if (currently_playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showConfirmDialog(String _message, DialogInterface.OnClickListener _listener,
			DialogInterface.OnCancelListener _cancel_listener)
	{
		// One listener serves both buttons and tells them apart by the which argument; back or an
		// outside touch goes to the cancel listener.
		new AlertDialog.Builder(this).setMessage(_message)
				.setPositiveButton(android.R.string.ok, _listener)
				.setNegativeButton(android.R.string.cancel, _listener)
				.setOnCancelListener(_cancel_listener)
				.create()
				.show();
	}

	private void setAsWriteSettings(final int _action, final int _index)
	{
		pendingPermissionRequest = _action;
		pendingTrackIndex = _index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface _dialog, int _which)
							{
								switch (_which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									// The system screen is opened for this package; its result
									// comes back with REFERENCE_WRITE_SETTINGS to
									// onActivityResult.
									Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
									manageIntent.setData(Uri.parse("package:" + MUSIC_PACKAGE_NAME));
									startActivityForResult(manageIntent, REFERENCE_WRITE_SETTINGS);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionRequest = INVALID_INDEX;
									pendingTrackIndex = INVALID_INDEX;
									break;
								default:
									pendingPermissionRequest = INVALID_INDEX;
									pendingTrackIndex = INVALID_INDEX;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialogInterface)
							{
								pendingPermissionRequest = INVALID_INDEX;
								pendingTrackIndex = INVALID_INDEX;
							}
						}
		);
	}

	private void setAsWithPermission(final int _action, final int _index)
	{
		pendingPermissionRequest = _action;
		pendingTrackIndex = _index;
		// WRITE_EXTERNAL_STORAGE must be granted before any set-as runs. Without it the method
		// returns after asking, showing a rationale first when the system says one is due;
		// onRequestPermissionsResult finishes the action.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Check if we should show a rationale
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain to the user why we need the permission
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface _dialog, int _which)
							{
								switch (_which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									// pendingPermissionRequest still holds the action stored above
									// unless a reset has run, and it becomes the request code.
									ActivityCompat.requestPermissions(Audio345653.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionRequest = INVALID_INDEX;
									pendingTrackIndex = INVALID_INDEX;
									break;
								default:
									pendingPermissionRequest = INVALID_INDEX;
									pendingTrackIndex = INVALID_INDEX;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialogInterface)
							{
								pendingPermissionRequest = INVALID_INDEX;
								pendingTrackIndex = INVALID_INDEX;
							}
						}
				);
			}
			else
			{
				// No explanation needed, we can request the permission
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, _action);
			}
			// The system passes _action back to onRequestPermissionsResult when the user responds
			return;
		}
		// With permission the action maps straight to a RingtoneManager type; the pending pair is
		// then cleared.
		switch (_action)
		{
		case REFERENCE_WRITE_SETTINGS_RINGTONE:
			setAsSound(_index, RingtoneManager.TYPE_RINGTONE);
			break;

		case REFERENCE_WRITE_SETTINGS_NOTIFICATION:
			setAsSound(_index, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case REFERENCE_WRITE_SETTINGS_ALARM:
			setAsSound(_index, RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}
		pendingPermissionRequest = INVALID_INDEX;
		pendingTrackIndex = INVALID_INDEX;
	}

	private void setAsSound(int _index, int _type)
	{
		// Check if the external storage is ready
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			// External storage must be mounted; getSetAsLabel names the sound type in the message.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(_type)), Toast.LENGTH_LONG).show();
			return;
		}

		// Get the AudioItem reference
		if (playlist != null)
		{
			// An invalid index gives a null item and the could-not-get-item message.
			AudioItem audioItem = playlist.isValidIndex(_index)? playlist.getItem(_index) : null;
			if (audioItem != null)
			{
				// Cannot set live stream as ringtone
				if (audioItem.trackType.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetAsLabel(_type)), Toast.LENGTH_LONG).show();
					return;
				}
				else
				{
					// A ringtone can only be set on a device with phone service
					if (!hasCellularService() &&
							(_type == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
				}

				// Start the set ringtone service
				Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
				// The item, the list's folder and the sound type go to SetRingtoneService; its
				// outcome is broadcast to SetRingtoneReceiver.
				setRingtoneIntent.putExtra("com.dalrinor.albumdangdutterpopuler.SetRingtoneService.AUDIO_ITEM", audioItem);
				setRingtoneIntent.putExtra("com.dalrinor.albumdangdutterpopuler.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				setRingtoneIntent.putExtra("com.dalrinor.albumdangdutterpopuler.SetRingtoneService.RINGTONE_TYPE", _type);
				startService(setRingtoneIntent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private boolean canWriteSettings()
	{
		boolean permissionGranted = false;
		// Settings.System.canWrite exists from API 23; earlier versions grant the access at
		// install time, so the check passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			permissionGranted = (Settings.System.canWrite(this));
		}
		else
		{
			permissionGranted = true;
		}
		return permissionGranted;
	}

	private String getSetAsLabel(int _ringtoneType)
	{
		int labelId = -1;
		switch (_ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			labelId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			labelId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			labelId = R.string.alarm_sound;
			break;
		default:
			// Only the three RingtoneManager types used by this screen are accepted; any other
			// value throws.
			throw new IllegalArgumentException("Invalid type: " + _ringtoneType);
		}
		String label = getString(labelId);
		return label;
	}

	private boolean hasCellularService()
	{
		// Check if the telephony service has a SIM card and radio
		TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager counts as a phone; only PHONE_TYPE_NONE, as on a Wi-Fi-only
		// tablet, returns false.
		boolean isPhone = ((telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
		return isPhone;
	}

	private String buildNowPlayingText(AudioItem _item)
	{
		String text = "";
		if (_item != null)
		{
			String title = _item.title;
			if ((title != null) && (title.length() > 0))
			{
				String artist = _item.artist;
				String album = _item.album;
				String year = _item.year;
				boolean has_artist = ((artist != null) && (artist.length() > 0));
				boolean has_album = ((album != null) && (album.length() > 0));
				boolean has_year = ((year != null) && (year.length() > 0));
				// Example: title Song, artist Singer, album Hits and no year give Song (Singer,
				// Hits); with only a year it is the title and the year in parentheses.
				if (has_artist || has_album || has_year)
				{
					title += " (";
					if (has_artist)
					{
						title += artist;
						if (has_album)
						{
							title += ", " + album;
						}
						if (has_year)
						{
							title += ", " + year;
						}
					}
					else if (has_album)
					{
						title += album;
						if (has_year)
						{
							title += ", " + year;
						}
					}
					else if (has_year)
					{
						title += year;
					}
					title += ")";
				}
				// Items that share their URL get it appended after a space.
				if (_item.shouldShareUrl())
				{
					text = ((title.length() > 0)? title + " " : title) + _item.url;
				}
				else
				{
					text = title;
				}
			}
			else
			{
				// Without a title the URL alone is used.
				String url = _item.url;
				if ((url != null) && (url.length() > 0))
				{
					text = _item.url;
				}
			}
		}
		// Every path, including empty text, goes through the listening_to format; the share
		// callers then test the result for length zero.
		return getString(R.string.listening_to, text);
	}

	private boolean isCachedFileAvailable(String _url)
	{
		// True only with a bound cache service, a non-empty URL and a file at the service's path
		// for it.
		return (cacheService != null) && (_url != null) && (_url.length() > 0) &&
				new File(cacheService.getPath(_url)).exists();
	}

	/**
	 * Runs a new CacheSyncTask in place of one still running; onStop cancels it.
	 */
	private void syncCache()
	{
		if (cacheSyncTask != null) { cacheSyncTask.cancel(true); }
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.owner = this;
		cacheSyncTask.execute();
	}

	// Service connection
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName _className, IBinder _service) {
			// The binder holds a reference to the service; the cache file is switched to this
			// screen's before the first sync reads it.
			cacheService = (AudioCacheService)((ServiceBinder)_service).serviceReference.get();
			cacheBound = true;
			cacheService.switchCache(AUDIO_ACTIVITY_CACHE_FILENAME);
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName _className)
		{
			cacheBound = false;
			cacheStore = null;
		}
	};

	// Recurring playback progress updater
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Ends the repeating chain when the service or seek bar is gone; onStop nulls seekBar.
			if (audioService == null) return;

			if (seekBar == null) return;

			final int currentPosition = audioService.getCurrentPosition();
			if (currentPosition != -1)
			{
				seekBar.setProgress(currentPosition);
				setCurrentTimeText(TimeFormatter.format(currentPosition));
			}
			else
			{
				seekBar.setProgress(currentPosition);
				setCurrentTimeText("0:00");
			}
			// Reposts itself every 1000 ms only while playing, so a pause or stop ends the chain;
			// setupSeekBar starts it again.
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	void showTrackInfo(final AudioItem _item, final ShoutcastInfo _result)
	{
		// The fetch fields are cleared at once; the dialog work is posted to the main-thread
		// handler.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(GET_TRACK_INFO_DIALOG);
					String shoutcastStatus;
					// ShoutcastInfo.empty() is compared by reference. Station data adds the
					// current song title after a blank line under the item title, and five status
					// lines: online or offline, current and unique listeners, peak, max and bit
					// rate.
					if ((_result != null) && (_result != ShoutcastInfo.empty()))
					{
						String separator = System.getProperty("line.separator");
						trackInfoTitle = (_result.getSongTitle().length() > 0)?
								(_item.title + separator + separator + _result.getSongTitle()) :
								_item.title;
						shoutcastStatus =
							// Status
							getString((_result.serverStatus != 0)?
									R.string.metadata_status_online :
									R.string.metadata_status_offline)
									+ separator +
							// Current listeners
							getString(R.string.metadata_current_listeners,
									Integer.valueOf(_result.currentListeners),
									Integer.valueOf(_result.uniqueListeners))
									+ separator +
							// Peak listeners
							getString(R.string.metadata_peak_listeners,
									Integer.valueOf(_result.peakListeners))
									+ separator +
							// Max listeners
							getString(R.string.metadata_max_listeners,
									Integer.valueOf(_result.maxListeners))
									+ separator +
							// Bit rate
							getString(R.string.metadata_bitrate,
									Integer.valueOf(_result.bitrate));
					}
					else
					{
						trackInfoTitle = _item.title;
						shoutcastStatus = "";
					}
					trackInfoShoutcast = shoutcastStatus;
					// Artist, album and year are blank on this path, so onPrepareDialog hides
					// those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = _item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(SHOW_TRACK_INFO_DIALOG);
					isDifferentFromLastBad(_item.url);
				}
			});
		}
	}

	private boolean isDifferentFromLastBad(String current)
	{
		// Example: a null URL gives false; a URL equal to lastBadHtml gives false; any other URL
		// gives true and is fetched.
		boolean retryRequest = ((current != null) && !current.equals(lastBadHtml));
		return retryRequest;
	}

	// Blinks the current time while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick flips the current time between visible and invisible; BlinkTimer decides
			// when ticks happen.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkOn? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	private void setupSeekBar()
	{
		// Looked up afresh on every call, since onStop nulls the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// Enabled only while the service plays this list; otherwise the bar is disabled and
			// left as it is.
			if ((audioService != null) && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					int totalDuration = audioService.getDuration();
					// The maximum is the duration, so positions from the service map straight onto
					// progress.
					seekBar.setMax(totalDuration);
					// The title is refilled from the service when the title view has been dropped,
					// as playTrackAt and onStop do.
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					final int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int total_time = audioService.getDuration();
					// A duration of -1 shows 0:00.
					String total_time_text = (total_time != -1)? TimeFormatter.format(total_time) : "0:00";
					setTotalTimeText(total_time_text);
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar _seek_bar, int _progress, boolean _from_user)
					{
						// Only user drags seek, and only while the service plays this list; the
						// time text follows the drag either way.
						if (_from_user && (audioService != null))
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(_progress);
							}
							setCurrentTimeText(TimeFormatter.format(_progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar _seek_bar)
					{
						// Nothing to do
					}

					@Override
					public final void onStopTrackingTouch(SeekBar _seek_bar)
					{
						// Nothing to do
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName _class_name, IBinder _service)
		{
			// The binder holds a reference to the service. The seek bar is set up at once, and the
			// blink starts if the service is paused.
			audioService = (AudioService)((ServiceBinder)_service).serviceReference.get();
			serviceBound = true;
			setupSeekBar();
			// Set the blinker state
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null) { blinker.start(); }
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist service_playlist = audioService.getPlaylist();
				if ((service_playlist != null) && (service_playlist.size() != 0))
				{
					// Use the service's playlist if it is the same playlist
					if (playlist.matches(service_playlist))
					{
						// Adopting the service's instance means both sides share one list, so
						// index changes made by the service show in this screen's list.
						playlist = service_playlist;
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) { adapter.setPlaylist(service_playlist); }
					}
				}
				else
				{
					// The service has no tracks yet, so give it this playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoResume(false);
				}
				// Same start rule as refreshList: play from the first track if the service is
				// stopped, or paused on another list.
				if (startPlaybackPending)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) { playTrackAt(0); }
					startPlaybackPending = false;
				}
			}
			// Restore the previous repeat and shuffle modes
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName _class_name)
		{
			serviceBound = false;
		}
	};

	private void updateRefreshAnimation()
	{
		// Without a menu item the request is only recorded in startProgressWhenReady for
		// onCreateOptionsMenu to act on.
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		// Clears any deferred request too, so a menu built later shows no animation.
		startProgressWhenReady = false;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//	END PRIVATE METHODS
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////
}
