/*
 * Drives one audio playlist screen: it shows the tracks in a RecyclerView, mirrors the player
 * state from a bound AudioService in a seek bar, time texts and play/pause buttons, and sends user
 * actions back to that service as intents. The playlist is either built at once from resource
 * arrays or loaded, expanded and saved through Audio345493_PlaylistManager, and the results arrive
 * as broadcasts that replace currentPlaylist and hand it to the service. A bound AudioCacheService
 * supplies per-track cache states, which CacheRefreshTask reconciles in the background.
 * Context-menu entries let a track become a ringtone, notification or alarm sound after the
 * write-settings and storage permission flows, be shared, or show an info dialog filled by
 * background loaders. Shuffle and repeat modes persist in shared preferences and are read back
 * whenever indicators or menus are drawn.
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
 * The activity is its own click listener for the transport and indicator buttons, and its own
 * track-click and context-menu listener for the list rows, so every user input ends in onClick,
 * onTrackClick or onContextItemSelected.
 */
public class Audio345493 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {
    private static boolean isInitializing = true;
    /**
     * True when the tracks are loaded and expanded through the playlist manager rather than built
     * in onCreate; it then makes onRestart reload or re-expand and onStop save. It is restored
     * from instance state so a recreated screen keeps the same route.
     */
    private boolean expandable;
    /**
     * True only when onCreate ran without saved state; the first of refreshList or the player
     * connection that sees both a playlist and a service gets the one chance to autoplay track 0
     * and clears it.
     */
    private boolean initialLoad;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, or null while the menu is not built or when it was removed because
     * refreshPending is false.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a requested spinner when startProgress ran before the menu existed, so
     * onCreateOptionsMenu can start it later; it is also carried across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set only for lists that go
     * through the playlist manager.
     */
    private boolean refreshPending;

    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) of a sound request waiting on a
     * permission dialog or the system settings screen; -1 means none is pending.
     */
    private int pendingType = -1;
    /**
     * Track index belonging to pendingType, read back by onActivityResult and
     * onRequestPermissionsResult; -1 means none.
     */
    private int pendingIndex = -1;

    /**
     * The screen's own playlist. The playlist manager's broadcasts replace it, and
     * onServiceConnected may swap it for the service's instance when both match, so the service
     * and this screen can hold the same object.
     */
    private Playlist currentPlaylist;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is created on first use and reused, so showMessage only changes its text before
     * showing it again.
     */
    private Toast toast = null;

    /**
     * Shared by every instance of the screen and used only to answer isParentReachable.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    /**
     * These four flags gate which entries onCreateTrackContextMenu adds and which group ids
     * onContextItemSelected acts on; shareMenuEnabled does the same for the toolbar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Created while the activity is constructed, so its posts run on the main thread; dialog
     * switches from the info loaders are posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;

    /**
     * Blink phase: the next tick shows the time text when true and hides it when false, then
     * flips.
     */
    private boolean blinkVisible = false;
    /**
     * Both colors are overwritten by applyToolbarColor in onCreate before any indicator is tinted
     * with them.
     */
    private int controlColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;

    /**
     * serviceBound is set only by the player connection's callbacks, whereas bindRequested is set
     * as soon as bindService is called; onStart binds only when both are false, and onStop unbinds
     * when either is true, so a bind still in flight is also released.
     */
    private boolean serviceBound = false;
    /**
     * True from the cache service's connect callback until its disconnect callback or onStop.
     */
    private boolean cacheBound;
    private boolean bindRequested = false;
    /**
     * The player service taken from the binder; null until the first connection and again after
     * onDestroy. Every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Runs on each bind to the player: it stores the service, reconciles the service's playlist
     * with this screen's, may autoplay track 0 on a first load, and then refreshes the seek bar
     * and indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder whose reference holds an AudioService, otherwise
            // the cast throws.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A paused service blinks its time text.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                // An idle service with no or an empty playlist simply takes this screen's list;
                // auto-resume is turned off so handing it over does not start playback by itself.
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                } else if (currentPlaylist.matches(playlist)) {
                    currentPlaylist = playlist;
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    // The adapter exists only after refreshList has run; while the list is still
                    // loading it is null and the rows pick up the playlist later.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // As in refreshList, track 0 plays only when the service is idle, or paused on a
                // different playlist. initialLoad is cleared either way, so a later rebind (for
                // example after onStop and onStart) doesn't restart track 0.
                if (initialLoad) {
                    if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.matches(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }
            refreshIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;

    private PlaylistManagerReceiver playlistReceiver;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private CacheRefreshTask cacheRefreshTask;

    /**
     * Each timer tick toggles the time text between visible and invisible; for example three ticks
     * from blinkVisible true give visible, invisible, visible. It does nothing while the time view
     * has not been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: it moves the seek bar and time text to the
     * current position and reposts itself only if isPlaying is still true, so pausing or stopping
     * ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has none; the text then reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Receives the player service's broadcasts and applies them to the controls, title, rows and
     * cache states; every action is ignored unless the service is playing a playlist that matches
     * currentPlaylist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.dalrinor.albumdangdutterpopuler.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.extra.STATE");
                intent.getIntExtra("com.dalrinor.albumdangdutterpopuler.extra.PLAYER_TYPE", 0);
                // The state extra must hold the exact name of a PlaybackState constant; a null or
                // unknown name makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Playing:
                        // Playing: refresh duration and position, show pause, and end any blinking
                        // left from a pause.
                        updateSeekBar();
                        updateControls(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updateControls(false);
                        startBlinking();
                        break;
                    // Preparing: the new track's text is shown and the position reset to zero
                    // before its duration is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped: progress is reset and the title blanked, except that a no-track
                    // message already in the title stays.
                    case Stopped:
                        resetProgressDisplay();
                        updateControls(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(Audio345493.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // After any state change every row is redrawn and the cache states reconciled
                // again, since the playing track's row depends on both.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                refreshCacheStates();
            } else if ("com.dalrinor.albumdangdutterpopuler.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalrinor.albumdangdutterpopuler.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dalrinor.albumdangdutterpopuler.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text is replaced by the no-track message. A stopped service blanks the
                // title instead, unless the title already holds the no-track message.
                String text = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = Audio345493.this.getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(Audio345493.this.getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.dalrinor.albumdangdutterpopuler.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalrinor.albumdangdutterpopuler.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist replaces
     * currentPlaylist, takes the stored modes, and is pushed into the list and possibly the
     * service; a failed load falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean applyToService;
            String action = intent.getAction();

            if ("com.dalrinor.albumdangdutterpopuler.Audio345493.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before currentPlaylist is replaced: the service gets the new list only
                // if it holds none or holds this screen's previous list, so playback of another
                // screen's list is left alone.
                applyToService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));
                // The stored shuffle and repeat choices override whatever modes the loaded
                // playlist carried.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // getCurrentPlaylist hands over the playlist the manager stashed. A null result
                // leaves the current list and the service as they were.
                Playlist playlist = Audio345493_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    applyPlaylist(currentPlaylist);
                    refreshList();
                    refreshIndicators();
                    // The freshly loaded list is written back through the manager, with the modes
                    // just applied.
                    savePlaylist();
                    if (applyToService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 0;
                    }
                    // The seek bar and blinking are refreshed because the service's list may now
                    // be this screen's list.
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.dalrinor.albumdangdutterpopuler.Audio345493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that produced no playlist rebuilds it from the resource arrays.
                expandPlaylist();
            } else if ("com.dalrinor.albumdangdutterpopuler.Audio345493.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                applyToService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist playlist = Audio345493_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    applyPlaylist(currentPlaylist);
                    refreshList();
                    refreshIndicators();
                    if (applyToService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 0;
                    }
                }
                // The spinner started by expandPlaylist is stopped whether or not a playlist
                // arrived.
                stopProgress();
            } else if (!"com.dalrinor.albumdangdutterpopuler.Audio345493.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalrinor.albumdangdutterpopuler.Audio345493.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopProgress();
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

    private CacheStore cacheStore;

    private TextView titleView;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is absent; it is saved
     * across recreation and compared with the no-track message by the receivers.
     */
    private String statusText;

    /**
     * On connect it points the cache service at this screen's cache file before reconciling
     * states, so every state read afterwards belongs to this playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.switchCache("Audio345493_cache.dat");
            refreshCacheStates();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStore = null;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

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
     * The spinner is the refresh item's expanded action view. Without the item the request is only
     * remembered in progressPending and onCreateOptionsMenu starts it once the menu exists.
     */
    private void startProgress() {
        progressPending = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
    }

    private void stopProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * The tracks' cache states are brought in line with playback and the cache files in the
     * background; the rows are refreshed when anything changed.
     */
    private void refreshCacheStates() {
        // Each call starts a fresh task and keeps only the newest in cacheRefreshTask, which
        // onStop cancels; the task reads currentPlaylist and both services through the activity
        // field set here.
        cacheRefreshTask = new CacheRefreshTask();
        cacheRefreshTask.activity = this;
        cacheRefreshTask.execute();
    }

    /**
     * Compares with matches rather than identity, so an equivalent playlist held by the service
     * counts as this screen's; most player-dependent branches are gated by this test.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android M no special permission is needed to change system sounds, so the answer is
     * true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending sound request, then asks the user to open the system screen for modifying
     * settings for this package. The result comes back to onActivityResult under request code 50;
     * declining or cancelling clears the pending request.
     */
    private void requestWriteSettings(final int requestCode, int index) {
        pendingType = requestCode;
        pendingIndex = index;
        String message = Audio345493.this.getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalrinor.albumdangdutterpopuler"));
                                Audio345493.this.startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                }
        );
    }

    /**
     * A missing telephony manager counts as having a phone; only a reported PHONE_TYPE_NONE gives
     * false. It hides the ringtone entry and refuses ringtone requests on such devices.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The view is looked up lazily and cached; when the layout has no such view the text is
     * dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated before the view lookup, so the saved title survives even when the view
     * is absent.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Exactly one of the two buttons is visible. For example, playing true while the service plays
     * another screen's list still shows play, because showPause also needs
     * isPlayingCurrentPlaylist.
     */
    private void updateControls(boolean playing) {
        // The pause button is shown only while this activity's playlist is the one playing
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Blinking starts only once the time view has been looked up; the text is made visible so the
     * first tick starts from a shown state.
     */
    private void startBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // Blinking may have left the time hidden.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty location and an existing file at the path
     * the service maps it to.
     */
    private boolean isCachedFileAvailable(String location) {
        return cacheService != null && location != null && location.length() > 0
                && new File(cacheService.getPath(location)).exists();
    }

    /**
     * Both indicators are drawn from the stored preferences, not from the playlist's own fields.
     */
    private void refreshIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track and
     * playback state. With no service or no playlist it does nothing; when the service has no
     * playlist the new one is handed over directly.
     */
    private void applyPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's playlist is neither this screen's own list nor the same playlist
                // as the incoming one, the service is left untouched and nothing is handed over. This
                // keeps playback started elsewhere from being replaced.
                if (!servicePlaylist.isSameAs(currentPlaylist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // Carry the service's current track over into the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the new list leaves its own current index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The service's state is copied so the rows show playing or paused for the
                // carried-over track.
                playlist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
        }
    }

    /**
     * Builds an empty playlist shell with this screen's id, type, modes and owner, stashes it in
     * the manager, then asks the manager service to fill it from the resource arrays and save it
     * to the JSON file. The result is handled by the receiver's PLAYLIST_EXPANDED branch or
     * ERROR_EXPANDING status, which stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalrinor.albumdangdutterpopuler.Audio345493.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio345493_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio345493/playlist_820410_495624_345493";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The shell must be stashed before startService, since the manager works on the stashed
        // playlist.
        Audio345493_PlaylistManager.setCurrentPlaylist(builder
                .build());
        intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILES_RES_ID", R.array.Audio345493_track_files);
        intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio345493_track_titles);
        intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio345493_track_descriptions);
        intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio345493_track_types);
        intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILENAME", "Audio345493_playlist.json");
        intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    /**
     * Binds currentPlaylist to the list, restores the saved scroll position and may autoplay track
     * 0 once. The first call creates the adapter with this activity as all three listeners; later
     * calls only swap its playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio345493));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is the first fully visible row written by savePosition, or 0 when none is
            // stored.
            int topIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }
        // Autoplay needs the list and a bound service. For example on a fresh start with the
        // service stopped track 0 plays; with the service paused on this same list, or playing
        // anything, nothing starts.
        if (initialLoad && currentPlaylist != null && audioService != null) {
            boolean isPlaying = currentPlaylist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                playTrack(0);
            }
            initialLoad = false;
        }
    }

    /**
     * Makes index current in currentPlaylist before anything else, so even an early return leaves
     * the row selection moved. Playback needs both an adapter item at that index and a bound
     * service.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(currentPlaylist);
        audioService.playerType = 0;
        audioService.setAutoResume(false);
        // The play intent carries the track index and goes through startService, so playback
        // continues when the screen unbinds.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.TRACK_INDEX", index);
        startService(intent);
        // Clearing the cached title view makes the following updateSeekBar fetch the now-playing
        // text from the service again.
        titleView = null;
        if (serviceBound) {
            updateSeekBar();
        } else {
            // Without a live connection the same intent is used to bind, and the connection
            // callback finishes the refresh.
            bindRequested = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * The playlist must be stashed in the manager before the SAVE intent is sent, because the
     * manager saves the stashed list under the given file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalrinor.albumdangdutterpopuler.Audio345493.PlaylistManager.action.SAVE",
                null, this, Audio345493_PlaylistManager.class);
        intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILENAME", "Audio345493_playlist.json");
        Audio345493_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * One preference file shared by name holds the shuffle and repeat modes under PLAYLIST_MODE
     * and REPEAT_MODE; the per-activity preferences from getPreferences hold the scroll and player
     * state instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalrinor.albumdangdutterpopuler.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored mode, defaulting to SEQUENTIAL when nothing is stored. A stored string that
     * names no ShuffleMode constant makes valueOf throw. The fallback to the playlist, then the
     * service, then SEQUENTIAL applies only when no preferences object is obtained.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            return currentPlaylist != null ? currentPlaylist.shuffleMode :
                       audioService != null ? audioService.getShuffleMode() :
                           Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * SHUFFLE keeps the current icon and tints it with the control color; SEQUENTIAL and any other
     * mode set the shuffle icon tinted with the dimmer secondary color. A null mode would throw in
     * the switch.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = controlColor;
            switch (mode) {
                case SHUFFLE:
                    color = controlColor;
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same scheme as loadShuffleMode, with OFF as the default and the last fallback.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            return currentPlaylist != null ? currentPlaylist.repeatMode :
                    audioService != null ? audioService.getRepeatMode() :
                        Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Each mode ends with one SRC_IN tint set after the switch: the control color for ALL_TRACKS
     * and ONE_TRACK, the secondary color for OFF. ONE_TRACK also switches to the repeat-one icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = controlColor;
            switch (mode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int accentColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(accentColor);
                    color = controlColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on this screen's list and on the service's list, shuffling each when SHUFFLE
     * is chosen, then redraws the indicator and stores the choice with a synchronous commit. A
     * toast appears only for a non-empty message; the options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist serviceList;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            // The service's list is reshuffled only when hasSameOrder reports that its order
            // differs from ours, so one shared order is not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist == null || !serviceList.hasSameOrder(currentPlaylist))) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * Pushes the mode to the service and this screen's list, redraws the indicator and stores the
     * choice; as with shuffle, a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Puts the seek bar and time text back to zero; used when the player stops.
     */
    private void resetProgressDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Re-finds the seek bar each time, since onStop clears the cached reference. The bar is
     * disabled unless the service plays this screen's list; when the track is prepared it takes
     * the duration as maximum, shows position and total time, and starts the once-a-second updater
     * if playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is fetched from the service only when the cached title view was
                    // cleared, as playTrack and onStop do.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    // A duration of -1 means none is known and shows 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it plays this list; the time text follows
                // the thumb either way. Programmatic progress changes are ignored because fromUser
                // is false for them.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Play and pause buttons follow the service's state only in this enabled branch.
                updateControls(audioService.isPlaying());
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If the
     * permission is now granted the pending sound request resumes, which may still ask for storage
     * access; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system "modify system settings" screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestSetSound(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only manager-driven lists refresh on restart: an expanded one is expanded again, and a saved
     * one is reloaded with a maximum age of 86400000 milliseconds, that is 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (expandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio345493_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Asks the manager to load the playlist from the JSON file with the given maximum age; the
     * reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in the receiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dalrinor.albumdangdutterpopuler.Audio345493.PlaylistManager.action.LOAD",
                null, this, Audio345493_PlaylistManager.class);
        intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILENAME", "Audio345493_playlist.json");
        intent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Binds the player and cache services, registers the three receivers and refreshes the seek
     * bar. Each receiver is registered only while its field is null, matching onStop, which
     * unregisters it and clears the field.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested prevents a second bind while the first connection is still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.dalrinor.albumdangdutterpopuler.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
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
            IntentFilter filter = new IntentFilter("com.dalrinor.albumdangdutterpopuler.Audio345493.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalrinor.albumdangdutterpopuler.Audio345493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalrinor.albumdangdutterpopuler.Audio345493.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalrinor.albumdangdutterpopuler.Audio345493.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalrinor.albumdangdutterpopuler.Audio345493.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Builds the controls and list, restores saved state, then chooses how the playlist is
     * obtained. The order matters: the saved state must be read before the loading route, because
     * showingTrackInfo and the restored track info item change the maximum age passed to
     * loadPlaylist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio345493_activity_title);
        // The control bar is a ViewStub filled with the music_controls layout; if inflation yields
        // nothing the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean gettingTrackInfo = false;
        // The fallback name id is resolved once and later feeds share texts when nothing else is
        // known.
        if (fallbackNameId == -1) {
            fallbackNameId = AppInfo.getDefaultNameId(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only a fresh start may autoplay; a recreated screen resumes whatever the service is
        // doing.
        initialLoad = savedInstanceState == null;
        // When the manager is not loading or expanding, a reloadable one is loaded through it. A
        // load that fails comes back as PLAYLIST_NOT_LOADED and triggers expansion. Any other
        // playlist is built here straight from the resource arrays.
        if (!Audio345493_PlaylistManager.isLoadingOrExpanding(this)) {
            expandable = Playlist.isExpandable(this, R.array.Audio345493_track_types, R.array.Audio345493_track_files);
            if (expandable) {
                refreshPending = true;
                // Restoring a track info dialog passes 0 as the maximum age instead of 86400000
                // milliseconds.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio345493/playlist_820410_495624_345493";
                builder = builder
                        .addTracks(this, R.array.Audio345493_track_files, R.array.Audio345493_track_titles, R.array.Audio345493_track_descriptions, R.array.Audio345493_track_types);
                builder.type = Playlist.Type.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = getClass().getName();
                currentPlaylist = builder.build();
                refreshList();
            }
        } else {
            // While the manager is still busy, a fresh screen recomputes expandable and the
            // refresh item, whereas a restored screen keeps its saved values; a running expansion
            // shows the spinner.
            if (savedInstanceState == null) {
                expandable = Playlist.isExpandable(this, R.array.Audio345493_track_types, R.array.Audio345493_track_files);
                refreshPending = expandable;
            }
            if (Audio345493_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarColor to take the text colors from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showMessage(String text) {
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
     * Completes a ringtone, notification or alarm request once storage writing is allowed. Without
     * the permission it either shows the rationale dialog first or asks directly, and
     * onRequestPermissionsResult resumes with pendingIndex; with it, code 1, 2 or 3 is mapped to
     * the RingtoneManager type and the pending request is cleared.
     */
    private void requestSetSound(final int requestCode, int trackIndex) {
        pendingType = requestCode;
        pendingIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Audio345493.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            String message = getString(R.string.file_save_permission_request);
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType equals requestCode here, so the permission
                                        // answer arrives under the same code.
                                        ActivityCompat.requestPermissions(Audio345493.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index names an
     * item, the item is not a live stream and, for ringtones, that the device has a phone; each
     * failure ends with a long toast. Only after all checks does SetRingtoneService receive the
     * item, the playlist folder and the sound type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem item;
                if (currentPlaylist.isValidIndex(trackIndex)) {
                    item = currentPlaylist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalrinor.albumdangdutterpopuler.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalrinor.albumdangdutterpopuler.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("com.dalrinor.albumdangdutterpopuler.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Accepts only the three RingtoneManager types used here; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * Request codes 1 to 3 come from requestSetSound and resume the pending track with the
     * matching sound type when the first result is granted; a denial does nothing more. Any other
     * code goes to the superclass. The pending request is cleared in all cases.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Saves the track info and progress flags under the same keys onCreate reads. The info scroll
     * position is captured from the dialog view only while the dialog is showing; otherwise the
     * last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", expandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Tears down in the reverse of onStart: it saves a manager-driven list unless the manager is
     * already saving or expanding, cancels the cache task, unbinds both services, unregisters the
     * receivers and clears cached views so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (expandable && !Audio345493_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // Unbinding happens when bound or when a bind is still pending. The connection object
        // stays reusable for the next onStart.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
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
        titleView = null;
        seekBar = null;
        stopProgress();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * rgb -1 means no swatch color, leaving the control bar background unchanged; the title color
     * is passed on, and -1 there means the theme colors are used.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int titleColor) {
        if (rgb != -1) {
            this.toolbarColor = rgb;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(titleColor);
    }

    /**
     * Derives the control color from the given title color, or from the toolbar theme's primary
     * text color when -1 is passed, then a secondary color from the same theme, and tints every
     * control with them. With no toolbar theme and -1 passed, controlColor keeps its previous
     * value.
     */
    private void applyToolbarColor(int toolbarTitleColor) {
        if (toolbarTitleColor == -1) {
            int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarTitleColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeStyle(this, themeId));
                controlColor = toolbarTitleColor;
            }
        } else {
            controlColor = toolbarTitleColor;
        }
        // The secondary color starts equal to the control color and is replaced only when a
        // toolbar theme resolves.
        secondaryColor = controlColor;
        int toolbarThemeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeStyle(this, toolbarThemeId), controlColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(controlColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(controlColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(controlColor);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The fields below hold the track info dialog's state and are saved and restored across
     * recreation: the item being fetched, the texts shown and the scroll position.
     */
    boolean showingTrackInfo;
    AudioItem trackInfoItem;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * The running info loader, cancelled by onDestroy and by cancelling the progress dialog.
     */
    InfoLoadTask infoLoadTask;
    /**
     * A URL equal to this value makes isNewHtml false, so the info dialog for that live stream
     * skips fetching and shows empty stream data.
     */
    volatile String lastBadHtml;
    /**
     * -1 until onCreate resolves the app's default name id.
     */
    int fallbackNameId = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio345493_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentLayout);
    }

    /**
     * The scroll position and player state are stored on every pause so refreshList can restore
     * them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, along with the playlist's player
     * state and current index when a playlist exists; commit writes synchronously.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * The share item, when enabled, is always shown as an action with its icon. The refresh item
     * stays only when refreshPending is set, and a spinner requested before the menu existed is
     * started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entry matching the stored mode each time the menu opens; any shuffle mode
     * other than SEQUENTIAL checks the on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode currentMode = loadShuffleMode();
                MenuItem shuffleModeSubItem =
                        subMenu.findItem(currentMode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (shuffleModeSubItem != null) {
                    shuffleModeSubItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode currentMode = loadRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (currentMode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeSubItem = subMenu.findItem(itemId);
                if (repeatModeSubItem != null) {
                    repeatModeSubItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Repeat items need a playlist. Shuffle items leave handled false,
     * so they are also passed to the superclass and its answer is returned; any item left
     * unhandled reaches the superclass the same way.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Share text from a prepared service is the listening-to string with its now-playing
            // text, plus the item's URL when shouldShareUrl allows, for example the title "Song"
            // gives the string built around "Song" with a space and the URL after it. Otherwise
            // the playlist's current item is described, and an empty result falls back to the
            // app's default name.
            case R.id.share:
                String shareMessage = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShareUrl()) {
                        if (shareMessage.length() > 0) {
                            shareMessage = shareMessage + " ";
                        }
                        shareMessage = shareMessage + audioItem.url;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    shareMessage = nowPlayingText(currentPlaylist.getCurrentItem());
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppInfo.getDefaultName(this, fallbackNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                handled = true;
                break;
            // Refresh stores the scroll position, then rebuilds the playlist through the manager.
            case R.id.refresh:
                {
                    savePosition();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                }
                break;
            default:
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                handled = false;
            } else {
                return true;
            }
        }
        return handled;
    }

    /**
     * Routes the control bar's buttons. Play hands currentPlaylist to the service and plays its
     * current index, or index 0 when there is no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (currentPlaylist != null) {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (currentPlaylist != null) {
                currentPlaylist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
            // back to OFF, each step with a toast.
            if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode currentMode = loadRepeatMode();
            switch (currentMode) {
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds a share line from the title with artist, album and year in parentheses, joined by
     * commas, and the URL when shouldShareUrl allows. For example title "Song", artist "Singer",
     * album "Album" gives "Song (Singer, Album)". With no title only the URL is used. The result
     * is always wrapped in the listening-to string.
     */
    private String nowPlayingText(AudioItem item) {
        String titleText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle == null || trackTitle.length() <= 0) {
                String trackLocation = item.url;
                if (trackLocation != null && trackLocation.length() > 0) {
                    titleText = item.url;
                }
            } else {
                String artistTitle = item.artist;
                String albumTitle = item.album;
                String yearTitle = item.year;
                boolean hasArtistName = artistTitle != null && artistTitle.length() > 0;
                boolean hasAlbumName = albumTitle != null && albumTitle.length() > 0;
                boolean hasYear = yearTitle != null && yearTitle.length() > 0;
                String name = trackTitle;
                if (hasArtistName || hasAlbumName || hasYear) {
                    name += " (";
                    if (hasArtistName) {
                        name += artistTitle;
                        if (hasAlbumName) {
                            name += ", " + albumTitle;
                        }
                        if (hasYear) {
                            name += ", " + yearTitle;
                        }
                    } else if (hasAlbumName) {
                        name += albumTitle;
                        if (hasYear) {
                            name += ", " + yearTitle;
                        }
                    } else if (hasYear) {
                        name += yearTitle;
                    }
                    name += ")";
                }
                if (item.shouldShareUrl()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.url;
                }
                titleText = name;
            }
        }
        return Audio345493.this.getString(R.string.listening_to, titleText);
    }

    /**
     * Negative positions, such as a row no longer in the adapter, are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id the action: 6 info, 1 ringtone, 2
     * notification, 3 alarm and 4 share. onContextItemSelected decodes both. An invalid position
     * adds nothing, and a null item gets a generic header and no info entry.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist == null
                || !currentPlaylist.isValidIndex(position)) {
            return;
        }
        AudioItem item = currentPlaylist.getItem(position);
        if (item == null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        } else {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        // The ringtone entry also requires a device with phone service.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the row position from the item id and the action from the group id; -1 and unknown
     * groups go to the superclass. Every handled group returns true, even when its checks end up
     * doing nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        boolean logEvent = false;
        switch (item.getGroupId()) {
            // Sound entries first check the write-settings permission, taking the system-settings
            // detour when it is missing, and then go through requestSetSound for the storage
            // permission.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            String shareMessage = nowPlayingText(audioItem);
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to, AppInfo.getDefaultName(this, fallbackNameId));
                            }
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            startActivity(shareIntent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Info stores the item and shows the progress dialog; its onPrepareDialog starts the
            // matching loader.
            case 6:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        audioItem.trackType.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Groups 11 and 12 download a downloadable, non-live track, with and without autoplay.
            // A bound cache service is called directly, otherwise the request goes to it as a
            // start intent.
            case 11:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.url, false, true);
                        } else {
                            Intent serviceIntent = new Intent("com.dalrinor.albumdangdutterpopuler.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.FROM_URI", audioItem.url);
                            serviceIntent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.AUTOPLAY", true);
                            startService(serviceIntent);
                        }
                        logEvent = true;
                    }
                }
                break;
            case 12:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.url, false, false);
                        } else {
                            Intent serviceIntent = new Intent("com.dalrinor.albumdangdutterpopuler.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.FROM_URI", audioItem.url);
                            serviceIntent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            case 13:
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen row.
            case 14:
            case 15:
                playTrack(position);
                logEvent = true;
                break;
            case 16:
                // Pause and stop act only when the service is playing this playlist and the row is
                // its current track.
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case 17:
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            // Rewind seeks the service to 0 only for this list's current track, and resets the
            // stored cache progress for the row's URL when the cache service is bound. The rows
            // are redrawn only if either happened.
            case 18:
                if (audioService != null && currentPlaylist != null) {
                    boolean changed = false;
                    if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(currentPlaylist.getUrl(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(currentPlaylist.getUrl(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached file through the bound cache service, or by a start intent
            // when unbound.
            case 19:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.url);
                        } else {
                            Intent serviceIntent = new Intent("com.dalrinor.albumdangdutterpopuler.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.FROM_URI", audioItem.url);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Dialog 2 is the track info view; its inflated view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll position. Dismissing
     * it either way clears showingTrackInfo. Dialog 3 is the indeterminate progress shown while
     * info loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the loader and removes the dialog; when no loader is
                        // running the cancel changes nothing.
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For dialog 2 it fills the info view from the trackInfo fields; for dialog 3 it starts the
     * loader that will later replace the progress with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section, artist, album, year, stream status and description, shows its heading,
            // divider and text only when its value is non-empty and hides all three otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // trackInfoScrollY restores the position saved across recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams fetch their page in the background unless the URL equals lastBadHtml,
            // in which case empty stream info is shown at once. Other tracks read asset metadata
            // from a file descriptor, or metadata over the network when not an asset.
            if (trackInfoItem != null) {
                final AudioItem item = trackInfoItem;
                if (item.trackType.isLiveStream()) {
                    if (isNewHtml(item.url)) {
                        trackInfoItem = item;
                        ShoutcastInfoCallback callback = new ShoutcastInfoCallback(Audio345493.this, item);
                        final HtmlFetchTask task = new HtmlFetchTask(callback);
                        infoLoadTask = task;
                        task.execute(item.url);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    GoogleMusicInfoCallback callback =
                            new GoogleMusicInfoCallback(Audio345493.this, item);
                    if (item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(callback);
                        infoLoadTask = task;
                        try {
                            String assetPath = item.url;
                            // Asset paths are relative to the playlist folder when one is set. For
                            // example, folder "music" and location "a.mp3" give "music/a.mp3".
                            // A screen restored while its list still loads has no list yet; the
                            // folder is then the list's id, a built list's folder.
                            String assetFolder = (currentPlaylist != null) ? currentPlaylist.folder : "Audio345493/playlist_820410_495624_345493";
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetPath = assetFolder + "/" + assetPath;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                            task.execute(descriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoLoadTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio345493.this.removeDialog(3);
                                        setTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        Audio345493.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        final NetworkInfoTask task = new NetworkInfoTask(callback);
                        infoLoadTask = task;
                        task.execute(item.url);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Fills the dialog fields from the item and optional stream info. With stream info the current
     * song title follows the item title after two line separators, and the stream block lists
     * online status (serverStatus non-zero), listeners, peak, maximum and bitrate, one per line.
     * Artist, album and year are always cleared and the description comes from the item.
     */
    void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        String shoutcastText = "";
        // ShoutcastInfo.empty() is treated like null: only the item's title is used.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            String streamName = shoutcastInfo.getSongTitle();
            if (streamName.length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + streamName;
            } else {
                trackInfoTitle = item.title;
            }
            shoutcastText =
                    getString(shoutcastInfo.serverStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + lineSeparator
                            + getString(R.string.metadata_current_listeners,
                            shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator
                            + getString(R.string.metadata_peak_listeners,
                            shoutcastInfo.peakListeners) + lineSeparator
                            + getString(R.string.metadata_max_listeners,
                            shoutcastInfo.maxListeners) + lineSeparator
                            + getString(R.string.metadata_bitrate,
                            shoutcastInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Entry point for the loaders' callbacks: it clears the loader and pending item at once and
     * posts the swap from progress dialog to info dialog onto the handler's thread, resetting the
     * scroll position for the new content.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        infoLoadTask = null;
        trackInfoItem = null;
        if (handler != null) {
            Runnable r = new Runnable() {
                @Override
                public final void run() {
                    Audio345493.this.removeDialog(3);
                    setTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio345493.this.showDialog(2);
                    isNewHtml(item.url);
                }
            };
            handler.post(r);
        }
    }

    /**
     * False for a null URL, so a live stream without a URL never starts a fetch.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Set by refreshCacheStates before execute; the task reads the playlist and both services
         * through it.
         */
        Audio345493 activity;

        /**
         * Reconciles each track's cache entry with the disk and the player, stopping early when
         * cancelled, and reports whether any entry changed. With no bound player only the
         * downloaded flags are checked; with one, queued downloads start, stale playing or
         * streaming states become STOPPED and the current track gets its live state.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CachePrefs.isCachingEnabled();
                boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, tracks are compared with
                    // AudioItem.empty() instead of a real item, so none is treated as current.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.currentPlaylist.getItem(i);
                        if (track != null) {
                            String location = track.url;
                            boolean isCurrentTrack = track.matches(currentItem);
                            if (activity.cacheService.hasItem(location)) {
                                CacheItem cacheItem = activity.cacheService.getItem(location);
                                // A cached flag is cleared when caching is off or the cached
                                // file is missing from disk.
                                if (cacheItem.downloaded && !(cachingEnabled && activity.isCachedFileAvailable(location))) {
                                    activity.cacheService.setDownloaded(location, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued entry starts downloading only when auto-download is on
                                // and the track is downloadable and not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.trackType.isLiveStream()) {
                                        activity.cacheService.download(track.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setStatus(location, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track becomes STREAMING or PLAYING while playing and
                            // PAUSED while paused; with the player stopped its state is left as it
                            // is.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(location, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.currentPlaylist.getItem(i);
                        if (track != null) {
                            String location = track.url;
                            if (activity.cacheService.hasItem(location) && activity.cacheService.getItem(location).downloaded
                                    && !(cachingEnabled && activity.isCachedFileAvailable(location))) {
                                activity.cacheService.setDownloaded(location, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The flag is boxed because the untyped AsyncTask passes results as Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when something changed and the task was not cancelled; a current
         * track being set always counts as a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
