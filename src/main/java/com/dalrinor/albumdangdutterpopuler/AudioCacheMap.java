/*
 * Keeps per-URI cache entries in a HashMap and implements CacheStore over them. Setters create an
 * entry on first use through item(), while getters fall back to a fresh empty CacheItem, so a
 * lookup never adds an entry. Status changes go to one optional listener. One binary layout,
 * written by writeTo and read by readFrom, serves both the saved file and the Parcel, which
 * carries it as a single byte array.
 */
package com.dalrinor.albumdangdutterpopuler;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: an item per URI, whose files are kept under the app's cache folder. It is
 * written to a file and travels in intents in one form, that of {@link #writeTo}.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * At most one listener: setListener replaces it, and null turns notifications off.
     */
    private CacheListener listener;

    /**
     * Creates and stores an entry on first access, so every setter below adds its URI to the map.
     */
    private CacheItem item(String uriString) {
        CacheItem item = items.get(uriString);
        if (item == null) {
            item = new CacheItem();
            items.put(uriString, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String uriString) {
        CacheItem item = items.get(uriString);
        // The fallback is not stored, so hasItem stays false for an unknown URI.
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        // Built on each call from the application context's cache folder plus an audio subfolder.
        return new File(AndromoApplication.getContext().getCacheDir(), "audio").getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String uriString, int progress) {
        item(uriString).progress = progress;
    }

    @Override
    public void setItemStatus(String uriString, int progress, CacheItem.CacheState status) {
        // Progress is set before status, so a listener told of the new status already finds the
        // new progress.
        setProgress(uriString, progress);
        setStatus(uriString, status);
    }

    /**
     * The listener hears of the status only when it changes.
     */
    @Override
    public void setStatus(String uriString, CacheItem.CacheState status) {
        CacheItem item = item(uriString);
        // An entry created here starts as NONE, so setting NONE on a new URI adds it without
        // telling the listener.
        if (item.state != status) {
            item.state = status;
            if (listener != null) listener.onStatusChanged(uriString, status);
        }
    }

    @Override
    public void setPath(String uriString, String path) {
        item(uriString).path = path;
    }

    @Override
    public void setDownloaded(String uriString, boolean downloaded) {
        item(uriString).downloaded = downloaded;
    }

    @Override
    public boolean hasItem(String uriString) {
        return items.containsKey(uriString);
    }

    @Override
    public boolean isDownloaded(String uriString) {
        return getItem(uriString).downloaded;
    }

    @Override
    public CacheItem.CacheState getStatus(String uriString) {
        return getItem(uriString).state;
    }

    @Override
    public String getPath(String uriString) {
        return getItem(uriString).path;
    }

    /**
     * The last segment of the URI's path, or "" when it has none.
     */
    @Override
    public String getFileName(String uriString) {
        // For example, a URI whose path ends in /music/song.mp3 gives song.mp3.
        String name = Uri.parse(uriString).getLastPathSegment();
        return (name != null) ? name : "";
    }

    /**
     * The URI's hash keeps apart files of the same name from different URIs.
     */
    @Override
    public String generatePath(String uriString) {
        // The name is the hex hash, an underscore and the file name; a hash of 255 gives
        // ff_song.mp3, and a negative hash prints as eight hex digits because toHexString treats
        // it as unsigned.
        return new File(getCacheDirPath(), Integer.toHexString(uriString.hashCode()) + "_" + getFileName(uriString)).getPath();
    }

    /**
     * Layout: an int count, then for each entry the key, the state's name and the path as modified
     * UTF-8, then the downloaded boolean and the progress int. HashMap order decides the entry
     * order, and readFrom does not depend on it.
     */
    final void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // Every entry needs a non-null state and path, because writeUTF cannot write null;
            // CacheItem's defaults provide both.
            out.writeUTF(item.state.name());
            out.writeUTF(item.path);
            out.writeBoolean(item.downloaded);
            out.writeInt(item.progress);
        }
        // Flushing pushes out any buffered bytes; the caller still owns the stream and closes it.
        out.flush();
    }

    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // Reads exactly count entries, with the fields in writeTo's order; a count of zero or less
        // gives an empty map.
        for (int count = in.readInt(); count > 0; count--) {
            // item() adds the key, so a repeated key overwrites the earlier entry's fields.
            CacheItem item = map.item(in.readUTF());
            // valueOf throws IllegalArgumentException for a name that no CacheState has.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTo declares IOException, which is rethrown unchecked because writeToParcel cannot
        // throw it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writeTo(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The whole map goes as one byte array, which createFromParcel reads back.
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            try {
                // Builds a new map; the listener is not written, so the rebuilt map has none.
                return readFrom(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
