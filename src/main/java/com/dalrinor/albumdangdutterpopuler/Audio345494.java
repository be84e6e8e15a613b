/*
 * Shows one fixed playlist in a RecyclerView above a transport bar, and plays it by sending action
 * intents to a bound AudioService. An expandable playlist is loaded, expanded and saved by
 * Audio345494_PlaylistManager, which reports back through broadcasts that PlaylistManagerReceiver
 * turns into syncPlaylist and refreshList calls; any other playlist is built in place from
 * resource arrays. onStart binds the player and cache services and registers three receivers, and
 * onStop releases all of them. Shuffle and repeat modes live in a named preferences file and are
 * copied into both the local playlist and the service's playlist.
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

public class Audio345494 extends AndromoActivity implements View.OnClickListener
        , PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    // ----------------------------------------
    // Instance variables

    private static boolean initialized = true;
    /**
     * One helper is shared by every instance of this screen; isParentReachable passes it this
     * activity and the "material" key to decide whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    /**
     * Set by onToolbarSwatchReady only when a real swatch color arrives (anything but -1), and
     * painted onto the music controls bar.
     */
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getDefaultNameId, and both share
     * paths pass it to AppInfo.getDefaultName when they have nothing better to say.
     */
    int fallbackNameId = -1;
    /**
     * Both tints start at the same fixed value until applyToolbarTheme replaces them. accentTint
     * colors the active controls and the shuffle or repeat indicator when its mode is on;
     * defaultTint colors those indicators when their mode is off.
     */
    private int accentTint = -0x20000001, defaultTint = -0x20000001;

    /**
     * True while the track info dialog (id 2) should be showing. It is saved across recreation,
     * and while it is true onCreate asks for the saved playlist with a max age of 0 instead of one
     * day.
     */
    boolean showingTrackInfo;
    /**
     * Picks the playlist source: true means the PlaylistManager service loads, expands and saves
     * it; false means onCreate builds it directly from the resource arrays.
     */
    private boolean playlistIsExpandable;
    /**
     * True only on a fresh start (no saved state). Whichever of refreshList or playerConnection
     * first sees both a playlist and a connected service applies the auto-play rule and clears it,
     * so auto-play is tried at most once per creation.
     */
    private boolean needsPlaylistRefresh;
    private boolean configChanging;
    /**
     * Records a spinner request that arrived before the refresh menu item existed;
     * onCreateOptionsMenu expands the item once it is created. It is saved across recreation so a
     * pending spinner survives rotation.
     */
    private boolean progressPending;
    /**
     * When false, onCreateOptionsMenu removes the refresh item entirely; it becomes true only for
     * expandable playlists.
     */
    private boolean refreshActionNeeded;

    /**
     * Filled in playerConnection.onServiceConnected from the binder. Every playback action below
     * checks it for null, because until the bind completes there is no service to talk to.
     */
    private AudioService audioService;
    /**
     * serviceBinding marks a bindService call already made and serviceBound marks the connection
     * having arrived; onStart binds only when both are false, and onStop unbinds when either is
     * true.
     */
    private boolean serviceBound = false, serviceBinding = false;
    /**
     * Each receiver field is non-null exactly while that receiver is registered, between onStart
     * and onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set when cacheConnection connects and cleared on disconnect or in onStop.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * The sync most recently started by syncCache; onStop cancels it so its background loop stops
     * between items.
     */
    private Audio345494.CacheSyncTask cacheSyncTask;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The list shown in the RecyclerView. On service connection it may be replaced by the
     * service's own matching instance, after which index and state changes made by either side
     * land in the same object.
     */
    private Playlist playlist;
    /**
     * Last text set through setTrackTitle; saved and restored so the controls bar shows the same
     * title after recreation.
     */
    private String statusText;

    protected LinearLayoutManager layoutManager;
    /**
     * seekBar and titleView are set to null in onStop and looked up again on next use; a null
     * titleView also makes updateSeekBar rewrite the title from the service.
     */
    protected RecyclerView recyclerView;
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private TextView titleView;
    private ImageButton playButton, pauseButton;

    /**
     * Hold the ringtone kind (1 ringtone, 2 notification, 3 alarm) and the track index across the
     * permission dialog or the system settings screen, so the request can be resumed in
     * onRequestPermissionsResult or onActivityResult. -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1, pendingItemIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    private CacheStore pendingTrackLoad;

    /**
     * A single Toast is reused by showToast, so a new shuffle or repeat message replaces the one
     * on screen instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * These flags gate both the entries added in onCreateTrackContextMenu and the matching cases
     * in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true, notificationMenuEnabled = true,
        alarmMenuEnabled = true, shareMenuEnabled = true;
    /**
     * When true the share action sits in the toolbar with its own icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareActionEnabled = true;

    /**
     * Flipped on each blinker tick so the current-time label alternates between shown and hidden
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the UI thread; task callbacks post
     * dialog changes through it.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    // ----------------------------------------
    // AndromoActivity override fields and methods

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio345494_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    /**
     * Return <code>false</code> in order to prevent this activity from handling action
     * bar colorization.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A color of -1 means no swatch: the controls bar keeps its background, but control colors are
     * still applied, and applyToolbarTheme treats -1 as a request to derive them from the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int controlColors) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(controlColors);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * After the base class's delayed ad load, a content ad is loaded into the contentAdLayout
     * container of this layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // ----------------------------------------
    // From Activity

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the controls stub must be inflated before the buttons are looked up,
        // and the RecyclerView with its layout manager must exist before refreshList or
        // loadPlaylist results can be shown.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio345494_activity_title);

        // The controls bar starts as a ViewStub. setInflatedId(View.NO_ID) leaves the inflated
        // root with the id declared in its own layout rather than giving it the stub's id; if
        // inflation yields nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The activity is the click listener for all six controls, and onClick dispatches by view
        // id; play and pause are cached in fields because updateControls toggles them.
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
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) previousButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // Get the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Improve performance by stating that changes in content
        // do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // Use a LinearLayoutManager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while still -1.
        if (fallbackNameId == -1) {
            fallbackNameId = AppInfo.getDefaultNameId(this);
        }

        // Restore data from savedInstanceState.
        boolean gettingTrackInfo = false;
        // Restores the track info dialog fields and the spinner and refresh flags. A non-null
        // gettingTrackInfoItem means a track info fetch was in progress, which lowers the playlist
        // max age below to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) gettingTrackInfo = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Shown at once so the controls bar has its last text before the service reconnects.
            if (statusText != null) setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Saved state means a recreation, for example after rotation, so only a fresh start may
        // auto-play the list.
        needsPlaylistRefresh = (savedInstanceState == null);

        // When the manager is idle this picks the source. Expandable: ask for the saved file,
        // accepting one up to a day old (1000 * 60 * 60 * 24 = 86,400,000 ms), or passing 0 when
        // the track info dialog is involved. Otherwise the playlist is built synchronously from
        // four resource arrays and shown.
        if (!Audio345494_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(
                    this, R.array.Audio345494_track_types, R.array.Audio345494_track_files);
            if (playlistIsExpandable) {
                refreshActionNeeded = true;
                long maxAgeMillis = (showingTrackInfo || gettingTrackInfo) ? 0 : 1000 * 60 * 60 * 24;
                loadPlaylist(maxAgeMillis);
            } else {
                // addTracks returns the expander to build from, so the id is set before it and the
                // type, modes and owner on the returned object.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.id = "Audio345494/playlist_820410_495624_345494";
                pe = pe.addTracks(this, R.array.Audio345494_track_files,
                    R.array.Audio345494_track_titles, R.array.Audio345494_track_descriptions,
                    R.array.Audio345494_track_types);
                pe.type = Playlist.Type.AUTOMATIC;
                pe.shuffleMode = loadShuffleMode();
                pe.repeatMode = loadRepeatMode();
                pe.ownerClassName = getClass().getName();
                playlist = pe.build();
                refreshList();
            }
        } else {
            // The manager is already loading or expanding and will broadcast its result, so only
            // expandability is recomputed on a fresh start and the spinner is requested if an
            // expansion is running.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(
                        this, R.array.Audio345494_track_types, R.array.Audio345494_track_files);
                refreshActionNeeded = playlistIsExpandable;
            }
            if (Audio345494_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Hardware volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) lastRotation = d.getRotation();

        // -1 makes applyToolbarTheme derive the control colors from the toolbar theme until a
        // swatch arrives.
        applyToolbarTheme(-1);
    }

    /**
     * Request code 50 is the system write-settings screen opened by requestWriteSettings. When the
     * permission is now held, the stored request resumes; setRingtoneWithPermission takes the kind
     * first and the index second. Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The ringtone kind 1, 2 or 3 doubles as the permission request code, so each case maps it
     * back to its RingtoneManager type using the stored track index; an empty grant array means
     * the user cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
            }
        }
        // Cleared after every result, including codes handed to super, so a stale track index
        // cannot be reused.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * The keys mirror the reads in onCreate. The dialog scroll offset is written only while the
     * info dialog is shown with its view; otherwise onCreate reads its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackTitle);
        bundle.putString("TrackInfoAlbum", trackAlbum);
        bundle.putString("TrackInfoArtist", trackArtist);
        bundle.putString("TrackInfoYear", trackYear);
        bundle.putString("TrackInfoShoutcast", trackShoutcast);
        bundle.putString("TrackInfoDescription", trackDescription);

        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", refreshActionNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only expandable playlists react. EXPANDED status triggers a fresh expansion (which saves
     * afterwards); SAVED status reloads the file with a one-day max age (86,400,000 ms); any other
     * status leaves the current list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio345494_PlaylistManager.readStatus(this);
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
     * Each step here is undone in onStop, so resources acquired here must be released there too.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from preferences each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService so a second onStart before the connection
        // arrives does not bind twice. The START intent carries player type 0, and
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent startIntent = new Intent(
                    "com.dalrinor.albumdangdutterpopuler.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra(
                    "com.dalrinor.albumdangdutterpopuler.extra.PLAYER_TYPE",
                    0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // When the cache service connects, cacheConnection loads the cache file and starts a cache
        // sync.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, so repeated starts
        // register it once; onStop unregisters it and clears the field.
        if (audioServiceReceiver == null) {
            // Filter for selecting which Intents to handle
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

        // SetRingtoneService reports success or failure through these two actions.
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

        // The playlist manager reports load, missing file, save, expansion and error through these
        // actions.
        if (playlistReceiver == null) {
            // Filter for selecting which Intents to handle
            IntentFilter filter = new IntentFilter(
                "com.dalrinor.albumdangdutterpopuler.Audio345494.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                "com.dalrinor.albumdangdutterpopuler.Audio345494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                "com.dalrinor.albumdangdutterpopuler.Audio345494.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "com.dalrinor.albumdangdutterpopuler.Audio345494.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                "com.dalrinor.albumdangdutterpopuler.Audio345494.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the service connects this only finds the seek bar and disables it;
        // playerConnection calls it again once the service is available.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the list scroll position and the playlist's player state and current track in the
        // activity's own preferences, so refreshList can scroll back after recreation.
        savePlaybackState();

        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Releases everything onStart acquired: saves the playlist, cancels the cache sync, unbinds
     * both services, unregisters all receivers and clears cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved only when the manager isn't already saving it (or expanding it to save).
        if (playlistIsExpandable && !Audio345494_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) stops the sync loop at its next isCancelled check and suppresses
        // onPostExecute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending, or one whose service disconnected, is unbound too.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Dropping these views makes the next updateSeekBar and setTrackTitle look them up again
        // after a restart.
        titleView = null;
        seekBar = null;

        // Collapses the refresh spinner, since the receiver that would stop it is no longer
        // registered.
        stopRefreshSpinner();
    }

    /**
     * Cancels any running track info task and drops the references to it, the item being fetched
     * and the audio service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    // ----------------------------------------
    // From AppCompatActivity

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share stays in the toolbar with its icon when enabled, or is removed. The refresh item
        // is kept only when refreshActionNeeded is true; its reference is stored so
        // updateRefreshItem can expand it, and a spinner requested before the menu existed is
        // applied now.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries always follow the
     * stored preferences rather than any in-memory copy.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // SEQUENTIAL checks the off entry; every other shuffle mode checks the on entry.
        MenuItem menuItemShuffle = menu.findItem(R.id.shuffle_mode);
        if (menuItemShuffle != null) {
            SubMenu subMenu = menuItemShuffle.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                MenuItem item = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on));
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Each repeat mode checks its own entry; any unlisted mode checks the off entry.
        MenuItem menuItemRepeat = menu.findItem(R.id.repeat_mode);
        if (menuItemRepeat != null) {
            SubMenu subMenu = menuItemRepeat.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int resId;
                switch (repeatMode) {
                case OFF: resId = R.id.repeat_mode_off; break;
                case ALL_TRACKS: resId = R.id.repeat_mode_all; break;
                case ONE_TRACK: resId = R.id.repeat_mode_single; break;
                default: resId = R.id.repeat_mode_off; break;
                }
                MenuItem item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cases that set ret to false also reach super.onOptionsItemSelected at the end, which is how
     * unknown ids and the shuffle entries are passed on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        boolean ret;
        Intent i;
        switch (itemId) {

        // The action always reports that there is no current track.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            ret = true;
            break;

        // The repeat entries need a loaded playlist; without one ret stays false and the item goes
        // to super.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                ret = true;
            } else {
                ret = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                ret = true;
            } else {
                ret = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                ret = true;
            } else {
                ret = false;
            }
            break;

        // The shuffle mode is applied and stored, but ret stays false, so super also receives this
        // item.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            ret = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            ret = false;
            break;

        // Saves the scroll position, then asks the manager to rebuild the list from the resource
        // arrays; the spinner stays until PLAYLIST_EXPANDED or an expansion error arrives.
        case R.id.refresh:
            savePlaybackState();

            expandPlaylist();

            getEventTag();
            getActivityTitleForAnalytics();

            ret = true;
            break;

        // Share text comes from the service when it has a prepared track: listening_to with the
        // now-playing text, then the item's URL after a space when the item allows URL sharing. A
        // now-playing text equal to the no_track string is skipped, leaving only the URL.
        case R.id.share:
            {
                String promoText;
                if (audioService != null && audioService.isPrepared()) {
                    promoText = "";
                    String title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        promoText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUrl()) {
                        if (promoText.length() > 0) {
                            promoText += " ";
                        }
                        promoText += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    promoText = describeItem(playlist.getCurrentItem());
                } else {
                    promoText = "";
                }
                // With nothing to describe, the text falls back to listening_to formatted with
                // AppInfo.getDefaultName for the app's default name.
                if (promoText.length() == 0) {
                    promoText = getString(R.string.listening_to, AppInfo.getDefaultName(this, fallbackNameId));
                }
                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, promoText);
                startActivity(i);

                ret = true;
            }
            break;

        // The stop request goes to the service class that is bound, using its own stop action
        // string.
        case R.id.stop:
            ret = true;
            if (audioService != null) {
                i = new Intent(audioService.getStopAction(), null
                    , this, audioService.getClass());
                startService(i);
            }
            break;

        default:
            ret = false;
            break;
        }
        if (!ret) {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    // ----------------------------------------
    // Instance methods (alphabetical order)

    private void applyToolbarTheme(int controlColors) {
        // With -1 the color comes from the toolbar theme's primary text color; if no toolbar theme
        // is set, accentTint keeps its previous value. Any other value is used as the accent as
        // given.
        if (controlColors == -1) {
            int overlayId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (overlayId != 0) {
                controlColors = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.getThemeStyle(this, overlayId));
                accentTint = controlColors;
            }
        } else {
            accentTint = controlColors;
        }

        // defaultTint starts as the accent and becomes the theme's secondary text color, with the
        // accent passed as the second argument.
        defaultTint = accentTint;
        int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            defaultTint = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemeStyle(this, themeId), accentTint);
        }

        // SRC_IN replaces each icon's pixels with the tint while keeping its alpha, so the icons
        // take one flat color.
        ImageView img;

        img = (ImageView)findViewById(R.id.play);
        if (img != null) img.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        img = (ImageView)findViewById(R.id.pause);
        if (img != null) img.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);

        TextView text;
        text = (TextView)findViewById(R.id.track_title);
        if (text != null) text.setTextColor(accentTint);
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) text.setTextColor(accentTint);

        img = (ImageView)findViewById(R.id.prev);
        if (img != null) img.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        img = (ImageView)findViewById(R.id.next);
        if (img != null) img.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);

        // The shuffle and repeat indicators start in the muted tint; updateShuffleIndicator and
        // updateRepeatIndicator recolor them when their mode is on.
        img = (ImageView)findViewById(R.id.indicator_shuffle);
        if (img != null) img.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null) img.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);

        text = (TextView)findViewById(R.id.time_total);
        if (text != null) text.setTextColor(accentTint);
    }

    /**
     * From API 23 on, changing the system ringtone settings needs the user-granted write-settings
     * permission, which Settings.System.canWrite reports; before API 23 no such check exists, so
     * the result is true.
     */
    private boolean canWriteSettings() {
        boolean ret;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            ret = Settings.System.canWrite(this);
        } else {
            ret = true;
        }
        return ret;
    }

    /**
     * Builds title plus a parenthesised list of the non-empty album, year and genre, joined with
     * ", ". For example title "Song", album "Alb", no year, genre "Pop" gives "Song (Alb, Pop)";
     * with only a genre it gives "Song (Pop)"; with none of the three the title stands alone.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String year = item.year;
                String genre = item.genre;
                boolean hasAlbum = (album != null && album.length() > 0),
                        hasYear = (year != null && year.length() > 0),
                        hasGenre = (genre != null && genre.length() > 0);
                if (hasAlbum || hasYear || hasGenre) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title);
                    sb.append(" (");
                    if (hasAlbum) {
                        sb.append(album);
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                        if (hasGenre) {
                            sb.append(", ");
                            sb.append(genre);
                        }
                    } else {
                        if (hasYear) {
                            sb.append(year);
                            if (hasGenre) {
                                sb.append(", ");
                                sb.append(genre);
                            }
                        } else {
                            if (hasGenre) sb.append(genre);
                        }
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                // The URL is added after a space only when the item allows URL sharing.
                if (item.shouldShareUrl()) {
                    if (title.length() > 0) title += " ";
                    title += item.url;
                }
                text = title;
            } else {
                // An item with no title is described by its URL alone; with neither, the text
                // stays empty.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        // The result is always wrapped in listening_to, even when the text is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Builds an expander with no tracks that carries only id, type, modes and owner, hands it to
     * the manager through its static setCurrentPlaylist before the service starts, and passes the
     * resource array ids for the manager to expand.
     */
    private void expandPlaylist() {
        Intent i = new Intent(
            "com.dalrinor.albumdangdutterpopuler.Audio345494.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio345494_PlaylistManager.class);

        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.id = "Audio345494/playlist_820410_495624_345494";
        pe.type = Playlist.Type.AUTOMATIC;
        pe.shuffleMode = loadShuffleMode();
        pe.repeatMode = loadRepeatMode();
        pe.ownerClassName = getClass().getName();
        Audio345494_PlaylistManager.setCurrentPlaylist(pe.build());

        i.putExtra(
            "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio345494_track_files);
        i.putExtra(
            "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio345494_track_titles);
        i.putExtra(
            "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio345494_track_descriptions);
        i.putExtra(
            "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio345494_track_types);
        // The expansion uses the same file name as loadPlaylist and savePlaylist, and
        // SAVE_AFTER_EXPANDING asks for it to be written afterwards, so the next load can read it.
        i.putExtra(
            "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILENAME",
            "Audio345494_playlist.json");
        i.putExtra(
            "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(i);

        // Shows the spinner now, or defers it until the menu exists.
        updateRefreshItem();
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventTag() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. setRingtone only passes the three listed
     * types; any other value throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
        int str_id;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE: str_id = R.string.ringtone; break;
        case RingtoneManager.TYPE_NOTIFICATION: str_id = R.string.notification_sound; break;
        case RingtoneManager.TYPE_ALARM: str_id = R.string.alarm_sound; break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(str_id);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Static and given the activity, because CacheSyncTask calls it from its background thread. It
     * is true only when the cache service is connected, the URL is non-empty and a file exists at
     * the path the cache service gives for that URL.
     */
    private static boolean isCachedFile(Audio345494 activity, String url) {
        boolean ret =
                activity.audioCacheService != null
                        && url != null
                        && url.length() > 0;
        if (ret) {
            String filePath = activity.audioCacheService.getPath(url);
            File file = new File(filePath);
            ret = file.exists();
        }
        return ret;
    }

    /**
     * The preference defaults to OFF when unset, and valueOf throws IllegalArgumentException for a
     * stored string that is not a RepeatMode name. The fallback chain below runs only if getPrefs
     * returns null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String str = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(str);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as loadRepeatMode, stored under PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String str = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(str);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Asks the manager to read the saved file. The reply arrives as PLAYLIST_LOADED, or
     * PLAYLIST_NOT_LOADED, which leads to an expansion; maxAgeMillis is passed through as given.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent i = new Intent(
            "com.dalrinor.albumdangdutterpopuler.Audio345494.PlaylistManager.action.LOAD",
            null, this, Audio345494_PlaylistManager.class);
        i.putExtra(
            "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILENAME",
            "Audio345494_playlist.json");
        i.putExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(i);
    }

    /**
     * The local index moves first, even if no service is connected. The item comes from the
     * adapter, so a track is sent only when the adapter has an item at that position and the
     * service is connected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item;
        {
            // No adapter exists until refreshList has run, in which case nothing is played.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        }
        // The service receives this playlist, player type 0 and auto-resume off before the PLAY
        // action with TRACK_INDEX, so it plays the chosen index of this list.
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                // Resets the player type and the auto-resume flag so the new track starts without
                // state left from the last one.
                audioService.setAutoResume(false);
                Intent startIntent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra(
                    "com.dalrinor.albumdangdutterpopuler.extra.TRACK_INDEX",
                    trackIndex);
                startService(startIntent);
                titleView = null;
                // If the connection is not up yet, binding with the same intent lets
                // playerConnection refresh the controls when it arrives; otherwise the seek bar is
                // refreshed now, and the cleared titleView makes it rewrite the title.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * The adapter is created once with this activity as click and context menu listener; later
     * calls only swap in the current playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist
                    , R.layout.audio_list_row_audio345494));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the first visible item stored in preferences
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // First-start auto-play: track 0 starts only when the service is stopped, or paused on a
        // different list. A service playing anything, or paused on this same list, keeps its
        // state.
        if (needsPlaylistRefresh && playlist != null && audioService != null) {
            boolean playingSame = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !playingSame)) {
                // Start the refreshed playlist from the first track.
                playTrack(0);
            }
            needsPlaylistRefresh = false;
        }
    }

    /**
     * Puts the seek bar at 0 and the time label at "0:00", used when playback stops.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Nothing is saved before onCreate has created the layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        int firstListElementPosition =
                layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is completely visible, for example in an empty list, so position 0 is
        // stored instead.
        if (firstListElementPosition == -1) {
            firstListElementPosition = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // Save current list position so the activity can resume
                // from where we were when it gets reloaded
                ed.putInt("listIndex", firstListElementPosition);
                if (playlist != null) {
                    ed.putString("playerState", playlist.playerState.name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before the activity can
                // be stopped.
                ed.commit();
            }
        }
    }

    /**
     * Asks the manager to write the list to the same file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent i = new Intent(
                "com.dalrinor.albumdangdutterpopuler.Audio345494.PlaylistManager.action.SAVE",
                null, this, Audio345494_PlaylistManager.class);
        i.putExtra(
            "com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.FILENAME",
            "Audio345494_playlist.json");
        // The playlist to save is handed over through the manager's static setter before the
        // service is started.
        Audio345494_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Shuffle and repeat modes live in this named file; the list position and player state use
     * getPreferences, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
            "com.dalrinor.albumdangdutterpopuler.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator and stores it,
     * so onPrepareOptionsMenu and the next session see the same mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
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

        // Menu callers pass null and get no toast; the indicator button passes a message.
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Runs only when external storage is mounted, a playlist is loaded and the index names an
     * item. Live streams are refused, and so is the ringtone type on a device without telephony;
     * all other requests go to SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setRingtone(final int trackIndex, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (item.trackType.isLiveStream()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                        Toast.LENGTH_LONG).show();
            } else {
                // Without telephony only notification and alarm sounds are sent on; the ringtone
                // type gets a message instead.
                if (!hasTelephony()) {
                    // A device without telephony cannot use a ringtone.
                    if (type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra(
                            "com.dalrinor.albumdangdutterpopuler.SetRingtoneService.AUDIO_ITEM",
                            item);
                        i.putExtra(
                            "com.dalrinor.albumdangdutterpopuler.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        i.putExtra(
                            "com.dalrinor.albumdangdutterpopuler.SetRingtoneService.RINGTONE_TYPE",
                            type);
                        startService(i);
                    }
                } else {
                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra(
                        "com.dalrinor.albumdangdutterpopuler.SetRingtoneService.AUDIO_ITEM",
                        item);
                    i.putExtra(
                        "com.dalrinor.albumdangdutterpopuler.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    i.putExtra(
                        "com.dalrinor.albumdangdutterpopuler.SetRingtoneService.RINGTONE_TYPE",
                        type);
                    startService(i);
                }
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The arguments are the kind (1 ringtone, 2 notification, 3 alarm) and the track index; both
     * are stored first so a permission callback can resume the request.
     */
    private void setRingtoneWithPermission(final int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingItemIndex = trackIndex;

        int permission = ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {

            // When Android says a rationale is due, a confirm dialog explains the request first;
            // OK asks for the permission with the kind as request code, and Cancel or dismissing
            // drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio345494.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // Without a rationale the permission is requested at once;
                // onRequestPermissionsResult finishes the job.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            return;
        }

        // The permission is already held, so the kind maps straight to its RingtoneManager type
        // and the pending values are cleared.
        switch (type) {
            case 1: setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
            case 2: setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3: setRingtone(trackIndex, RingtoneManager.TYPE_ALARM); break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * After confirmation, opens the system write-settings screen for this package with request
     * code 50; onActivityResult resumes or drops the stored request when the user returns.
     */
    private void requestWriteSettings(final int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingItemIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                case DialogInterface.BUTTON_POSITIVE: {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.dalrinor.albumdangdutterpopuler"));
                    startActivityForResult(intent, 50);
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Switching to SHUFFLE reshuffles the local list. The service's playlist is reshuffled only
     * when its order differs from the local one, so when both fields hold the same object it is
     * not shuffled twice. Switching to SEQUENTIAL only changes the mode fields here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        } else {
            audioPlaylist = null;
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true)) {
                audioPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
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

    /**
     * Both buttons share one listener, which switches on which button was pressed; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message
            , DialogInterface.OnClickListener listener
            , DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Starts the blinker, which makes the current-time label flash while paused.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping also forces the label visible, so it is never left hidden on an off tick.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each call starts a new task and keeps only the newest in cacheSyncTask for onStop to cancel.
     */
    private void syncCache() {
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Pause is shown only while playing and while the service plays this list; in every other case
     * play is shown.
     */
    private void updateControls(boolean isPlaying) {

        boolean playingList = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Expands the refresh item's action view as the progress indicator, or records the request in
     * progressPending when the menu is not built yet.
     */
    private void updateRefreshItem() {
        if (refreshMenuItem == null) {
            progressPending = true;
        } else {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
    }

    /**
     * Clears progressPending even without a menu item, so a deferred spinner is not shown later.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * OFF shows the repeat icon in defaultTint; ONE_TRACK shows the repeat-one icon in accentTint;
     * ALL_TRACKS shows the repeat icon and ends with accentTint, because the SRC_IN filter after
     * the switch is applied last.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (mode) {
                case OFF: {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = defaultTint;
                    break;
                }
                case ONE_TRACK: {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentTint;
                    break;
                }
                case ALL_TRACKS: {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentTint;
                    break;
                }
                default: {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = defaultTint;
                    break;
                }
                // SHUFFLE keeps the current drawable and only switches to accentTint.
                case SHUFFLE: {
                    color = accentTint;
                    break;
                }
                default: {
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Enables the bar only while the connected service plays this list; then it shows the position
     * and duration and installs the seek listener, otherwise it is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The seek bar works in the same units the service reports for duration and
                    // position, and TimeFormatter turns them into the labels.
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    String timeText;
                    // -1 from the service means no position, shown as 0 and "0:00"; a duration of
                    // -1 likewise gives a total of "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTime(timeText);

                    // While playing, progressUpdater refreshes the position every 1000 ms and
                    // reschedules itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only when the service plays this list; the time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {}
                });
                updateControls(audioService.isPlaying());
            } else {
                // The bar stays disabled while no service is connected or the service plays
                // another list.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service's playlist matches
     * this one.
     */
    private boolean isPlayingPlaylist() {
        boolean ret =
            (audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist()));
        return ret;
    }

    /**
     * Records the text in statusText before showing it, so it is saved even when the view is
     * missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    // See also onCreateDialog.
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved in onSaveInstanceState and applied in
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Filled by setTrackInfo or the tag loader and shown by onPrepareDialog(2); a null or empty
     * value hides that section of the dialog.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;

    /**
     * Only stream status information beyond ShoutcastInfo.empty() (compared by reference) adds
     * content. The title then becomes the item title, two line separators and the song title; the
     * status block lists online or offline (serverStatus not 0 means online), current and unique
     * listeners, peak, max and bitrate, one per line.
     */
    private void setTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        if (info != null && info != ShoutcastInfo.empty()) {
            String nl = System.getProperty("line.separator");
            String title;
            if (info.getSongTitle().length() > 0) {
                title = item.title + nl + nl + info.getSongTitle();
            } else {
                title = item.title;
            }
            String description =
                    (info.serverStatus != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    + nl +
                    getString(R.string.metadata_current_listeners
                            , info.currentListeners, info.uniqueListeners) + nl +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                    getString(R.string.metadata_bitrate, info.bitrate);

            trackTitle = title;
            trackShoutcast = description;
        } else {
            trackTitle = item.title;
            trackShoutcast = "";
        }
        // Artist, album and year are cleared because a stream item has no tags to show.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    // See also onCreateDialog and onPrepareDialog.
    volatile String lastBadUrl;
    /**
     * The item whose info is being fetched; saved in onSaveInstanceState so a recreated activity
     * knows a fetch was under way.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info task, either a stream page fetch or a tag loader; cancelled by the progress
     * dialog's cancel and in onDestroy.
     */
    InfoLoadTask trackInfoTask;

    /**
     * False for null and for the URL whose last fetch gave no info, so that stream is not fetched
     * again and gets empty info instead.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Called from the fetch listener. The dialog work is posted to the handler so it runs on the
     * UI thread after the callback returns.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog rather than hiding it, so the next
                    // request builds it again and onPrepareDialog(3) starts a new fetch.
                    removeDialog(3);

                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.url);
                }
            });
        }
    }

    // ----------------------------------------
    // ServiceConnection definitions

    private ServiceConnection playerConnection = new ServiceConnection() {

        // The binder is cast to ServiceBinder and the service is read from its reference. The seek
        // bar is refreshed first, and the blink starts if the service is paused.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // A non-empty service list that matches this one is adopted, so both share one object.
            // An empty or missing service list receives this one. A non-empty list that does not
            // match is left alone.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.matches(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                }
                // refreshList usually runs before this connection, so the first-start auto-play
                // happens here, under its rule: only when the service is stopped, or paused on a
                // different list. The flag is cleared so it fires only once.
                if (needsPlaylistRefresh) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
                        playTrack(0);
                    needsPlaylistRefresh = false;
                }
            }

            // The indicators come from the stored preferences, which is the state the menu and the
            // buttons use.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        // Only serviceBound is cleared; serviceBinding keeps its value, so onStop still unbinds.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache is loaded from its data file before the first sync runs against it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.loadCache(
                    "Audio345494_cache.dat");
            syncCache();
        }

        // Drops the bound flag and any pending track load when the cache service goes away.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTrackLoad = null;
        }
    };

    // ----------------------------------------
    // Event handlers

    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventTag();
        getActivityTitleForAnalytics();
    }

    /**
     * Play sends the playlist's current index (or 0 without a playlist) with player type 0. Pause
     * and stop go straight to the service.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        Intent i;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                i = new Intent(
                    audioService.getPlayAction(), null
                    , this, audioService.getClass());
                int itemIndex;
                if (playlist != null) {
                    itemIndex = playlist.getCurrentIndex();
                } else {
                    itemIndex = 0;
                }
                i.putExtra(
                    "com.dalrinor.albumdangdutterpopuler.extra.TRACK_INDEX",
                    itemIndex);
                i.putExtra(
                    "com.dalrinor.albumdangdutterpopuler.extra.PLAYER_TYPE",
                    0);
                startService(i);

                getEventTag();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                i = new Intent(
                    audioService.getPauseAction(), null
                    , this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                i = new Intent(
                    audioService.getStopAction(), null
                    , this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, previous and next are the service's job; otherwise
            // only the local index moves and the list redraws to show it.
            if (isPlayingPlaylist()) {
                i = new Intent(
                    audioService.getPreviousAction(), null
                    , this, audioService.getClass());
                startService(i);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                i = new Intent(
                    audioService.getNextAction(), null
                    , this, audioService.getClass());
                startService(i);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The button toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
            Playlist.ShuffleMode oldMode = loadShuffleMode();
            if (oldMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a toast; any other
            // stored mode leaves it unchanged.
            Playlist.RepeatMode mode = loadRepeatMode();
            switch (mode) {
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
                return;
            }
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the track index, which
     * onContextItemSelected reads back. Nothing is added for a missing playlist or an invalid
     * index.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(trackIndex)) {
            return;
        }
        // The track info entry is offered only when the item exists; otherwise the header shows a
        // generic title.
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        } else {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        if (ringtoneMenuEnabled) {
            // The ringtone entry is left out when hasTelephony returns false.
            if (hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationMenuEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Group ids 1 to 3 set a ringtone kind, 4 shares, 6 shows track info, 11 to 19 handle cache
     * downloads and playback of the track; unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track index. Items with id -1 did not come from
        // onCreateTrackContextMenu and go to super.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent i;
        int what = item.getGroupId();
        // Showing the progress dialog starts the fetch: onPrepareDialog(3) reads
        // gettingTrackInfoItem and launches the right task.
        if (what == 6) {
            // Track info
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(trackIndex);
                if (trackItem != null) {
                    trackItem.trackType.isLiveStream();
                    gettingTrackInfoItem = trackItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (what) {

        // Each ringtone kind first checks write-settings access; without it, the settings screen
        // is requested and the kind and index wait in the pending fields.
        case 1:
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, trackIndex);
                } else {
                    requestWriteSettings(1, trackIndex);
                }
                return true;
            }
            break;

        case 2:
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, trackIndex);
                } else {
                    requestWriteSettings(2, trackIndex);
                }
                return true;
            }
            break;

        case 3:
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, trackIndex);
                } else {
                    requestWriteSettings(3, trackIndex);
                }
                return true;
            }
            break;

        // Shares the described track as plain text; a missing item or playlist shows a message,
        // and then the item falls through to the return at the end.
        case 4:
            if (shareMenuEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        String promoText = describeItem(trackItem);
                        if (promoText.length() == 0) {
                            promoText = getString(R.string.listening_to,
                                    AppInfo.getDefaultName(this, fallbackNameId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, promoText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
            }
            break;

        // Downloads the track with autoplay, through the connected cache service or, without one,
        // through an intent using the application context. Only downloadable, non-live tracks
        // qualify.
        case 11:
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(trackIndex);
                if (trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(trackItem.url, false, true);
                    } else {
                        i = new Intent(
                            "com.dalrinor.albumdangdutterpopuler.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        i.putExtra(
                            "com.dalrinor.albumdangdutterpopuler.extra.FROM_URI",
                            trackItem.url);
                        i.putExtra(
                            "com.dalrinor.albumdangdutterpopuler.extra.AUTOPLAY",
                            true);
                        startService(i);
                    }
                    getEventTag();
                    getActivityTitleForAnalytics();
                }
            }
            break;

        // Like the previous case without autoplay; the connected-service path returns at once.
        case 12:
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(trackIndex);
                if (trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(trackItem.url, false, false);
                        return true;
                    }
                    i = new Intent(
                        "com.dalrinor.albumdangdutterpopuler.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra(
                        "com.dalrinor.albumdangdutterpopuler.extra.FROM_URI",
                        trackItem.url);
                    i.putExtra(
                        "com.dalrinor.albumdangdutterpopuler.extra.AUTOPLAY",
                        false);
                    startService(i);
                }
            }
            break;

        // Cancels the download only while the cache service is connected.
        case 13:
            // Cancel only acts while the cache service is connected.
            if (playlist != null && audioCacheService != null) {
                AudioItem trackItem = playlist.getItem(trackIndex);
                if (trackItem != null) {
                    audioCacheService.cancelDownload(trackItem.url);
                }
            }
            break;

        case 14:
        case 15:
            playTrack(trackIndex);

            getEventTag();
            getActivityTitleForAnalytics();
            break;

        // Pause (16) and stop (17) act only when the track is the current one of the list the
        // service plays, and reset player type and auto-resume first.
        case 16:
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist())
                    && playlist.isCurrentIndex(trackIndex)) {
                audioService.playerType = 0;
                audioService.setAutoResume(false);
                i = new Intent(
                    audioService.getPauseAction(), null
                    , this, audioService.getClass());
                startService(i);
            }
            break;

        case 17:
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist())
                    && playlist.isCurrentIndex(trackIndex)) {
                audioService.playerType = 0;
                audioService.setAutoResume(false);
                i = new Intent(
                    audioService.getStopAction(), null
                    , this, audioService.getClass());
                startService(i);
            }
            break;

        // Rewinds a track: the current playing track seeks to 0 and its cached progress is reset;
        // any other track has only its cached progress reset. The list redraws when something
        // changed.
        case 18:
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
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

        // Deletes the cached file through the connected service, or through a DELETE intent when
        // none is connected.
        case 19:
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(trackIndex);
                if (trackItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(trackItem.url);
                        return true;
                    }
                    i = new Intent(
                        "com.dalrinor.albumdangdutterpopuler.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra(
                        "com.dalrinor.albumdangdutterpopuler.extra.FROM_URI",
                        trackItem.url);
                    startService(i);
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Id 2 is the track info dialog, built once around an inflated view; OK and cancel both clear
     * showingTrackInfo. Id 3 is an indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            // Cancelling the progress dialog cancels a running task, forgets the item and removes
            // the dialog so the next request builds it fresh.
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface pdlg) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Id 2 fills the dialog from the track fields; id 3 chooses and starts the info fetch for
     * gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2: {
                // The fields are shown only while showingTrackInfo is true and the view exists;
                // each section's heading, line and text are shown when its value is non-empty and
                // hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    {
                        TextView textView = (TextView) trackInfoView
                                .findViewById(R.id.title_text);
                        if (textView != null) {
                            textView
                                    .setText((trackTitle != null && trackTitle
                                            .length() > 0) ? trackTitle
                                            : getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeadingView =
                        trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.GONE);
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    }

                    View albumHeadingView =
                        trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView =
                        trackInfoView.findViewById(R.id.album_line);
                    TextView albumView =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.GONE);
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    }

                    View yearHeadingView =
                        trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView =
                        trackInfoView.findViewById(R.id.year_line);
                    TextView yearView =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }

                    View shoutcastHeadingView = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.GONE);
                        if (shoutcastView != null)
                            shoutcastView.setVisibility(View.GONE);
                    }

                    View descHeadingView = trackInfoView
                            .findViewById(R.id.description_heading);
                    View descLineView = trackInfoView
                            .findViewById(R.id.description_line);
                    TextView descView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descHeadingView != null)
                            descHeadingView.setVisibility(View.VISIBLE);
                        if (descLineView != null)
                            descLineView.setVisibility(View.VISIBLE);
                        if (descView != null) {
                            descView.setText(trackDescription);
                            descView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after layout; scrolling before the
                            // text is measured would have no range to move in.
                            if (scrollView != null) {
                                // Restore the scroll position once the view is laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeadingView != null)
                            descHeadingView.setVisibility(View.GONE);
                        if (descLineView != null)
                            descLineView.setVisibility(View.GONE);
                        if (descView != null)
                            descView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            // Each branch that starts a task returns early; the task's listener later removes this
            // dialog and shows the info dialog.
            case 3: {
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    // Live streams fetch the status page, unless that URL failed last time; a
                    // failed result is remembered in lastBadUrl. A known-bad URL goes straight to
                    // showTrackInfo with empty info.
                    if (item.trackType.isLiveStream()) {
                        // Live stream: fetch the Shoutcast status page.
                        if (isNewUrl(item.url)) {
                            gettingTrackInfoItem = item;
                            HtmlFetchTask.Listener listener = new HtmlFetchTask.Listener() {
                                @Override
                                public void onInfoLoaded(ShoutcastInfo info) {
                                    if (info == null || info == ShoutcastInfo.empty()) {
                                        lastBadUrl = item.url;
                                    }
                                    showTrackInfo(item, info);
                                }
                            };
                            HtmlFetchTask fetchTask = new HtmlFetchTask(listener);
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{item.url});
                            return;
                        }
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }

                    // Local files and network tracks read album, artist and year tags; the
                    // listener swaps the progress dialog for the info dialog directly, as it runs
                    // without the handler post that showTrackInfo uses.
                    gettingTrackInfoItem = item;
                    InfoLoadTask.Listener listener = new InfoLoadTask.Listener() {
                        @Override
                        public void onTagsLoaded(String album, String artist, String year) {
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                            trackTitle = item.title;
                            trackArtist = artist;
                            trackAlbum = album;
                            trackYear = year;
                            trackShoutcast = "";
                            trackDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Asset tracks are opened from the app's assets under the playlist folder: url
                    // "a.mp3" with folder "F" gives "F/a.mp3"; a null or empty folder leaves the
                    // url as the path.
                    if (item.isAsset()) {
                        // Local file
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String localPath = item.url;
                            // A screen restored while its list still loads has no list yet; the
                            // folder is then the list's id, a built list's folder.
                            String folder = (playlist != null) ? playlist.folder : "Audio345494/playlist_820410_495624_345494";
                            if (folder != null && !"".equals(folder)) {
                                localPath = folder + "/" + localPath;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(localPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Anything that is neither a live stream nor an asset has its tags read from
                    // the URL over the network.
                    NetworkInfoTask task = new NetworkInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[]{item.url});
                    return;
                }
                // With no item to fetch, the progress dialog is removed right away.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Gives a freshly loaded playlist to the service while keeping the service's position. The
     * receiver has already stored pl in activity.playlist, so the isSameAs test compares the
     * service's list with the new one.
     */
    private static void syncPlaylist(Audio345494 activity, Playlist pl) {
        if (activity.audioService != null && pl != null) {
            Playlist apl = activity.audioService.getPlaylist();
            if (apl != null) {
                Playlist.prepare();
                // When the service holds some other list, its index is carried over only if that
                // list matches pl; a non-matching list makes the method return without touching
                // the service.
                if (!apl.isSameAs(activity.playlist)) {
                    // Only replace the playing playlist with a compatible one.
                    if (!apl.matches(pl)) {
                        return;
                    }
                    // The service's index is trusted when its entry is the item actually playing.
                    // Otherwise the playing item is looked up in pl first as an item, then by URL;
                    // -1 from both leaves pl's index unchanged.
                    int trackIndex = apl.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(
                                    apl.getItem(trackIndex), activity.audioService.getCurrentItem())) {
                        AudioItem item = activity.audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = pl.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = pl.indexOfUrl(item.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (pl.isValidIndex(trackIndex)) {
                        pl.setCurrentIndex(trackIndex);
                    }
                }
                // pl takes the service's playback state, so the list shows the same playing or
                // paused state.
                pl.playerState = activity.audioService.getPlaybackState();
            }
            // The service always ends up holding pl, even when it had no playlist before.
            activity.audioService.setPlaylist(pl);
            activity.audioService.playerType = 0;
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalrinor.albumdangdutterpopuler.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.dalrinor.albumdangdutterpopuler.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * Turns the manager's broadcasts into playlist changes on the UI thread; the load and expand
     * branches share the same apply sequence.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalrinor.albumdangdutterpopuler.Audio345494.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, so it compares against the old
                // list: true when the service has no list or holds a list matching the one shown
                // so far.
                boolean syncPlaylist;
                if (audioService == null) {
                    syncPlaylist = false;
                } else {
                    syncPlaylist = audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist);
                }
                // The stored preference modes are applied to the parsed list, so a saved file
                // cannot override the user's shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist parsedPlaylist = Audio345494_PlaylistManager.getCurrentPlaylist();
                if (parsedPlaylist != null) {
                    playlist = parsedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio345494.this, playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The loaded list is written back at once and then handed to the service when
                    // it was following this screen; the seek bar and the blink then follow the
                    // service.
                    savePlaylist();
                    if (syncPlaylist) {
                        // Notify the audio service of the new playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateSeekBar();
                    if (audioService != null
                            && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.dalrinor.albumdangdutterpopuler.Audio345494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays instead.
                expandPlaylist();
            } else if ("com.dalrinor.albumdangdutterpopuler.Audio345494.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncPlaylist;
                if (audioService == null) {
                    syncPlaylist = false;
                } else {
                    syncPlaylist = audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist);
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist parsedPlaylist = Audio345494_PlaylistManager.getCurrentPlaylist();
                if (parsedPlaylist != null) {
                    playlist = parsedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio345494.this, playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (syncPlaylist) {
                        // Notify the audio service of the new playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The spinner stops whether or not a parsed playlist was available.
                stopRefreshSpinner();
            } else if ("com.dalrinor.albumdangdutterpopuler.Audio345494.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ; // Do nothing for now
            } else if ("com.dalrinor.albumdangdutterpopuler.Audio345494.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                // otherwise; only an expansion error stops the spinner.
                String statusString =
                    intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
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
     * Updates the controls from the service's broadcasts.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                // Ignore the service's broadcasts while it plays another playlist.
                return;
            }
            if ("com.dalrinor.albumdangdutterpopuler.broadcast.STATE_CHANGED".equals(action)) {
                String stateString =
                        intent.getStringExtra("com.dalrinor.albumdangdutterpopuler.extra.STATE");
                intent.getIntExtra(
                        "com.dalrinor.albumdangdutterpopuler.extra.PLAYER_TYPE",
                        0);
                // The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
                // otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {

                    // Playing refreshes the seek bar (which restarts the once-a-second updater),
                    // shows pause and stops the blink.
                    case Playing:
                        updateSeekBar();
                        updateControls(true);
                        stopBlinking();
                        break;

                    // Preparing takes the title from the service and puts progress back to 0
                    // before the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Paused:
                        updateControls(false);
                        startBlinking();
                        break;

                    // Stopped resets progress and shows play. The title is blanked unless it is
                    // null or already the no_track text.
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        stopBlinking();
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            break;
                        }
                        setTrackTitle("");
                        break;

                    default:
                        break;
                }
                // After every state change the cache statuses are resynced and the rows redrawn to
                // show the new state.
                syncCache();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalrinor.albumdangdutterpopuler.broadcast.POSITION_CHANGED".equals(action)) {
                // The position goes to the bar and label only while the seek bar is known, so it
                // is ignored after onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.dalrinor.albumdangdutterpopuler.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dalrinor.albumdangdutterpopuler.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                    intent.getStringExtra(
                        "com.dalrinor.albumdangdutterpopuler.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A real text that arrives while the
                // service is stopped and a title is already shown is blanked, matching the Stopped
                // handling.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && (statusText != null
                        && !statusText.equals(getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dalrinor.albumdangdutterpopuler.broadcast.TRACK_CHANGED".equals(action)) {
                ; // Do nothing
            } else if ("com.dalrinor.albumdangdutterpopuler.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra(
                                "com.dalrinor.albumdangdutterpopuler.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Brings the cache service's per-track records in line with the playlist and the player, off
     * the UI thread. It reads the activity's fields directly, and returns whether any record
     * changed so onPostExecute knows to redraw.
     */
    final class CacheSyncTask
            extends AsyncTask {
        Audio345494 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean itemsWereCleaned = false;
            if (playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            } else {
                // Both preferences are read once per run. Without caching enabled, every
                // downloaded flag is cleared; without auto-download, queued tracks are not
                // started.
                boolean alwaysCache = CachePrefs.isCachingEnabled();
                boolean cacheOffline = CachePrefs.isAutoDownloadEnabled();
                boolean isPlayingList;
                AudioItem currentItem;
                if (activity.audioService != null) {
                    isPlayingList =
                            activity.playlist.matches(
                                    activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item stands in as current;
                    // playingItem is only acted on together with isPlayingList.
                    if (isPlayingList) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int itemCount = activity.playlist.size();
                    // The cancellation check runs on every item, so onStop's cancel ends the loop
                    // between items.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem otherItem = activity.playlist.getItem(i);
                        if (otherItem != null) {
                            String url = otherItem.url;
                            boolean playingItem =
                                    otherItem.matches(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(url);
                                // A record marked downloaded keeps the flag only when caching is
                                // on and the file is really there; otherwise the flag is cleared.
                                if (cacheItem.downloaded) {
                                    if (!(alwaysCache && isCachedFile(activity, url))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        itemsWereCleaned = true;
                                    }
                                }
                                CacheItem.CacheState cacheState =
                                    cacheItem.state;
                                // A queued track is downloaded only when auto-download is on and
                                // the track is downloadable and not a live stream.
                                if (cacheOffline && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (otherItem.isDownloadable()) {
                                        if (!otherItem.trackType.isLiveStream()) {
                                            activity.audioCacheService.download(
                                                otherItem.url, false, false);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A record left PLAYING or STREAMING for any track other than
                                    // the one now playing from this list is set STOPPED. For
                                    // example, if track 0 kept PLAYING after the player moved to
                                    // track 1, track 0 becomes STOPPED here.
                                    if (!isPlayingList
                                            || !playingItem) {
                                        activity.audioCacheService.setStatus(
                                            url, CacheItem.CacheState.STOPPED);
                                        itemsWereCleaned = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the record is
                            // left as is.
                            if (isPlayingList && playingItem) {
                                CacheItem.CacheState updatedState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        updatedState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        updatedState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    updatedState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setStatus(url, updatedState);
                                itemsWereCleaned = true;
                            }
                        }
                    }
                } else {
                    // Without a connected player only the downloaded flags are checked.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem otherItem = activity.playlist.getItem(i);
                        if (otherItem != null) {
                            String url = otherItem.url;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(alwaysCache && isCachedFile(activity, url))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        itemsWereCleaned = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(itemsWereCleaned);
        }

        @Override
        protected final void onCancelled() {
            // Do nothing.
        }

        /**
         * Redraws only when the run finished and changed at least one record.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemsWereCleaned = (Boolean) result;
            if (isCancelled() || !itemsWereCleaned) {
                return;
            }
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each tick shows or hides the current-time label and flips blinkVisible, so successive ticks
     * alternate; startBlinking and stopBlinking control it.
     */
    final private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility;
                if (blinkVisible) { visibility = View.VISIBLE; } else { visibility = View.INVISIBLE; }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms while the service is playing, and ends when playback stops,
     * the service is gone or onStop has cleared the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            String timeText;
            // A position of -1 shows "0:00" in the label.
            if (position != -1) {
                seekBar.setProgress(position);
                timeText = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(position);
                timeText = "0:00";
            }
            setCurrentTime(timeText);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
}
