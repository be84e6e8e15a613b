/*
 * Runs playback as a service around one MediaPlayer at a time. onStartCommand maps each started
 * action to play, pause, stop, next or previous. A track change goes through playCurrentItem,
 * which releases the old player, announces the new track, picks a data source and prepares it
 * asynchronously. onPrepared then starts playback, onCompletion advances through the playlist, and
 * onError ends in fail. The CacheConnection bound in onCreate tells whether a track can be played
 * from a downloaded file.
 */
package com.dalrinor.albumdangdutterpopuler;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the shared playlist's tracks on a MediaPlayer: a bundled track from the assets (the
 * playlist's folder and the file), a downloaded one from its file in the audio cache, any other
 * from its URL. The current index, shuffle order and repeat mode live in the Playlist, so the
 * screen holding the same instance sees every step. Commands come as started intents (the
 * get...Action() names), bound clients get the service through ServiceBinder, and each change of
 * state, track, position and now-playing text is broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Preparing lasts from playCurrentItem until onPrepared; isPrepared counts only Playing and
	 * Paused as having a loaded track.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.dalrinor.albumdangdutterpopuler.";

	/**
	 * The PlayerType's ordinal, from the PLAYER_TYPE extra or set by the screens; STATE_CHANGED
	 * carries it back.
	 */
	public int playerType = PlayerType.STREAM.ordinal();
	/**
	 * When set, a client binding resumes a paused track; the screens clear it so that binding
	 * alone never starts playback.
	 */
	private boolean autoResume;
	/**
	 * Null until setPlaylist is called; start commands that need a playlist are ignored before
	 * then.
	 */
	private Playlist playlist;
	/**
	 * The track last handed to the player; it stays set after stop.
	 */
	private AudioItem currentItem;
	/**
	 * Null while stopped; each new track gets a fresh player after the old one is released.
	 */
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * Starts empty, so a first null or empty title sends no broadcast.
	 */
	private String nowPlayingText = "";
	private boolean streaming;
	private final CacheConnection cacheConnection = new CacheConnection();

	@Override
	public void onCreate() {
		// BIND_AUTO_CREATE starts the cache service if needed, so that cachedFile can ask it once
		// the connection arrives.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// Paired with the bind in onCreate.
		unbindService(cacheConnection);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Keeps the previous player type when the binding intent has no such extra.
		playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
		if (autoResume && state == PlaybackState.Paused) {
			resume();
		}
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// An unknown action changes nothing and only returns the flag below.
		String action = intent.getAction();
		if (getPlayAction().equals(action)) {
			playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
			if (playlist != null) {
				// Without a TRACK_INDEX extra the current index is played, which resumes it if
				// that track is paused.
				play(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", playlist.getCurrentIndex()));
			}
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			// A false result from the playlist leaves the current track as it is.
			if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
				playCurrentItem();
			}
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null && playlist.previous()) {
				playCurrentItem();
			}
		}
		// After killing the service, the system does not restart it to redeliver these commands.
		return START_NOT_STICKY;
	}

	/**
	 * START with the TRACK_INDEX to play; the screens bind with START too.
	 */
	public String getPlayAction() {
		return PREFIX + "audio.action.START";
	}

	public String getPauseAction() {
		return PREFIX + "audio.action.PAUSE";
	}

	public String getStopAction() {
		return PREFIX + "audio.action.STOP";
	}

	public String getNextAction() {
		return PREFIX + "audio.action.NEXT";
	}

	public String getPreviousAction() {
		return PREFIX + "audio.action.PREVIOUS";
	}

	private void play(int index) {
		// An out-of-range index is ignored, with no broadcast.
		if (!playlist.isValidIndex(index)) {
			return;
		}
		// Resuming needs all three conditions, because setPlaylist may replace the list while a
		// track is paused and a new list can put another track at the same index.
		if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()
				&& AudioItem.areSame(currentItem, playlist.getItem(index))) {
			resume();
		} else {
			playlist.setCurrentIndex(index);
			playCurrentItem();
		}
	}

	private void resume() {
		player.start();
		setState(PlaybackState.Playing);
	}

	private void playCurrentItem() {
		// Releasing first keeps only one MediaPlayer alive.
		releasePlayer();
		currentItem = playlist.getCurrentItem();
		// TRACK_CHANGED goes out before the state moves to Preparing, so receivers learn the new
		// index first.
		Intent changed = broadcastIntent("TRACK_CHANGED");
		changed.putExtra(PREFIX + "extra.TRACK_INDEX", playlist.getCurrentIndex());
		sendBroadcast(changed);
		setNowPlayingText(currentItem.title);
		setState(PlaybackState.Preparing);

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				// Asset tracks live under the playlist's folder; for example, folder album1 and
				// url track.mp3 open album1/track.mp3.
				AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + currentItem.url);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// The player now has the descriptor's range, so the asset descriptor can be closed
				// before preparing.
				afd.close();
				streaming = false;
			} else {
				// A wait of 0 ms means that if the cache service has not connected yet, the track
				// streams from its URL.
				File cached = cacheConnection.cachedFile(currentItem, 0);
				streaming = (cached == null);
				player.setDataSource(streaming ? currentItem.url : cached.getPath());
			}
			// Asynchronous: onPrepared or onError is called later.
			player.prepareAsync();
		} catch (IOException e) {
			// Only failures while setting up land here; failures while preparing arrive through
			// onError.
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * The playlist decides, with its modes, whether and where playback goes on.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// A false result stops and releases the player, ending in Stopped.
		if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
			playCurrentItem();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so the player does not also call
		// onCompletion.
		return true;
	}

	/**
	 * Stopped goes out before the message, which the screens show in place of the title.
	 */
	private void fail() {
		stop();
		Intent error = broadcastIntent("ERROR");
		// The message names the title of the track that failed.
		error.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, currentItem.title));
		sendBroadcast(error);
	}

	private void pause() {
		// Ignored while preparing, paused or stopped.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		// Release comes first, so no live player remains once Stopped is broadcast.
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		// Calls with the same state are dropped, so receivers get one STATE_CHANGED per
		// transition, carrying the state's name and the player type.
		if (state != newState) {
			state = newState;
			Intent changed = broadcastIntent("STATE_CHANGED");
			changed.putExtra(PREFIX + "extra.STATE", newState.name());
			changed.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
			sendBroadcast(changed);
		}
	}

	private void setNowPlayingText(String text) {
		// Null counts as empty, so a track without a title clears the text.
		text = (text != null) ? text : "";
		if (!text.equals(nowPlayingText)) {
			nowPlayingText = text;
			Intent changed = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
			changed.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
			sendBroadcast(changed);
		}
	}

	private static Intent broadcastIntent(String name) {
		Intent intent = new Intent(PREFIX + "broadcast." + name);
		// Every broadcast carries the default category along with the prefixed action, for example
		// the prefix followed by broadcast.ERROR.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	public void seekTo(int position) {
		// Ignored unless a track is loaded; the position is in milliseconds, and POSITION_CHANGED
		// passes it on.
		if (isPrepared()) {
			player.seekTo(position);
			Intent changed = broadcastIntent("POSITION_CHANGED");
			changed.putExtra(PREFIX + "extra.SEEK_POSITION", position);
			sendBroadcast(changed);
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * The track being played goes on even when the new list is another one.
	 */
	public void setPlaylist(Playlist playlist) {
		// Only the reference changes; play compares items, so a paused track from the old list is
		// never resumed by its index alone.
		this.playlist = playlist;
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * A track is loaded in the player: its duration and position are known.
	 */
	public boolean isPrepared() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/**
	 * The current track plays from its URL, not from the assets or the cache.
	 */
	public boolean isStreaming() {
		return streaming;
	}

	/**
	 * In milliseconds, or -1 when no track is loaded.
	 */
	public int getDuration() {
		// Also -1 while preparing, before the player knows the duration.
		return isPrepared() ? player.getDuration() : -1;
	}

	/**
	 * In milliseconds, or -1 when no track is loaded.
	 */
	public int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Without a playlist, OFF is reported and setRepeatMode does nothing.
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * A binding to the cache service, for the tracks downloaded into the cache. It may be waited
	 * for off the main thread, where the connection arrives.
	 */
	static final class CacheConnection implements ServiceConnection {
		/**
		 * Opened by the first connection and never closed again, so waits after that return at
		 * once.
		 */
		private final CountDownLatch connected = new CountDownLatch(1);
		/**
		 * Volatile because cachedFile may read it on a thread other than the one that sets it.
		 */
		private volatile AudioCacheService cache;

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			if (binder instanceof ServiceBinder) {
				// Any other binder leaves cache null but still opens the latch, so waiters are not
				// held up.
				cache = (AudioCacheService) ((ServiceBinder<?>) binder).serviceReference.get();
			}
			connected.countDown();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cache = null;
		}

		/**
		 * The item's downloaded file, or null when the cache has none.
		 */
		File cachedFile(AudioItem item, long waitMillis) {
			try {
				// await returns false on timeout; either way the current reference is used, and it
				// is null when no connection has arrived.
				connected.await(waitMillis, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag for the caller and carries on without waiting.
				Thread.currentThread().interrupt();
			}
			// Read once into a local, so a disconnect during the checks cannot make it null
			// midway.
			AudioCacheService service = cache;
			if (service == null || !service.isDownloaded(item.url)) {
				return null;
			}
			File file = new File(service.getPath(item.url));
			// A downloaded entry whose file no longer exists counts as not cached.
			return file.exists() ? file : null;
		}
	}
}
