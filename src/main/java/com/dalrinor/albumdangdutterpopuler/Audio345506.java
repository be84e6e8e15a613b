/*
 * Shows one audio playlist with play, pause, skip, shuffle, repeat and seek controls, while
 * playback runs in a bound AudioService and download state is kept in a bound AudioCacheService.
 * The list is built at once from resource arrays or, when Playlist.isExpandable returns true,
 * loaded, expanded and saved by Audio345506_PlaylistManager, which hands lists over through a
 * static slot and answers with broadcasts. Services are bound and receivers registered in onStart
 * and released in onStop, so the service fields can be null when callbacks run. Shuffle and repeat
 * modes persist in preferences and go to both the shown and the service's playlist.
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
 * Handles the control buttons through onClick, and the adapter's track clicks and context-menu
 * requests through the two PlaylistAdapter interfaces; refreshPlaylistAdapter passes this instance
 * three times to the adapter's constructor.
 */
public class Audio345506 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
    /**
     * Set in onCreate and assumed non-null afterwards; playTrack, the receivers and the
     * context-menu handlers read its adapter to redraw rows after a state change.
     */
    protected RecyclerView recyclerView;
    /**
     * Used both to scroll back to the saved row in refreshPlaylistAdapter and to read the first
     * fully visible row in savePlaybackState, which stores it under listIndex.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Keys in the getPrefs file; values are enum names written with name() and read back with
     * valueOf, so renaming an enum constant makes a stored mode unreadable.
     */
    private static final String STR_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String STR_REPEAT_MODE = "REPEAT_MODE";

    private static boolean controlsEnabled = true;

    /**
     * The list shown in the RecyclerView; null until built in onCreate or delivered by the
     * playlist manager, and replaced by the service's own copy in onServiceConnected when the two
     * match, so both then hold one object with one shuffle order and current index.
     */
    private Playlist playlist;
    /**
     * Assigned from the binder in onServiceConnected; it stays null until the first connection
     * completes, which is why nearly every UI path checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Non-null once the cache connection is up; while it is null, download and delete requests
     * fall back to startService intents instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    /**
     * Guards binding in onStart and unbinding in onStop so each cache bindService call is paired
     * with one unbindService.
     */
    private boolean cacheServiceBound;
    /**
     * Held so that refreshCacheStates can cancel an earlier refresh before starting another, and
     * onStop can cancel it and clear the field.
     */
    private CacheRefreshTask cacheRefreshTask;
    private CacheStore cacheStore;

    int fallbackNameId = -1;
    private int toolbarColor;
    /**
     * Tints for controls: applyToolbarTheme replaces both colors from the toolbar theme or the
     * swatch, activeColor marks enabled controls and inactiveColor tints shuffle and repeat
     * indicators while those modes are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Data for track info dialog
    private View trackInfoView;
    /**
     * The fields through trackInfoDescription feed onPrepareDialog for the info dialog and are
     * written to and read back from the saved instance state, so an open dialog comes back with
     * its text and scroll offset after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched: set before showDialog(DIALOG_WAIT), cleared by the result
     * handlers or by cancelling, and saved as a parcelable so onCreate can tell that a fetch was
     * in progress.
     */
    AudioItem pendingItem;
    /**
     * Current metadata loader, one of the HTML, asset or network tasks; held so onDestroy and the
     * wait dialog's cancel listener can stop it.
     */
    InfoLoadTask metadataTask;
    /**
     * URL of the most recent live stream whose HTML fetch gave no info; isNewUrl compares against
     * it to skip refetching. Being volatile, a write from any thread is seen by the next read.
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays need the playlist manager; then onRestart reloads or re-expands,
     * onStop saves, and the refresh menu action is offered.
     */
    private boolean playlistExpandable;
    private boolean needsRefresh;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * play and pause occupy the same slot: updatePlayPauseButtons makes exactly one of them
     * visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Text last put into the title view, kept even when the view is missing, saved across
     * recreation and compared with the no_track string to decide whether to blank the title when
     * playback stops.
     */
    private String statusText;

    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * bindRequested is set as soon as bindService is called and serviceBound only once connected;
     * onStart binds only when neither is set, so a bind still in flight is not repeated.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Rotation of the default display at creation, or -1 if no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Gate the ringtone, notification, alarm and share entries in the track context menu and their
     * handling in onContextItemSelected; the ringtone entry also needs hasPhoneService.
     * showShareAction keeps the share item in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Phase of the paused-time blink; each blinker tick applies it and then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created together with the activity on the main thread, so Runnables posted to it from task
     * listeners run their dialog and view changes there.
     */
    private final Handler handler = new Handler();

    /**
     * refreshMenuItem exists only after onCreateOptionsMenu keeps the refresh item; showProgress
     * remembers a spinner request made before that, and needRefreshAction decides whether the item
     * is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean showProgress;
    private boolean needRefreshAction;

    /**
     * -1 means no pending ringtone request; the index field holds a list position.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Shared by all instances; answers isParentReachable.
     */
    private static AndromoActivity.ParentHelper activityHelper = new AndromoActivity.ParentHelper();

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog each time
     * they are shown.
     */
    private final static int DIALOG_INFORMATION = 2;
    private final static int DIALOG_WAIT = 3;

    private final static class Request
    {
        /**
         * Request code for the write-settings screen started with startActivityForResult; kept
         * apart from the permission request codes 1 to 3 that onRequestPermissionsResult receives.
         */
        private final static int REQUEST_WRITE_SETTINGS_FOR_RINGTONE = 50;

        private Request() { }
    }

    /**
     * Connects to the AudioService through this interface.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs on each successful bind. audioService must be assigned before setupSeekBar, which
        // reads it to enable the bar, set its range and restart the progress updater.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder must be a ServiceBinder; its serviceReference yields the running service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            setupSeekBar();

            // A service that is already paused when the activity connects gets the same blinking
            // time a Paused broadcast would give.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            // Set up shared playlist (randomization state, etc.) between UI
            // and service.
            if (playlist != null && audioService != null)
            {
                Playlist sharedPlaylist = audioService.getPlaylist();
                // Empty or missing service list: ours is attached. Non-empty and matching: the
                // service's copy is adopted. Non-empty but different: nothing changes here, and
                // the service keeps playing its own list.
                if (sharedPlaylist != null && sharedPlaylist.size() != 0)
                {
                    if (playlist.matches(sharedPlaylist))
                    {
                        // Use the service's copy of the playlist and show it
                        playlist = sharedPlaylist;
                        // Like the other places that hand a list to the service, this sets
                        // playerType to 0, the value sent as the PLAYER_TYPE extra when binding.
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(sharedPlaylist);
                        }
                    }
                }
                else
                {
                    // No current playlist, attach this one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                }

                // needsRefresh is true only when the activity was created without saved state. As in
                // refreshPlaylistAdapter, the first track auto-plays only when the service is
                // stopped, or paused on another list. Clearing it here keeps a later reconnect from
                // restarting the first track.
                if (needsRefresh)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
                    {
                        playTrack(0);
                    }
                    needsRefresh = false;
                }
            }

            // The indicators follow the saved preferences, not the modes of whichever playlist was
            // adopted above.
            updateShuffleIndicator(getSavedPlaylistMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        // audioService is left as it was and bindRequested stays true, so a new bind waits until
        // onStop clears both flags and the next onStart runs.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Service's process killed, go to disconnected state
            serviceBound = false;
        }
    };

    /**
     * Connection interface for service that caches streaming contents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cache file name is passed first, then the background refresh starts; the task
            // needs audioCacheService already assigned, since it does nothing without it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("Audio345506_cache.dat");
            refreshCacheStates();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Service's process killed, go to disconnected state
            cacheServiceBound = false;
            // The cache store belonged to the lost connection and is dropped with it.
            cacheStore = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        // Each tick first applies blinkVisible and then flips it, so starting from false the first
        // tick hides the time and the next one shows it. Callers that stop the blinker set the
        // time visible again, because it may stop while hidden.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable()
    {
        // Reposts itself every 1000 ms only while the service reports playing, so pausing or
        // stopping ends the chain and setupSeekBar starts a new one. The chain also ends once
        // onStop clears seekBar.
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int seekPos = audioService.getCurrentPosition();
                // -1 means the service has no position; the time text then reads 0:00.
                if (seekPos != -1)
                {
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
                else
                {
                    seekBar.setProgress(seekPos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Lowercases the type name and appends the suffix, giving audio_event.
     */
    static private String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio345506_activity_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set name of activity in toolbar (action bar)
        setToolbarTitle(R.string.Audio345506_activity_title);

        // Set up audio controls (with music_controls.xml layout)
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            // The stub is replaced by the music_controls layout; NO_ID lets the inflated root keep
            // the id declared in its own layout rather than taking one from the stub.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);
            if (viewStub.inflate() == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // play and pause are kept in fields because updatePlayPauseButtons toggles them often; the
        // other buttons only need their click listener.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Shuffle indicator in music controls
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Repeat indicator in music controls
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler view; later code, such as playTrack, dereferences
        // recyclerView without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the fallback name (the string id kept in fallbackNameId) as unset; it becomes the
        // app's name.
        if (fallbackNameId == -1)
        {
            fallbackNameId = AppInfo.getDefaultNameId(this);
        }

        // Records whether a metadata fetch was pending when state was saved; together with
        // showingTrackInfo it selects the playlist load age below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys read here must match those written in onSaveInstanceState exactly, including
            // the spelling LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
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

            // Restoring the title early keeps the last status text visible before the service
            // connects and sends its own.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // A spinner requested before the menu existed starts once onCreateOptionsMenu runs,
            // because showProgress is restored here.
            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // True only for a fresh start; consumed by whichever of onServiceConnected and
        // refreshPlaylistAdapter first finds both the playlist and the service present.
        needsRefresh = savedInstanceState == null;

        // When the manager is idle this instance picks the path itself; when it is already loading
        // or expanding, the list arrives later through PlaylistManagerReceiver and nothing is
        // started here.
        if (!Audio345506_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The assignment inside the condition stores the result and tests it. maxAge is 0
            // while the info dialog is shown or was being fetched, otherwise 86400000 ms, that is
            // 24 hours.
            if (playlistExpandable = Playlist.isExpandable(this, R.array.Audio345506_track_types, R.array.Audio345506_track_files))
            {
                needRefreshAction = true;
                startPlaylistLoad(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
            }
            else
            {
                // Build playlist from built-in audio list and display it
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Non-expandable lists are built synchronously: tracks come from the four resource
                // arrays, modes from preferences, and the id equals the one expandPlaylist uses.
                expander.id = "Audio345506/playlist_820410_495624_345506";
                expander = expander.addTracks(this, R.array.Audio345506_track_files,
                        R.array.Audio345506_track_titles, R.array.Audio345506_track_descriptions,
                        R.array.Audio345506_track_types);
                expander.type = Playlist.Type.AUTOMATIC;
                expander.shuffleMode = getSavedPlaylistMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.ownerClassName = getClass().getName();
                // refreshPlaylistAdapter needs the built list; it creates the adapter and may
                // start the first track if the service is already connected.
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // After recreation these flags come from the bundle; on a fresh start they are
            // recomputed here.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio345506_track_types, R.array.Audio345506_track_files);
            }

            if (Audio345506_PlaylistManager.isExpanding(this))
            {
                // If the menu does not exist yet, this only sets showProgress so the spinner
                // starts once it does.
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 means no icon color yet, so colors come from the toolbar theme; onToolbarSwatchReady
        // calls this again later with the swatch's icon color.
        applyToolbarTheme(-1);
    }

    /**
     * -1 selects the theme path; because opaque white is also -1 as an int, passing white takes
     * that path too. With no resolvable theme and no explicit color, activeColor keeps its
     * previous value, initially the field default.
     */
    private void applyToolbarTheme(int iconColor)
    {
        // Without an explicit icon color, take it from the toolbar theme
        if (iconColor == -1)
        {
            int themeResId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                iconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeStyle(this, themeResId));
                activeColor = iconColor;
            }
        }
        else
        {
            activeColor = iconColor;
        }
        // inactiveColor starts equal to activeColor and is replaced by a secondary text color
        // computed by ThemeUtils from the theme and activeColor whenever the theme resolves.
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeStyle(this, themeResId), activeColor);
        }

        // Apply toolbar and theme colors to views
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        // Skip backward and skip ahead
        view = (ImageView) findViewById(R.id.prev);
        if (view != null)
        {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null)
        {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle indicator in music controls
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat are tinted inactive here; updateShuffleIndicator and
        // updateRepeatIndicator tint them again according to their mode.
        if (view != null)
        {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Repeat indicator in music controls
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int iconColor)
    {
        // -1 means no swatch; the controls background is then left unchanged, but the icon colors
        // are still applied below.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            // Change color in music controls to match toolbar background color
            LinearLayout navLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (navLayout != null)
            {
                navLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(iconColor);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * True if this Activity is one of the sub levels of the app (to allow Up
     * navigation), false if this Activity is a top-level activity (no Up
     * navigation.)
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Tells AndromoActivity to use specific layout for this activity.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns list or array of full class names of acceptable parent
     * activities.
     */
    @Override
    public String [] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Asks the playlist manager to load the saved playlist if it is not
     * older than the given age.
     */
    private void startPlaylistLoad(long maxAge)
    {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
        // PlaylistManagerReceiver while it is registered between onStart and onStop; on NOT_LOADED
        // the receiver asks for an expansion instead.
        Intent serviceIntent = new Intent("com.dalrinor.albumdangdutterpopuler.Audio345506.PlaylistManager.action.LOAD",
                null, this, Audio345506_PlaylistManager.class);
        serviceIntent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILENAME",
                "Audio345506_playlist.json");
        serviceIntent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * Adds the playlist to the hosting service for playback, keeping the
     * position of the current track if the service already plays a matching
     * playlist.
     */
    private void attachPlaylistToService(Playlist replacementPlaylist)
    {
        // Does nothing without a service or a replacement. A service with no list simply receives
        // the replacement and the current-track lookup is skipped.
        if (audioService != null && replacementPlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.prepare();
                // Both callers assign the playlist field to the new list before calling, so
                // isSameAs here compares the service's list with replacementPlaylist itself.
                if (!currentPlaylist.isSameAs(playlist))
                {
                    // A service list that is neither the same nor a match keeps playing, and the
                    // replacement is not attached at all.
                    if (!currentPlaylist.matches(replacementPlaylist))
                    {
                        return;
                    }
                    // If the service list's current index still points at the service's current
                    // item, that index number is reused as is: index 3 there becomes index 3 in
                    // the replacement, wherever the track sits. Otherwise the track is looked up
                    // by item and then by url.
                    int startingIndex = currentPlaylist.getCurrentIndex();
                    if (startingIndex == -1 ||
                            !AudioItem.areSame(currentPlaylist.getItem(startingIndex), audioService.getCurrentItem()))
                    {
                        // Find where the active track is in the new playlist
                        AudioItem activeItem = audioService.getCurrentItem();
                        if (activeItem != null)
                        {
                            startingIndex = replacementPlaylist.indexOf(activeItem);
                            if (startingIndex == -1)
                            {
                                // Try matching by filename
                                startingIndex = replacementPlaylist.indexOfUrl(activeItem.url);
                            }
                        }
                        else
                        {
                            startingIndex = -1;
                        }
                    }
                    // A result such as -1 leaves the replacement's own current index untouched.
                    if (replacementPlaylist.isValidIndex(startingIndex))
                    {
                        replacementPlaylist.setCurrentIndex(startingIndex);
                    }
                }

                // Preserve play/pause state
                replacementPlaylist.playerState = audioService.getPlaybackState();
            }
            // Also reached when both are the same list, so the service is handed the list again
            // together with the copied playback state.
            audioService.setPlaylist(replacementPlaylist);
            audioService.playerType = 0;
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START action and a PLAYER_TYPE extra of 0 travel in the bind intent;
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent bindIntent = new Intent("com.dalrinor.albumdangdutterpopuler.audio.action.START", null,
                    this, AudioService.class);
            bindIntent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound by class alone; its connection starts a cache-state refresh
        // once ready.
        if (!cacheServiceBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters and nulls
        // all three, keeping every registration paired with one unregistration.
        if (audioServiceReceiver == null)
        {
            IntentFilter audioServiceFilter = new IntentFilter(
                    "com.dalrinor.albumdangdutterpopuler.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.dalrinor.albumdangdutterpopuler.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.dalrinor.albumdangdutterpopuler.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.dalrinor.albumdangdutterpopuler.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.dalrinor.albumdangdutterpopuler.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.dalrinor.albumdangdutterpopuler.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dalrinor.albumdangdutterpopuler.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.dalrinor.albumdangdutterpopuler.Audio345506.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.dalrinor.albumdangdutterpopuler.Audio345506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.dalrinor.albumdangdutterpopuler.Audio345506.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.dalrinor.albumdangdutterpopuler.Audio345506.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.dalrinor.albumdangdutterpopuler.Audio345506.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, playlistManagerFilter);
            }
        }

        // If the service is not connected yet this just disables the seek bar; onServiceConnected
        // runs it again.
        setupSeekBar();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Runs when a stopped activity comes back. Only expandable lists react: EXPANDED requests
        // a new expansion, SAVED reloads the saved file with the 24-hour limit, and any other
        // status leaves the list alone.
        if (playlistExpandable)
        {
            AdLoader.refresh();

            PlaylistStatus plStatus = Audio345506_PlaylistManager.readStatus(this);
            if (plStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (plStatus == PlaylistStatus.SAVED)
            {
                // This will cause playlist to be reloaded and refreshed
                // in the activity
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipped while the manager is already saving or expanding; expansion requests carry
        // SAVE_AFTER_EXPANDING themselves.
        if (playlistExpandable && !Audio345506_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancelled before the services are unbound; the refresh task reads audioService and
        // audioCacheService.
        if (cacheRefreshTask != null)
        {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if (serviceBound || bindRequested)
        {
            // A bind still pending is unbound too. Both flags are reset so the next onStart binds
            // again; audioService itself is kept until onDestroy.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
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
        // Dropping the cached views makes setupSeekBar look the seek bar up again and restore the
        // title from the service on the next start.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears any spinner request still waiting for the menu.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Stops any metadata fetch still running and forgets its item.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the scroll row and the playlist's state and index on every pause, so
        // refreshPlaylistAdapter can scroll back to that row later.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only a pending fetch is stored; onCreate sees a restored item as a fetch that was in
        // progress.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the open dialog only while it is showing; otherwise
        // the key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", showProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is kept across a configuration change; onPause clears the flag
        // again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item is forced onto the toolbar with its icon; otherwise it
        // is removed from the menu.
        if (showShareAction)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for lists that need the manager; a spinner requested earlier
        // through showProgress starts now that the item exists.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (showProgress)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private void startRefreshAnimation()
    {
        // Expanding the refresh item's action view shows the progress state and clears the waiting
        // request.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            showProgress = false;
        }
        else
        {
            // Start the animation once the menu item exists
            showProgress = true;
        }
    }

    /**
     * showProgress is cleared even without a menu item, cancelling a start that was still waiting
     * for the menu.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        showProgress = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the menu item for the current playlist mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Runs each time the menu opens, so the checked shuffle entry always reflects the saved
        // preference; any mode other than SEQUENTIAL checks the on entry.
        if (item != null)
        {
            SubMenu subItem = item.getSubMenu();
            if (subItem != null)
            {
                Playlist.ShuffleMode playlistMode = getSavedPlaylistMode();
                int idSubItem;
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    idSubItem = R.id.shuffle_mode_off;
                }
                else
                {
                    idSubItem = R.id.shuffle_mode_on;
                }
                MenuItem curItem = subItem.findItem(idSubItem);
                if (curItem != null)
                {
                    curItem.setChecked(true);
                }
            }
        }

        // Check the menu item for the current repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subItem = item.getSubMenu();
            if (subItem != null)
            {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // OFF and any other value leave the off entry checked.
                int idSubItem = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        idSubItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idSubItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem curItem = subItem.findItem(idSubItem);
                if (curItem != null)
                {
                    curItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled set to false sends the item on to the base class, whose result is returned; the
        // shuffle entries change the mode and still pass through.
        boolean handled = true;

        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.share:
            {
                String message = "";
                // A prepared service supplies its now-playing text, unless empty or equal to
                // no_track, plus the current item's url when shouldShareUrl allows; otherwise the
                // displayed list's current item is described by buildNowPlayingText.
                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUrl())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += currentItem.url;
                    }
                }
                else if (playlist != null &&
                        playlist.getCurrentIndex() != -1)
                {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Falls back to the app's name when nothing else produced any text.
                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to,
                            AppInfo.getDefaultName(this, fallbackNameId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                break;
            }

            case R.id.stop:
                // Stop goes through startService with the service's own stop action rather than a
                // direct method call.
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries act only with a playlist; without one they go on to the base
                // class.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.goto_current_track: {
                // Always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.
                        LENGTH_LONG).show();
                break;
            }

            case R.id.refresh: {
                // Saves scroll and playback state first, then asks the manager for a fresh
                // expansion, which also starts the spinner.
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Asks the playlist manager to expand the playlist according to the current configuration.
     */
    private void expandPlaylist()
    {
        // The intent uses the application context. The expander carries only id, type, modes and
        // owner; the tracks are described by the four resource array ids sent as extras, together
        // with the file name and SAVE_AFTER_EXPANDING. PLAYLIST_EXPANDED or an ERROR broadcast
        // stops the spinner.
        Intent serviceIntent = new Intent("com.dalrinor.albumdangdutterpopuler.Audio345506.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio345506_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio345506/playlist_820410_495624_345506";
        expander.type = Playlist.Type.AUTOMATIC;
        expander.shuffleMode = getSavedPlaylistMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The playlist is placed in the manager's static slot before the service is started, so it
        // is already there when the request is handled.
        Audio345506_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio345506_track_files);
        serviceIntent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio345506_track_titles);
        serviceIntent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio345506_track_descriptions);
        serviceIntent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio345506_track_types);
        serviceIntent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILENAME",
                "Audio345506_playlist.json");
        serviceIntent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(serviceIntent);

        startRefreshAnimation();
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("com.dalrinor.albumdangdutterpopuler.Audio345506.PlaylistManager.action.SAVE",
                null, this, Audio345506_PlaylistManager.class);
        serviceIntent.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILENAME",
                "Audio345506_playlist.json");
        // The displayed list, possibly null, goes into the same static slot before the SAVE
        // request is sent.
        Audio345506_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data)
    {
        // Back from the write-settings screen: if writing is now allowed and a request is pending,
        // the flow continues with the storage-permission step using the saved group and position;
        // otherwise the pending request is dropped.
        if (requestCode == Request.REQUEST_WRITE_SETTINGS_FOR_RINGTONE)
        {
            // Check if permission has been granted and perform the
            // operation on success.
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // Every result, including this one, is also passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The pending fields are cleared after every result, whichever branch ran, so a stale
        // position is never reused. Example: code 2 granted sets the item at pendingTrackIndex as
        // notification sound; code 2 denied does nothing.
        switch (requestCode)
        {
            // Codes 1, 2 and 3 are the context-menu group ids, reused as permission request codes;
            // pendingTrackIndex holds the list position.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {

        case DIALOG_INFORMATION:
        {
            // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll position; the OK button and cancelling both
            // clear showingTrackInfo.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).
                    setCancelable(true).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Audio345506.this.showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio345506.this.showingTrackInfo = false;
                        }
                    }).create();
        }

        // The wait dialog spins until a loader result or failure removes it. Its cancel listener
        // acts only while a task is held: it stops the task, forgets the item and removes the
        // dialog.
        case DIALOG_WAIT:
            // Display "please wait" dialog
            dialog = new ProgressDialog(this);
            ((ProgressDialog)dialog).setMessage(
                    getString(R.string.getting_track_info));
            ((ProgressDialog)dialog).setIndeterminate(true);
            ((ProgressDialog)dialog).setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if (metadataTask != null)
                            {
                                metadataTask.cancel(true);
                                metadataTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_WAIT);
                            }
                        }
            });
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Runs before every showDialog, so the info dialog is refilled from the trackInfo fields
        // each time. Each section's heading, line and text appear together only when its text is
        // non-empty; otherwise all three are GONE.
        if (id == DIALOG_INFORMATION && showingTrackInfo && trackInfoView != null)
        {
            // Display track title at top of dialog
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
            {
                // A null or empty title shows the track_has_no_title string instead.
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null)
                {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (text != null)
                {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null)
                {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (text != null)
                {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null)
                {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (text != null)
                {
                    text.setVisibility(View.GONE);
                }
            }

            // SHOUTcast metadata (if present)
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null)
                {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (text != null)
                {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (heading != null)
                {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null)
                {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);

                    // Restore the saved scroll position
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.
                            scrollview);
                    if (scrollView != null)
                    {
                        // Posted so the scroll runs after the new text has been laid out, when the
                        // scroll view's content height is known.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (heading != null)
                {
                    heading.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (text != null)
                {
                    text.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_WAIT)
        {
            // Showing the wait dialog is what starts the fetch. Live streams use an HTML fetch,
            // assets read tags through a file descriptor, and anything else is loaded over the
            // network; with no pending item the dialog is removed through the handler.
            final AudioItem localPendingItem = pendingItem;
            if (localPendingItem != null)
            {
                if (localPendingItem.trackType.isLiveStream())
                {
                    // A url equal to lastBadHtml skips the fetch and shows the dialog with empty
                    // stream info.
                    if (!isNewUrl(localPendingItem.url))
                    {
                        // This server already returned unusable HTML, so
                        // don't fetch it again.
                        showTrackInfo(localPendingItem, ShoutcastInfo.empty());
                        return;
                    }
                    pendingItem = localPendingItem;
                    HtmlFetchTask.Listener fetchListener = new
                        HtmlFetchTask.Listener()
                    {
                        @Override
                        public void onInfoLoaded(ShoutcastInfo fetched)
                        {
                            final ShoutcastInfo info;
                            // An empty result records this URI in lastBadHtml and a success clears
                            // it, so only the most recent failing URI is remembered.
                            if (fetched != ShoutcastInfo.empty())
                            {
                                info = fetched;
                                lastBadHtml = null;
                            }
                            else
                            {
                                info = ShoutcastInfo.empty();
                                lastBadHtml = localPendingItem.url;
                            }
                            showTrackInfo(localPendingItem, info);
                        }
                    };
                    // The task is kept in metadataTask so cancelling and onDestroy can stop it;
                    // its single argument is the stream url.
                    HtmlFetchTask htmlTask = new HtmlFetchTask(fetchListener);
                    metadataTask = htmlTask;
                    htmlTask.execute(new String[] { localPendingItem.url });
                    return;
                }

                pendingItem = localPendingItem;
                InfoLoadTask.Listener loadListener = new
                    InfoLoadTask.Listener()
                {
                    @Override
                    public void onTagsLoaded(final String album, final String artist,
                            final String year)
                    {
                        // Clears the task fields at once, then posts the dialog swap to the
                        // handler so removeDialog and showDialog run on the main thread. Artist,
                        // album and year come from the loader; the stream field is blanked.
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_WAIT);
                                    trackInfoTitle = localPendingItem.title;
                                    trackInfoShoutcast = "";
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    // The loader reads tags only; the description is the item's own.
                                    trackInfoDescription = localPendingItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_INFORMATION);
                                }
                            });
                        }
                    }
                };

                if (localPendingItem.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(loadListener);
                    metadataTask = assetTask;
                    try
                    {
                        // Example: folder f and url a.mp3 open the asset f/a.mp3; a null or empty
                        // folder opens a.mp3 directly.
                        String assetFilename = localPendingItem.url;
                        // A screen restored while its list still loads has no list yet; the folder
                        // is then the list's id, a built list's folder.
                        String audioFolder = (playlist != null) ? playlist.folder : "Audio345506/playlist_820410_495624_345506";
                        String assetPath = audioFolder != null && !"".equals(audioFolder) ?
                                audioFolder + "/" + assetFilename : assetFilename;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        return;
                    }
                    catch (IOException e)
                    {
                        // A missing asset clears the fetch state and only closes the wait dialog;
                        // no info dialog appears.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_WAIT);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any item that is neither a live stream nor an asset goes to the network loader
                // with its url.
                NetworkInfoTask networkTask = new NetworkInfoTask(loadListener);
                metadataTask = networkTask;
                networkTask.execute(new String[] { localPendingItem.url });
                return;
            }
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_WAIT);
                    }
                });
            }
        }
    }

    /**
     * Starts playback of the track that was clicked in the list.
     */
    @Override
    public final void onTrackClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills the context menu for a track in the list.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // Group ids say what an entry does and item ids carry the list position, which
        // onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification sound, 3 alarm
        // sound, 4 share. Positions outside the playlist get no entries.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with a phone, or when no telephony manager is
            // returned.
            if (ringtoneEnabled && hasPhoneService())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // -1 is never a list position here, so such items go to the base class.
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Info only needs pendingItem set; showing the wait dialog makes onPrepareDialog start the
        // matching loader.
        if (groupId == 6)
        {
            // Show track info for the selected item
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    audioItem.trackType.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(DIALOG_WAIT);
                }
            }
            return true;
        }

        // Groups 1 to 3 double as request codes: with write-settings allowed the
        // storage-permission step runs, otherwise the user is first sent to the write-settings
        // screen. A disabled entry falls through and is still consumed.
        switch (groupId)
        {
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(1, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(2, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(3, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;

            case 4:
                if (shareEnabled)
                {
                    // The share intent starts only when an item was found; a missing item or
                    // playlist shows a toast and the entry is still consumed.
                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0)
                            {
                                message = getString(R.string.listening_to,
                                        AppInfo.getDefaultName(this, fallbackNameId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;

            // Downloads apply only to downloadable items that are not live streams. With the cache
            // service bound it is called directly, otherwise started with a DOWNLOAD intent; the
            // third argument of download takes the same value as the AUTOPLAY extra, true here and
            // false for group 12.
            case 11:
                // Download the track and play it when done
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.url, false, true);
                        }
                        else
                        {
                            Intent intent = new Intent("com.dalrinor.albumdangdutterpopuler.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.FROM_URI",
                                    audioItem.url);
                            intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.AUTOPLAY",
                                    true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            case 12:
                // Download the track without playing it
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.url, false, false);
                            return true;
                        }
                        Intent intent = new Intent("com.dalrinor.albumdangdutterpopuler.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.FROM_URI",
                                audioItem.url);
                        intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.AUTOPLAY",
                                false);
                        startService(intent);
                        return true;
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens and the entry
            // is still consumed.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;

            // Both groups start playback at the chosen position.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Acts only when the service plays this list and the chosen row is its current track;
            // otherwise the entry is consumed with no effect.
            case 16:
                // Pause the selected track if it is the current one
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 17:
                // Stop the selected track if it is the current one
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            // On the current track of the service's list, the service seeks to 0 and the cached
            // progress resets; for any other row only the cached progress resets, and only with
            // the cache service bound. Rows are redrawn after either change.
            case 18:
                // Restart the selected track from its beginning
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete the cached file of the selected track
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.url);
                            return true;
                        }
                        Intent intent = new Intent("com.dalrinor.albumdangdutterpopuler.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.FROM_URI",
                                audioItem.url);
                        startService(intent);
                        return true;
                    }
                }
                break;

            default:
                // Unmatched groups above 4 go to the base class; unmatched lower ones are
                // consumed.
                if (groupId > 4)
                {
                    return super.onContextItemSelected(item);
                }
                break;
        }
        return true;
    }

    /**
     * Handle click on one of the buttons
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
            // Play hands the displayed list to the service and starts at the list's current index,
            // or 0 without a list.
            case R.id.play:
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.PLAYER_TYPE",
                            0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
                }
                break;

            // When the service plays this list it moves to the previous track; otherwise only the
            // displayed list's position moves and rows are redrawn, without starting playback.
            case R.id.prev:
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        // Highlight the new current track in the list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                // Same split as previous; the local step uses AdvanceType.MANUAL.
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceType.MANUAL);

                        // Highlight the new current track in the list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Only two states exist, so any mode other than SEQUENTIAL is switched off by a click.
            case R.id.indicator_shuffle:
                // Shuffle is toggled on each click
                if (getSavedPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                // Each click cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast
                // naming the new mode.
                switch (repeatMode)
                {
                    case OFF:
                        // Audio repeated one track at a time
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        // Audio repeated all tracks in series
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        // Audio plays through list once (no repeat)
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;
            }
        }
    }

    /**
     * Whenever the playlist has changed or expanded, call this to inform
     * the RecyclerView.Adapter so it can update itself.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter with this activity as its listeners; later calls swap
        // the list into the existing adapter.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this,
                            playlist, R.layout.audio_list_row_audio345506));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // Reads the per-activity preferences from getPreferences, not the named file from
        // getPrefs; listIndex was written there by savePlaybackState and defaults to row 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (needsRefresh && playlist != null && audioService != null)
        {
            boolean playingThisList = playlist.matches(audioService.getPlaylist());
            // && binds tighter than ||, so this reads: stopped, or paused on a different list.
            if (audioService.isStopped() || audioService.isPaused() && !playingThisList)
            {
                playTrack(0);
            }
            needsRefresh = false;
        }
    }

    private void playTrack(int track)
    {
        // The list's current index changes first, so it moves even when no item or service is
        // found and playback does not start.
        if (playlist != null)
        {
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter at the same index; recyclerView must already exist.
        final AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(track) : null;
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.dalrinor.albumdangdutterpopuler.extra.TRACK_INDEX", track);
            startService(intent);

            // Dropping the title view makes setupSeekBar restore the title from the service.
            trackTitleView = null;
            // When not bound, the play intent itself is used for binding, so it carries the play
            // action and the track index.
            if (!serviceBound)
            {
                // onServiceConnected will be notified when bind completes.
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            setupSeekBar();
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // matches decides it; no service, no list, or a service playing another list gives false.
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // First row shown in full; NO_POSITION, as when nothing is laid out, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor ed = preferences.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored by the time onPause
                    // finishes.
                    ed.commit();
                }
            }
        }
    }

    /**
     * Sets the name of the currently playing track in the status text.
     * @param title Name of track or status text.
     */
    private void setTrackTitle(String title)
    {
        // statusText is stored even when the view is missing, so a later restore or save still has
        // the text.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Like setCurrentTime, looks the view up once and reuses it; does nothing if the layout lacks
     * the view.
     */
    private void setTotalTime(String total)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(total);
        }
    }

    private void setCurrentTime(String current)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(current);
        }
    }

    private void setupSeekBar()
    {
        // Always looked up again, because onStop drops the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // Only a service playing this list enables the bar; otherwise the bar is disabled and
            // the play and pause buttons stay as they were.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    // The bar's maximum is the service's duration and its progress the service's
                    // current position.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null)
                    {
                        // Restore title
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1)
                    {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    // A duration of -1 shows 0:00 as total time.
                    setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

                    // Starts a progress chain; progressUpdater reposts itself while playback
                    // continues.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Set listener for seek bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still plays this list;
                        // the time label follows the drag either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only when playing and the service's list is this one; playback of another
        // list, for example, leaves play visible.
        boolean interestingPlaylist = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (interestingPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (interestingPlaylist)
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
     * Updates the icon for the repeat control based on the given repeat state.
     *
     * @param repeat Repeat mode to show
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            // OFF and unknown values show the plain repeat icon tinted inactive; ONE_TRACK shows
            // the repeat-one icon and ALL_TRACKS the plain icon, both ending tinted activeColor.
            switch (repeat)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    // Audio repeated one track at a time
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    // Audio repeated all tracks in series
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the icon for the shuffle control based on the given playlist mode.
     *
     * @param mode Playlist mode to show
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            // SHUFFLE only retints and keeps whatever icon is set; SEQUENTIAL and other values
            // reset to the shuffle icon tinted inactive.
            switch (mode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the playlist mode on the playlist that we're displaying and on the
     * one the service plays. A null or empty eventString shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String eventString)
    {
        if (playlist != null)
        {
            // The displayed list is reshuffled each time shuffle is chosen, even if it was already
            // on.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null)
        {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled only when there is no displayed list or its order
                // differs from the displayed one.
                if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist))
                {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefEd = prefs.edit();
            if (prefEd != null)
            {
                // Stored with a synchronous commit in the named preferences, so
                // getSavedPlaylistMode reads the new mode right away.
                prefEd.putString(STR_PLAYLIST_MODE, mode.name());
                prefEd.commit();
            }
        }

        if (eventString != null && eventString.length() > 0)
        {
            showToast(eventString);
        }
    }

    /**
     * Retrieves the saved playlist mode, falling back to the playlist's or
     * the service's mode.
     *
     * @return Current playlist mode for this Activity, or SEQUENTIAL if
     *      it is not set yet.
     */
    private Playlist.ShuffleMode getSavedPlaylistMode()
    {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // valueOf either returns a constant or throws IllegalArgumentException for an unknown
            // stored name, so result stays null only when getPrefs returned null; then the
            // displayed list's mode, the service's mode and SEQUENTIAL are tried in that order.
            result = Playlist.ShuffleMode.
                    valueOf(prefs.getString(STR_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (result == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * Retrieves the saved repeat mode, falling back to the playlist's or
     * the service's mode.
     *
     * @return Current repeat mode for this Activity, or OFF if it is not set
     *      yet.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // Same scheme as getSavedPlaylistMode, with OFF as both the stored default and the
            // final fallback.
            result = Playlist.RepeatMode.valueOf(prefs.getString(STR_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }

        if (result == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }
            result = Playlist.RepeatMode.OFF;
        }

        return result;
    }

    /**
     * Sets the repeat mode on the service and on the playlist that we're displaying.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // Unlike shuffle, the service gets the mode through its setter rather than on its
        // playlist, while the displayed list gets it directly; the preference is committed
        // afterwards.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefEd = prefs.edit();
            if (prefEd != null)
            {
                prefEd.putString(STR_REPEAT_MODE, mode.name());
                prefEd.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // Created once with empty text; setText replaces the message, so quick repeated
            // toggles update one toast.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // A fixed file name holding the shuffle and repeat modes, separate from the per-activity
        // preferences that hold listIndex.
        return getSharedPreferences("com.dalrinor.albumdangdutterpopuler.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Builds a user-readable string describing the given track.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            // With a title, whichever of album, artist and year exist are added in parentheses in
            // that order, comma-separated: title T with album A and year Y gives T (A, Y); only
            // artist B gives T (B). The url follows after a space when shouldShareUrl allows.
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        title += year;
                    }
                    title += ")";
                }
                if (item.shouldShareUrl())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.url;
                }
                text = title;
            }
            else
            {
                // Without a title the url alone is used, if present.
                String filename = item.url;
                if (filename != null && filename.length() > 0)
                {
                    text = item.url;
                }
            }
        }

        // Always wrapped in listening_to, so even a null item yields that string with empty text.
        text = getString(R.string.listening_to, text);

        return text;
    }

    private boolean cachedFileExists(String filename)
    {
        // True only with a bound cache service, a non-empty name and a file at the path the
        // service gives for it.
        return audioCacheService != null && filename != null && filename.length() > 0 &&
                new File(audioCacheService.getPath(filename)).exists();
    }

    /**
     * Receives the manager's broadcasts while registered between onStart and onStop; the new list
     * itself is read from the manager's static slot, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dalrinor.albumdangdutterpopuler.Audio345506.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                    action)) {
                // Load playlist from service if possible and display it
                boolean forcePlayback = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                // Prefer the saved repeat and shuffle modes to the ones in the
                // loaded playlist.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode playlistMode = getSavedPlaylistMode();

                // forcePlayback was computed before the list is replaced, so it compares the
                // service's list with the old displayed one. If that matched but the new list does
                // not, attachPlaylistToService returns early and forcePlayback still hands the new
                // list over.
                Playlist newPlaylist = Audio345506_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // Preference modes overwrite whatever modes the manager's list carries.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    attachPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getSavedPlaylistMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // Saved back through the manager after the modes were applied.
                    savePlaylist();

                    if (forcePlayback)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // Update values of view components (e.g. total track time)
                    setupSeekBar();

                    // Blink the time if paused
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.dalrinor.albumdangdutterpopuler.Audio345506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                    equals(action)) {
                // No saved playlist, so expand it here
                expandPlaylist();
            }
            else if ("com.dalrinor.albumdangdutterpopuler.Audio345506.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                    equals(action)) {
                // Same steps as for a loaded list minus the save, which the expansion request
                // already asked for; the spinner stops whether or not a list arrived.
                boolean forcePlayback = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                // Prefer the saved repeat and shuffle modes to the ones in the
                // expanded playlist.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode playlistMode = getSavedPlaylistMode();

                Playlist newPlaylist = Audio345506_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getSavedPlaylistMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (forcePlayback)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.dalrinor.albumdangdutterpopuler.Audio345506.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                    action)) {
                // Nothing to do once the playlist is saved
            }
            else if ("com.dalrinor.albumdangdutterpopuler.Audio345506.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra holds a PlaylistStatus name; only ERROR_EXPANDING has an
                // effect, stopping the spinner.
                String statusEnumName = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.STATUS");
                if (statusEnumName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusEnumName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Neither the success nor the error broadcast changes the screen.
            final String action = intent.getAction();

            if (!"com.dalrinor.albumdangdutterpopuler.SetRingtoneService.RINGTONE_SET".
                    equals(action)) {
                // Errors are not reported to the user
                "com.dalrinor.albumdangdutterpopuler.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Cache updates need no handling here
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Also ignored while audioService is null.
            if (!isPlayingCurrentPlaylist())
            {
                // This broadcast is not about our playlist
                return;
            }
            if ("com.dalrinor.albumdangdutterpopuler.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.extra.STATE");
                intent.getIntExtra("com.dalrinor.albumdangdutterpopuler.extra.PLAYER_TYPE", 0);

                // The STATE extra holds a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    // Resets bar and time, shows play, stops the blink with the time visible, and
                    // blanks the title unless it already reads no_track.
                    case Stopped:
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

                        if (blinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the new title and the pause button at once and resets the
                    // time to zero.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // setupSeekBar sets the range for the new track and starts the progress chain.
                    case Playing:
                        setupSeekBar();

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Pausing leaves the bar where it is and makes the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // After any state change the rows are redrawn and cache states recomputed in the
                // background.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    // Highlight the state change in the list
                    adapter.notifyDataSetChanged();
                }
                refreshCacheStates();
            }
            else if ("com.dalrinor.albumdangdutterpopuler.broadcast.POSITION_CHANGED".
                    equals(action)) {
                // Update UI with new time data
                if (seekBar != null)
                {
                    // Position updates apply only while the bar is looked up; a missing extra
                    // gives 0.
                    int seekPos = intent.getIntExtra("com.dalrinor.albumdangdutterpopuler.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.dalrinor.albumdangdutterpopuler.broadcast.NOW_PLAYING_TEXT_CHANGED".
                    equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. While stopped, a real title is blanked, except when
                // the current status is null or already no_track.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                {
                    // Don't show a title while playback is stopped
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.dalrinor.albumdangdutterpopuler.broadcast.TRACK_CHANGED".
                    equals(action)) {
                // Nothing to do on a track change
            }
            else if ("com.dalrinor.albumdangdutterpopuler.broadcast.ERROR".equals(action))
            {
                // Report audio error to user
                final String errorMessage =
                    intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.extra.ERROR_MESSAGE");
                // Errors replace the title text; a missing message changes nothing.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's tracks up to date with the
     * playback state of the service.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        /**
         * Set by refreshCacheStates before execute; doInBackground reads the activity's playlist
         * and services through it off the main thread.
         */
        Audio345506 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] unused)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean refreshUI = false;

            // Nothing happens without a playlist and a bound cache service. With the player
            // service each track's cache record is checked and the active track's state set;
            // without it only the downloaded flags are checked.
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                boolean cachingEnabled = CachePrefs.isCachingEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // sharedItem is AudioItem.empty() when the service plays another list;
                    // isSharedItem then never matters, because every use also requires
                    // playingThisList.
                    boolean playingThisList = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem sharedItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    // isCancelled is checked each round, so cancel(true) from refreshCacheStates
                    // or onStop ends the loop early.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String filename = item.url;
                            boolean isSharedItem = item.matches(sharedItem);
                            if (activity.audioCacheService.hasItem(filename))
                            {
                                // A downloaded record is cleared when caching is off or its file
                                // is gone, for example caching on but the file deleted.
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                // Drop cache records whose files may not be kept
                                if (cacheItem.downloaded && !(cachingEnabled && activity.cachedFileExists(filename)))
                                {
                                    activity.audioCacheService.setDownloaded(filename, false);
                                    refreshUI = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued tracks that are downloadable and
                                // not live streams start downloading; the else branch only sees
                                // other states or auto-download off.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.url, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playingThisList || !isSharedItem))
                                {
                                    // Marked as playing but not the active track
                                    activity.audioCacheService.setStatus(filename,
                                            CacheItem.CacheState.STOPPED);
                                    refreshUI = true;
                                }
                            }
                            // The active track of this list is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; a stopped service leaves the state
                            // set above.
                            if (playingThisList && isSharedItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(filename,
                                                CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(filename,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    refreshUI = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(filename,
                                            CacheItem.CacheState.PAUSED);
                                    refreshUI = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String filename = item.url;
                            if (activity.audioCacheService.hasItem(filename) &&
                                    activity.audioCacheService.getItem(filename).downloaded &&
                                    !(cachingEnabled && activity.cachedFileExists(filename)))
                            {
                                activity.audioCacheService.setDownloaded(filename, false);
                                refreshUI = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            // The Boolean tells onPostExecute whether any record changed.
            return new Boolean(refreshUI);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean refreshUI = (Boolean) result;

            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && refreshUI && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Brings the tracks' cache states up to date in the background, replacing a refresh already
     * running.
     */
    private void refreshCacheStates()
    {
        // Only one refresh runs at a time: an earlier one is cancelled before the new task is
        // created and started.
        if (cacheRefreshTask != null)
        {
            cacheRefreshTask.cancel(true);
        }
        cacheRefreshTask = new CacheRefreshTask();
        // activity must be set before execute, because doInBackground dereferences it.
        cacheRefreshTask.activity = this;
        cacheRefreshTask.execute();
    }

    private void requestWriteSettingsPermission(int requestCode,
            int listPosition)
    {
        // Show informational dialog to user
        pendingRequestCode = requestCode;
        // pendingTrackIndex holds the list position of the track.
        pendingTrackIndex = listPosition;
        // The group and position are stored first so onActivityResult can continue the flow. OK
        // opens the system write-settings screen for this app's package with request code 50; any
        // other button or cancelling drops the pending request.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.
                                    ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dalrinor.albumdangdutterpopuler"));
                            startActivityForResult(intent,
                                    Request.REQUEST_WRITE_SETTINGS_FOR_RINGTONE);
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks for a permission to allow ringtones to be set and requests one
     * if that permission has not already been granted.
     */
    private void requestRingtonePermission(int requestCode, int listPosition)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = listPosition;

        // Without storage write permission: if a rationale is due the confirm dialog asks first
        // and OK requests it with pendingRequestCode, otherwise it is requested at once. The
        // answer arrives in onRequestPermissionsResult under the same code, 1 to 3.
        if (ContextCompat.
                checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio345506.this,
                                        new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            return;
        }

        // With the permission already held the sound is set now, for example code 3 sets the alarm
        // sound. Other codes do nothing, and the pending fields are cleared in every case.
        switch (requestCode)
        {
            case 1:
                setRingtoneFromItem(listPosition, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneFromItem(listPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneFromItem(listPosition, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks that the user can change system settings (if that permission is needed).
     * @return True if setting ringtone is allowed.
     */
    private boolean canWriteSettings()
    {
        // Returns true below API 23, where Settings.System.canWrite does not exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * True if the device has a phone.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager service = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE means no
        // phone.
        return service == null ||
                service.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts a service that sets an audio item as ringtone, notification or
     * alarm sound.
     * @param listPosition Position of song in playlist
     * @param ringtoneType RingtoneManager type of the sound to set
     */
    private void setRingtoneFromItem(int listPosition, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        // Refuses with a toast when external storage is not mounted, there is no playlist, the
        // position is invalid, the track is a live stream, or a ringtone is asked for on a device
        // without a phone.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(listPosition) ? playlist.getItem(
                        listPosition) : null;
                if (item != null)
                {
                    if (item.trackType.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Start service to overwrite ringtone
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The service receives the item, the playlist's folder and the RingtoneManager
                    // type; SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR
                    // broadcasts.
                    intent.putExtra("com.dalrinor.albumdangdutterpopuler.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalrinor.albumdangdutterpopuler.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.dalrinor.albumdangdutterpopuler.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeLabel(int ringtoneType)
    {
        String result;

        // Only the three RingtoneManager types have labels; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

    final void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
    {
        // Clears the fetch state at once and posts the dialog swap to the main-thread handler, so
        // it can be called from a task listener.
        metadataTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_WAIT);

                    String shoutcast;
                    String lineBreak = System.getProperty("line.separator");
                    // Stream info lines are status, current and unique listeners, peak, maximum
                    // and bitrate, joined with the system line separator.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
                    {
                        // Example: title "Track" and song title "Radio" give "Track", two line
                        // breaks, then "Radio". An empty song title leaves just "Track".
                        trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ?
                                item.title + lineBreak + lineBreak + shoutcastInfo.getSongTitle() : item.title;
                        // A server status of 0 means offline; any other value means online.
                        int stringId = shoutcastInfo.serverStatus != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline;
                        // Display status.
                        String status = getString(stringId);
                        // Display number of current listeners.
                        shoutcast = status + lineBreak + getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineBreak +
                                // Display peak listeners.
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineBreak +
                                // Display maximum listeners
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineBreak +
                                // Display bit rate of stream
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Stream items carry no tag fields, so artist, album and year are blanked and
                    // the description is the item's own.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_INFORMATION);
                    isNewUrl(item.url);
                }
            });
        }
    }

    private boolean isNewUrl(String url)
    {
        // False for a null url or the last failing one: with lastBadHtml set to u, isNewUrl(u) is
        // false and the fetch is skipped.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Built and shown directly, not through showDialog, so onCreateDialog and onPrepareDialog
     * never see this dialog.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener)
    {
        // The same listener handles the positive and the negative button;
        // cancelling acts like the negative button.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
    }
}
