/*
 * Holds one playlist track and carries it between components as a Parcelable. The constructor sets
 * the fields the playlist knows, while the tag fields start null and are filled in later. A
 * track's identity, used by areSame and matches, is the pair of type and URL, so the title and
 * tags never affect it. The parcel writes eight strings in a fixed order, and createFromParcel
 * reads them back in the same order.
 */
package com.dalrinor.albumdangdutterpopuler;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: its file (a bundled asset's name or a network URL), its title and
 * description, its type, and the tags read later (album, artist, year, genre).
 */
public class AudioItem implements Parcelable {

	/** Where a track comes from, named in the album's track types array. */
	public enum TrackType {
		ASSET, NETWORK_FILE, LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/** Reads a track types array entry ("asset", "network_file", "live_stream"). */
		public static TrackType fromName(String name) {
			// Trimmed and upper-cased with Locale.US, so " live_stream " gives LIVE_STREAM
			// whatever the device locale; an unknown name throws IllegalArgumentException.
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	public String url;
	public String title;
	public String description;
	public TrackType trackType;
	public String album;
	public String artist;
	public String year;
	public String genre;

	public AudioItem(String url, String title, String description, TrackType trackType) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	public static AudioItem empty() {
		// A blank asset track with empty url, title and description; its tags stay null.
		return new AudioItem("", "", "", TrackType.ASSET);
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	public boolean isDownloadable() {
		// True only for network files, never for live streams or assets.
		return trackType == TrackType.NETWORK_FILE;
	}

	/** A track's address is worth sharing only when it is a network address. */
	public boolean shouldShareUrl() {
		// True for network files and live streams that have a non-empty URL.
		return !isAsset() && url != null && url.length() > 0;
	}

	/** The same track: the same object, or the same file of the same type. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		if (a == b) {
			return true;
		}
		// Two nulls already match in the check above, and a single null never matches. URLs
		// compare by value, with a null URL matching only another null.
		return a != null && b != null && a.trackType == b.trackType
				&& (a.url == null ? b.url == null : a.url.equals(b.url));
	}

	public boolean matches(AudioItem other) {
		// Argument order does not matter, because areSame is symmetric.
		return areSame(this, other);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		// The type goes as its enum name, or null when unset, so that createFromParcel can restore
		// it with valueOf.
		out.writeString(trackType == null ? null : trackType.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(genre);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String url = in.readString();
			String title = in.readString();
			String description = in.readString();
			String type = in.readString();
			// Reads must follow the write order exactly; a field added on one side must be added
			// on the other at the same position.
			AudioItem item = new AudioItem(url, title, description, type == null ? null : TrackType.valueOf(type));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.genre = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
