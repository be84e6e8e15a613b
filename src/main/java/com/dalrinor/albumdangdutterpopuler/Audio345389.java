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
import android.content.res.Resources;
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
 * Serves as its own click listener for the control buttons and as the adapter's track-click and
 * context-menu callback, so row taps and long presses arrive in onTrackClick and
 * onCreateTrackContextMenu.
 */
public class Audio345389 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Replaced in onStart with the value PodcastPreferences returns for this context.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentHelper sharedHelper = new AndromoActivity.ParentHelper();

	private static boolean initialized = true;
    /**
     * A value of -1 means not yet resolved; onCreate fills it once from AppInfo. Both share paths
     * pass it to AppInfo.getDefaultName when no track text is available.
     */
    int fallbackNameId = -1;

    private ImageButton pauseButton;
	private ImageButton playButton;
    private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
    private TextView totalTimeView;

	private CacheStore pendingCacheTask;
	/**
	 * Holds the most recent CacheCheckTask so that onStop can cancel it; checkCache replaces it on
	 * each call without cancelling the previous task.
	 */
	private CacheCheckTask cacheTask;
	/**
	 * The trackInfo fields hold what dialog 2 displays. onSaveInstanceState stores them and
	 * onCreate reads them back, so a recreated screen can rebuild the dialog with the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the info dialog's scroll view. It is captured on save only while
	 * the dialog shows, reset to 0 for each new fetch, and reapplied in onPrepareDialog only when
	 * a description is present.
	 */
	int trackInfoScrollY;
	
	private Playlist playlist;
	/**
	 * The track whose info is being fetched for the progress dialog. It is parcelled across
	 * recreation and cleared when the fetch finishes, fails or is cancelled, and in onDestroy.
	 */
	AudioItem pendingTrack;
	/**
	 * The running info fetch, kept so that cancelling the progress dialog or destroying the screen
	 * can cancel it.
	 */
	InfoLoadTask pendingTask;
	/**
	 * True while the info dialog is meant to be shown; its OK button and cancel both clear it, and
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Holds a URI whose station HTML gave no usable result; isNewUrl compares against it and
	 * skips the fetch for that URI.
	 */
	volatile String lastBadHtml;
    /**
     * The last text given to setTrackTitle, saved across recreation; the Stopped and now-playing
     * handlers compare it with the no_track string.
     */
    private String statusText;
	
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only when onCreate gets no saved state. Whichever of onServiceConnected and updateList
     * first sees both a playlist and a service consumes it.
     */
    private boolean needsInitialLoad;
    /**
     * True when the track list has to be expanded by the playlist manager service rather than
     * built from the static arrays; onStop, onRestart and the refresh action depend on it.
     */
    private boolean playlistExpandable;

    /**
     * One reused toast, so that quick repeated taps replace its text instead of queueing several
     * toasts.
     */
    private Toast toast = null;

	/**
	 * Runs when the player service connects: it caches the service, refreshes the seek bar,
	 * restarts blinking if playback is paused, and reconciles this screen's list with the
	 * service's list.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {

			// The binder carries a reference to the service, and get() returns the service
			// instance that this screen then calls directly.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// Has to run after audioService is assigned, because updateSeekBar disables the seek
			// bar while the service is null.
			updateSeekBar();
			
			// A paused player is shown by blinking the elapsed-time label; the other states stop
			// the timer and show the label steadily.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			
			// Update the playlist
			if (playlist != null && audioService != null) {
				// If the service already holds a non-empty list that matches this one, the screen
				// adopts the service's instance, so both sides share the same current index and
				// modes.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {

					// When the service's list belongs elsewhere nothing is replaced, and that
					// other list keeps playing undisturbed.
					if (playlist.matches(serviceList)) {
						playlist = serviceList;

						audioService.playerType = 0;
						audioService.setAutoResume(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else {
					// The service had no list, or an empty one, so this screen's list becomes the
					// list the service plays.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoResume(false);
				}

				// needsInitialLoad is true only when the activity was created without saved state;
				// on the first bind the first track starts, as in updateList, only when the service
				// is stopped or paused on a different list, and the flag is cleared so later
				// rebinds do not restart playback.
				if (needsInitialLoad) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
						playTrack(0);
					}
					needsInitialLoad = false;
				}
			}

            // The indicators are read from preferences here, so they show the saved modes
            // whichever list the service ended up with.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
		}

		// Only the bound flag is cleared; audioService stays set until onDestroy clears it, and
		// serviceBinding stays set until onStop.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

    /**
     * Connection to the download cache service. On connect it selects this screen's cache file and
     * starts a cache check.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The cache has to point at this screen's file before checkCache runs, otherwise the
            // check would read another list's entries.
            cacheService.switchCache("Audio345389_cache.dat");
            checkCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // pendingCacheTask is only ever cleared, here, when the cache service goes away.
            cacheBound = false;
            pendingCacheTask = null;
        }
    };
	
	/**
	 * On each tick the timer shows or hides the elapsed-time label in turn, which produces the
	 * blinking shown while paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				int vis;
				// blinkOn starts false, so the first tick hides the label, the next shows it, and
				// so on; the state stays where it was left when the timer stops.
				if (blinkOn) {
					vis = View.VISIBLE;
				}
				else {
					vis = View.INVISIBLE;
				}
				
				currentTimeView.setVisibility(vis);
				blinkOn = !blinkOn;
			}
		}
	});
	private boolean blinkOn = false;
	
	/**
	 * Created with the activity on the main thread; background fetch listeners post dialog work
	 * through it, so the views are touched only on that thread.
	 */
	private final Handler handler = new Handler();

    /**
     * Refreshes the seek bar and elapsed time once, then schedules itself again one second later
     * only while the service reports playing, so the loop ends on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {        
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					// getCurrentPosition returns -1 when there is no position; SeekBar clamps -1
					// to its minimum and the label shows 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						// Posting on the seek bar runs the updater on the main thread;
						// updateSeekBar starts this loop.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
        }
    };

	/**
	 * Both colours are overwritten by applyToolbarTheme, which onCreate calls; from then on
	 * inactiveColor is the active colour or the theme's secondary text colour.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * The last background colour from onToolbarSwatchReady, applied to the controls bar.
	 */
	private int toolbarColor;

    /**
     * Each key written here is read back in onCreate rather than in onRestoreInstanceState, so the
     * keys in both places must stay identical.
     */
    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

        // Always save the track currently being getting info too
        if (pendingTrack != null) {
            // When this track survives, onCreate sets loadTrackInfo, which makes the first
            // playlist load pass a maximum age of 0.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        // The key spelling must match the one onCreate reads, or the last bad URI is lost on
        // recreation.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // Check that we're showing track info
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the info dialog and its view exist; otherwise
        // onCreate falls back to 0 for the missing key.
        if (showingTrackInfo && trackInfoView != null) {
            // Save the dialog state
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // refreshSpinning is true only when a spinner was requested before the refresh menu item
        // existed, which the key name describes; onCreateOptionsMenu then starts it.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
        savedInstanceState.putString("StatusText", statusText);
	}
	
	/**
	 * Restoring is done in onCreate from the same bundle, so this override only calls through.
	 */
	@Override  
	protected void onRestoreInstanceState(Bundle savedInstanceState) {  
		super.onRestoreInstanceState(savedInstanceState);  
	} 

    /**
     * Builds the list options menu: share is kept as an always-visible action or removed, and
     * refresh is kept only when the list needs expanding.
     */
    @Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {

		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
        	MenuItem item = menu.findItem(R.id.share);
        	if (item != null) {
	            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

	            if (item != null) {
	                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                item.setIcon(R.drawable.ic_share_black_24dp);
	            }
        	}
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept so updateRefreshMenu and stopRefreshAnimation can expand or collapse
        // its action view; a spinner requested before the menu existed is started now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                updateRefreshMenu();
            }
        }
        else {
            // A null refreshItem makes updateRefreshMenu set refreshSpinning instead of touching a
            // menu item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, false);	
	}
	
	/**
	 * Runs each time the menu opens, checking the shuffle and repeat radio items from the modes
	 * saved in preferences.
	 */
	@Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null) {

                int id = R.id.shuffle_mode_on;
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) id = R.id.shuffle_mode_off;

                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null) {

                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                // Any repeat mode not listed leaves the off item checked.
                switch (mode) {
                	case ALL_TRACKS:
                		id = R.id.repeat_mode_all;
                		break;
                	case OFF:
                		id = R.id.repeat_mode_off;
                		break;
                	case ONE_TRACK:
                		id = R.id.repeat_mode_single;
                		break;
                	default:
                		break;
                }

                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that leave handled false fall through to the superclass, and its result becomes the
     * return value.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
    	boolean handled = false;
    	
    	switch (item.getItemId()) {
    	    // This screen always answers this item with the no-current-track message.
    	    case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
    	    	break;
			case R.id.refresh:
                // The scroll position is saved before re-expanding; the new list arrives later
                // through the PLAYLIST_EXPANDED broadcast.
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
    	    	break;
            // The shuffle items change the mode but leave handled false, so the superclass also
            // receives the selection.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat changes are applied only when a list exists; without one the item falls
            // through to the superclass.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // The service is given its own stop action as a started intent, the same way the stop
            // button in onClick does it.
            case R.id.stop:
            	if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio345389.this,
                    	audioService.getClass()));
                }

                handled = true;
            	break;
            case R.id.share:

                // Check if we're currently playing
                String text = "";

	            // While the service has a prepared track, the share text is the now-playing text,
	            // unless that text is the no_track placeholder, followed by the track URL when the
	            // track allows sharing it.
	            if (audioService != null && audioService.isPrepared()) {
                    String trackText = audioService.getNowPlayingText();
                    if (trackText != null && trackText.length() > 0) {
                        if (!trackText.equals(getString(R.string.no_track))) {
                            // Append the title
                            text = getString(R.string.listening_to, trackText);
                        }
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        if (track.shouldShareUrl()) {
                            // For example, now-playing text "X" with a shareable URL u gives the
                            // listening_to text for "X", then a space, then u.
                            if (text.length() > 0) text += " ";
                            text += track.url;
                        }
                    }
                }
                else {
                    // Check if we have a current playlist
                    if (playlist != null) {
                        // With no prepared track, the list's current item is used through
                        // buildTrackText, but only when the list has a current index.
                        int currentTrackIndex = playlist.getCurrentIndex();
                        if (currentTrackIndex != -1) {
                            AudioItem track = playlist.getCurrentItem();
                            text = buildTrackText(track);
                        }
                    }
                }

                // Empty text falls back to the generic message built from the app's default name.
                if (text.length() == 0) {
                    // Use a generic message
                    text = getString(R.string.listening_to, AppInfo.getDefaultName(this, fallbackNameId));
                }

	            Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
	            intent.putExtra(Intent.EXTRA_TEXT, text);
	            startActivity(intent);
	            handled = true;
            	break;
	            
    	    default:
    	    	break;
    	}
    	
	    if (!handled) {
	    	// Not handled, let the superclass handle the click
	        if (super.onOptionsItemSelected(item)) {
	        	return true;
	        }
	        
	        return false;
	    }
	    
	    return true;
    }
    
    /**
     * Handles the control bar buttons; each action goes to the service as a started intent built
     * from one of the service's action names.
     */
    @Override
    public void onClick(final View v) {
    	if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {

                    // The play button first hands this screen's list to the service, then starts
                    // playback at the list's current index, or at 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
    						Audio345389.this, audioService.getClass());
                    intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
    				intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				// Pause and stop require a connected service; without one the tap does nothing.
				if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
							Audio345389.this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
							Audio345389.this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
                // When the service is on this list, it moves to the previous track itself;
                // otherwise only the list's cursor moves and the rows redraw, without any
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
							Audio345389.this, audioService.getClass()));
                }
                else {
                    // If there's a current playlist, go back
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
			}
			else if (id == R.id.next) {
                // Same split as the previous button: the service advances when it holds this list,
                // otherwise the cursor advances as a manual step.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
							Audio345389.this, audioService.getClass()));
                }
                else {
                    // If there's a current playlist, advance
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
			else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffled order, with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    
                }
			}
            else if (id == R.id.indicator_repeat) {

                // Each tap moves the repeat mode one step through the cycle OFF, ONE_TRACK,
                // ALL_TRACKS, back to OFF, with a matching toast.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
		}
	}
      
    /**
     * Looks the seek bar up again on every call because onStop drops the cached reference.
     */
    private void updateSeekBar() {
    	// The seek bar is enabled only while the service holds this list. Once a track is prepared
    	// it also gets the duration, position and times, and the progress loop starts if playing.
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if (seekBar != null) {
	    	// Check if we're currently playing
	        if (audioService != null && isPlayingCurrentPlaylist()) {
	        	// Here playing means the track is prepared, not that it is running; the running
	        	// state is checked separately before starting the progress loop.
	        	boolean playing = (audioService != null && isPlayingCurrentPlaylist() && audioService.isPrepared());
	        	
	        	seekBar.setEnabled(true);
	
	        	if (playing) {
		        	seekBar.setMax(audioService.getDuration());
		        	// The title is set only when no title view is cached yet; playTrack and onStop
		        	// clear the cached view to force this refresh.
		        	if (trackTitleView == null) {
		        		setTrackTitle(audioService.getNowPlayingText());
		        	}
		        	
		        	int position = audioService.getCurrentPosition();
		        	if (position != -1) {
		        		seekBar.setProgress(position);
		        		setCurrentTimeText(TimeFormatter.format(position));
		        	}
		        	else {
		        		seekBar.setProgress(0);
		        		setCurrentTimeText("0:00");
		        	}
		        	
		        	int duration = audioService.getDuration();
		        	// A duration of -1 means unknown and is shown as 0:00.
		        	if (duration != -1) {
		        		setTotalTimeText(TimeFormatter.format(duration));
		        	}
		        	else {
		        		setTotalTimeText("0:00");
		        	}

		        	
		        	if (audioService.isPlaying()) {
			        	seekBar.postDelayed(progressUpdater, 1000);
			        }
	        	}
	        	else {
	        		seekBar.setProgress(0);
	        	}

	    		// A new listener replaces the old one on each call; only user drags seek, and only
	    		// while the service plays this list.
	    		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	    			
	    			@Override
	    			public final void onStartTrackingTouch(SeekBar seekBar) {

	    			}
	    			
	    			@Override
	    			public final void onStopTrackingTouch(SeekBar seekBar) {

	    			}
	    			
	    			@Override
	    			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	    				if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
	    					// The elapsed-time label follows the drag even when the service is on
	    					// another list and no seek happens.
	    					setCurrentTimeText(TimeFormatter.format(progress));
				    	}
	    			}
	    		});

                // Reached only inside the branch where audioService is non-null and holds this
                // list.
                updatePlayPauseButtons(audioService.isPlaying());
	        }
	        else {
	        	if (seekBar != null) {
	        		seekBar.setEnabled(false);
	        	}
	        }
    	}
    }
    
    /**
     * Binds both services and registers the three receivers that onStop removes; each step is
     * guarded so that a repeated start does not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bind while the first is pending; only onStop clears it,
        // together with serviceBound.
        if (!serviceBound && !serviceBinding) {
        	serviceBinding = true;

            // The bind intent carries the start action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent serviceIntent = new Intent("com.dalrinor.albumdangdutterpopuler.audio.action.START",
					null, this, AudioService.class);
	        serviceIntent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.PLAYER_TYPE", 0);
	        bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound whenever it is not bound yet; its connection callback then
        // selects the cache file and checks the cache.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

		if (audioReceiver == null) {
			// Player broadcasts: state, now-playing text, position, track change and error, each
			// with the default category.
			IntentFilter filter = new IntentFilter("com.dalrinor.albumdangdutterpopuler.broadcast.STATE_CHANGED");
			filter.addAction("com.dalrinor.albumdangdutterpopuler.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalrinor.albumdangdutterpopuler.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalrinor.albumdangdutterpopuler.broadcast.TRACK_CHANGED");
			filter.addAction(
                    "com.dalrinor.albumdangdutterpopuler.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		// Broadcasts from the ringtone service that report whether setting a sound worked.
		if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dalrinor.albumdangdutterpopuler.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalrinor.albumdangdutterpopuler.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

        if (playlistReceiver == null) {
            // Playlist manager broadcasts, whose action names carry this screen's name so that
            // other screens' results are not received.
            IntentFilter filter = new IntentFilter(
                    "com.dalrinor.albumdangdutterpopuler.Audio345389.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalrinor.albumdangdutterpopuler.Audio345389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalrinor.albumdangdutterpopuler.Audio345389.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalrinor.albumdangdutterpopuler.Audio345389.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalrinor.albumdangdutterpopuler.Audio345389.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // If the service is not connected yet this only disables the seek bar; onServiceConnected
        // calls it again once the service arrives.
        updateSeekBar();
    }

    /**
     * Applies the playlist manager's results. Loaded and expanded lists replace this screen's list
     * while keeping the current shuffle and repeat modes.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String intentName = intent.getAction();

            // The playing check just below uses the old list, before it is replaced; it is also
            // true when the service has no list at all.
            if("com.dalrinor.albumdangdutterpopuler.Audio345389.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentName)) {
                // Check to see if we're currently playing. If we are, don't change the list.
                boolean playingCurrentPlaylist =
                        (audioService != null &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                // Check to see if we need to preserve the repeat/shuffle mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager leaves its result in a static slot that this screen reads after the
                // broadcast.
                Playlist list = Audio345389_PlaylistManager.getCurrentPlaylist();
                if (list != null) {

                    // Set the playlist to this new list
                    playlist = list;
                    // The new list takes the modes read above, so a reload does not reset shuffle
                    // or repeat.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Handle the current playlist being displayed
                    onPlaylistUpdated(playlist);

                    // Shows the list, scrolls to the saved row and, on a fresh start, may begin
                    // playback.
                    updateList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Hands the loaded list back to the manager through a save request.
                    savePlaylist();

                    // Check to see if we were playing the right one already. If so, we don't
                    // need to update the tracklist.
                    if (playingCurrentPlaylist) {
                        // The service is given the new instance only when it was already on this
                        // list or had none, so other lists keep playing.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateSeekBar();

                    if (audioService != null) {
						// A paused service on this list resumes the blinking elapsed time after
						// the list is swapped.
						if (isPlayingCurrentPlaylist()) {
							if (audioService.getPlaybackState() ==
									AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
                    }
                }
            }
            else if("com.dalrinor.albumdangdutterpopuler.Audio345389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentName)) {
                // Expand the playlist
                expandPlaylist();
            }
            else if("com.dalrinor.albumdangdutterpopuler.Audio345389.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentName)) {

            	// Check to see if we're currently playing. If we are, don't change the list.
                boolean playingCurrentPlaylist =
                        (audioService != null &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
            	
            	// Check to see if we need to preserve the repeat/shuffle mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Same replacement as for a loaded list, except there is no save request here,
                // because expandPlaylist asks the manager to save after expanding.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
            	
            	Playlist list = Audio345389_PlaylistManager.getCurrentPlaylist();
                if (list != null) {

                    // Set the playlist to this new list
                	playlist = list;
                	playlist.repeatMode = repeatMode;
                	playlist.shuffleMode = shuffleMode;

                    // Handle the current playlist being displayed
                    onPlaylistUpdated(playlist);

                    updateList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Check to see if we were playing the right one already. If so, we don't need to
                    // update the tracklist.
                    if (playingCurrentPlaylist) {
                    	audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
            	
            	// The spinner stops whether or not the manager produced a list.
            	stopRefreshAnimation();
            }
            else if ("com.dalrinor.albumdangdutterpopuler.Audio345389.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentName)) {
            }
            else if ("com.dalrinor.albumdangdutterpopuler.Audio345389.PlaylistManager.broadcast.ERROR".equals(intentName)) {
                // The status extra must be exactly the name of a PlaylistStatus constant, because
                // valueOf accepts no other text.
                String status = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.STATUS");
                if (status != null) {
                	PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                	switch (playlistStatus) {
                		case ERROR_LOADING:
                		case ERROR_SAVING:
                            break;
                		// Only expansion errors stop the refresh spinner; load and save errors
                		// leave the screen as it is.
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

    /**
     * Runs off the main thread: it walks the playlist once and brings each cache entry's
     * downloaded flag and state in line with caching preferences and playback, then returns
     * whether anything changed.
     */
    final class CacheCheckTask extends AsyncTask {
        /**
         * Set by checkCache before execute, since the task reads the activity's fields instead of
         * its params.
         */
        Audio345389 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            // Check if we have an audio playlist
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both preferences are read once per run, so every track in this pass is judged by
                // the same settings.
                boolean cachingEnabled = CachePrefs.isCachingEnabled();
                boolean resumeQueued = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Check if we're currently playing
                    boolean isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another list is playing, the current track is AudioItem.empty(), and
                    // the isCurrent test below keeps the playing/paused marking off this list.
                    AudioItem currentTrack = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    changed = false;
                    // Checking isCancelled on each pass lets the cancel from onStop end the loop
                    // early.
                    for (int n = 0; n < count && !isCancelled(); n++) {
                        AudioItem track = activity.playlist.getItem(n);
                        if (track == null) continue;

                        String currentUri = track.url;
                        boolean isCurrentTrack = AudioItem.areSame(track, currentTrack);

                        // Entries that are marked downloaded lose the flag when caching is off or
                        // their file is gone, since isCached checks that the file exists on disk.
                        if (activity.cacheService.hasItem(currentUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(currentUri);

                            // Stop downloads that should not be kept
                            if (cacheItem.downloaded && !(cachingEnabled && activity.isCached(currentUri))) {
                                activity.cacheService.setDownloaded(currentUri, false);
                                changed = true;
                            }

                            // Queued entries resume downloading only when auto-download is on, and
                            // never for live streams. Entries still marked playing or streaming
                            // that are not this list's current track are set to STOPPED.
                            CacheItem.CacheState status = cacheItem.state;
                            if (resumeQueued && status == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.trackType.isLiveStream()) {
                                    activity.cacheService.download(track.url, false, false);
                                }
                            }
                            else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
                                    (!isCurrent || !isCurrentTrack)) {
                                // Not the track being played any more
                                activity.cacheService.setStatus(currentUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Mark the current track as playing, streaming or paused
                        if (isCurrent && isCurrentTrack) {
                            // The current track is marked STREAMING or PLAYING while running,
                            // PAUSED while paused; in any other state it is skipped without
                            // counting as a change.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(currentUri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setStatus(currentUri, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(currentUri, CacheItem.CacheState.PAUSED);
                            }
                            else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
                else {
                    // With no player service only the downloaded flags are checked, because no
                    // track can be current.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int n = 0; n < count && !isCancelled(); n++) {
                        AudioItem track = activity.playlist.getItem(n);
                        if (track == null) continue;

                        String currentUri = track.url;
                        if (activity.cacheService.hasItem(currentUri) &&
                                activity.cacheService.getItem(currentUri).downloaded &&
                                !(cachingEnabled && activity.isCached(currentUri))) {
                            activity.cacheService.setDownloaded(currentUri, false);
                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The boxed result reaches onPostExecute as an Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(final Object result) {
            // Runs on the main thread; rows redraw only when the pass changed something and was
            // not cancelled.
            Boolean changed = (Boolean)result;

            // If anything was changed, update the list
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts; neither
     * action changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentName = intent.getAction();
            if("com.dalrinor.albumdangdutterpopuler.SetRingtoneService.RINGTONE_SET".equals(intentName)) {
            }
            else if ("com.dalrinor.albumdangdutterpopuler.SetRingtoneService.ERROR".equals(intentName)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies player broadcasts to the controls. Every broadcast is dropped unless the service
     * currently holds a list that matches this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentName = intent.getAction();
			
			// Check if we belong to this playlist
			if (!isPlayingCurrentPlaylist()) {
				// The early return keeps another list's playback from changing this screen's
				// title, times or buttons.
				return;
			}
			
			if("com.dalrinor.albumdangdutterpopuler.broadcast.STATE_CHANGED".equals(intentName)) {
				// The state extra must be exactly a PlaybackState constant name, because valueOf
				// accepts no other text.
				String newState = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.extra.STATE");
				intent.getIntExtra("com.dalrinor.albumdangdutterpopuler.extra.PLAYER_TYPE", 0);

				// Toggle play/pause buttons
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);
				switch(state) {
							// While preparing: show the now-playing title, show pause, stop
							// blinking and reset position and elapsed time to zero.
							case Preparing:
								// Check if we know what it is
								if (audioService != null) {
									setTrackTitle(audioService.getNowPlayingText());
								}

								updatePlayPauseButtons(true);

                                if (blinkTimer != null && currentTimeView != null) {
									blinkTimer.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}

                                if (seekBar != null) {
		        					seekBar.setProgress(0);
		        				}
		        				setCurrentTimeText("0:00");
								
								break;
								
							// updateSeekBar sets the duration and restarts the once-a-second
							// progress loop.
							case Playing:

								updateSeekBar();
	        					
								updatePlayPauseButtons(true);

                                if (blinkTimer != null && currentTimeView != null) {
	    							blinkTimer.stop();
	    							currentTimeView.setVisibility(View.VISIBLE);
	    						}
								
								break;
								
							// onStop drops the cached seek bar, so it is looked up again before
							// being reset.
							case Stopped:
								if (seekBar == null) {
									seekBar = (SeekBar)findViewById(R.id.seekbar);
								}
								if (seekBar != null) {
		        					seekBar.setProgress(0);
		        				}
		        				setCurrentTimeText("0:00");
								updatePlayPauseButtons(false);

                                if (blinkTimer != null && currentTimeView != null) {
									blinkTimer.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}

								// Make sure the status is set to "No track" not the current track name
								if (statusText != null &&
										!statusText.equals(getString(R.string.no_track))) {
									// A title other than the no_track string is cleared to empty,
									// so a stopped player does not keep showing the last track
									// name.
									setTrackTitle("");
								}

								break;
								
							// Pause swaps the buttons and starts the blinking elapsed time.
							case Paused:
								updatePlayPauseButtons(false);
								if (blinkTimer != null) {
									blinkTimer.start();
								}
								
								break;
								
							default:
								break;
					}

	    			// Handle the currentPlaylist being displayed
	    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    			// After any state change the rows redraw and the cache states are reconciled
	    			// with the new playback state.
	    			if (adapter != null) {
	    				adapter.notifyDataSetChanged();
	    			}
	    			checkCache();
			}
			else if ("com.dalrinor.albumdangdutterpopuler.broadcast.POSITION_CHANGED".equals(intentName)) {

				// Update our seekbar
				if (seekBar != null) {
					// A missing position extra is treated as 0.
					int position = intent.getIntExtra("com.dalrinor.albumdangdutterpopuler.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.dalrinor.albumdangdutterpopuler.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentName)) {
				String text = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no_track string; while stopped, other text is blanked
				// unless the title already reads no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {

						// Make sure the status is not changed from "no track" unless it's set there
						//  too
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
				}
				setTrackTitle(text);
			}
			else if ("com.dalrinor.albumdangdutterpopuler.broadcast.TRACK_CHANGED".equals(intentName)) {
				
			}
			else if ("com.dalrinor.albumdangdutterpopuler.broadcast.ERROR".equals(intentName)) {
				// An error message from the player replaces the title text.
				String status = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.extra.ERROR_MESSAGE");
				if (status != null) {
					setTrackTitle(status);
				}
			}
		}
	}

    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service holds
     * this list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Show pause only while this playlist is playing
        boolean isPlayingCurrentPlaylist = (playing && isPlayingCurrentPlaylist());

    	if (playButton == null) {
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	
    	if (playButton != null) {
    		if (isPlayingCurrentPlaylist) {
    			playButton.setVisibility(View.GONE);
    		}
    		else {
    			playButton.setVisibility(View.VISIBLE);
    		}
    	}
    	
    	if (pauseButton == null) {
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	
    	if (pauseButton != null) {
    		if (isPlayingCurrentPlaylist) {
    			pauseButton.setVisibility(View.VISIBLE);
    		}
    		else {
    			pauseButton.setVisibility(View.GONE);
    		}
    	}
    }

	/**
	 * Lowercases "Audio" and appends "_event", so the result is always "audio_event".
	 */
	private static String getEventName() {
		String activityName = "Audio";

		return new StringBuilder(activityName.toLowerCase()).append("_event").toString();
	}
	
	/**
	 * Reads REPEAT_MODE from the shared audio preferences, defaulting to OFF; the list's or the
	 * service's mode is used only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			String value = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			
			// The stored text must be a RepeatMode constant name; setRepeatMode writes only such
			// names.
			Playlist.RepeatMode modeValue = Playlist.RepeatMode.valueOf(value);
			if (modeValue != null) {
				mode = modeValue;
			}
		}
		
		if (settings == null) {
			
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
		}
		
		return mode;
	}
	
	/**
	 * Same lookup for PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same fallback to the list
	 * and then the service.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		
		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			String value =
                    settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

			Playlist.ShuffleMode modeValue = Playlist.ShuffleMode.valueOf(value);
			if (modeValue != null) {
				mode = modeValue;
			}
		}
		
		if (settings == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
		}
		
		return mode;
	}
	
	/**
	 * Applies a repeat mode everywhere it lives: the service, this list, the indicator and the
	 * saved preference, followed by an optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {

		// Check if we're currently playing
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);
		
		// Save this mode as the default for this context
		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// The stored name becomes the mode that getRepeatMode returns, and so the default
				// for lists built or loaded later.
				editor.putString("REPEAT_MODE", mode.name());	
				// commit writes synchronously, so a getRepeatMode call right after sees the new
				// value.
				editor.commit();
			}
		}
		
		if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
		}
	}
	
	/**
	 * Sets shuffle on this list and on the service's list and reshuffles where needed, then
	 * updates the indicator, saves the preference and shows an optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastString) {

	    if (playlist != null) {
        	playlist.shuffleMode = mode;
        	if (mode == Playlist.ShuffleMode.SHUFFLE) {
        	    playlist.shuffle();
        	}
	    }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is shuffled only when its order differs from this list's, or this
            // list is missing; when both fields hold the same object it was just shuffled above
            // and is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

		updateShuffleIndicator(mode);

        // Save this mode as the default for this context
		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
		}
	}

    /**
     * Empty or null text shows nothing; the toast is created once and then only its text changes.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
	
	/**
	 * SEQUENTIAL restores the plain icon in the inactive colour; SHUFFLE keeps the icon and tints
	 * it with the active colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode indicatorState) {
        // Update the shuffle indicator
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color;
            switch (indicatorState) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and OFF share the plain icon and differ
     * only in the final tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode indicatorState) {
        // Update the repeat indicator
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
            int color;
            switch (indicatorState) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
    }

    /**
     * The item id carries the track index and the group id picks the action, as
     * onCreateTrackContextMenu adds them; groups 11 to 19 are handled here as well.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int index = item.getItemId();
        // An id of -1 carries no track index, so the superclass handles the item.
        if (index == -1) {
            // Default is the super's
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {

                    // Setting a sound needs the write-settings grant; without it the user is asked
                    // first, and onActivityResult resumes the save.
                    if (canWriteSettings()) {
                        saveTrackWithPermission(REQUEST_CODE_SAVE_PERMISSION_RINGTONE, index);
                    }
                    else {
                        requestSettingsPermission(REQUEST_CODE_SAVE_PERMISSION_RINGTONE, index);
                    }
                }

                break;
            case 2:
                if (notificationEnabled) {

                    if (canWriteSettings()) {
                        saveTrackWithPermission(REQUEST_CODE_SAVE_PERMISSION_NOTIFICATION, index);
                    }
                    else {
                        requestSettingsPermission(REQUEST_CODE_SAVE_PERMISSION_NOTIFICATION, index);
                    }
                }

                break;
            case 3:
                if (alarmEnabled) {

                    if (canWriteSettings()) {
                        saveTrackWithPermission(REQUEST_CODE_SAVE_PERMISSION_ALARM, index);
                    }
                    else {
                        requestSettingsPermission(REQUEST_CODE_SAVE_PERMISSION_ALARM, index);
                    }
                }

                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;

	                if (playlist != null) {
	                    AudioItem track = playlist.getItem(index);
	                    if (track != null) {
	                        String text = buildTrackText(track);
	
	                        if (text.length() == 0) {
	                            // Use a generic message
	                            text = getString(R.string.listening_to,
                                        AppInfo.getDefaultName(this, fallbackNameId));
	                        }
	
	                        shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
	                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
	                    }
	                    else {
	                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
	                    }
	                }
	                else {
	                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                }
	
	                if (shareIntent != null) {
	                    startActivity(shareIntent);
	                }
                }
                
                break;

            // Remembers the track and shows the progress dialog; onPrepareDialog for that dialog
            // starts the info fetch.
            case 6:
	            if (playlist != null) {
	                AudioItem track = playlist.getItem(index);
	                if (track != null) {
                        track.trackType.isLiveStream();

	                    pendingTrack = track;  // This value will be cleared when the dialog is done
	                    showDialog(3);
	                }
	            }
	            break;

            // Downloads go straight to the bound cache service; the third argument mirrors the
            // AUTOPLAY extra, which is true here and false for the queue action.
            case 11: // Download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track == null) break;

                    String uri = track.url;
                    if (track.isDownloadable() && !track.trackType.isLiveStream()) {
                        // See if we have an service bound yet
                        if (cacheService != null) {
                            cacheService.download(uri, false, true);
                        }
                        else {
                            // Start the service and queue a download
                            Intent queueIntent = new Intent(
                                    "com.dalrinor.albumdangdutterpopuler.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            // When the cache is not bound, the request travels as a started intent
                            // carrying the same URI and flag.
                            queueIntent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.FROM_URI", uri);
                            queueIntent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.AUTOPLAY", true);

                            startService(queueIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12: // Queue
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track == null) break;

                    String uri = track.url;
                    if (track.isDownloadable() && !track.trackType.isLiveStream()) {
                        // See if we have an service bound yet
                        if (cacheService != null) {
                            cacheService.download(uri, false, false);
                        }
                        else {
                            // Start the service and queue a download
                            Intent queueIntent = new Intent(
                                    "com.dalrinor.albumdangdutterpopuler.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            queueIntent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.FROM_URI", uri);
                            queueIntent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.AUTOPLAY", false);

                            startService(queueIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        cacheService.cancelDownload(track.url);
                    }
                }
                break;
            // Play and jump both select and start the track at that index.
            case 14: // Play
            case 15: // Jump
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause acts only when the service holds this list and the row is its current track.
            case 16: // Pause
                // Check if we're currently playing. If so, pause it.
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);

                    // Send a pause intent to the service
                    startService(new Intent(audioService.getPauseAction(), null,
                            Audio345389.this, audioService.getClass()));
                }

                break;
            case 17: // Stop
                // Check if we're currently playing. If so, stop it.
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);

                    // Send a stop intent to the service
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio345389.this, audioService.getClass()));
                }

                break;
            // On the current track the service seeks to 0 and the cached progress resets; on any
            // other track only the cached progress resets. Either way the rows redraw.
            case 18: // Restart
                if (audioService != null && playlist != null) {

                    boolean needUpdate = false;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(index), 0);
                        }

                        needUpdate = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(index), 0);

                        needUpdate = true;
                    }

                    if (needUpdate) {

                        // Update the list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            // The cached file is deleted through the bound service, or through a DELETE intent
            // when the service is not bound.
            case 19: // Delete
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track == null) break;

                    String uri = track.url;

                    // See if we have an service bound yet
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(uri);
                    }
                    else {
                        // Start the service and queue a deletion
                        Intent deleteIntent = new Intent(
                                "com.dalrinor.albumdangdutterpopuler.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        deleteIntent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.FROM_URI", uri);

                        startService(deleteIntent);
                    }
                }
                break;
            // Unknown groups go to the superclass; every group handled above returns true even
            // when its action was skipped.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    /**
     * The parent screens' class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {

        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio345389_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * serviceBound follows the connection callbacks; serviceBinding marks a bind that is pending
     * or still held, and onStop clears both.
     */
    private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
    /**
     * Set in onServiceConnected and cleared in onDestroy; most service calls in this class test it
     * for null first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
	
	private boolean retainingInstance;

    /**
     * refreshSpinning asks for the spinner to start once the refresh menu item exists;
     * refreshNeeded keeps that item in the menu.
     */
    private boolean refreshSpinning;
    private MenuItem refreshItem;
    private boolean refreshNeeded;
	
    /**
     * These flags decide which context-menu entries appear and which of their actions run.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
	
    /**
     * Sets up the controls and list, restores saved state, then either asks the manager to load
     * the list or builds the static list at once.
     */
    @Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio345389_activity_title);

        // The stub's inflated id is NO_ID, so the inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // When the stub cannot be inflated it is hidden, leaving the screen without controls.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Add our button listeners
        if (playButton == null) {
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	
    	if (playButton != null) {
    		playButton.setOnClickListener(this);	
    	}
    	
    	if (pauseButton == null) {
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	
    	if (pauseButton != null) {
    		pauseButton.setOnClickListener(this);	
    	}
    	
        // The remaining buttons are optional in the layout, so each listener is attached only if
        // the view exists.
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
        	prev.setOnClickListener(this);
        }
        
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
        	next.setOnClickListener(this);
        }
	
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
        	shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
        	repeat.setOnClickListener(this);
        }
	
	    // Set up the playlist
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain the recycler, since later code reads its adapter without a null
        // check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// Resolved once and reused for every generic share message.
		if (fallbackNameId == -1) {
			fallbackNameId = AppInfo.getDefaultNameId(this);
		}

        // Becomes true when an info fetch was in progress before recreation.
        boolean loadTrackInfo = false;
        if (savedInstanceState != null) {
            // Check if we were showing track info
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

        	// Restore last HTML
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Check if we have an active pending track
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                loadTrackInfo = true;
            }
            
            // Get the values to use if shown
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the status text
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is restored before any player broadcast can replace it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // True only on a fresh start; it allows the first track to start on its own once both list
        // and service exist.
        needsInitialLoad = (savedInstanceState == null);

        // When the manager is not already loading, an expandable list is loaded with a maximum age
        // of 86400000 ms, one day, or 0 when an info dialog was showing or pending.
        if (!Audio345389_PlaylistManager.isLoading(this)) {
            // Check to see if the playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio345389_track_types, R.array.Audio345389_track_files);
            if (playlistExpandable) {
                // Load data
                refreshNeeded = true;
                loadPlaylist((!showingTrackInfo && !loadTrackInfo) ?
                        86400000L : 0L);
            }
            else {

                // Load the static list on this thread
                Playlist.PlaylistExpander pe =
                        new Playlist.PlaylistExpander(this);
                // The same id is used by expandPlaylist and as the asset-folder fallback in
                // onPrepareDialog, so the three must stay in step.
                pe.id = "Audio345389/playlist_820410_495624_345389";

				// Expand the static track list
				pe = pe.addTracks(this, R.array.Audio345389_track_files, R.array.Audio345389_track_titles,
					R.array.Audio345389_track_descriptions, R.array.Audio345389_track_types);

				pe.type = Playlist.Type.AUTOMATIC;
                pe.shuffleMode =
						getShuffleMode();
                pe.repeatMode =
						getRepeatMode();

                pe.ownerClassName = getClass().getName();
                // The static list is built on this thread, and updateList shows it right away.
                playlist = pe.build();

                updateList();
            }
        }
        else {
            // Find out what state we're in
            if (savedInstanceState == null) {
                // With a load already running, only a fresh start recomputes the expandable flag;
                // a restored screen keeps the saved one.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio345389_track_types, R.array.Audio345389_track_files);

                refreshNeeded = playlistExpandable;
            }

            // An expansion already in progress shows the spinner, or defers it until the menu
            // exists.
            if (Audio345389_PlaylistManager.isExpanding(this)) {
                // Set the animation
                updateRefreshMenu();
            }
        }

        // The volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads for content
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Set the toolbar to our theme color
        applyToolbarTheme(-1);
	}

	/**
	 * Supplies the layout used by the base class.
	 */
	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	/**
	 * Saves the scroll row and the list's player state and current track in this screen's
	 * preferences.
	 */
	@Override
	protected void onPause() {

        super.onPause();

        savePlaylistState();

        retainingInstance = false;
	}
	
	@Override
	protected void onResume() {

        super.onResume();
	}

    /**
     * On return from the background, expandable lists are refreshed: EXPANDED status triggers a
     * new expansion, SAVED status a load with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio345389_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }
	
	/**
	 * Saves an expandable list unless a save is already running, cancels the cache task, unbinds
	 * both services, removes all three receivers and drops cached views.
	 */
	@Override
	protected void onStop() {

		super.onStop();

        if (playlistExpandable) {
            if (!Audio345389_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
        	cacheTask.cancel(true);
        	cacheTask = null;
        }
        
        // A bind still pending, or one whose service disconnected, is unbound too. Unbinding clears
        // both flags so onStart binds again.
        if (serviceBound || serviceBinding) {
        	// Unbinding also covers a bind still pending, which serviceBinding marks.
        	unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        
    	if (audioReceiver != null) {
    		unregisterReceiver(audioReceiver);
    		audioReceiver = null;
    	}
    	
    	if (ringtoneReceiver != null) {
    		unregisterReceiver(ringtoneReceiver);
    		ringtoneReceiver = null;
    	}

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

    	// Dropping the cached views makes the next update look them up again in the current
    	// layout.
    	trackTitleView = null;
    	seekBar = null;

        stopRefreshAnimation();
	}
	
	/**
	 * Cancels any info fetch and drops the service reference, so nothing else reaches the old
	 * service through this screen.
	 */
	@Override
	protected void onDestroy() {

		super.onDestroy();

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;

        audioService = null;
    }

	/**
	 * Dialog 2 is the info dialog built around an inflated view kept in trackInfoView; dialog 3 is
	 * an indeterminate progress dialog whose cancel stops the fetch.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling does nothing more when no fetch is running; otherwise
						// removing the dialog makes the next show build a fresh one.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields, hiding each section whose value is empty;
	 * dialog 3 starts the info fetch for pendingTrack.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
			case 2: {
				// Fields are written only while showingTrackInfo is set and the view exists.
				if (showingTrackInfo && trackInfoView != null) {
		        	TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
		        	if (titleView != null) {
		        		// An empty title shows the no-title string instead of a blank heading.
		        		if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
		        			titleView.setText(trackInfoTitle);
		        		}
		        		else {
		        			titleView.setText(getString(R.string.track_has_no_title));
		        		}
		        	}

		        	View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		        	View artistLine = trackInfoView.findViewById(R.id.artist_line);
		        	TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
		        	// The heading, divider and text of each section are shown or hidden together;
		        	// the same pattern repeats for album, year, station info and description.
		        	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

		        		if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
		        		}
		        		if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
		        		}
		        		if (artistView != null) {
                            artistView.setText(trackInfoArtist);
		        			artistView.setVisibility(View.VISIBLE);
		        		}
		        	}
		        	else {
		        		if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
		        		}
	        			if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
	        			}
		        		if (artistView != null) {
                            artistView.setVisibility(View.GONE);
		        		}
		        	}
		        	
		        	View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		        	View albumLine = trackInfoView.findViewById(R.id.album_line);
		        	TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
		        	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

		        		if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
		        		}
		        		if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
		        		}
		        		if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
		        			albumView.setVisibility(View.VISIBLE);
		        		}
		        	}
		        	else {
		        		if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
		        		}
	        			if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
	        			}
		        		if (albumView != null) {
                            albumView.setVisibility(View.GONE);
		        		}
		        	}
		        	
		        	View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		        	View yearLine = trackInfoView.findViewById(R.id.year_line);
		        	TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
		        	if (trackInfoYear != null && trackInfoYear.length() > 0) {

		        		if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
		        		}
		        		if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
		        		}
		        		if (yearView != null) {
                            yearView.setText(trackInfoYear);
		        			yearView.setVisibility(View.VISIBLE);
		        		}
		        	}
		        	else {
		        		if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
		        		}
	        			if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
	        			}
		        		if (yearView != null) {
                            yearView.setVisibility(View.GONE);
		        		}
		        	}
		        	
		        	View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		        	View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
		        	TextView scView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		        	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

		        		if (scHeading != null) {
                            scHeading.setVisibility(View.VISIBLE);
		        		}
		        		if (scLine != null) {
                            scLine.setVisibility(View.VISIBLE);
		        		}
		        		if (scView != null) {
                            scView.setText(trackInfoShoutcast);
		        			scView.setVisibility(View.VISIBLE);
		        		}
		        	}
		        	else {
		        		if (scHeading != null) {
                            scHeading.setVisibility(View.GONE);
		        		}
	        			if (scLine != null) {
                            scLine.setVisibility(View.GONE);
	        			}
		        		if (scView != null) {
                            scView.setVisibility(View.GONE);
		        		}
		        	}
		        	
		        	View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
		        	View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		        	TextView descriptionView = 
		        			(TextView)trackInfoView.findViewById(R.id.description_text);
		        	// The description section is the one that also restores the saved scroll
		        	// offset.
		        	if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

		        		if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
		        		}
		        		if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
		        		}
		        		if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
		        			descriptionView.setVisibility(View.VISIBLE);

			        		// Restore the saved scroll position
			        		ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	        				// The scroll is posted, so it runs after the new text has been laid
	        				// out and the offset can be reached.
	        				if (sv != null) {
	        					final ScrollView scrollView = sv;
	        					sv.post(new Runnable() {
	        						@Override
	        						public final void run() {
	        							scrollView.scrollTo(0, trackInfoScrollY);
	        						}
	        					});
	        				}
		        		}
		        	}
		        	else {
		        		if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
		        		}
	        			if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
	        			}
		        		if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
		        		}
		        	}
				}
				break;
			}
			// Live streams fetch station HTML, bundled tracks read tags from assets, and other
			// tracks read them over the network; without a pending track the progress dialog just
			// closes.
			case 3: {
                // Start a task to try to get the info
                if (pendingTrack != null) {
                    final AudioItem pt = pendingTrack;

                    if (pt.trackType.isLiveStream()) {

                        // Only retry if this stream didn't already give a bad result
                        String lastSource = pt.url;
                        // A stream URI that matches lastBadHtml skips the fetch and shows the
                        // dialog at once with empty station info.
                        if (isNewUrl(lastSource)) {
                            pendingTrack = pt;

                            HtmlFetchTask.Listener loadListener = new TrackFetchCallback(Audio345389.this, pt);

							HtmlFetchTask task = new HtmlFetchTask(loadListener);
							pendingTask = task;
							
							task.execute(new String[] { pt.url });
						}
						else {
							// Set the track info dialog contents
							showTrackInfo(pt, ShoutcastInfo.empty());
						}
					}
					else {
						pendingTrack = pt;

                        // Called with the tags; the dialog update is posted through handler, so it
                        // runs on the thread that created the activity.
                        InfoLoadTask.Listener loadListener = new InfoLoadTask.Listener() {
                            @Override
                            public void onTagsLoaded(final String album, final String artist, final String year) {
                                pendingTask = null;
                                pendingTrack = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);

                                            trackInfoTitle = pt.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = pt.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

						// Bundled tracks are read from the assets
                        if (pt.isAsset()) {
							// Bundled tracks are opened from the app's assets under the list's
							// folder.
							AssetInfoTask task = new AssetInfoTask(loadListener);
							pendingTask = task;
							try {
                                String fileName = pt.url;
                                // A screen restored while its list still loads has no list yet; the
                                // folder is then the list's id, a built list's folder.
                                String folder = (playlist != null) ? playlist.folder : "Audio345389/playlist_820410_495624_345389";
                                // For example, folder "F" and URL "t.mp3" give "F/t.mp3"; a null
                                // or empty folder leaves the URL unchanged.
                                if (folder != null && !"".equals(folder)) {
                                    fileName = new StringBuilder(folder).append("/").
                                    		append(fileName).toString();
									}

                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor, which falls into the catch below.
                                AssetFileDescriptor fd = getAssets().openFd(fileName);

								task.execute(new AssetFileDescriptor[] { fd });
							}
							catch (IOException e) {
								e.printStackTrace();

								// On failure the dialog still opens, with only the track's own
								// title and description.
								pendingTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											// Open the dialog, with whatever info we have for this
											//  track
                                            showTrackInfo(pt, ShoutcastInfo.empty());
										}
									});
								}
							}
						}
						else {
	                        // Any other track has its tags read from its URL.
	                        NetworkInfoTask task = new NetworkInfoTask(loadListener);
	                        pendingTask = task;
	                        task.execute(new String[] { pt.url });
                        }
					}
				}
				else {
					// Nothing to load, close the progress dialog
					if (handler != null) {
						// With nothing to fetch, the progress dialog is removed on the main
						// thread.
						handler.post(new Runnable() {
							@Override
							public final void run() {
                                removeDialog(3);
							}
						});
					}
				}

				break;
			}
		}
	}
	
	/**
	 * Returns false for null and otherwise true unless the URI equals lastBadHtml; for example "u"
	 * returns false right after lastBadHtml is set to "u".
	 */
	private boolean isNewUrl(String uri) {
		if (uri == null) return false;

		if (!uri.equals(lastBadHtml)) {

			return true;
		}

		return false;
	}

    /**
     * Moves the list's cursor to the index, then, when the adapter has a row there and the service
     * exists, hands the list to the service and starts that track.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // A missing row or service still leaves the cursor moved, but nothing is sent to the
        // service.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            // Set the playlist and start playing
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            serviceIntent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // Clearing the title view makes updateSeekBar set the new track's title.
            trackTitleView = null;

            // If the service is not bound, binding now lets onServiceConnected refresh the
            // controls instead of updating them here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateSeekBar();
        }
    }

    /**
     * Brings the cache's statuses in line with playback, off the main thread.
     */
    private void checkCache() {
        // Each call starts a new task with this screen as its target; onStop cancels the latest
        // one.
        cacheTask = new CacheCheckTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * True only with a bound cache service, a non-empty URI and an existing file at the path the
     * service maps it to.
     */
    private boolean isCached(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 &&
                new File(cacheService.getPath(uri)).exists();
    }
	
	/**
	 * Loads the content ad again once the deferred ad load fires.
	 */
	@Override
	public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Resolve the ad positions
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Before API 23 there is no runtime grant to ask for, so writing settings is treated as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

    private int lastRotation = -1;

    private View trackInfoView;

    /**
     * Clears the pending fetch, then on the main thread closes the progress dialog and fills and
     * opens the info dialog from the track and optional station info.
     */
    void showTrackInfo(AudioItem track, ShoutcastInfo info) {

        Audio345389.this.pendingTask = null;
        Audio345389.this.pendingTrack = null;

        if (handler != null) {
            final AudioItem pt2 = track;
            final ShoutcastInfo fi = info;

            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);  // Remove the progress dialog

                    // Open the dialog with any info we have
                    String status = "";
                    // The station info is compared by reference with ShoutcastInfo.empty(); when
                    // it is that value, only the track title is shown.
                    if (fi != null && fi != ShoutcastInfo.empty()) {

                        String sep = System.getProperty("line.separator");

                        String title = fi.getSongTitle();
                        // A non-empty song title is added after a blank line: track "S" and song
                        // "T" give "S", two line separators, then "T".
                        trackInfoTitle = title.length() > 0 ? pt2.title + sep + sep + title :
                                pt2.title;

                        // Five lines: online or offline from a non-zero server status, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        status =
                                new StringBuilder()
                                    .append(getString((fi.serverStatus != 0
                                            ?
                                            R.string.metadata_status_online
                                            :
                                            R.string.metadata_status_offline
                                    )))
                                    .append(sep)
                                    .append(
                                            getString(
                                                    R.string.metadata_current_listeners,
                                                    fi.currentListeners,
                                                    fi.uniqueListeners))
                                    .append(sep)
                                    .append(
                                            getString(
                                                    R.string.metadata_peak_listeners, fi.peakListeners))
                                    .append(sep)
                                    .append(
                                            getString(
                                                    R.string.metadata_max_listeners, fi.maxListeners))
                                    .append(sep)
                                    .append(
                                            getString(
                                                    R.string.metadata_bitrate, fi.bitrate))
                                    .toString();
                    }
                    else {
                        // Tag fields stay empty in this path, so only title, station info and
                        // description sections appear.
                        trackInfoTitle = pt2.title;
                    }
                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = pt2.
                            description;
                    trackInfoScrollY = 0;

                    Audio345389.this.showingTrackInfo = true;
                    showDialog(2);

                    isNewUrl(pt2.url);
                }
            });
        }
    }

	/**
	 * Negative indexes are ignored; any other index starts that track.
	 */
	@Override
	public final void onTrackClick(int index) {
        if (index < 0) return;

        // Start playback for this item
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Puts a fresh list shell with this screen's id, modes and owner in the manager's slot, then
     * asks the manager to expand it from the track arrays and save the result; the list arrives
     * through PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalrinor.albumdangdutterpopuler.Audio345389.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio345389_PlaylistManager.class);

        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.id = "Audio345389/playlist_820410_495624_345389";

        pe.type = Playlist.Type.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();

        pe.ownerClassName = getClass().getName();

        Playlist playlist = pe.build();
        Audio345389_PlaylistManager.setCurrentPlaylist(playlist);

        // The manager receives resource ids rather than arrays, together with the file the
        // expanded list is saved to.
        intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILES_RES_ID", R.array.Audio345389_track_files);
        intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio345389_track_titles);
        intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio345389_track_descriptions);
        intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio345389_track_types);
        intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILENAME", "Audio345389_playlist.json");
        intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Starts the spinner now, or defers it until the menu exists.
        updateRefreshMenu();
    }

    /**
     * Asks the manager to read the saved list file no older than maxAge milliseconds; the answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dalrinor.albumdangdutterpopuler.Audio345389.PlaylistManager.action.LOAD", null,
                this, Audio345389_PlaylistManager.class);
        intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILENAME", "Audio345389_playlist.json");
        intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Creates the adapter on first use and swaps its list after that, scrolls to the saved row,
     * and on a fresh start may begin playback.
     */
    void updateList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView
                .setAdapter(new PlaylistAdapter(
                        this, this, this, playlist,
                        R.layout.audio_list_row_audio345389));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // See if we were saved to a position
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		// listIndex is the row that savePlaylistState recorded, with 0 when nothing was saved.
		if (pref != null) {
			int savedPosition = pref.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedPosition);
			}
		}

        // Mirrors the first-bind check in onServiceConnected, for when the list arrives after the
        // service connected.
        if (needsInitialLoad && playlist != null && audioService != null) {
            boolean playingCurrentPlaylist =
					playlist.matches(audioService.getPlaylist());
			// Playback starts at track 0 only when the service is stopped, or paused on another
			// list, so a paused track of this list is not restarted.
			if (audioService.isStopped() ||
					(audioService.isPaused() &&
							!playingCurrentPlaylist)) {

				// Make sure this is the one to start
				playTrack(0);
      	    }

            needsInitialLoad = false;
        }
    }

    /**
     * Records the first fully visible row, with -1 (no such row) stored as 0, plus the player
     * state and current track when a list exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a list matching this one, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Carries the service's current track over to a newly loaded list, then hands that list to the
     * service. The parameter hides the field of the same name, so the field is this.playlist.
     */
    private void onPlaylistUpdated(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepare();
                // When the service already holds the screen's current list object, no index lookup
                // is needed.
                if (!activePlaylist.isSameAs(this.playlist)) {
                    // A service list that does not match the new one belongs elsewhere, so the
                    // method returns without touching the service.
                    if (!activePlaylist.matches(playlist)) {
                        return;
                    }

                    // Find the track that is playing now
                    int currentTrackIndex = activePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // reports as current; otherwise that item is searched in the new list by item,
                    // then by URL.
                    if (currentTrackIndex == -1 ||
                            !AudioItem.areSame(activePlaylist.getItem(currentTrackIndex),
                                     audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            currentTrackIndex = playlist.indexOf(track);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = playlist.indexOfUrl(track.url);
                            }
                        }
                        else {
                            currentTrackIndex = -1;
                        }
                    }

                    // Find the track's new position in the updated
                    //  playlist
                    if (playlist.isValidIndex(currentTrackIndex)) {
                        // Only an index that is valid for the new list moves its cursor.
                        playlist.setCurrentIndex(currentTrackIndex);
                    }
                }

                // Update the state
                playlist.playerState = audioService.getPlaybackState();
            }

            // Refresh the service's playlist
            audioService.setPlaylist(playlist);
            // Reached also when the service had no list, so the new list becomes the service's.
            audioService.playerType = 0;
        }
    }

    /**
     * Each entry is added with the track index as its item id and the action as its group id;
     * invalid indexes add nothing.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {

        if (playlist == null || !playlist.isValidIndex(index)) return;

        AudioItem track = playlist.getItem(index);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled) {
            // Only show if we have voice access
            if (hasCellularService()) {
                // Ringtone is offered only on devices with a phone radio; hasCellularService
                // reports true when no telephony manager is available.
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Stores the pending action and track, then asks for confirmation before opening the system
     * screen for the write-settings grant.
     */
    private void requestSettingsPermission(int requestCode, int index) {
        // Get the permission to set as the appropriate sound
        pendingRequestCode = requestCode;
        // Request code and index stay stored across the settings screen so onActivityResult can
        // resume; every refusal resets both to -1.
        pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for this app's own package.
                                intent.setData(Uri.parse("package:com.dalrinor.albumdangdutterpopuler"));
                                // Request code 50 is what onActivityResult checks for.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User canceled
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * The list is placed in the manager's static slot before the SAVE request, because the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalrinor.albumdangdutterpopuler.Audio345389.PlaylistManager.action.SAVE", null,
                this, Audio345389_PlaylistManager.class);
        intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILENAME", "Audio345389_playlist.json");
        Audio345389_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * After the settings screen returns, a pending save resumes only if the grant is now present
     * and both pending values are set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Check that we got the permission we needed
            if (canWriteSettings()) {

                // Save the track
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    saveTrackWithPermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                // Clear out whatever we were going to do
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the share text: the title with any album, artist and year in brackets, and the URL
     * when the track allows sharing it, all wrapped in the listening_to string.
     */
    private String buildTrackText(AudioItem track) {
        String trackText = "";

        if (track != null) {
            String title = track.title;
            String album = track.album;
            String artist = track.artist;
            String year = track.year;

            // Without a title the text is the URL alone, and the URL is not appended a second time
            // below.
            if (title == null || title.length() == 0) {
                // Without a title, use the URI
                title = track.url;
                if (title != null && title.length() > 0) {
                    trackText = track.url;
                }
            }
            else {
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // For example title "T", album "A", year "Y" gives "T (A, Y)"; title "T" with
                // artist "R" only gives "T (R)".
                if (hasAlbum || hasArtist || hasYear) {
                    trackText = title + " (";
                    if (hasAlbum) {
                        trackText += album;

                        if (hasArtist) {
                            trackText += ", " + artist;
                            if (hasYear) {
                                trackText += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            trackText += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        trackText += artist;

                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackText += year;
                    }
                    trackText += ")";
                }
                else {
                    // Use the title only
                    trackText = title;
                }

                if (track.shouldShareUrl()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += track.url;
                }
            }
        }

        // The listening_to string wraps the text even when it is empty, such as for a null track.
        return getString(R.string.listening_to, trackText);
    }

    /**
     * The label is looked up lazily; once found, the reference is kept.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Same lazy lookup for the total-time label.
     */
    private void setTotalTimeText(String timeString) {
            if (totalTimeView == null) {
                totalTimeView = (TextView)findViewById(R.id.time_total);
            }

            if (totalTimeView != null) {
                totalTimeView.setText(timeString);
            }
        }

    /**
     * statusText is updated even when the title view is missing, so the text survives into saved
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Manage shared preferences
	private SharedPreferences getAppPreferences() {
		// All audio screens that use this file name share one shuffle and repeat preference.
		return this.getSharedPreferences("com.dalrinor.albumdangdutterpopuler." + "AudioActivity",
				MODE_PRIVATE);
	}

	@Override
	protected boolean isDetailActivity() {

        return false;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button code; dismissing the
     * dialog goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder alert =
                new android.support.v7.app.AlertDialog.Builder(this);
        alert.setMessage(message);
        alert.setPositiveButton(android.R.string.ok, listener);

        alert.setNegativeButton(android.R.string.cancel, listener);
        alert.setOnCancelListener(cancelListener);
        alert.create().show();
    }

    /**
     * These codes serve both as runtime-permission request codes and as pendingRequestCode values;
     * -1 means nothing is pending.
     */
    private static final int REQUEST_CODE_SAVE_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_CODE_SAVE_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SAVE_PERMISSION_ALARM = 3;
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Stores the pending action, then either asks for storage permission, after a rationale dialog
     * when the platform advises one, or sets the sound at once if permission is already granted.
     */
    private void saveTrackWithPermission(int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // Check if we need to get runtime permission
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain first, then request the permission if the user agrees
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored request code is used so that the result
                                        // handler can tell which sound type was requested.
                                        ActivityCompat.requestPermissions(Audio345389.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // User canceled
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // We already have permission
            switch (requestCode) {
                // Each request code maps to its RingtoneManager type; pending values are cleared
                // once the sound is set.
                case REQUEST_CODE_SAVE_PERMISSION_ALARM:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                case REQUEST_CODE_SAVE_PERMISSION_NOTIFICATION:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SAVE_PERMISSION_RINGTONE:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * On a granted result the sound is set for the stored track index; the pending values are
     * cleared in every case, including denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SAVE_PERMISSION_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case REQUEST_CODE_SAVE_PERMISSION_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case REQUEST_CODE_SAVE_PERMISSION_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions,
                        grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

	/**
	 * Collapses the spinner view if the menu item exists, and clears the deferred-start flag in
	 * any case.
	 */
	private void stopRefreshAnimation() {
        if (refreshItem != null) {
        	android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    	}

    	refreshSpinning = false;
	}

    /**
     * With a menu item the spinner starts now and refreshSpinning ends false; without one
     * refreshSpinning becomes true so onCreateOptionsMenu starts it later.
     */
    private void updateRefreshMenu() {
    	boolean spinnerStarted = true;

		if (refreshItem != null) {

            // Start the refresh animation
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        	spinnerStarted = false;
    	}

    	refreshSpinning = spinnerStarted;
    }

    /**
     * True when the device has a phone type other than none, or when no telephony manager is
     * returned.
     */
    private boolean hasCellularService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? true : tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A background colour of -1 means none; otherwise it tints the controls bar. The text colour
     * goes to applyToolbarTheme, where -1 selects the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;

            // Apply the background color to the controls view
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    /**
     * Picks the active colour from the given value, or from the toolbar theme's primary text
     * colour when -1 is given, derives the inactive colour and tints every control.
     */
    private void applyToolbarTheme(int packedColor) {
        // Pick the active color, from the toolbar theme if none is given
        if (packedColor == -1) {
            int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                packedColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeStyle(this, themeId));
                activeColor = packedColor;
            }
        }
        else {
            activeColor = packedColor;
        }

        // The inactive colour starts as the active one and is replaced by the theme's secondary
        // text colour when a toolbar theme resolves.
        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeStyle(this, themeId), activeColor);
        }

        // Now set the active color to the control
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start in the inactive colour; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active colour for enabled modes.
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

	/**
	 * Checks in order: storage mounted, list present, valid index, not a live stream, and a phone
	 * radio for ringtones. Each failure shows a toast and returns before the service is started.
	 */
	private void setAsSound(final int index, final int type) {
        // Check if external storage is available
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {

            String localName = getSoundTypeName(type);

            String info = getString(R.string.unable_to_set_no_external_storage, localName);
            Toast.makeText(this, info, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem track = null;
        if (playlist.isValidIndex(index)) {
            track = playlist.getItem(index);
        }

        if (track == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            return;
        }

        // Check if the track is streaming. If so, don't allow setting it as the ringtone.
        if (track.trackType.isLiveStream()) {

            String localName = getSoundTypeName(type);

            String info = getString(R.string.unable_to_set_live_stream, localName);
            Toast.makeText(this, info, Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasCellularService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Hand the track over to the service that sets the sound
        Intent intent = new Intent(this, SetRingtoneService.class);
        // The service receives the track itself, the list's folder and the RingtoneManager type.
        intent.putExtra("com.dalrinor.albumdangdutterpopuler.SetRingtoneService.AUDIO_ITEM", track);
        intent.putExtra("com.dalrinor.albumdangdutterpopuler.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

        // Decide what type of audio this is
        intent.putExtra("com.dalrinor.albumdangdutterpopuler.SetRingtoneService.RINGTONE_TYPE", type);

        // Start the Service
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getSoundTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameId);
    }
}
