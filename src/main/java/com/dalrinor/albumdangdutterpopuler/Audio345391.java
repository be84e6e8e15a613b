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
 * Registered as its own click listener for the control buttons and, through the adapter, as the
 * listener for track taps and track context menus, so all of those events land in methods of this
 * activity.
 */
public class Audio345391 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {

    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog builds and onPrepareDialog fills
     * the dialog for each id, so an id must have a matching case in both.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GET_TRACK_INFO_DIALOG_ID = 3;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; a key renamed on one
	 * side only makes the restored value fall back to null, false or zero.
	 */
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    /**
     * Despite its name, this key holds the parcelable pendingItem, not a boolean; its presence on
     * restore means an info fetch was underway.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    /**
     * Key for lastBadHtml, which isNewUrl compares with a stream URL before a page fetch is
     * started.
     */
    private static final String LAST_BAD_PAGE_HTML_KEY = "LastBad7Html";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    private static boolean enabled = true;

    /**
     * Static, so one helper serves every instance of this screen; isParentReachable asks it with
     * the fixed key "material".
     */
    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo once, and the share paths pass it
     * to AppInfo.getDefaultName when no track text is available.
     */
    int fallbackNameId = -1;
    /**
     * Hold the sound type code (1, 2 or 3) and the track position across the permission dialogs
     * and the settings round trip; -1 in either means nothing is pending, and each refusal, cancel
     * or permission result resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingItemId = -1;
    /**
     * Last swatch background color, set only in onToolbarSwatchReady when a swatch exists, and
     * painted onto the control bar there.
     */
    private int toolbarColor; 
    private PlayerType playerType = PlayerType.STREAM; 
    /**
     * One Toast reused by showToast, so a quick run of toggles replaces the shown text instead of
     * queuing a separate toast per tap.
     */
    private Toast toast = null; 
    /**
     * Tints for control icons and labels, both starting as white with alpha 0xDF (223 of 255,
     * about 87% opaque) until applyToolbarTheme replaces them; activeColor marks an enabled mode,
     * inactiveColor a disabled one.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists so it can be saved and
     * restored; the stopped-state logic compares it with the no_track string.
     */
    private String statusText; 
    /**
     * True from a playback bindService call until onStop unbinds, so onStart does not bind a
     * second time while the first connection is still pending.
     */
    private boolean bindRequested = false;
	/**
	 * Gates for the sound and share entries, checked both when the context menu is built and again
	 * when an entry is selected; shareActionEnabled decides whether the toolbar share action stays
	 * in the options menu.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Phase of the time-label blink: when true the next tick shows the label, when false it hides
	 * it, and each tick flips it.
	 */
	private boolean blinkShown = false; 
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from task
	 * callbacks run on the UI thread, where dialogs and views may be touched.
	 */
	private final Handler handler = new Handler(); 
    private int displayRotation = -1; 
    /**
     * Connection for AudioService: on connect it records the service, syncs the seek bar and
     * buttons, and reconciles this screen's playlist with the one the service holds.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be the app's ServiceBinder; the cast throws for any other binder.
            // The service object itself is read through its serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Refreshing the seek bar first lets it take duration, position and play or pause
            // state from the newly known service.
            updateSeekBar(); 

            // A service already paused at connect time starts the time label blinking, just as a
            // Paused broadcast would.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            // Three outcomes: an empty service list receives ours; a matching one replaces ours so
            // both sides share one Playlist object and the adapter shows it; a different list is
            // left alone and this screen only watches.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    // Each path that hands a playlist to the service also sets playerType to 0,
                    // the same value sent as the PLAYER_TYPE extra when binding.
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // From here on, index and player-state changes made by the service show up in
                    // this screen's playlist directly, with no copy to keep in sync.
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // pendingRefresh is true only on a fresh creation. Whichever of this and
                // setupAdapter first finds both a playlist and a bound service starts the first
                // track, when the service is stopped or paused on a different playlist. Clearing it
                // stops a later rebind from restarting playback.
                if (pendingRefresh) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    pendingRefresh = false;
                }
            }
            // Indicators are redrawn from the stored modes, since the tint colors may have changed
            // after the layout was inflated.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag drops; audioService keeps its last reference, and bindRequested stays
            // set so onStop still unbinds.
            serviceBound = false;
        }
    };
    private AudioService audioService; 
    private boolean serviceBound = false; 
    /**
     * Connection for the download cache service; cacheBound mirrors whether it is connected, and
     * audioCacheService holds the instance.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Points the cache service at this screen's own cache file name each time it connects.
            audioCacheService.switchCache("Audio345391_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingLoader = null;
        }
    };
    private AudioCacheService audioCacheService; 
    private boolean cacheBound; 

    private AudioServiceReceiver audioServiceReceiver; 
    private SetRingtoneReceiver ringtoneReceiver; 
    private PlaylistManagerReceiver playlistReceiver; 
    /**
     * Toggles the current-time label between visible and invisible on each tick; it is started
     * when playback is paused and stopped on Preparing, Playing and Stopped, each of which also
     * forces the label back to visible.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // A tick that comes before the label view has been looked up does nothing, and
            // blinkShown keeps its phase.
            if (currentTimeView != null) {
                if (blinkShown) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkShown = !blinkShown;
            }
        }
    });
    /**
     * Polls the service once a second while it plays: it moves the seek bar and time label, then
     * reposts itself only when isPlaying is still true, so the loop ends by itself on pause or
     * stop and updateSeekBar restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means none is known; the label then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting through the seek bar runs the next tick on the UI thread after
                        // 1000 ms.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * The most recent cache reconciliation task; onStop cancels it so its item loop stops early.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root of the track-info dialog, set when onCreateDialog inflates it; onPrepareDialog fills
     * its rows and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Content of the track-info dialog, filled by showTrackInfo or the file-info callback and
     * saved in the bundle, so a recreated screen can show the same dialog again at the same scroll
     * offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. Callbacks compare their item with it by identity, so
     * clearing or replacing it makes any late result from an older task be ignored.
     */
    AudioItem pendingItem;
    /**
     * The running info task; it is cancelled with interruption from the progress dialog's cancel
     * and from onDestroy.
     */
    InfoLoadTask currentTask;
    /**
     * Marked volatile so a write on one thread is seen by reads on another; restored from the
     * bundle and read by isNewUrl.
     */
    volatile String lastBadHtml; 
    /**
     * True while the track-info dialog is on screen or about to be; its OK button and its cancel
     * both clear it, as do the error paths of the info fetch.
     */
    boolean showingTrackInfo;

    /**
     * True when the track arrays can be expanded, so the list goes through the playlist manager
     * service (load, expand, save) instead of being built in onCreate; it also gates saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean pendingRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView; 
    protected LinearLayoutManager layoutManager; 
    /**
     * The refresh action while the options menu exists and keeps it; expanding its action view is
     * how progress is shown, and null means a progress request must wait for the menu.
     */
    private MenuItem refreshMenuItem; 
    /**
     * Remembers a progress request made before the menu existed; onCreateOptionsMenu replays it,
     * and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; it is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * The list this screen shows; it may be the very object the service holds, after
     * onServiceConnected or the manager receiver hands it over.
     */
    private Playlist playlist; 
    private CacheStore pendingLoader;

    /**
     * Control views found lazily; seekBar and trackTitleView are cleared in onStop so the next
     * lookup finds the views again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio345391_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    // 1 = ringtone, 2 = notification sound, 4 = alarm sound
    private String getTypeLabel(int i) {
        switch (i) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Any other value throws, so callers must pass the RingtoneManager constant, never
                // the 1/2/3 menu code: menu code 3 is not TYPE_ALARM, which is 4.
                throw new IllegalArgumentException("Invalid type: " + i);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private SharedPreferences getAudioPrefs() {
        // Shuffle and repeat live in this named file, while list position
        // and player state use the per-activity getPreferences file.
        return getSharedPreferences("com.dalrinor.albumdangdutterpopuler.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored REPEAT_MODE name wins, with OFF when none is stored; the playlist, service and
     * OFF fallbacks below run only if the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;

        SharedPreferences prefs = getAudioPrefs();
        String repeatStr = null;
        if (prefs != null) {
            repeatStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws on a name that is not a RepeatMode constant; setRepeatMode writes the
            // value from repeat.name(), which keeps the stored string a valid constant name.
            repeat = Playlist.RepeatMode.valueOf(repeatStr);
        }
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeat = audioService.getRepeatMode();
                } else {
                    repeat = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeat;
    }

    /**
     * Same scheme as getRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL; setPlaylistMode
     * writes the name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;

        SharedPreferences prefs = getAudioPrefs();
        String shuffleStr = null;
        if (prefs != null) {
            shuffleStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf(shuffleStr);
        }
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffle = audioService.getShuffleMode();
                } else {
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffle;
    }

    /**
     * Stores the first fully visible row under listIndex, plus the playlist's player state and
     * current index, in this activity's own preferences; commit writes synchronously, so the
     * values are on disk before onPause returns or expansion starts. setupAdapter scrolls back to
     * listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int savePos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // The layout manager returns -1 when no row is fully visible, such as for an empty
            // list or a row taller than the screen; 0 is stored instead.
            if (savePos == -1) {
                savePos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", savePos);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True only when a service reference exists and its list matches this screen's; broadcasts,
     * seeking, prev and next routing and the pause button all depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) &&
                (playlist != null) &&
                (playlist.matches(audioService.getPlaylist()));
    }

    /**
     * From API 23 changing system sounds needs the user-granted write-settings right, checked at
     * run time; below that the manifest grant suffices, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Assumes a phone unless a TelephonyManager exists and reports PHONE_TYPE_NONE, as on a device
     * with no cellular radio; a null manager counts as a phone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. Before the menu exists
     * the request is parked in startProgressWhenReady: onCreate sets it, then onCreateOptionsMenu
     * finds refreshMenuItem, calls this again, and the flag drops to false.
     */
    private void updateRefreshProgress() {
        boolean delayed = true; 
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            delayed = false;
        }
        startProgressWhenReady = delayed;
    }

    /**
     * Collapses the progress view and drops any parked request; with no menu item it only clears
     * the flag.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on every call, since onStop clears it. It is enabled only while
     * the service plays this screen's list; then, once the player is prepared, max becomes the
     * duration, progress and labels take the position, and polling restarts if playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    seekBar.setEnabled(true);
                    
                    if (audioService.isPrepared()) {
                        seekBar.setMax(audioService.getDuration());
                        // The title is refreshed only when no title view is cached; playTrackAt
                        // and onStop clear trackTitleView to force a refresh here.
                        if (trackTitleView == null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        int position = audioService.getCurrentPosition();
                        String timeStr = null;
                        if (position != -1) {
                            seekBar.setProgress(position);
                            timeStr = TimeFormatter.format(position);
                        } else {
                            seekBar.setProgress(0);
                            timeStr = "0:00";
                        }
                        setCurrentTime(timeStr);
                        // A duration of -1 likewise shows 0:00 in the total label.
                        int total = audioService.getDuration();
                        if (total != -1) {
                            timeStr = TimeFormatter.format(total);
                        } else {
                            timeStr = "0:00";
                        }
                        setTotalTime(timeStr);

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                    // A new listener replaces the old one on each call; only touch-driven changes
                    // act, so the setProgress calls above and in progressUpdater never trigger a
                    // seek.
                    SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                            if (fromTouch) {
                                if (audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        // Seeking reaches the service only for this screen's list;
                                        // the time label follows the thumb either way.
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }
                        }
                    };
                    seekBar.setOnSeekBarChangeListener(listener);

                    // The play or pause button follows whether the service is playing.
                    updateControlVisibility(audioService.isPlaying());
                } else {
                    // Disabled while the service plays another screen's list, and below while no
                    // service reference exists.
                    seekBar.setEnabled(false);
                }
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * statusText is recorded even when the view is missing, so onSaveInstanceState still stores
     * the latest title.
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

    /**
     * True for a non-null URL that differs from lastBadHtml; null yields false, so a live stream
     * without a URL skips the page fetch.
     */
    private boolean isNewUrl(String url) {
        return (url != null) &&
                (!url.equals(lastBadHtml));
    }

    // True when the cached copy of the given url is present on disk.
    private boolean isCachedFilePresent(String url) {
        // False when the cache service is not bound or the URL is null or empty; otherwise the
        // path comes from the cache service's mapping for that URL.
        return (audioCacheService != null) &&
                (url != null) &&
                (url.length() > 0) &&
                new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * Fills and shows the info dialog for a live stream. It may run on a task thread, so
     * currentTask and pendingItem are cleared at once, making any further callback fail the
     * identity check, and the UI work is posted to the main-thread handler.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            Runnable r = new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // with that id builds a fresh one and onPrepareDialog starts a new fetch.
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    
                    String shoutcastStr;

                    // The empty case is detected by identity with the shared empty() instance;
                    // then only the item title shows and the stats row is hidden.
                    if ((info == null) || (info == ShoutcastInfo.empty())) {
                        trackInfoTitle = item.title;
                        shoutcastStr = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // A non-empty song title follows the station title after a blank line:
                        // item "Radio" with song "Tune" gives "Radio", an empty line, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stats text is five lines: online or offline from a non-zero
                        // serverStatus, current and unique listeners, peak listeners, max
                        // listeners, and bitrate.
                        shoutcastStr =
                                getString(
                                        (info.serverStatus != 0 ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline))
                                        + newline +
                                        getString(
                                                R.string.metadata_current_listeners,
                                                info.currentListeners,
                                                info.uniqueListeners) + newline +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoShoutcast = shoutcastStr;
                    // Streams carry no artist, album or year here, and blanking them makes
                    // onPrepareDialog hide those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new dialog starts scrolled to the top; a restored one keeps the saved
                    // offset instead.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog reuses the dialog once built; onPrepareDialog copies these fields
                    // into its views before it appears.
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewUrl(item.url);
                }
            };
            handler.post(r);
        }
    }

    // type: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void requestStoragePermissionAndSet(int type, int localItemId) {
        // Pending values are stored first so the rationale dialog and the permission callback can
        // still find the type and track after control leaves this method.
        pendingPermissionType = type;
        pendingItemId = localItemId;

        int permissionCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the user has refused before, an explanation dialog comes first; its OK asks
            // again, while its Cancel or the back key drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {


                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the 1/2/3 type, which
                                // onRequestPermissionsResult switches on to pick the sound to set.
                                ActivityCompat.requestPermissions(
                                        Audio345391.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemId = -1;
                    }
                };

                showConfirmDialog(
                        getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // No explanation is needed, so the request goes out at once, again with the type
                // as request code.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Already granted: the menu code maps to the RingtoneManager constant, where 3 becomes
            // TYPE_ALARM (4), and the sound is set now.
            switch (type) {
                case 1:
                    setRingtoneFromItem(localItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(localItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(localItemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Nothing is pending after a direct set.
            pendingPermissionType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the user, through a confirm dialog, to open the system write-settings page for this
     * package with request code 50. The pending type and item survive the round trip, and
     * onActivityResult then continues with the storage permission step.
     */
    private void requestWriteSettingsPermission(int type, int localItemId) {
        pendingPermissionType = type;
        pendingItemId = localItemId;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalrinor.albumdangdutterpopuler"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining or cancelling drops the pending request; OK keeps it for
                        // onActivityResult.
                        pendingPermissionType = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingItemId = -1;
            }
        };

        showConfirmDialog(
                getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Yields "audio_event", the lower-cased type name with an "_event" suffix.
     */
    private static String getEventType() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text for an item: the title, then album, artist and year in parentheses, comma
     * separated in that order when present, then the URL when shouldShareUrl allows, all wrapped
     * in the listening_to string. Title "Song", album "A" and year "1999" give "Song (A, 1999)".
     */
    private String getTrackDescription(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasAlbum || hasArtist || hasYear) {
                    description = title + " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += (", " + artist);
                        }
                        if (hasYear) {
                            description += (", " + year);
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += (", " + year);
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += (")");
                } else {
                    description = title;
                }
                // The URL is appended after a single space whenever the item allows sharing it.
                if (item.shouldShareUrl()) {
                    if (description.length() > 0) {
                        description += (" ");
                    }
                    description += item.url;
                }
            } else {
                String url = item.url;
                if ((url != null) && (url.length() > 0)) {
                    description = item.url;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as -1 for a row that is no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventType();
        getActivityTitleForAnalytics();
    }

    // Group ids: 6 = track info, 1 = ringtone, 2 = notification, 3 = alarm, 4 = share
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The item id carries the track position, which onContextItemSelected reads back with
        // getItemId; an out-of-range position adds no entries at all.
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Track info is offered only for a real item; a null item still gets the sound and
                // share entries under a generic header.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony as well, matching setRingtoneFromItem, which
            // refuses ringtones on devices without it.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // ringtoneType: 1 = ringtone, 2 = notification sound, 4 = alarm sound
    private void setRingtoneFromItem(int position, int ringtoneType) {
        // Checks run in order: mounted external storage, a playlist, an item at the position, not
        // a live stream, and telephony for ringtones only; the first failure shows a long toast
        // naming it.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {

                AudioItem item;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (!item.trackType.isLiveStream()) {
                        if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            // The work is done by SetRingtoneService, which receives the item, the
                            // playlist folder and the RingtoneManager type; ringtoneReceiver
                            // listens for its RINGTONE_SET and ERROR broadcasts.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalrinor.albumdangdutterpopuler.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dalrinor.albumdangdutterpopuler.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalrinor.albumdangdutterpopuler.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the info task with interruption and clears pendingItem, so a callback still in
        // flight fails its identity check and shows nothing; the service reference is dropped too.
        super.onDestroy();
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes back from the write-settings page. If the right is now granted and a
        // request is pending, the flow moves on to the storage permission; otherwise the pending
        // request is dropped. Other codes go straight to the base class.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingItemId != -1)) {
                    requestStoragePermissionAndSet(pendingPermissionType, pendingItemId);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share clickListener, which tells them apart by its which argument; the back
        // key or a tap outside reaches cancelListener instead.
        android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(this);
        dialog.setMessage(message);
        dialog.setPositiveButton(android.R.string.ok, clickListener);
        dialog.setNegativeButton(android.R.string.cancel, clickListener);
        dialog.setOnCancelListener(cancelListener);
        dialog.create().show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio345391_activity_title);

        // The playback controls live in their own layout inflated into this stub; if inflation
        // yields nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated controls keep the id from their own layout instead
            // of taking the stub's.
            stub.setInflatedId(View.NO_ID);
            View stubbed = stub.inflate();
            if (stubbed == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All six control buttons report to onClick, which branches on the view id.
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler, since the calls that follow and several later
        // methods use it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager =
                new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackNameId == -1) {
            fallbackNameId = AppInfo.getDefaultNameId(this);
        }

        boolean gettingTrackInfo;

        // On recreation the info-dialog state comes back. gettingTrackInfo starts from the showing
        // flag and also becomes true when a pending item was saved, meaning a fetch was running.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_PAGE_HTML_KEY);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The progress, refresh and expandable flags are restored so a load already running in
            // the manager service keeps its indicator and menu entry.
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        } else {
            gettingTrackInfo = false;
        }

        pendingRefresh = (savedInstanceState == null);

        // A new load is requested only when the manager is not already loading, as after a
        // rotation while it still works; its broadcast then completes the job.
        if (!Audio345391_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Audio345391_track_types,
                            R.array.Audio345391_track_files
                    );
            // An expandable list arrives later through PLAYLIST_LOADED or an expansion; until then
            // playlist stays null and the list is empty.
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAge;

                // reload immediately while track info is shown or being fetched, otherwise allow a day old copy
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0L;
                } else {
                    maxAge = 86400000L;
                }
                startPlaylistLoad(maxAge);
            } else {
                // The key and owner name must match those in expandPlaylist, so both paths build
                // what matches treats as the same playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio345391/playlist_820410_495624_345391";
                Playlist.PlaylistExpander tracks = expander.addTracks(
                        this,
                        R.array.Audio345391_track_files,
                        R.array.Audio345391_track_titles,
                        R.array.Audio345391_track_descriptions,
                        R.array.Audio345391_track_types
                );
                // The built list is typed AUTOMATIC and takes the stored shuffle and repeat modes,
                // so it starts in the modes the indicators will show.
                tracks.type = Playlist.Type.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                // The service is usually not bound yet; then setupAdapter skips the autoplay check
                // and onServiceConnected performs it later.
                setupAdapter();
            }
        } else { 
            // Only a fresh creation recomputes these flags; a recreated screen keeps the bundle's
            // values.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Audio345391_track_types,
                                R.array.Audio345391_track_files
                        );
                needRefreshAction = playlistExpandable;
            }
            // An expansion still running shows its progress, parked until the menu exists.
            if (Audio345391_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }

        // The hardware volume keys change media volume while
        // this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Loads a content ad into its layout; onDelayedAdLoad repeats the same call.
        AdLoader.loadContentAd(this, contentLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme for theme colors; onToolbarSwatchReady may later retint with
        // swatch colors.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and a PLAYER_TYPE of 0, and BIND_AUTO_CREATE
        // creates the service if it is not running; the result arrives in playbackConnection.
        if (!(serviceBound || bindRequested)) {
            bindRequested = true;
            Intent intent = new Intent("com.dalrinor.albumdangdutterpopuler.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, pairing with the unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // all three, so each start registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalrinor.albumdangdutterpopuler.broadcast.STATE_CHANGED");
            filter.addAction("com.dalrinor.albumdangdutterpopuler.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalrinor.albumdangdutterpopuler.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalrinor.albumdangdutterpopuler.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalrinor.albumdangdutterpopuler.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalrinor.albumdangdutterpopuler.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalrinor.albumdangdutterpopuler.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalrinor.albumdangdutterpopuler.Audio345391.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalrinor.albumdangdutterpopuler.Audio345391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalrinor.albumdangdutterpopuler.Audio345391.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalrinor.albumdangdutterpopuler.Audio345391.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalrinor.albumdangdutterpopuler.Audio345391.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // When no service reference exists yet this disables the seek bar; onServiceConnected
        // calls it again once connected.
        updateSeekBar();
    }

    private void startPlaylistLoad(long maxAgeMilliseconds) {
        // Asks the manager service to load the saved playlist file, passing the file name and a
        // maximum age in milliseconds; PlaylistManagerReceiver adopts the list on PLAYLIST_LOADED
        // and expands from resources on PLAYLIST_NOT_LOADED.
        Intent intent = new Intent(
                "com.dalrinor.albumdangdutterpopuler.Audio345391.PlaylistManager.action.LOAD",
                null,
                this,
                Audio345391_PlaylistManager.class
        );
        intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILENAME", "Audio345391_playlist.json");
        intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Runs when a stopped screen comes back. For an expandable list the manager's status
        // decides: EXPANDED re-expands from resources, SAVED reloads the saved file with a one-day
        // limit, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio345391_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on the first call, with this activity as context and both
        // listeners, and later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio345391));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The list scrolls to the listIndex saved by savePlaybackState, or to 0 when none is
        // stored.
        SharedPreferences defaultPrefs = getPreferences(Context.MODE_PRIVATE);
        if (defaultPrefs != null) {
            int index = defaultPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // With the service stopped, track 0 starts; paused on another screen's list, track 0
        // starts; paused on this same list, it stays paused; in any other state nothing changes.
        // The flag is cleared either way.
        if (pendingRefresh && (playlist != null) && (audioService != null)) {
            boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist)) {
                playTrackAt(0);
            }
            pendingRefresh = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Releases what onStart took: saves an expandable list unless a save is already running,
        // cancels cache sync, unbinds both services, unregisters receivers, forgets cached views
        // and ends progress.
        if (playlistExpandable) {
            if (!Audio345391_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still pending, or one whose service disconnected, is unbound too. Unbinding
        // resets bindRequested, so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Pairs with the cache bind made in each onStart.
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here records list position and current track each time the screen leaves the
        // foreground.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch runs; on restore its presence marks a fetch to resume.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        outState.putString(LAST_BAD_PAGE_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                // The offset is read from the live view only while the dialog shows; otherwise no
                // offset key is written and onCreate reads 0.
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
                }
            }
        }
        // The remaining fields mirror, key for key, what onCreate reads back.
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        android.support.v7.app.AlertDialog.Builder builder;
        ProgressDialog progressDialog;
        // Builds each dialog once per id until removeDialog. The info dialog inflates a fresh
        // trackInfoView that onPrepareDialog fills, and its OK and cancel clear showingTrackInfo;
        // the progress dialog cancels the running task on back.
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case GET_TRACK_INFO_DIALOG_ID:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // With no task running, cancel only dismisses; with one, the task is
                        // interrupted, its item forgotten so callbacks drop their results, and the
                        // dialog removed so the next request rebuilds it.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs before every show. For the info dialog it copies the fields into the view; for the
        // progress dialog it starts the lookup, so every showDialog with that id begins a new one.
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle;
                        // An empty or missing title shows the track_has_no_title string.
                        if ((title == null) || (title.length() == 0)) {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }
                    // Each optional section (artist, album, year, stream stats, description) has a
                    // heading, a divider and a text view, all shown when the value is non-empty
                    // and all set to GONE otherwise.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll position is restored only when a description exists, and
                            // it is posted so it runs after the new text is laid out; scrolling
                            // before layout may not reach the saved offset.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                Runnable r = new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                };
                                scrollView.post(r);
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == GET_TRACK_INFO_DIALOG_ID) {
            // Captured in a final local so callbacks can compare against it, since pendingItem may
            // change while the task runs.
            final AudioItem requestedItem = pendingItem;
            if (requestedItem != null) {
                // Live streams try the stream's page only when its URL differs from lastBadHtml;
                // otherwise the dialog opens at once with no stats.
                if (requestedItem.trackType.isLiveStream()) {
                    boolean trySite = isNewUrl(requestedItem.url);
                    if (trySite) {
                        pendingItem = requestedItem;
                        // showTrackInfo posts its own UI work to the handler, whatever thread
                        // calls these methods.
                        InfoLoadCallback callback = new InfoLoadCallback(requestedItem) {

                            @Override
                            public final void onSuccess(AudioItem item, ShoutcastInfo info) {
                                if (item == pendingItem) {
                                    showTrackInfo(item, info);
                                }
                            }

                            @Override
                            public final void onError(AudioItem item, int errorCode, String errMsg) {
                                if (item == pendingItem) {
                                    // A failed page fetch still opens the dialog, with the empty
                                    // info and thus no stats section.
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            }
                        };
                        HtmlFetchTask task = new HtmlFetchTask(callback);
                        currentTask = task;
                        task.execute(requestedItem.url);
                    } else {
                        showTrackInfo(requestedItem, ShoutcastInfo.empty());
                    }
                } else { 
                    // Files and network tracks use a second callback pair, which fills artist,
                    // album and year and puts any stats inside the description.
                    pendingItem = requestedItem;
                    InfoLoadCallback callback = new InfoLoadCallback(requestedItem) {

                        @Override
                        public final void onSuccess(final AudioItem item, final ShoutcastInfo info) {
                            if (item == pendingItem) {
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    Runnable r = new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                                            String description;

                                            // With info, the description is followed by a blank
                                            // line, an online line, a max-listeners line and a
                                            // bitrate line; without info, the description stands
                                            // alone.
                                            if ((info == null) || (info == ShoutcastInfo.empty())) {
                                                description = item.description;
                                            } else {
                                                String newline = System.getProperty("line.separator");
                                                description =
                                                        item.description +
                                                                newline +
                                                                newline +
                                                                getString(R.string.metadata_status_online) + newline +
                                                                getString(
                                                                        R.string.metadata_max_listeners,
                                                                        info.maxListeners) + newline +
                                                                getString(R.string.metadata_bitrate, info.bitrate);
                                            }
                                            trackInfoTitle = item.title;
                                            // The stats row stays empty here because the stats
                                            // already sit in the description.
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = item.artist;
                                            trackInfoAlbum = item.album;
                                            trackInfoYear = item.year;
                                            trackInfoDescription = description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG_ID);
                                        }
                                    };
                                    handler.post(r);
                                }
                            }
                        }

                        @Override
                        public final void onError(AudioItem item, int errorCode, final String errorMessage) {
                            if (item == pendingItem) {
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    Runnable r = new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                                            // On error no info dialog opens; the toast carries the
                                            // task's message inside error_getting_track_info.
                                            showingTrackInfo = false;
                                            Toast.makeText(
                                                    Audio345391.this,
                                                    getString(R.string.error_getting_track_info, errorMessage),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    };
                                    handler.post(r);
                                }
                            }
                        }
                    };
                    // Bundled assets are opened as file descriptors on the main thread before the
                    // task runs; anything else is fetched by URL in NetworkInfoTask.
                    if (requestedItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        currentTask = task;
                        try {
                            String url = requestedItem.url;
                            // A screen restored while its list still loads has no list yet; the
                            // folder is then the list's id, a built list's folder.
                            String folder = (playlist != null) ? playlist.folder : "Audio345391/playlist_820410_495624_345391";
                            // A non-empty folder prefixes the asset path: folder F and url a.mp3
                            // give F/a.mp3.
                            if ((folder != null) && (!"".equals(folder))) {
                                url = folder + "/" + url;
                            }
                            // openFd throws when the asset is missing, and also for an asset
                            // stored compressed in the package.
                            task.execute(getAssets().openFd(url));
                        } catch (IOException iox) {
                            // Failure takes the same cleanup as a task error, with
                            // error_loading_info_invalid_audio_item as the message.
                            iox.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                Runnable r = new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG_ID);
                                        showingTrackInfo = false;
                                        Toast.makeText(Audio345391.this, getString(R.string.error_getting_track_info,
                                                getString(R.string.error_loading_info_invalid_audio_item)),
                                                Toast.LENGTH_LONG).show();
                                    }
                                };
                                handler.post(r);
                            }
                        }
                    } else {
                        NetworkInfoTask task = new NetworkInfoTask(callback);
                        currentTask = task;
                        task.execute(requestedItem.url);
                    }
                }
            } else {
                // With no pending item the progress dialog closes and
                // error_loading_info_no_audio_item is reported.
                if (handler != null) {
                    Runnable r = new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                            showingTrackInfo = false;
                            Toast.makeText(Audio345391.this, getString(R.string.error_getting_track_info,
                                    getString(R.string.error_loading_info_no_audio_item)), Toast.LENGTH_LONG).show();
                        }
                    };
                    handler.post(r);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share stays as an always-shown action with its icon only when shareActionEnabled;
        // otherwise it is removed from the menu.
        if (shareActionEnabled) {
            MenuItem shareicon = menu.findItem(R.id.share);
            if (shareicon != null) {
                shareicon.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareicon != null) {
                    shareicon.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareicon.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Refresh stays only for expandable lists, and a parked progress request is replayed once
        // refreshMenuItem is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Before each display the shuffle and repeat submenus check the entry for the stored mode.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                int id;
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem item = shuffleSubmenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the Off entry.
                int id = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeatSubmenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Refresh saves the list position before expanding, so setupAdapter can scroll
                // back to it when the new playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getEventType();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                // Go-to-current-track only reports no_current_track here.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one they fall through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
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
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as an intent with the service's own stop action rather than a
                    // direct call.
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                handled = true;
                String msg = "";
                Intent shareintent = null;
                // With a prepared player the share text comes from the service's now-playing text,
                // skipping an empty text or the no_track placeholder, and adds the current item's
                // URL after a space when shouldShareUrl allows it.
                if ((audioService != null) && (audioService.isPrepared())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) &&
                        (title.length() > 0) &&
                        (!title.equals(getString(R.string.no_track)))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.shouldShareUrl())) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += audioItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    msg = getTrackDescription(playlist.getCurrentItem());
                }
                // When nothing was found, the message is listening_to with the app's default name.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getDefaultName(this, fallbackNameId));
                }
                shareintent = new Intent(Intent.ACTION_SEND);
                shareintent.setType("text/plain");
                shareintent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareintent);
                break;
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    // Group ids: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info,
    // 11 stream and download, 12 download in background, 13 cancel download,
    // 14/15 play, 16 pause, 17 stop, 18 reset progress, 19 delete cached file
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateTrackContextMenu put the track position in the item id; the group id picks the
        // action.
        int position = item.getItemId();
        if (position != -1) {
            AudioItem clickedItem;
            Intent intent;
            int groupId = item.getGroupId();

            switch (groupId) {
                // Track info only records the item and opens the progress dialog; onPrepareDialog
                // then starts the fetch.
                case 6:
                    if (playlist != null) {
                        clickedItem = playlist.getItem(position);
                        if (clickedItem != null) {
                            clickedItem.trackType.isLiveStream();
                            pendingItem = clickedItem;
                            showDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    return true;
                case 1:
                    // A disabled entry breaks out to the shared return true at the end, so the
                    // selection is still consumed.
                    if (!ringtoneMenuEnabled) {
                        break;
                    }
                    // The write-settings right is secured first; requestWriteSettingsPermission
                    // routes back to requestStoragePermissionAndSet through onActivityResult.
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                case 2:
                    if (!notificationMenuEnabled) {
                        break;
                    }
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                case 3:
                    if (!alarmMenuEnabled) {
                        break;
                    }
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                case 4:
                    if (!shareMenuEnabled) {
                        break;
                    }
                    // Sharing describes the tapped track, not the playing one, and sends it as
                    // plain text with ACTION_SEND.
                    Intent sendIntent = null;
                    if (playlist != null) {
                        clickedItem = playlist.getItem(position);
                        if (clickedItem != null) {
                            String msg = getTrackDescription(clickedItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppInfo.getDefaultName(this, fallbackNameId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, 
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                    break;
                case 11:
                    // Downloads go straight to the bound cache service, or, when it is not bound,
                    // as a DOWNLOAD intent whose AUTOPLAY extra matches the third argument; live
                    // streams and non-downloadable items fall to break.
                    if (playlist != null) {
                        clickedItem = playlist.getItem(position);
                        if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(clickedItem.url, false, true);
                            } else {
                                intent = new Intent("com.dalrinor.albumdangdutterpopuler.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.FROM_URI", clickedItem.url);
                                intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventType();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                case 12:
                    // Same as group 11, with AUTOPLAY false.
                    if (playlist != null) {
                        clickedItem = playlist.getItem(position);
                        if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(clickedItem.url, false, false);
                                return true;
                            }
                            intent = new Intent("com.dalrinor.albumdangdutterpopuler.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.FROM_URI", clickedItem.url);
                            intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent path for it.
                    if ((playlist != null) &&
                        (audioCacheService != null)) {
                        clickedItem = playlist.getItem(position);
                        if (clickedItem != null) {
                            audioCacheService.cancelDownload(clickedItem.url);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(position);
                    getEventType();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause and stop act only on the track the service is playing from this list;
                    // otherwise the selection is consumed with no effect.
                    if ((audioService != null) &&
                            (playlist != null) &&
                            (playlist.matches(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(position))) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case 17:
                    if ((audioService != null) &&
                            (playlist != null) &&
                            (playlist.matches(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(position))) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case 18:
                    boolean doRefresh = false;
                    // Resetting progress seeks the service to 0 when the track is the one playing
                    // from this list, and resets the cached progress for that URL whenever the
                    // cache service is bound; the list then redraws to show it.
                    if ((audioService != null) && (playlist != null)) {
                        if ((playlist.matches(audioService.getPlaylist())) &&
                                (playlist.isCurrentIndex(position))) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(position), 0);
                            }
                            doRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                            doRefresh = true;
                        }
                        if (doRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                    // Deleting a cached file uses the bound service, or a DELETE intent when it is
                    // not bound.
                    if (playlist != null) {
                        clickedItem = playlist.getItem(position);
                        if (clickedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(clickedItem.url);
                                return true;
                            }
                            intent = new Intent("com.dalrinor.albumdangdutterpopuler.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.FROM_URI", clickedItem.url);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                default:
                    // Unknown groups, including any added by the base class, go to super.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this screen's list to the service and starts its current index, 0 without
            // a list, switching the service over even if it played another list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.TRACK_INDEX", index);
                    intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventType();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service when it plays this list; otherwise they only
                // move the local selection and redraw, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                } else {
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
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                } else {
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
            } else if (id == R.id.indicator_shuffle) {

                // The shuffle button toggles the stored mode and shows a toast naming the new
                // state.
                Playlist.ShuffleMode shuffle = getShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {

                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }

            }
        }
    }

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 means no swatch is available, and the control bar keeps its background.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
		// textColor goes on to applyToolbarTheme, where -1 falls back to the theme's colors.
		applyToolbarTheme(textColor);
	}

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound types from requestStoragePermissionAndSet; a
        // grant sets that sound for pendingItemId, while a denial or an empty result does nothing.
        // Pending values are cleared in every case.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && 
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && 
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && 
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                    requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void savePlaylist() {
        // Hands the current list to the manager through its static setter, then sends SAVE with
        // the file name; the list is in place before the service receives the intent.
        Intent intent = new Intent("com.dalrinor.albumdangdutterpopuler.Audio345391.PlaylistManager.action.SAVE", null,
            this, Audio345391_PlaylistManager.class);
        intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILENAME", "Audio345391_playlist.json");
        Audio345391_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.dalrinor.albumdangdutterpopuler.Audio345391.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio345391_PlaylistManager.class
        );
        // Builds an empty shell with the same id, type and owner as the list built in onCreate and
        // publishes it as the manager's current list, then sends EXPAND with the four resource
        // array ids and SAVE_AFTER_EXPANDING true; progress shows until PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio345391/playlist_820410_495624_345391";
        expander.type = Playlist.Type.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio345391_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILES_RES_ID", R.array.Audio345391_track_files);
        intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio345391_track_titles);
        intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio345391_track_descriptions);
        intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio345391_track_types);
        intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILENAME", "Audio345391_playlist.json");
        intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshProgress();
    }

	private void applyToolbarTheme(int textSwatchColor) {
		// With -1, activeColor takes the toolbar theme's primary text color, or keeps its value
		// when no theme attribute resolves; a swatch color is used as is.
		if (textSwatchColor == -1) {
			int theme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				textSwatchColor =
					ThemeUtils.getPrimaryTextColor(
						ThemeUtils.getThemeStyle(this, theme));
				activeColor = textSwatchColor;
			}
		} else {
			activeColor = textSwatchColor;
		}
        // inactiveColor equals activeColor unless a theme resolves, in which case it is the
        // theme's secondary color derived from activeColor.
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor =
                ThemeUtils.getSecondaryTextColor(
                        ThemeUtils.getThemeStyle(this, theme), activeColor);
        }

		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			// SRC_IN keeps each icon's shape and replaces its color with the tint.
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
			textView.setTextColor(activeColor);
		}

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
			textView.setTextColor(activeColor);
		}

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Mode indicators start in the inactive tint; updateShuffleIndicator and
		// updateRepeatIndicator switch them to active for enabled modes.
		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

    private void updateControlVisibility(boolean showPause) {
        // Exactly one of play and pause is visible: pause only when showPause is true and the
        // service plays this list, play otherwise.
        boolean playingList = showPause && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String text) {
        // Ignores null or empty text; the first call creates the toast with empty text, and later
        // calls retarget the same toast.
        if (text != null) {
            if (text.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            // SEQUENTIAL and any unmatched mode get the plain shuffle icon in the inactive tint;
            // SHUFFLE keeps the icon and takes the active tint.
            switch (shuffle) {
                default:
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Applies the mode to the local list, then to the service's list, then updates the
        // indicator and persists it; in SHUFFLE mode the local list is reshuffled on each call.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled separately only when hasSameOrder says it
                // differs from the local list. A list matching the local one is not shuffled a
                // second time.
                if ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // The stored name is what getShuffleMode reads back, so the menu check and the indicator
        // follow it.
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            // OFF and unmatched modes show the plain repeat icon inactive; ONE_TRACK shows the
            // repeat-one icon active; ALL_TRACKS shows the plain icon active.
            switch (repeat) {
                default:
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        // The service's mode is set directly and the local list's field too, so both agree even
        // when they are different Playlist objects; the stored name feeds getRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        updateRepeatIndicator(repeat);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    private void setTotalTime(String time) {
        // Both time setters look their view up once and keep it; a missing view makes the call do
        // nothing.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void playTrackAt(int position) {
        // Marks the position in the local list, then starts it only if the adapter has an item
        // there and a service reference exists. The play intent with TRACK_INDEX goes through
        // startService, so playback does not depend on this screen's binding.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // recyclerView is assigned early in onCreate; a null adapter yields no item and so no
        // playback.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes the next updateSeekBar fetch the new
                // now-playing text.
                trackTitleView = null; 
                // Binding here also marks bindRequested, so onStart and onStop treat it like their
                // own bind.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar(); 
                }
            }
        }
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track selected.
    private void onPlaylistUpdated(Playlist newPlaylist) {
        // Without a service or a new list nothing happens; with a service that holds no list, the
        // new list is simply handed over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds this exact list (isSameAs), index recovery is
                // skipped. Only the player state is copied and the list is handed over.
                if (!servicePlaylist.isSameAs(playlist)) {
                    // A service playing some other screen's list is left untouched and keeps it.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only if it points at the service's current
                    // item; otherwise that item is looked up in the new list by indexOf, then by
                    // URL, giving -1 when absent. Example: the current track moved from slot 2 to
                    // slot 5, indexOf finds 5 and the new list selects it.
                    if ((index == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not valid in the new list leaves the new list's selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so its rows show the right
                // state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    @Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, contentLayout);
	}

    /**
     * Receives playback broadcasts and ignores each one unless the service plays this screen's
     * list, so another player's events never touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            AudioService.PlaybackState state;

            RecyclerView.Adapter adapter;

            if ("com.dalrinor.albumdangdutterpopuler.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.extra.STATE");
                intent.getIntExtra("com.dalrinor.albumdangdutterpopuler.extra.PLAYER_TYPE", 0);

                // The sender must include a STATE extra naming an AudioService.PlaybackState constant.
                // valueOf throws on a missing or unknown name.
                state = AudioService.PlaybackState.valueOf(stateStr);

                // Preparing shows pause early, resets position and time, and stops blinking;
                // Playing resyncs the seek bar, which restarts polling when the player is
                // prepared; Paused shows play and starts blinking; Stopped zeroes position and
                // time.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlVisibility(true);
                        if (currentTimeView != null) {
                            if (blinkHelper != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updateControlVisibility(true);
                        if (currentTimeView != null) {
                            if (blinkHelper != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:

                        updateControlVisibility(false);

                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updateControlVisibility(false);
                        if (currentTimeView != null) {
                            if (blinkHelper != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // A stopped player clears the title unless the no_track placeholder is
                        // showing, which stays.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Each state change starts a fresh background reconciliation of cache states; the
                // list redraws at once, and again if the task reports a change.
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio345391.this;
                cacheTask.execute();
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalrinor.albumdangdutterpopuler.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0; without a seek bar the event is dropped, time label
                // included.
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.dalrinor.albumdangdutterpopuler.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dalrinor.albumdangdutterpopuler.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playingText = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder; while stopped, any other text becomes
                // blank unless the placeholder is already showing. Example: stopped with title
                // "Song" and new text "Next" gives a blank title.
                if ((playingText == null) ||
                    (playingText.length() == 0)) {
                    playingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                playingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(playingText);
            } else if ("com.dalrinor.albumdangdutterpopuler.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalrinor.albumdangdutterpopuler.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.extra.ERROR_MESSAGE");
                // An error message replaces the title; no toast is shown.
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Applies manager results: a loaded or expanded list replaces the shown one, takes the stored
     * modes, is reconciled with the service and rebound to the adapter; a failed load falls back
     * to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist currentPlaylist;
            boolean adjustPlaylist;

            if ("com.dalrinor.albumdangdutterpopuler.Audio345391.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so it compares the service's list with
                // the list shown before this load; the handover below runs only if the service had
                // no list or was playing that old one.
                adjustPlaylist =
                        (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().matches(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                currentPlaylist = Audio345391_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    onPlaylistUpdated(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is written back through the manager right away.
                    savePlaylist();
                    if (adjustPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    // The seek bar and blink are resynced, since the service may already be
                    // playing or paused on the new list.
                    updateSeekBar();
                    if ((audioService != null) &&
                            (isPlayingCurrentPlaylist()) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.dalrinor.albumdangdutterpopuler.Audio345391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved list, the list is built from resources instead, with
                // progress shown.
                expandPlaylist();
            } else if ("com.dalrinor.albumdangdutterpopuler.Audio345391.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                adjustPlaylist =
                        (audioService != null) &&
                               (audioService.getPlaylist() == null ||
                            (audioService.getPlaylist().matches(playlist)));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                currentPlaylist = Audio345391_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;

                    playlist.shuffleMode = shuffleMode;
                    onPlaylistUpdated(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (adjustPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Progress ends even when the manager returned no list.
                stopRefreshProgress();
            } else if ("com.dalrinor.albumdangdutterpopuler.Audio345391.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalrinor.albumdangdutterpopuler.Audio345391.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws on a STATUS that is not a PlaylistStatus name; only
                    // ERROR_EXPANDING changes the UI, by ending progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalrinor.albumdangdutterpopuler.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalrinor.albumdangdutterpopuler.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Background pass that brings each playlist item's cache record in line with the cache files
     * and the service: it clears downloaded flags whose file is gone or whose caching is off,
     * starts queued auto downloads, and marks the current track's playing, streaming or paused
     * state. It reads activity fields from the worker thread and reports whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, since doInBackground dereferences it at once.
         */
        Audio345391 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist currentPlaylist = activity.playlist;
            if ((currentPlaylist != null) &&
                    (activity.audioCacheService != null)) {
                // Both preferences are read once per run and apply to every item.
                boolean cachingEnabled = CachePrefs.isCachingEnabled();
                boolean autoQueue = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSamePlaylist =
                            activity.playlist.matches(activity.audioService.getPlaylist());

                    // When another list plays, the comparison uses AudioItem.empty(), and
                    // isSamePlaylist being false already keeps the status-setting block below from
                    // running.
                    AudioItem currentItem =
                            isSamePlaylist ?
                                    activity.audioService.getCurrentItem() :
                                    AudioItem.empty();

                    int itemCount = activity.playlist.size();

                    // The loop checks isCancelled before each item, so onStop's cancel stops it
                    // between items.
                    for (int i = 0; (i < itemCount) && (!isCancelled()); ++i) {
                        AudioItem item;

                        item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.url;
                        boolean isCurrentTrack = AudioItem.areSame(item, currentItem);
                        CacheItem cacheItem;
                        CacheItem.CacheState status;

                        if (activity.audioCacheService.hasItem(url)) {
                            cacheItem = activity.audioCacheService.getItem(url);
                            // A record marked downloaded is cleared when caching is off or its
                            // file is missing; with caching on and the file present it stays.
                            if (cacheItem.downloaded &&
                                    !(cachingEnabled && activity.isCachedFilePresent(url))) {
                                activity.audioCacheService.setDownloaded(url, false);
                                changed = true;
                            }

                            status = cacheItem.state;
                            // QUEUED items start a background download when auto download is on,
                            // skipping live streams and non-downloadable items.
                            if ((autoQueue) &&
                                    (status == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                    activity.audioCacheService.download(item.url, false, false);
                                }
                            } else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) &&
                                    ((!isSamePlaylist) || (!isCurrentTrack))) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track gets STREAMING or PLAYING while playing, or PAUSED
                        // while paused; a stopped service leaves it as set above.
                        if ((isSamePlaylist) && (isCurrentTrack)) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    status = CacheItem.CacheState.STREAMING;
                                } else {
                                    status = CacheItem.CacheState.PLAYING;
                                }
                                activity.audioCacheService.setStatus(url, status);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {

                    // With no playback service, only stale downloaded flags are cleared.
                    AudioItem item;

                    int itemCount = activity.playlist.size();

                    for (int i = 0; (i < itemCount) && (!isCancelled()); ++i) {
                        item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        if (activity.audioCacheService.hasItem(url) &&
                                activity.audioCacheService.getItem(url).downloaded &&
                                !(cachingEnabled && activity.isCachedFilePresent(url))) {
                            activity.audioCacheService.setDownloaded(url, false);
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The boxed flag is passed to onPostExecute on the main thread.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            // Redraws the list only when the task was not cancelled and something changed.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
