/*
 * Holds an album's track list with the current index and the repeat and shuffle settings, and
 * moves through it in play order. That order is identity when sequential; when shuffling it is a
 * stored shuffle order, rebuilt whenever its length no longer matches the track count.
 * PlaylistExpander gathers tracks from resource arrays, dropping duplicate files, and build()
 * copies them into a plain Playlist that starts at track 0. PlaylistFile writes every header field
 * and track to JSON and reads them back. Both it and the expander keep a volatile state that
 * another thread may set to CANCELLED, checked between steps.
 */
package com.dalrinor.albumdangdutterpopuler;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An album's tracks with the position being played, the repeat and shuffle modes and the shuffled
 * play order. PlaylistExpander builds one from the album's resource arrays; PlaylistFile saves it
 * to and reads it from a JSON file in the app's private files.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum Type { AUTOMATIC }

	/** A step asked for by the user, or the automatic one at the end of a track. */
	public enum AdvanceType { MANUAL, AUTOMATIC }

	public String id;
	/** The assets folder that bundled tracks are read from. */
	public String folder;
	public String title;
	public String description;
	public String genre;
	public String author;
	public String album;
	public String artwork;
	public String source;
	public String tag;
	public String extra;
	public String checksum;
	public int version;
	public long createdTime;
	public long updatedTime;
	/** The screen that shows this playlist. */
	public String ownerClassName;
	public Type type;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public List<AudioItem> entries = new ArrayList<AudioItem>();

	/**
	 * Holds -1 when no track is current, as in an empty playlist.
	 */
	private int currentIndex = -1;
	/**
	 * Track indices in shuffled play order; null until first needed, and not carried over by the
	 * copy constructor.
	 */
	private int[] shuffleOrder;

	public Playlist() {
	}

	Playlist(Playlist source) {
		id = source.id;
		// A playlist without its own folder uses its id as the folder.
		folder = (source.folder != null) ? source.folder : source.id;
		title = source.title;
		description = source.description;
		genre = source.genre;
		author = source.author;
		album = source.album;
		artwork = source.artwork;
		this.source = source.source;
		tag = source.tag;
		extra = source.extra;
		checksum = source.checksum;
		version = source.version;
		createdTime = source.createdTime;
		updatedTime = source.updatedTime;
		ownerClassName = source.ownerClassName;
		type = source.type;
		repeatMode = source.repeatMode;
		shuffleMode = source.shuffleMode;
		// A new list holding the same AudioItem objects, so a change to a track shows in both
		// playlists.
		entries = new ArrayList<AudioItem>(source.entries);
		// The copy always starts at the first track, whatever the source's position was.
		currentIndex = entries.isEmpty() ? -1 : 0;
	}

	/**
	 * An album's playlist is expanded by its playlist manager (in the background, with a saved
	 * copy) when its arrays name any track file to expand.
	 */
	public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
		final Resources res = context.getResources();
		final String[] types = res.getStringArray(trackTypesResId);
		final String[] files = res.getStringArray(trackFilesResId);
		// Only indices present in both arrays count: with two types and files {"", "", "x.mp3"},
		// the loop stops at 2 and the answer is false.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return entries.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < entries.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? entries.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// An out-of-range index is ignored, leaving the current track as it was.
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public String getUrl(int index) {
		final AudioItem item = getItem(index);
		return (item != null) ? item.url : null;
	}

	/** The position of this very item, or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < entries.size(); i++) {
			// Compares by identity, not equals, so a copy of the same track is not found.
			if (entries.get(i) == item) {
				return i;
			}
		}
		return -1;
	}

	/** The position of the first track with this file or URL, or -1. */
	public int indexOfUrl(String url) {
		for (int i = 0; i < entries.size(); i++) {
			// A null url matches nothing, not even a track whose url is null.
			if (url != null && url.equals(entries.get(i).url)) {
				return i;
			}
		}
		return -1;
	}

	/** The same playlist (the same album's list), though maybe another copy of it. */
	public boolean matches(Object other) {
		if (!(other instanceof Playlist)) {
			return false;
		}
		final String otherId = ((Playlist) other).id;
		// Two playlists without ids match each other.
		return (id == null) ? (otherId == null) : id.equals(otherId);
	}

	/** This very instance. */
	public boolean isSameAs(Object other) {
		return this == other;
	}

	public boolean hasSameOrder(Playlist other) {
		// Also true when neither has a shuffle order yet, as Arrays.equals treats two nulls as
		// equal.
		return other != null && Arrays.equals(shuffleOrder, other.shuffleOrder);
	}

	/** Makes a new shuffle order that starts with the current track. */
	public void shuffle() {
		final List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < entries.size(); i++) {
			// The current track is left out here and put at the front after shuffling; with no
			// current track (-1), every track is shuffled.
			if (i != currentIndex) {
				order.add(i);
			}
		}
		Collections.shuffle(order);
		if (isValidIndex(currentIndex)) {
			// Example: four tracks with track 2 current give an order such as [2, 0, 3, 1], so
			// shuffling never jumps away from the track playing.
			order.add(0, currentIndex);
		}
		shuffleOrder = new int[order.size()];
		for (int i = 0; i < shuffleOrder.length; i++) {
			shuffleOrder[i] = order.get(i);
		}
	}

	private int[] playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// A change in track count since the last shuffle makes a fresh order.
			if (shuffleOrder == null || shuffleOrder.length != entries.size()) {
				shuffle();
			}
			return shuffleOrder;
		}
		// Sequential order is built anew on each call as [0, 1, ..., size-1].
		final int[] order = new int[entries.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		return order;
	}

	private int playPosition(int[] order) {
		for (int i = 0; i < order.length; i++) {
			if (order[i] == currentIndex) {
				return i;
			}
		}
		// Returns -1 when nothing is current, so next() lands on the first track in play order and
		// previous() on the last.
		return -1;
	}

	/**
	 * Moves to the next track in play order. At a track's end (AUTOMATIC) repeating one track
	 * stays on it, and the last track ends the list unless all tracks repeat; a MANUAL step always
	 * moves on, from the last track to the first.
	 *
	 * @return false when there is no track to play next
	 */
	public boolean next(AdvanceType advanceType) {
		if (entries.isEmpty()) {
			return false;
		}
		if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
				&& isValidIndex(currentIndex)) {
			// Keeps currentIndex as it is, and the caller plays the same track again.
			return true;
		}
		final int[] order = playOrder();
		// Example with order [0, 1, 2] and track 2 current: position 3 is past the end, so
		// AUTOMATIC without ALL_TRACKS returns false with track 2 still current, while MANUAL or
		// ALL_TRACKS wraps to track 0.
		int position = playPosition(order) + 1;
		if (position >= order.length) {
			if (advanceType == AdvanceType.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = order[position];
		return true;
	}

	/**
	 * Moves to the previous track in play order, from the first track to the last.
	 *
	 * @return false when the playlist is empty
	 */
	public boolean previous() {
		if (entries.isEmpty()) {
			return false;
		}
		final int[] order = playOrder();
		int position = playPosition(order) - 1;
		if (position < 0) {
			// Wraps to the last track in play order; repeat mode plays no part here.
			position = order.length - 1;
		}
		currentIndex = order[position];
		return true;
	}

	/**
	 * Builds a playlist: the screens fill in the settings and the tracks from the album's resource
	 * arrays, the playlist managers copy an old playlist's header and tracks and add the arrays'
	 * tracks on top of them. Expanding can be cancelled from another thread.
	 */
	public static class PlaylistExpander extends Playlist {

		public enum ExpandState { PENDING, RUNNING, FINISHED, CANCELLED }

		/**
		 * Volatile so that a cancel() from another thread is seen by the expanding loop.
		 */
		private volatile ExpandState state = ExpandState.PENDING;

		/**
		 * Builds an empty expander with null id and title; the Context is not used.
		 */
		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int trackTypesResId) {
			final Resources res = context.getResources();
			return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
		}

		/**
		 * Adds one track per array entry after the tracks already held, skipping a file already
		 * in the list (the old track, with what is known of it, stays).
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			// A cancel made before the call leaves the tracks untouched.
			if (state == ExpandState.CANCELLED) {
				return this;
			}
			state = ExpandState.RUNNING;
			// Tracks are added to a fresh list, so a list assigned to entries from elsewhere is
			// not changed.
			entries = new ArrayList<AudioItem>(entries);
			for (int i = 0; i < files.length; i++) {
				// A cancel seen mid-loop returns with the tracks added so far, and the state stays
				// CANCELLED.
				if (state == ExpandState.CANCELLED) {
					return this;
				}
				// Duplicates inside the arrays are dropped too, because a second entry for the
				// same file finds the first.
				if (indexOfUrl(files[i]) == -1) {
					// titles, descriptions and trackTypes must be at least as long as files.
					entries.add(new AudioItem(files[i], titles[i], descriptions[i],
							AudioItem.TrackType.fromName(trackTypes[i])));
				}
			}
			// A cancel that lands after the loop's last check is kept, not overwritten by
			// FINISHED.
			if (state == ExpandState.RUNNING) {
				state = ExpandState.FINISHED;
			}
			return this;
		}

		public Playlist build() {
			// Copies the gathered state into a plain Playlist, and the expander itself stays
			// usable.
			return new Playlist(this);
		}

		public void cancel() {
			state = ExpandState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}

		public boolean isPending() {
			return state == ExpandState.PENDING;
		}

		public boolean isRunning() {
			return state == ExpandState.RUNNING;
		}
	}

	/**
	 * A playlist's JSON file in the app's private files: write() saves a playlist, load() reads a
	 * file and its last-modified time, toPlaylist() gives the playlist read. A load can be
	 * cancelled from another thread by setting state to CANCELLED.
	 */
	public static class PlaylistFile {

		public enum LoadState { PENDING, LOADING, SAVING, FINISHED, CANCELLED, ERROR }

		/**
		 * Public and volatile, because a loading thread reads it between chunks while another
		 * thread may set it to CANCELLED.
		 */
		public volatile LoadState state = LoadState.PENDING;
		/**
		 * The file's modification time in milliseconds, taken by load() before reading; write()
		 * leaves it unchanged.
		 */
		public long lastModified;

		private final Playlist playlist;
		/**
		 * The parsed file, set only by a load() that read to the end.
		 */
		private JSONObject json;

		public PlaylistFile() {
			this(null);
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		public boolean isLoading() {
			return state == LoadState.LOADING;
		}

		public boolean isSaving() {
			return state == LoadState.SAVING;
		}

		public boolean isRunning() {
			return isLoading() || isSaving();
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasError() {
			return state == LoadState.ERROR;
		}

		/** @throws java.io.FileNotFoundException when there is no such file */
		public void load(Context context, String filename) throws IOException {
			state = LoadState.LOADING;
			try {
				// getFileStreamPath and openFileInput both name a file in the app's private files
				// directory, so lastModified is that of the file being read.
				final File file = context.getFileStreamPath(filename);
				final StringBuilder text = new StringBuilder();
				final InputStream in = context.openFileInput(filename);
				try {
					lastModified = file.lastModified();
					final Reader reader = new InputStreamReader(in, "UTF-8");
					final char[] buffer = new char[4096];
					int count;
					while ((count = reader.read(buffer)) != -1) {
						// Checked once per chunk of up to 4096 chars; a cancel returns without
						// parsing, leaving json unset and the state CANCELLED.
						if (state == LoadState.CANCELLED) {
							return;
						}
						text.append(buffer, 0, count);
					}
				} finally {
					in.close();
				}
				json = new JSONObject(text.toString());
				// A cancel that arrives during parsing is kept rather than overwritten.
				if (state == LoadState.LOADING) {
					state = LoadState.FINISHED;
				}
			} catch (JSONException e) {
				state = LoadState.ERROR;
				throw new IOException(e);
			} catch (IOException e) {
				// A missing file arrives here as FileNotFoundException and is rethrown as it is,
				// after the error is marked.
				state = LoadState.ERROR;
				throw e;
			}
		}

		public Playlist toPlaylist(Context context) throws IOException {
			try {
				final Playlist p = new Playlist();
				// optString with a null fallback, so keys left out of the file, as write() leaves
				// out null fields, read back as null.
				p.id = json.optString("id", null);
				p.folder = json.optString("folder", null);
				p.title = json.optString("title", null);
				p.description = json.optString("description", null);
				p.genre = json.optString("genre", null);
				p.author = json.optString("author", null);
				p.album = json.optString("album", null);
				p.artwork = json.optString("artwork", null);
				p.source = json.optString("source", null);
				p.tag = json.optString("tag", null);
				p.extra = json.optString("extra", null);
				p.checksum = json.optString("checksum", null);
				// Missing numbers read as 0.
				p.version = json.optInt("version");
				p.createdTime = json.optLong("createdTime");
				p.updatedTime = json.optLong("updatedTime");
				p.ownerClassName = json.optString("ownerClassName", null);
				if (json.has("type")) {
					p.type = Type.valueOf(json.getString("type"));
				}
				// Absent modes fall back to OFF and SEQUENTIAL, and an unknown name throws
				// IllegalArgumentException, which is caught below.
				p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
				p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
				// entries and each track's trackType are required; without them a JSONException
				// ends the read with state ERROR.
				final JSONArray tracks = json.getJSONArray("entries");
				for (int i = 0; i < tracks.length(); i++) {
					final JSONObject t = tracks.getJSONObject(i);
					final AudioItem item = new AudioItem(t.optString("url", null), t.optString("title", null),
							t.optString("description", null), AudioItem.TrackType.valueOf(t.getString("trackType")));
					item.album = t.optString("album", null);
					item.artist = t.optString("artist", null);
					item.year = t.optString("year", null);
					item.genre = t.optString("genre", null);
					p.entries.add(item);
				}
				// A read playlist starts at its first track, like a built one, since the file
				// stores no position.
				p.currentIndex = p.entries.isEmpty() ? -1 : 0;
				return p;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoadState.ERROR;
				throw new IOException(e);
			}
		}

		public void write(Context context, String filename) throws IOException {
			state = LoadState.SAVING;
			try {
				final JSONObject out = new JSONObject();
				// put with a null value drops the key, so null fields are absent from the file.
				out.put("id", playlist.id);
				out.put("folder", playlist.folder);
				out.put("title", playlist.title);
				out.put("description", playlist.description);
				out.put("genre", playlist.genre);
				out.put("author", playlist.author);
				out.put("album", playlist.album);
				out.put("artwork", playlist.artwork);
				out.put("source", playlist.source);
				out.put("tag", playlist.tag);
				out.put("extra", playlist.extra);
				out.put("checksum", playlist.checksum);
				out.put("version", playlist.version);
				out.put("createdTime", playlist.createdTime);
				out.put("updatedTime", playlist.updatedTime);
				out.put("ownerClassName", playlist.ownerClassName);
				out.put("type", playlist.type == null ? null : playlist.type.name());
				out.put("repeatMode", playlist.repeatMode == null ? null : playlist.repeatMode.name());
				out.put("shuffleMode", playlist.shuffleMode == null ? null : playlist.shuffleMode.name());
				final JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.entries) {
					final JSONObject t = new JSONObject();
					t.put("url", item.url);
					t.put("title", item.title);
					t.put("description", item.description);
					t.put("trackType", item.trackType.name());
					t.put("album", item.album);
					t.put("artist", item.artist);
					t.put("year", item.year);
					t.put("genre", item.genre);
					tracks.put(t);
				}
				out.put("entries", tracks);
				// MODE_PRIVATE replaces any existing file of that name.
				final OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					stream.write(out.toString().getBytes("UTF-8"));
				} finally {
					stream.close();
				}
				// Set only after the stream is closed, so FINISHED means the whole file was
				// written.
				state = LoadState.FINISHED;
			} catch (JSONException e) {
				state = LoadState.ERROR;
				throw new IOException(e);
			} catch (IOException e) {
				state = LoadState.ERROR;
				throw e;
			}
		}
	}

	/**
	 * Called by the screens before they compare the service's playlist with their own. A playlist
	 * is complete once built or read (its id, folder and tracks are set), so nothing is left to do.
	 */
	public static void prepare() {
	}

	/** The service's playback state when the screen last handed this playlist over. */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
}
