/*
 * Shows one bundled audio playlist as a scrolling list with a bottom control bar. It drives
 * playback through a bound AudioService and track caching through a bound AudioCacheService. The
 * playlist reaches the screen in one of two ways: it is built straight from resource arrays in
 * onCreate, or it comes from Audio345511_PlaylistManager, which loads, expands or saves it in the
 * background and answers with broadcasts that PlaylistManagerReceiver handles. Services are bound
 * and receivers registered in onStart and undone in onStop, so the handlers and controls check
 * audioService for null before using it. Shuffle and repeat choices are kept in shared preferences
 * and reapplied to each playlist that arrives, and a per-row context menu shares a track, shows
 * its info or saves it as a ringtone, notification or alarm sound once the needed permissions are
 * granted.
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

import com.dalrinor.albumdangdutterpopuler.AudioService.PlaybackState;
import com.dalrinor.albumdangdutterpopuler.Playlist.RepeatMode;
import com.dalrinor.albumdangdutterpopuler.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The Audio activity, which shows a list of track names, playback controls, current position
 * and current track name.
 *
 * Tracks may be saved as ringtones, notification or alarm sounds if the user so chooses.
 */
public class Audio345511 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.TrackClickListener,
	PlaylistAdapter.TrackContextMenuListener
{
	/**
	 * Listens for the two result actions of SetRingtoneService. It is registered and unregistered
	 * together with the other receivers in onStart and onStop.
	 */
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

	/**
	 * Handles the playlist manager's outcome broadcasts. A loaded or expanded list replaces this
	 * activity's playlist and is reconciled with the list the playback service holds. A cache miss
	 * triggers an expansion from resources, and an expansion error closes the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dalrinor.albumdangdutterpopuler.Audio345511.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Evaluated before the playlist field is overwritten below, so it compares against
				// the old list. It records whether the service had no list or was playing the
				// previous copy of this one, and that later decides the second setPlaylist call.
				boolean replacePlaylist = (audioService != null)
					&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				// The stored modes are read first and then copied onto the new list, so the user's
				// saved shuffle and repeat choices override whatever modes the loaded list holds.
				RepeatMode repeatMode = getSavedRepeatMode();
				ShuffleMode shuffleMode = getSavedShuffleMode();
				// Reads the manager's static slot, the same slot that expandPlaylist and
				// savePlaylist write through setCurrentPlaylist. When it is null, nothing in this
				// branch is applied.
				Playlist newList = Audio345511_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					Playlist newPlaylist = playlist;
					if ((audioService != null) && (newPlaylist != null))
					{
						boolean updateService = true;
						Playlist currentPlaylist = audioService.getPlaylist();

						// When the service already holds a list, the new list takes over its
						// current position and playback state, but only if both describe the same
						// playlist.
						if (currentPlaylist != null)
						{
							Playlist.prepare();

							// isSameAs and matches are separate tests. When the lists are not the
							// same but do match, the current index is carried across. When they do
							// not match, the service is playing some other playlist and
							// updateService becomes false.
							if (!currentPlaylist.isSameAs(playlist))
							{
								if (currentPlaylist.matches(newPlaylist))
								{
									// An index of -1 means the old list has no current position.
									// The playing track is then looked up in the new list, first
									// as an item and then by its URL.
									int currentIndex = currentPlaylist.getCurrentIndex();
									if (currentIndex == -1)
									{
										AudioItem track = audioService.getCurrentItem();
										if (track != null)
										{
											currentIndex = newPlaylist.indexOf(track);
											if (currentIndex == -1)
												currentIndex = newPlaylist.indexOfUrl(track.url);
										}
									}
									else
									{
										// Is the service still playing the track at this index?
										AudioItem playingTrack = audioService.getCurrentItem();
										// If the service's current item differs from the old
										// list's item at that index, the index is recomputed from
										// the playing track. With no playing track, the index
										// becomes -1.
										AudioItem oldTrack = currentPlaylist.getItem(currentIndex);

										if (!AudioItem.areSame(oldTrack, playingTrack))
										{
											// Not the same track! Find the playing track in the new playlist.
											AudioItem track = audioService.getCurrentItem();
											if (track != null)
											{
												currentIndex = newPlaylist.indexOf(track);
												if (currentIndex == -1)
													currentIndex = newPlaylist.indexOfUrl(track.url);
											}
											else
												currentIndex = -1;
										}
									}

									// Only a valid index is applied, so a failed lookup that
									// returns -1 leaves the new list's own current index
									// unchanged.
									if (newPlaylist.isValidIndex(currentIndex))
									{
										newPlaylist.setCurrentIndex(currentIndex);
									}
								}
								else
								{
									// The service plays another playlist - leave it alone
									updateService = false;
								}
							}

							// Copying the playback state lets the new list report the same playing
							// or paused state as the service.
							if (updateService)
								newPlaylist.playerState = audioService.getPlaybackState();
						}

						// Reached when the service had no list, held this same list, or held a
						// matching one; a non-matching service list is left untouched.
						if (updateService)
						{
							audioService.setPlaylist(newPlaylist);
							// Every setPlaylist in this class is followed by playerType = 0; keep
							// the two together.
							audioService.playerType = 0;
						}
					}

					// Rebinds the adapter to the new list and restores the stored scroll row. On a
					// fresh start with a bound service, it may also begin playback of track 0.
					refreshList();

					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					// Writes the reloaded list back through the manager. The EXPANDED branch below
					// has no such call, because expandPlaylist already asks for
					// SAVE_AFTER_EXPANDING.
					savePlaylist();

					// audioService cannot be null here, because replacePlaylist required it when
					// it was computed. The service gets this list when it was empty or was playing
					// the old copy.
					if (replacePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					// Re-syncs the seek bar, then restarts the blinking time display when this
					// playlist is the one the service has paused.
					updateSeekBar();
					if ((audioService != null) && isPlayingThisPlaylist())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (blinkTimer != null)
								blinkTimer.start();
						}
					}
				}
			}
			else if ("com.dalrinor.albumdangdutterpopuler.Audio345511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The playlist was not found in the cache. Expand it from the resources.
				expandPlaylist();
			}
			else if ("com.dalrinor.albumdangdutterpopuler.Audio345511.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Follows the same sequence as the PLAYLIST_LOADED branch, but without saving and
				// without refreshing the seek bar.
				boolean replacePlaylist = (audioService != null)
					&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				RepeatMode repeatMode = getSavedRepeatMode();
				ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist newList = Audio345511_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					Playlist newPlaylist = playlist;
					if ((audioService != null) && (newPlaylist != null))
					{
						boolean updateService = true;
						Playlist currentPlaylist = audioService.getPlaylist();

						if (currentPlaylist != null)
						{
							Playlist.prepare();

							if (!currentPlaylist.isSameAs(playlist))
							{
								if (currentPlaylist.matches(newPlaylist))
								{
									int currentIndex = currentPlaylist.getCurrentIndex();
									if (currentIndex == -1)
									{
										AudioItem track = audioService.getCurrentItem();
										if (track != null)
										{
											currentIndex = newPlaylist.indexOf(track);
											if (currentIndex == -1)
												currentIndex = newPlaylist.indexOfUrl(track.url);
										}
									}
									else
									{
										// Is the service still playing the track at this index?
										AudioItem playingTrack = audioService.getCurrentItem();
										AudioItem oldTrack = currentPlaylist.getItem(currentIndex);

										if (!AudioItem.areSame(oldTrack, playingTrack))
										{
											// Not the same track! Find the playing track in the new playlist.
											AudioItem track = audioService.getCurrentItem();
											if (track != null)
											{
												currentIndex = newPlaylist.indexOf(track);
												if (currentIndex == -1)
													currentIndex = newPlaylist.indexOfUrl(track.url);
											}
											else
												currentIndex = -1;
										}
									}

									if (newPlaylist.isValidIndex(currentIndex))
									{
										newPlaylist.setCurrentIndex(currentIndex);
									}
								}
								else
								{
									// The service plays another playlist - leave it alone
									updateService = false;
								}
							}

							if (updateService)
								newPlaylist.playerState = audioService.getPlaybackState();
						}

						if (updateService)
						{
							audioService.setPlaylist(newPlaylist);
							audioService.playerType = 0;
						}
					}

					refreshList();

					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					if (replacePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				// Runs even when the manager's slot was empty, so the spinner that expandPlaylist
				// started is always closed when the expansion ends.
				stopRefreshSpinner();
			}
			else if ("com.dalrinor.albumdangdutterpopuler.Audio345511.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.dalrinor.albumdangdutterpopuler.Audio345511.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status travels as an enum name. valueOf throws IllegalArgumentException for
				// a name that PlaylistStatus does not define.
				String sStatus = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.STATUS");
				if (sStatus != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
					switch (status)
					{
						case ERROR_SAVING:
						{
							break;
						}
						case ERROR_LOADING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							// Only a failed expansion has an open spinner to close. Load and save
							// errors change nothing on screen.
							stopRefreshSpinner();
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Mirrors the playback service's broadcasts into the control bar, but only while the service
	 * plays this activity's playlist. Broadcasts that concern any other playlist are dropped at
	 * the first check.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;

			if ("com.dalrinor.albumdangdutterpopuler.broadcast.STATE_CHANGED".equals(action))
			{
				// valueOf below throws NullPointerException when the STATE extra is missing, and
				// IllegalArgumentException for a name that PlaybackState does not define.
				String state = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.extra.STATE");
				intent.getIntExtra("com.dalrinor.albumdangdutterpopuler.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Playing:
					{
						// updateSeekBar resets the maximum and the position. While the service is
						// playing, it also schedules progressUpdater to tick one second later.
						updateSeekBar();
						updatePlayPauseButtons(true);

						if ((blinkTimer != null) && (currentTimeView != null))
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					// Shows the title of the track being prepared and the pause button, stops any
					// blinking, and resets the position display to zero.
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);

						if ((blinkTimer != null) && (currentTimeView != null))
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Paused:
					{
						// Shows the play button and starts blinkTimer, whose runnable flips the
						// visibility of the current time on each run.
						updatePlayPauseButtons(false);

						if (blinkTimer != null)
							blinkTimer.start();
						break;
					}
					case Stopped:
					{
						// onStop sets seekBar to null, so the view is looked up again here before
						// its progress is reset.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						updatePlayPauseButtons(false);

						// Stopped ends the blink and shows the time, as Playing and Preparing do;
						// only Paused starts it.
						if ((blinkTimer != null) && (currentTimeView != null))
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// A stopped player blanks the title. The exception is when the title
						// already shows the no-track string, which is kept.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					}
				}

				// Each state change redraws every row so the rows reflect the new state. The cache
				// states are then refreshed in the background.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				// The cache states follow the new playback state.
				updateCacheStates();
			}
			else if ("com.dalrinor.albumdangdutterpopuler.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position broadcasts are ignored until the seek bar has been found. The value is
				// in the same units as the bar's maximum, which comes from getDuration.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.dalrinor.albumdangdutterpopuler.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.dalrinor.albumdangdutterpopuler.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty or missing text becomes the no-track string. While the player is stopped,
				// other text is replaced by "" unless the title already shows no-track. For
				// example, with the player stopped, a title of "Song A" and an incoming "Song B",
				// the title is blanked.
				String text = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.extra.NOW_PLAYING_TEXT");
				if ((text == null) || (text.length() == 0))
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					if (audioService.getPlaybackState() == PlaybackState.Stopped)
					{
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.dalrinor.albumdangdutterpopuler.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.dalrinor.albumdangdutterpopuler.broadcast.ERROR".equals(action))
			{
				// Error messages appear in the title slot. A broadcast with no message leaves the
				// title unchanged.
				String message = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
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

	/**
	 * Shared by every instance of the activity; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();
	private static boolean firstLaunch = true;

	/**
	 * Track whose info dialog is being prepared. It is set while a fetch runs and is saved across
	 * recreation, so onCreate can detect an interrupted fetch and onPrepareDialog can start it
	 * again.
	 */
	AudioItem trackInfoItem = null;
	/**
	 * Last text passed to setTrackTitle. It is saved in the instance state and compared with the
	 * no-track string when the player stops.
	 */
	private String statusText;
	/**
	 * These fields back the track info dialog. showTrackInfo fills them, onPrepareDialog reads
	 * them, and they are saved and restored across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog. It is captured in onSaveInstanceState and reapplied once
	 * the description is shown.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;
	/**
	 * URL whose HTML page is not fetched again. isDifferentFromLastBad compares against it, and it
	 * survives recreation under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	InfoLoadTask infoTask;
	private CacheStore cacheStore;
	private Playlist playlist;
	/**
	 * onRetainCustomNonConfigurationInstance sets it to true, and onPause clears it.
	 */
	private boolean configChanging;
	private Toast toast = null;
	/**
	 * Visibility that the blink runnable applies next; each run flips it.
	 */
	private boolean blinkVisible = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * An ARGB colour used until applyToolbarColors replaces it. inactiveTint starts equal to it
	 * and is only faded when a toolbar theme exists.
	 */
	private int activeTint = 0xdfffffff;
	private int inactiveTint = activeTint;
	private SeekBar seekBar;
	private int toolbarColor;
	/**
	 * bindRequested is set when bindService is called, and serviceBound once onServiceConnected
	 * runs. onStart binds only when both are false, and onStop unbinds when either is set, so a
	 * bind that is still pending is also released.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Drives the runnable below, which flips the visibility of currentTimeView each time it runs.
	 * The Paused state starts it, and Playing, Preparing and Stopped stop it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		// Toggles the visibility of the current time view
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Switches fixed at true. Each one gates one context-menu entry, and shareInMenu decides
	 * whether the toolbar keeps its share action.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set in onServiceConnected and cleared only in onDestroy, so after onStop unbinds it can
	 * still point to the service object.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Most recent CacheStateTask. Each updateCacheStates call replaces it, and onStop cancels the
	 * one held here.
	 */
	private CacheStateTask cacheTask;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * True when the track arrays need the manager's load and expand path instead of a direct
	 * build. It also keeps the refresh action visible and makes onStop save the list.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshItem;
	/**
	 * True only on a fresh start, when there is no saved state. Whichever of refreshList or
	 * onServiceConnected first has both a playlist and a service may start track 0, and then
	 * clears it so this happens once.
	 */
	private boolean refreshPending;
	/**
	 * Remembers a spinner request made before the options menu existed. onCreateOptionsMenu
	 * replays it once refreshItem has been found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh menu item; when false, onCreateOptionsMenu removes the item.
	 */
	private boolean needRefresh;
	private boolean cacheBound;
	/**
	 * String resource for the app name, used in share text when no track text exists. It stays -1
	 * until onCreate resolves it.
	 */
	int fallbackNameId = -1;
	/**
	 * Created with the activity, so runnables posted to it run on the main thread, where dialogs
	 * may be shown and removed.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * For both arguments, -1 means no colour. A missing window colour leaves the control bar as it
	 * is, and a missing font colour lets applyToolbarColors derive one from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int windowColor, int fontColor)
	{
		if (windowColor != -1)
		{
			this.toolbarColor = windowColor;

			LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
			if (controlBar != null)
				controlBar.setBackgroundColor(this.toolbarColor);
		}

		applyToolbarColors(fontColor);
	}

	/**
	 * Derives activeTint and inactiveTint and paints them onto the control bar. Play, pause,
	 * previous, next, the title and both times get the active tint. Shuffle and repeat start with
	 * the inactive tint until their update methods recolour them. With fontColor -1 and no toolbar
	 * theme, activeTint keeps its previous value.
	 */
	private void applyToolbarColors(int fontColor)
	{
		if (fontColor == -1)
		{
			int toolbarThemeRes = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0)
			{
				// Use high-contrast color
				fontColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeStyle(this, toolbarThemeRes));

				this.activeTint = fontColor;
			}
		}
		else
		{
			this.activeTint = fontColor;
		}

		// Starts equal to the active tint. It becomes a secondary text colour derived from that
		// tint only when a toolbar theme is defined.
		this.inactiveTint = this.activeTint;

		int toolbarThemeRes = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0)
		{
			// Fade out the inactive tint
			this.inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeStyle(this, toolbarThemeRes), this.activeTint);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(this.activeTint);

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(this.activeTint);

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(this.activeTint);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Inflates the control bar, wires the click handlers, sets up the list and restores the dialog
	 * and spinner state. It then obtains the playlist in one of three ways: it asks the manager
	 * for a saved copy, builds the list directly from resources, or, when the manager is already
	 * busy, waits for its broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set the title text
		setToolbarTitle(R.string.Audio345511_activity_title);

		// Support continuous playback within app
		ViewStub controlView = (ViewStub) findViewById(R.id.music_controls);
		if (controlView != null)
		{
			// Inflating replaces the stub with the music_controls layout. With NO_ID, the inflated
			// view keeps the id given in its own layout, which applyToolbarColors and
			// onToolbarSwatchReady look up later.
			controlView.setLayoutResource(R.layout.music_controls);
			controlView.setInflatedId(ViewStub.NO_ID);
			if (controlView.inflate() == null)
			{
				// Hide entire bottom bar
				controlView.setVisibility(View.GONE);
			}
		}

		// Guarded so a button already cached in its field is not looked up again.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		// The layout must provide R.id.recycler, because recyclerView is used below and elsewhere
		// without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (fallbackNameId == -1)
			fallbackNameId = AppInfo.getDefaultNameId(this);

		boolean mustGetTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was interrupted by recreation sets mustGetTrackInfo. Further down, that
			// makes the saved playlist's maximum age 0.
			if (trackInfoItem != null)
				mustGetTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A fresh start, with no saved state, may auto-play once a playlist and the service are
		// both available.
		refreshPending = (savedInstanceState == null);

		// If the manager is already loading or expanding, its broadcast will deliver the list, so
		// nothing is started here.
		if (!Audio345511_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio345511_track_types, R.array.Audio345511_track_files);
			if (playlistExpandable)
			{
				// An expandable list keeps the refresh action. The maximum age below is
				// 24*60*60*1000 = 86,400,000 ms, one day, or 0 while an info dialog is involved.
				// loadPlaylist sends it as MAX_AGE_MILLISECS.
				needRefresh = true;

				// Only accept a recently saved playlist unless track info is being shown
				long maxAge = (showingTrackInfo || mustGetTrackInfo) ? 0 : 24 * 60 * 60 * 1000;

				// Load the saved playlist
				loadPlaylist(maxAge);
			}
			else
			{
				// Expand Audio345511 playlist from resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Must equal the id set in expandPlaylist, or the manager would treat the
				// two as different playlists.
				expander.id = "Audio345511/playlist_820410_495624_345511";
				// The call's return value is assigned back to expander, which is then used to set
				// modes and build.
				expander = expander.addTracks(this,
					R.array.Audio345511_track_files,
					R.array.Audio345511_track_titles,
					R.array.Audio345511_track_descriptions,
					R.array.Audio345511_track_types);

				// Set the expand mode and restore the shuffle and repeat mode from user preferences
				expander.type = Playlist.Type.AUTOMATIC;
				expander.shuffleMode = getSavedShuffleMode();
				expander.repeatMode = getSavedRepeatMode();
				expander.ownerClassName = getClass().getName();

				// Build! and show the playlist to the user
				playlist = expander.build();
				// The list is built synchronously, so it shows at once. audioService is still
				// null, because binding happens in onStart, so auto-play waits for
				// onServiceConnected.
				refreshList();
			}
		}
		else
		{
			// On a fresh start while the manager is busy, expandability is worked out here. After
			// recreation it was restored from the saved state.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio345511_track_types, R.array.Audio345511_track_files);
				needRefresh = playlistExpandable;
			}

			// Shows the spinner for an expansion already running. Because the menu does not exist
			// yet, the request is deferred through startProgressWhenReady.
			if (Audio345511_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// Passing -1 lets the toolbar theme choose the font colour until a palette colour arrives.
		applyToolbarColors(-1);
	}

	/**
	 * Saves the scroll row and playback position each time the activity leaves the foreground.
	 * configChanging is cleared here and set later by onRetainCustomNonConfigurationInstance,
	 * which the framework calls only for a configuration change.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();
		configChanging = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes to the activity's own preferences. listIndex is the first fully visible row, or 0
	 * when none is fully visible. With a playlist, the player state name and current index are
	 * written as well. refreshList reads listIndex back, and commit writes synchronously.
	 */
	private void savePlaybackState()
	{
		if (layoutManager == null)
			return;

		int topItem = 0;
		int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisibleItem == RecyclerView.NO_POSITION)
			topItem = 0;
		else
			topItem = firstVisibleItem;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs == null)
			return;

		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;

		editor.putInt("listIndex", topItem);

		// Also keep playback state to start again later
		if (playlist != null)
		{
			editor.putString("playerState", playlist.playerState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}
		editor.commit();
	}

	/**
	 * False until the service is bound and a playlist exists. The control handlers use it to
	 * decide whether the service's state concerns this screen.
	 */
	private boolean isPlayingThisPlaylist()
	{
		if ((audioService == null) || (playlist == null))
			return false;
		// Compares content with matches, not identity, so a reloaded copy of the same playlist
		// still counts.
		return playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Binds both services, registers the three receivers and refreshes the seek bar. Each step is
	 * guarded against repeating, and onStop undoes each one.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			// Bind to the service. onServiceConnected will be called when the connection
			// with the service is established
			bindRequested = true;
			// The START action and PLAYER_TYPE 0 travel with the bind intent. BIND_AUTO_CREATE
			// creates the service when it is not running.
			Intent audioServiceIntent = new Intent("com.dalrinor.albumdangdutterpopuler.audio.action.START", null, this, AudioService.class);
			audioServiceIntent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.PLAYER_TYPE", 0);
			bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// cacheBound becomes true only in cacheConnection's onServiceConnected.
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// The receiver field also serves as the registered flag; onStop unregisters the receiver
		// and sets the field to null.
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
				registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalrinor.albumdangdutterpopuler.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalrinor.albumdangdutterpopuler.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalrinor.albumdangdutterpopuler.Audio345511.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalrinor.albumdangdutterpopuler.Audio345511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalrinor.albumdangdutterpopuler.Audio345511.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalrinor.albumdangdutterpopuler.Audio345511.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalrinor.albumdangdutterpopuler.Audio345511.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}

		// Keeps the bar disabled until the service is connected and playing this playlist.
		updateSeekBar();
	}

	/**
	 * On return after onStop, an expandable list is refreshed according to the manager's stored
	 * status. EXPANDED triggers a fresh expansion, SAVED reloads a copy no older than 86,400,000
	 * ms (one day), and any other status leaves the list alone.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdLoader.refresh();
			PlaylistStatus status = Audio345511_PlaylistManager.readStatus(this);
			if ((status == PlaylistStatus.EXPANDED))
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(24 * 60 * 60 * 1000); // Only use recently saved playlist
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Releases what onStart acquired, in this order: save the list, cancel the cache task, unbind
	 * both services, then unregister the receivers. The cached views are set to null so they are
	 * looked up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Skipped while a save is already running, so two SAVE requests do not overlap.
		if (playlistExpandable && !Audio345511_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds after a connection, or while a bind is still pending.
		if (serviceBound || bindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Free objects referencing broadcast receivers here
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Setting titleView to null also makes the next updateSeekBar rewrite the title from the
		// service.
		titleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Every key written here must match the key onCreate reads, including the spelling
	 * "LastBad7Html".
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is stored only while the dialog is open. Otherwise the key is absent,
		// and onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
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
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Looks up the time view once and caches it. When the layout has no such view, the text is
	 * dropped.
	 */
	private void setCurrentTime(String text)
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

	private void setTotalTime(String text)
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

	/**
	 * Reuses a single Toast, so successive messages change its text instead of creating new
	 * toasts. Null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if ((text == null) || (text.length() <= 0))
			return;

		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null)
		{
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * Marks the index as current in this playlist. If the adapter has an item at that index and
	 * the service object exists, it hands the service this playlist and sends a play intent
	 * carrying TRACK_INDEX. With no adapter item, nothing is sent.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
		if (item != null)
		{
			if (audioService != null)
			{
				// Set the current playlist
				audioService.setPlaylist(playlist);

				audioService.playerType = 0;
				audioService.setAutoResume(false);

				// The play request goes through startService, so playback is not tied to this
				// activity's binding.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.TRACK_INDEX", index);
				startService(intent);

				// Setting titleView to null makes the next updateSeekBar look up the view and set
				// the title again.
				titleView = null;

				// When the service is not bound, the same play intent is used to bind.
				// onServiceConnected then refreshes the bar.
				if (!serviceBound)
				{
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Negative positions are ignored; other positions start playback at that row.
	 */
	@Override
	public void onTrackClick(int position)
	{
		if (position < 0)
			return;

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses its group id to name the action and the row position as its item id, which
	 * onContextItemSelected reads back. The ringtone entry also requires telephony, and a row with
	 * no item still gets the remaining entries under a generic header.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if ((playlist == null) || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);

			menu.add(SUBMENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (ringtoneEnabled && hasTelephony())
			menu.add(SUBMENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(SUBMENU_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(SUBMENU_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(SUBMENU_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Dispatches on the group id. Ringtone, notification and alarm first need the write-settings
	 * permission, which is obtained through a system screen, and then storage permission, before
	 * setTrackAs runs. The playback commands act only on the row that is current in the service's
	 * playlist.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean sendTrackEvent = false;
		// The item id is the row position set in onCreateTrackContextMenu; the group id selects the
		// action.
		int index = item.getItemId();
		int groupId = item.getGroupId();
		if (index == -1)
		{
			// Index of clicked row is not set
			return super.onContextItemSelected(item);
		}

		switch (groupId)
		{
			case SUBMENU_TRACK_INFO:
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null)
					{
						trackItem.trackType.isLiveStream();
						trackInfoItem = trackItem;

						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			case SUBMENU_SET_RINGTONE:
			{
				if (!ringtoneEnabled)
				{
					// Do not return false, because the menu itself was selected,
					// and any context clicks on the items should be ignored.
					return true;
				}

				// Two-stage gate. Without write-settings permission, requestWriteSettingsThen
				// stores the request code and index and opens the system screen, and
				// onActivityResult later resumes with saveTrackWithPermission.
				if (canWriteSettings())
					saveTrackWithPermission(MY_PERMISSIONS_REQUEST_SET_DEFAULT_RINGTONE, index);
				else
					requestWriteSettingsThen(MY_PERMISSIONS_REQUEST_SET_DEFAULT_RINGTONE, index);
				return true;
			}
			case SUBMENU_SET_NOTIFICATION:
			{
				if (!notificationEnabled)
				{
					// Do not return false, because the menu itself was selected,
					// and any context clicks on the items should be ignored.
					return true;
				}

				if (canWriteSettings())
					saveTrackWithPermission(MY_PERMISSIONS_REQUEST_SET_DEFAULT_NOTIFICATION, index);
				else
					requestWriteSettingsThen(MY_PERMISSIONS_REQUEST_SET_DEFAULT_NOTIFICATION, index);
				return true;
			}
			case SUBMENU_SET_ALARM:
			{
				if (!alarmEnabled)
				{
					// Do not return false, because the menu itself was selected,
					// and any context clicks on the items should be ignored.
					return true;
				}

				if (canWriteSettings())
					saveTrackWithPermission(MY_PERMISSIONS_REQUEST_SET_DEFAULT_ALARM, index);
				else
					requestWriteSettingsThen(MY_PERMISSIONS_REQUEST_SET_DEFAULT_ALARM, index);
				return true;
			}
			case SUBMENU_SHARE_TRACK:
			{
				if (!shareEnabled)
				{
					// Do not return false, because the menu itself was selected,
					// and any context clicks on the items should be ignored.
					return true;
				}

				Intent intent = null;
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(index);
					if (track != null)
					{
						String nowPlayingText = buildNowPlayingText(track);
						if (nowPlayingText.length() == 0)
							nowPlayingText = getString(R.string.listening_to, AppInfo.getDefaultName(this, fallbackNameId));

						// Shares plain text through ACTION_SEND, so the system lets the user pick
						// the receiving app.
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
				return true;
			}
			// Downloads through the bound cache service or, when it is unbound, through a DOWNLOAD
			// intent. Both paths pass the same boolean: the third download argument here and the
			// AUTOPLAY extra there. Live streams and tracks that are not downloadable are skipped.
			case SUBMENU_CACHE_NOW:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(index);
					if ((track != null) && track.isDownloadable())
					{
						if (!track.trackType.isLiveStream())
						{
							if (cacheService != null)
								cacheService.download(track.url, false, true);
							else
							{
								Intent intent = new Intent("com.dalrinor.albumdangdutterpopuler.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.FROM_URI", track.url);
								intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.AUTOPLAY", true);
								startService(intent);
							}

							sendTrackEvent = true;
						}
					}
				}
				break;
			}
			case SUBMENU_CACHE_ALBUM:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(index);
					if ((track != null) && track.isDownloadable())
					{
						if (!track.trackType.isLiveStream())
						{
							if (cacheService != null)
								cacheService.download(track.url, false, false);
							else
							{
								Intent intent = new Intent("com.dalrinor.albumdangdutterpopuler.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.FROM_URI", track.url);
								intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				return true;
			}
			// Cancelling needs the bound service; unlike download and delete, there is no intent
			// fallback.
			case SUBMENU_CACHE_CANCEL:
			{
				if ((playlist != null) && (cacheService != null))
				{
					AudioItem track = playlist.getItem(index);
					if (track != null)
					{
						cacheService.cancelDownload(track.url);
					}
				}
				break;
			}
			// Deletes through the bound service, or through a DELETE intent carrying the track URL
			// when the service is unbound.
			case SUBMENU_DELETE_FILE:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(index);
					if (track != null)
					{
						if (cacheService != null)
							cacheService.deleteCachedFile(track.url);
						else
						{
							Intent intent = new Intent("com.dalrinor.albumdangdutterpopuler.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.FROM_URI", track.url);
							startService(intent);
						}
					}
				}
				return true;
			}
			case COMMAND_PLAYBACK_PAUSE:
			{
				if ((audioService != null) && (playlist != null))
				{
					// Pause and stop act only when the service plays this playlist and the row is
					// the current one.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 0;
						audioService.setAutoResume(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case COMMAND_PLAYBACK_STOP:
			{
				if ((audioService != null) && (playlist != null))
				{
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 0;
						audioService.setAutoResume(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			// On the row that is playing, this seeks the player to 0 and resets the cached
			// progress. On any other row, only the cached progress is reset, which needs the cache
			// service. Rows are redrawn only when one of those steps ran.
			case COMMAND_PLAYBACK_REWIND:
			{
				boolean success = false;
				if ((audioService != null) && (playlist != null))
				{
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 0;
						audioService.setAutoResume(false);

						audioService.seekTo(0);

						if (cacheService != null)
							cacheService.setProgress(playlist.getUrl(index), 0);

						success = true;
					}
					else
					{
						// Simply update the cache status that the selected item is rewound
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUrl(index), 0);
							success = true;
						}
					}

					if (success)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Play and resume both go through playTrackAt with the row index.
			case COMMAND_PLAYBACK_PLAY:
			case COMMAND_PLAYBACK_RESUME:
			{
				playTrackAt(index);
				sendTrackEvent = true;
				break;
			}
			default:
			{
				// Do not handle
				return super.onContextItemSelected(item);
			}
		}

		if (sendTrackEvent)
		{
			getEventName();
			getActivityTitleForAnalytics();
		}

		return true;
	}

	/**
	 * SHUFFLE only changes the tint and keeps the current icon. The other modes reset the shuffle
	 * icon and use the inactive tint.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode)
	{
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton == null)
			return;

		switch (shuffleMode)
		{
			case SHUFFLE:
			{
				imageButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
				break;
			}
			case SEQUENTIAL:
			{
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
			default:
			{
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Applies a shuffle mode to both this activity's list and the service's list, and reshuffles
	 * when the mode is SHUFFLE. A service list that matches this one is skipped, so a list shared
	 * by both is shuffled only once. The mode is then shown on the indicator and stored under
	 * PLAYLIST_MODE.
	 */
	private void setPlaylistMode(ShuffleMode shuffleMode, String toastMessage)
	{
		// Update the playlist modes
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist currentPlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = shuffleMode;

			// Shuffle the service's playlist unless it matches this one
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				if ((playlist == null) || !currentPlaylist.matches(playlist))
					currentPlaylist.shuffle();
			}
		}

		// Update the indicator image
		updateShuffleIndicator(shuffleMode);

		// Save the playlist operation mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
			showToast(toastMessage);
	}

	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView == null)
			return;

		switch (repeatMode)
		{
			case ALL_TRACKS:
			{
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

				imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
				break;
			}
			case ONE_TRACK:
			{
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
				break;
			}
			case OFF:
			{
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
			default:
			{
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Pushes the mode to the service first, then to the local list and the indicator, and finally
	 * stores it under REPEAT_MODE in the getPrefs file, where getSavedRepeatMode reads it back.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage)
	{
		// Update the service's repeat mode
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		// Update the playlist modes
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		// Update the indicator image
		updateRepeatIndicator(repeatMode);

		// Save the repeat operation mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
			showToast(toastMessage);
	}

	/**
	 * Reads the stored name and defaults to OFF when it is absent. valueOf never returns null, so
	 * the fallbacks to the playlist or the service apply only when getPrefs returns null. A stored
	 * name that RepeatMode does not define throws IllegalArgumentException.
	 */
	private RepeatMode getSavedRepeatMode()
	{
		RepeatMode result = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			result = RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));

		if (result == null)
		{
			if (playlist != null)
				return playlist.repeatMode;

			if (audioService != null)
				return audioService.getRepeatMode();

			result = RepeatMode.OFF;
		}

		return result;
	}

	/**
	 * Works like getSavedRepeatMode, with SEQUENTIAL as the default and the final fallback.
	 */
	private ShuffleMode getSavedShuffleMode()
	{
		ShuffleMode result = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			result = ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));

		if (result == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;

			if (audioService != null)
				return audioService.getShuffleMode();

			result = ShuffleMode.SEQUENTIAL;
		}

		return result;
	}

	/**
	 * A named file shared by every instance. It is separate from getPreferences(MODE_PRIVATE),
	 * which is keyed by activity class and holds the scroll row and playback position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.dalrinor.albumdangdutterpopuler.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Builds share text from the track's fields. Title "Song", artist "Band", no album and year
	 * "1999" give "Song (Band, 1999)". Title with album and year only gives "Song (Album, 1999)".
	 * A title alone stays bare. An untitled track uses its URL instead. The result is formatted
	 * into listening_to.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
        String text = "";
		if (item != null)
		{
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasTitle = ((title != null) && title.length() > 0);
            boolean hasArtist = ((artist != null) && artist.length() > 0);
            boolean hasAlbum = ((album != null) && album.length() > 0);
            boolean hasYear = ((year != null) && year.length() > 0);
            if (hasTitle)
            {
                text = title;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String songAndArtist = text + " (";
                    if (hasArtist)
                    {
                        songAndArtist += artist;
                        if (hasAlbum)
                            songAndArtist += ", " + album;
                        if (hasYear)
                            songAndArtist += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        songAndArtist += album;
                        if (hasYear)
                            songAndArtist += ", " + year;
                    }
                    else if (hasYear)
                        songAndArtist += year;
                    text = songAndArtist + ")";
                }
                // The URL is appended only to titled tracks, separated by a space, because an
                // untitled track already uses the URL as its whole text.
                if (item.shouldShareUrl())
                {
                    if (text.length() > 0)
                        text += " ";
                    text += item.url;
                }
            }
            else
            {
                String url = item.url;
                if ((url != null) && (url.length() > 0))
                    text = item.url;
            }
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Looks up the seek bar on each call and disables it unless the service is playing this
	 * playlist. When the service is prepared, the maximum is the duration and the progress is the
	 * position, with -1 shown as 0:00. The listener is installed again on each call, and the play
	 * and pause buttons are set to match.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService == null) || !isPlayingThisPlaylist())
			{
				seekBar.setEnabled(false);
				return;
			}

			seekBar.setEnabled(true);

			if (audioService.isPrepared())
			{
				// The max comes from getDuration, in the same units as getCurrentPosition, so a position
				// maps straight to progress.
				seekBar.setMax(audioService.getDuration());

				if (titleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int position = audioService.getCurrentPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();
				if (duration != -1)
					setTotalTime(TimeFormatter.format(duration));
				else
					setTotalTime("0:00");

				if (audioService.isPlaying())
				{
					// progressUpdater posts itself again only while the service plays, so the
					// one-second chain ends after a pause or stop.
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
				public void onProgressChanged(SeekBar seekbar, int incremental, boolean fromTouch)
				{
					// Only user drags seek; progress that code sets arrives with fromTouch false
					// and does not feed back into the player. The seek is sent only when this
					// playlist is the one playing.
					if (fromTouch && (audioService != null))
					{
						if (isPlayingThisPlaylist())
							audioService.seekTo(incremental);

						setCurrentTime(TimeFormatter.format(incremental));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekbar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekbar)
				{
				}
			});

			// audioService is non-null here, because the early return above handles null.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Exactly one of play or pause is visible. Pause shows only while the service plays this
	 * playlist, so a service playing another list leaves the play button showing here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Determine whether this service plays the selected playlist
		isPlaying = isPlaying && isPlayingThisPlaylist();

		// Update the state of the bottom bar view
		if (playButton == null)
			playButton = (ImageButton) this.findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Ticks once a second while the service plays. Each run sets the progress and the time, then
	 * posts itself again only if playback continues. A position of -1 shows 0:00.
	 */
	private final Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Update the progress bar
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Records the text in statusText even when no title view exists, so the text survives
	 * recreation through the saved state.
	 */
	private void setTrackTitle(String newTrackTitle)
	{
		statusText = newTrackTitle;

		if (titleView == null)
			titleView = (TextView) this.findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(newTrackTitle);
	}

	/**
	 * Routes the control bar buttons. Play sends the service this playlist and its current index.
	 * Previous and next go to the service only while it plays this playlist; otherwise they move
	 * this list's current index and redraw. Shuffle toggles between two modes.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		boolean sendTrackEvent = false;
		int id = v.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Set the current playlist
				audioService.setPlaylist(playlist);

				audioService.playerType = 0;

			    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			    // With a playlist that has no current track, getCurrentIndex may give -1, which is
			    // sent as is. Without a playlist, 0 is sent.
			    intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			    intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.PLAYER_TYPE", 0);
			    startService(intent);

				sendTrackEvent = true;
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceType.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Decides from the stored mode, the same value the indicator shows.
			if (getSavedShuffleMode() == ShuffleMode.SEQUENTIAL)
				setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
			// mode.
			RepeatMode repeatMode = getSavedRepeatMode();

			switch (repeatMode)
			{
				case OFF:
				{
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:
				{
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}

		if (sendTrackEvent)
		{
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Before Android 6.0 (API 23), WRITE_SETTINGS is granted at install time, so only newer
	 * systems need the runtime check.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * Treats the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE. When the
	 * manager is missing, the device also counts as a phone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if ((tm != null) && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
			return false;

		return true;
	}

	/**
	 * Checks before handing the work to SetRingtoneService: external storage must be mounted, the
	 * index must be valid, the track must not be a live stream, and a ringtone also needs
	 * telephony. The service receives the item, the playlist folder and the RingtoneManager type,
	 * and each failed check shows a toast instead.
	 */
	private void setTrackAs(int index, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			AudioItem item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				if (item != null)
				{
					if (item.trackType.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						boolean isWiFi = !hasTelephony();
						if (isWiFi && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							// Start the service
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dalrinor.albumdangdutterpopuler.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dalrinor.albumdangdutterpopuler.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dalrinor.albumdangdutterpopuler.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types this class passes have names. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int stringId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				stringId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				stringId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				stringId = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(stringId);
	}

	/**
	 * Stores the request code and index in fields so the permission callbacks can finish the job.
	 * If storage permission is already granted, it maps the code to a RingtoneManager type, calls
	 * setTrackAs at once and then resets both fields to -1. Otherwise it asks for permission,
	 * first showing an explanation dialog when the system advises one.
	 */
	private void saveTrackWithPermission(int requestCode, int index)
	{
		permissionRequestCode = requestCode;
		trackIndex = index;

		if (ContextCompat.checkSelfPermission(this,
		Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Prompt the user why permission is needed
				showConfirmDialog(getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The result arrives in onRequestPermissionsResult with the same
								// code, which then uses the stored trackIndex.
								ActivityCompat.requestPermissions(Audio345511.this,
								new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
								permissionRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Dialog was canceled or cancel button clicked
							{
								// -1 in both fields means no save is pending; onActivityResult
								// checks for that before resuming.
								permissionRequestCode = -1;
								trackIndex = -1;
								break;
							}
						}
					}

				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						trackIndex = -1;
					}
				});
			}
			else
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				requestCode);
		}
		else
		{
			// Permission has already been granted
			switch (requestCode)
			{
				case MY_PERMISSIONS_REQUEST_SET_DEFAULT_RINGTONE:
				{
					setTrackAs(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case MY_PERMISSIONS_REQUEST_SET_DEFAULT_NOTIFICATION:
				{
					setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case MY_PERMISSIONS_REQUEST_SET_DEFAULT_ALARM:
				{
					setTrackAs(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			permissionRequestCode = -1;
			trackIndex = -1;
		}
	}

	/**
	 * Explains why the permission is needed, then on OK opens the system write-settings screen for
	 * this package. The result comes back to onActivityResult under request code 50, which checks
	 * canWriteSettings again and continues with the stored code and index.
	 */
	private void requestWriteSettingsThen(final int requestCode, int index)
	{
		permissionRequestCode = requestCode;
		trackIndex = index;

		// Prompt the user why permission is needed
		showConfirmDialog(getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Open the system screen to change the setting
						Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.dalrinor.albumdangdutterpopuler"));
						startActivityForResult(settingsIntent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Dialog was canceled or cancel button clicked
					{
						permissionRequestCode = -1;
						trackIndex = -1;
						break;
					}
				}
			}

		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				trackIndex = -1;
			}
		});
	}

	/**
	 * Uses the trackIndex stored before the request. A denied or empty result, which occurs when
	 * the request is interrupted, saves nothing. Both fields are reset afterwards, whichever
	 * branch runs.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case MY_PERMISSIONS_REQUEST_SET_DEFAULT_RINGTONE:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case MY_PERMISSIONS_REQUEST_SET_DEFAULT_NOTIFICATION:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case MY_PERMISSIONS_REQUEST_SET_DEFAULT_ALARM:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		permissionRequestCode = -1;
		trackIndex = -1;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Resumes a pending save only when the setting is now granted and a code and index are still
	 * stored. Otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE)
		{
			if (canWriteSettings())
			{
				if ((permissionRequestCode != -1) && (trackIndex != -1))
					saveTrackWithPermission(permissionRequestCode, trackIndex);
			}
			else
			{
				permissionRequestCode = -1;
				trackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Both buttons report to the same listener, which tells them apart by its which argument.
	 * Dismissing the dialog without pressing a button goes to onCancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onYesSelected, DialogInterface.OnCancelListener onCancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, onYesSelected)
			.setNegativeButton(android.R.string.cancel, onYesSelected)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * Cancels a running info fetch and drops the track and service references after the superclass
	 * has been destroyed.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio345511_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Request codes for the three save targets, passed to requestPermissions and stored in
	 * permissionRequestCode.
	 */
	private static final int MY_PERMISSIONS_REQUEST_SET_DEFAULT_RINGTONE = 1;
	private static final int MY_PERMISSIONS_REQUEST_SET_DEFAULT_NOTIFICATION = 2;
	private static final int MY_PERMISSIONS_REQUEST_SET_DEFAULT_ALARM = 3;

	private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Context menu groups
	private static final int SUBMENU_SET_RINGTONE = 1;
	private static final int SUBMENU_SET_NOTIFICATION = 2;
	private static final int SUBMENU_SET_ALARM = 3;
	private static final int SUBMENU_SHARE_TRACK = 4;
	private static final int SUBMENU_TRACK_INFO = 6;
	private static final int SUBMENU_CACHE_NOW = 11;
	private static final int SUBMENU_CACHE_ALBUM = 12;
	private static final int SUBMENU_CACHE_CANCEL = 13;
	private static final int COMMAND_PLAYBACK_PLAY = 14;
	private static final int COMMAND_PLAYBACK_RESUME = 15;
	private static final int COMMAND_PLAYBACK_PAUSE = 16;
	private static final int COMMAND_PLAYBACK_STOP = 17;
	private static final int COMMAND_PLAYBACK_REWIND = 18;
	private static final int SUBMENU_DELETE_FILE = 19;

	/**
	 * Together, these hold a pending save across the permission dialogs; -1 means none is pending.
	 */
	private int permissionRequestCode = -1;
	private int trackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Takes the service from the binder, refreshes the seek bar and the blink state, and then
		// reconciles the playlists. A non-empty service list that matches this one replaces this
		// activity's list, so both use one object. An empty or missing service list receives this
		// activity's list. A non-matching list is left alone.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// We've bound to AudioService, cast the IBinder and get AudioService instance
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			updateSeekBar();

			if (audioService.getPlaybackState() == PlaybackState.Paused)
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}

			// Reconcile this activity's playlist with the one held by the playback service
			if ((playlist != null) && (audioService != null))
			{
				Playlist currentList = audioService.getPlaylist();
				if ((currentList != null) && (currentList.size() != 0))
				{
					if (playlist.matches(currentList))
					{
						// Use the current playlist, from the service
						playlist = currentList;

						audioService.playerType = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(currentList);
					}
				}
				else
				{
					// The playback service has no playlist - give it this activity's playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoResume(false);
				}

				// First start only: once a service is available, play the first track if the service
				// is stopped, or paused on another playlist, as refreshList does.
				if (refreshPending)
				{
					// Example: if the service is paused on another album, track 0 of this list
					// starts; if it is paused on this list, playback stays paused.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
						playTrackAt(0);
					refreshPending = false;
				}
			}

			// The indicators show the stored preferences, not the service's modes.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// switchCache points the service at this activity's cache file before the cache states are
		// rebuilt from it.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// We've bound to the cache service, cast the IBinder and get the AudioCacheService instance
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// Use this activity's cache file
			cacheService.switchCache("Audio345511_cache.dat");
			updateCacheStates();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// cacheService itself keeps its last value; only the flag and cacheStore are cleared.
			cacheBound = false;
			cacheStore = null;
		}
	};

	/**
	 * Runs each time a managed dialog is shown. For the info dialog it fills each section, and
	 * hides the heading, divider and text together when a value is empty. For the progress dialog
	 * it starts the fetch that fits the track: an HTML page for a live stream, an asset file
	 * descriptor for an asset, or a network read otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			if (!showingTrackInfo || (trackInfoView == null))
				return;

			TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (title != null)
 			{
				String titleString;
				// An empty or missing title shows the track_has_no_title string instead.
				if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					titleString = trackInfoTitle;
				else
					titleString = getString(R.string.track_has_no_title);
				title.setText(titleString);
			}

			View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
			{
				if (artistLabel != null)
					artistLabel.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (artistView != null)
				{
					artistView.setText(trackInfoArtist);
					artistView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistLabel != null)
					artistLabel.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (artistView != null)
					artistView.setVisibility(View.GONE);
			}

			View albumLabel = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
			{
				if (albumLabel != null)
					albumLabel.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (albumView != null)
				{
					albumView.setText(trackInfoAlbum);
					albumView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumLabel != null)
					albumLabel.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (albumView != null)
					albumView.setVisibility(View.GONE);
			}

			View yearLabel = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
			{
				if (yearLabel != null)
					yearLabel.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (yearView != null)
				{
					yearView.setText(trackInfoYear);
					yearView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearLabel != null)
					yearLabel.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (yearView != null)
					yearView.setVisibility(View.GONE);
			}

			View streamInfoLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
			View streamInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView streamInfoView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
			{
				if (streamInfoLabel != null)
					streamInfoLabel.setVisibility(View.VISIBLE);
				if (streamInfoLine != null)
					streamInfoLine.setVisibility(View.VISIBLE);
				if (streamInfoView != null)
				{
					streamInfoView.setText(trackInfoShoutcast);
					streamInfoView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (streamInfoLabel != null)
					streamInfoLabel.setVisibility(View.GONE);
				if (streamInfoLine != null)
					streamInfoLine.setVisibility(View.GONE);
				if (streamInfoView != null)
					streamInfoView.setVisibility(View.GONE);
			}

			View descLabel = trackInfoView.findViewById(R.id.description_heading);
			View descLine = trackInfoView.findViewById(R.id.description_line);
			TextView descView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
			{
				if (descLabel != null)
					descLabel.setVisibility(View.VISIBLE);
				if (descLine != null)
					descLine.setVisibility(View.VISIBLE);
				if (descView != null)
				{
					descView.setText(trackInfoDescription);
					descView.setVisibility(View.VISIBLE);


					final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (sv != null)
					{
						// Posted so the scroll runs after the description has been laid out and
						// the content has its full height.
						sv.post(new Runnable() { public void run() { sv.scrollTo(0, trackInfoScrollY); }});
					}
				}
			}
			else
			{
				if (descLabel != null)
					descLabel.setVisibility(View.GONE);
				if (descLine != null)
					descLine.setVisibility(View.GONE);
				if (descView != null)
					descView.setVisibility(View.GONE);
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			final AudioItem track = trackInfoItem;
			// With no track to describe, the progress dialog is removed in a later main-thread
			// pass rather than from inside onPrepareDialog.
			if (track == null)
			{
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
				return;
			}

			if (track.trackType.isLiveStream())
			{
				// A URL recorded in lastBadHtml is not fetched again; the dialog opens with empty
				// stream info instead.
				if (isDifferentFromLastBad(track.url))
				{
					trackInfoItem = track;
					TrackInfoFetchCallback listener = new TrackInfoFetchCallback(this, track);
					infoTask = new HtmlFetchTask(listener);
					infoTask.execute(new String[] { track.url });
				}
				else
				{
					// Do not download the HTML page, but show the dialog without track info
					showTrackInfo(track, ShoutcastInfo.empty());
				}
			}
			else
			{
				trackInfoItem = track;
				AudioInfoListener listener = new AudioInfoListener(this, track);
				if (track.isAsset())
				{
					infoTask = new AssetInfoTask(listener);
					try
					{
						// With the folder "Audio345511/playlist_820410_495624_345511" and a url of
						// "a.m4a", the asset opened is
						// "Audio345511/playlist_820410_495624_345511/a.m4a". A null or empty
						// folder uses the url alone.
						String m4aUri = track.url;
						// A screen restored while its list still loads has no list yet; the folder
						// is then the list's id, a built list's folder.
						String folder = (playlist != null) ? playlist.folder : "Audio345511/playlist_820410_495624_345511";
						if ((folder != null) && !"".equals(folder))
							m4aUri = folder + "/" + m4aUri;
						// openFd throws IOException for a missing asset or one stored compressed.
						// The catch clears the task and still shows the dialog with the track's
						// own fields.
						AssetFileDescriptor afd = getAssets().openFd(m4aUri);

						infoTask.execute(new AssetFileDescriptor[] { afd });
					}
					catch (IOException e)
					{
						e.printStackTrace();

						infoTask = null;
						trackInfoItem = null;

						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									showTrackInfo(track, null);
								}
							});
						}
					}
				}
				else
				{
					infoTask = new NetworkInfoTask(listener);
					infoTask.execute(new String[] { track.url });
				}
			}
		}
	}

	/**
	 * A null URL counts as not different, so it is never fetched.
	 */
	private boolean isDifferentFromLastBad(String uri)
	{
		if (uri == null)
			return false;
		return !uri.equals(lastBadHtml);
	}

	/**
	 * Clears the pending fetch at once. Then, on the main thread, it closes the progress dialog,
	 * fills the info fields and opens the info dialog. Artist, album and year are always set to
	 * "", so only the title, the stream block and the description can show.
	 */
	void showTrackInfo(final AudioItem track, final ShoutcastInfo info)
	{
		infoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Compares by identity with the object that ShoutcastInfo.empty() returns, and
					// treats null the same way.
					if ((info != null) && (info != ShoutcastInfo.empty()))
					{
						String eol = System.getProperty("line.separator");

						// The song playing follows after a blank line: "Title" + eol + eol + "Song".
						trackInfoTitle = (info.getSongTitle().length() > 0 ? track.title + eol + eol + info.getSongTitle() : track.title);
						// A serverStatus of 0 reads as offline and any other value as online. The
						// five status lines are joined with the platform line separator.
						trackInfoShoutcast = (info.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + eol
							+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol
							+ getString(R.string.metadata_peak_listeners, info.peakListeners) + eol
							+ getString(R.string.metadata_max_listeners, info.maxListeners) + eol
							+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = track.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastBad(track.url);
				}
			});
		}
	}

	/**
	 * True only with a cache service, a non-empty URL and an existing file at the path the service
	 * gives for that URL.
	 */
	private boolean isCachedFilePresent(String url)
	{
		return (cacheService != null) && (url != null) && (url.length() > 0)
			&& new File(cacheService.getPath(url)).exists();
	}

	/**
	 * Builds each managed dialog and keeps trackInfoView so that onPrepareDialog and
	 * onSaveInstanceState can reach its views. Closing the info dialog by OK or cancel clears
	 * showingTrackInfo. Cancelling the progress dialog cancels a running fetch and removes the
	 * dialog, so it is built anew next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface arg0, int arg1)
						{
 							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface arg0)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return pd;
			}
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Keeps or removes the share and refresh items. refreshItem is captured here so a spinner
	 * request deferred through startProgressWhenReady can start now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareInMenu)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshSpinner();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				ShuffleMode shuffleMode = getSavedShuffleMode();
				int id = (shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem item = submenu.findItem(id);
				if (item != null) item.setChecked(true);
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				RepeatMode repeatMode = getSavedRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
					{
						id = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						id = R.id.repeat_mode_all;
						break;
					}
					case OFF:
					{
						id = R.id.repeat_mode_off;
						break;
					}
				}
				MenuItem item = submenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share text prefers the prepared service's now-playing text, followed by the track URL when
	 * it should be shared; otherwise it uses this list's current item, and finally the app name.
	 * Shuffle changes are passed on to the superclass, and repeat changes need a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean consume = false;
		switch (item.getItemId())
		{
			case R.id.share:
			{
				String nowPlayingText = "";
				// Share text prefers the service's current track, then this playlist's current
				// item, then the app's name.
				if ((audioService != null) && audioService.isPrepared())
				{
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
					{
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem track = audioService.getCurrentItem();
					if ((track != null) && track.shouldShareUrl())
					{
						if (nowPlayingText.length() > 0)
							nowPlayingText += " ";
						nowPlayingText += track.url;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());

				if (nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.listening_to, AppInfo.getDefaultName(this, fallbackNameId));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

				startActivity(intent);

				consume = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				consume = true;
				break;
			}
			case R.id.shuffle_mode_on:
			case R.id.shuffle_mode_off:
			{
				ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
				switch (item.getItemId())
				{
					case R.id.shuffle_mode_off:
					{
						shuffleMode = ShuffleMode.SEQUENTIAL;
						break;
					}
				}

				// Update the new playlist playback mode
				setPlaylistMode(shuffleMode, null);

				// Not consumed here - passed on to the superclass
				consume = false;
				break;
			}
			case R.id.repeat_mode_all:
			case R.id.repeat_mode_off:
			case R.id.repeat_mode_single:
			{
				// Without a playlist, the repeat choice is ignored and the item falls through to
				// the superclass.
				if (playlist != null)
				{
					RepeatMode repeatMode = RepeatMode.OFF;
					switch (item.getItemId())
					{
						case R.id.repeat_mode_all:
						{
							repeatMode = RepeatMode.ALL_TRACKS;
							break;
						}
						case R.id.repeat_mode_single:
						{
							repeatMode = RepeatMode.ONE_TRACK;
							break;
						}
						case R.id.repeat_mode_off:
						{
							repeatMode = RepeatMode.OFF;
							break;
						}
					}

					setRepeatMode(repeatMode, null);

					consume = true;
				}
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consume = true;
				break;
			}
			// Saves the scroll row and position first, then expands again from resources and shows
			// the spinner until the manager reports EXPANDED or ERROR.
			case R.id.refresh:
			{
				consume = true;

				savePlaybackState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
		}

		return consume ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Publishes to the manager's static slot a list built without tracks, carrying this list's id,
	 * type, stored modes and owner class. It then sends the four resource arrays, the file name
	 * Audio345511_playlist.json and SAVE_AFTER_EXPANDING true. The id must equal the one used in
	 * onCreate.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.dalrinor.albumdangdutterpopuler.Audio345511.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio345511_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio345511/playlist_820410_495624_345511";
		builder.type = Playlist.Type.AUTOMATIC;

		// Restore the shuffle and repeat mode from user preferences
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.ownerClassName = getClass().getName();

		Audio345511_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILES_RES_ID", R.array.Audio345511_track_files);
		intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio345511_track_titles);
		intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio345511_track_descriptions);
		intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio345511_track_types);
		intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILENAME", "Audio345511_playlist.json");
		intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshSpinner();
	}

	/**
	 * Asks the manager to read Audio345511_playlist.json, accepting a copy no older than the given
	 * number of milliseconds. PlaylistManagerReceiver handles the LOADED and NOT_LOADED replies.
	 */
	private void loadPlaylist(long invalidateTimeOut)
	{
		// Start the service
		Intent intent = new Intent("com.dalrinor.albumdangdutterpopuler.Audio345511.PlaylistManager.action.LOAD", null, this, Audio345511_PlaylistManager.class);
		intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILENAME", "Audio345511_playlist.json");
		intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", invalidateTimeOut);
		startService(intent);
	}

	/**
	 * Without a menu item, the request is only remembered, and onCreateOptionsMenu replays it once
	 * the item exists.
	 */
	private void startRefreshSpinner()
	{
		if (refreshItem == null)
			startProgressWhenReady = true;
		else
		{
			startProgressWhenReady = false;
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	private void stopRefreshSpinner()
	{
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}

	/**
	 * The list is handed over through the manager's static slot, not through the intent, so the
	 * slot is set before the service is started.
	 */
	private void savePlaylist()
	{
		// Start the service
		Intent intent = new Intent("com.dalrinor.albumdangdutterpopuler.Audio345511.PlaylistManager.action.SAVE", null, this, Audio345511_PlaylistManager.class);
		intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILENAME", "Audio345511_playlist.json");
		Audio345511_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the
	 * stored listIndex. On a fresh start with a service, track 0 plays when the service is
	 * stopped, or paused on another playlist. refreshPending then clears, so this happens once.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio345511));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Restore scroll position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int topRow = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null)
				this.layoutManager.scrollToPosition(topRow);
		}

		if (refreshPending && (playlist != null) && (audioService != null))
		{
			boolean replacePlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !replacePlaylist))
			{
				playTrackAt(0);
			}
			refreshPending = false;
		}
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@SuppressWarnings("EmptyMethod")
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
	 * Loads content into contentAdLayout again after the superclass's delayed handling.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Brings the tracks' cache states up to date in the background.
	 */
	private void updateCacheStates()
	{
		// Only the newest task is kept in cacheTask, which is the task onStop cancels.
		cacheTask = new CacheStateTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Brings the cache states of the playlist's tracks in line with the cached files
	 * and the playback service.
	 */
	final class CacheStateTask extends AsyncTask
	{
		/**
		 * Assigned before execute. doInBackground reads the playlist and both services through
		 * this reference.
		 */
		Audio345511 activity;

		/**
		 * Returns TRUE when any cache entry changed, so onPostExecute redraws the list once. With
		 * a playback service, a missing file clears the downloaded flag, queued items download
		 * when auto-download is on, PLAYING or STREAMING entries that are no longer current become
		 * STOPPED, and the current track gets STREAMING, PLAYING or PAUSED. Without the service,
		 * only the downloaded flags are checked.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if ((currentPlaylist != null) && (activity.cacheService != null))
			{
				boolean cachingEnabled = CachePrefs.isCachingEnabled();
				boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When another playlist plays, currentItem is AudioItem.empty(). Every use of
					// isCurrent also requires playingThisPlaylist, so no row is treated as current
					// then.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// isCancelled is checked on each pass, so a cancel from onStop ends the loop
					// between tracks.
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track == null)
							continue;

						String url = track.url;
						boolean isCurrent = track.matches(currentItem);
						if (activity.cacheService.hasItem(url))
						{
							CacheItem cacheItem = activity.cacheService.getItem(url);
							// The cached flag is cleared when caching is off or the file
							// is gone.
							if (cacheItem.downloaded && !(cachingEnabled && activity.isCachedFilePresent(url)))
							{
								// The cached file is gone
								activity.cacheService.setDownloaded(url, false);
								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// Queued downloads are retried only as the cache settings allow, and never for
							// live streams.
							if (autoDownload && (state == CacheItem.CacheState.QUEUED))
							{
								if (track.isDownloadable() && !track.trackType.isLiveStream())
									activity.cacheService.download(track.url, false, false);
							}
							else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
								&& (!playingThisPlaylist || !isCurrent))
							{
								activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// Example: if the service streams track 3 of this list, row 3 is set to
						// STREAMING, while a row still marked PLAYING from before was set to
						// STOPPED in the branch above.
						if (playingThisPlaylist && isCurrent)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
								else
									activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					int count = activity.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String url = track.url;
							if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).downloaded
								&& !(cachingEnabled && activity.isCachedFilePresent(url)))
							{
								activity.cacheService.setDownloaded(url, false);
								changed = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the main thread and redraws only when something changed and the task was not
		 * cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
